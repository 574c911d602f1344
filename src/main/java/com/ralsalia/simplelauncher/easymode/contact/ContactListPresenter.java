/*
 * Loads the contacts offered for new shortcuts, leaving out those already placed on the launcher
 * and those whose account type the display preferences hide. loadContacts first gathers lookup
 * keys from the intents stored in the launcher's settings table, then walks every
 * ContactsContract.Data row in sort-key order, grouping rows by contact id into ContactItems. The
 * first kept row of a contact decides its name, sort key, photo and account; later rows only add
 * phone numbers. The constructor registers this presenter with its view, so the view has a
 * provider as soon as it is constructed.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.model.LauncherContracts;
import com.ralsalia.simplelauncher.permissions.AccountUtils;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactListPresenter implements ContactListContract.ContactProvider {
    /**
     * Data rows of every MIME type are read, so one contact yields several rows; the phone columns
     * matter only on phone rows.
     */
    public static final String[] projection = new String[] {
            ContactsContract.Data.CONTACT_ID,
            ContactsContract.Data.DISPLAY_NAME,
            ContactsContract.Data.SORT_KEY_PRIMARY,
            ContactsContract.Data.PHOTO_ID,
            ContactsContract.Data.LOOKUP_KEY,
            ContactsContract.Data.PHOTO_FILE_ID,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.TYPE,
            ContactsContract.Data.MIMETYPE,
            "account_type"
    };

    @NonNull
    private final ContactListContract.ContactListView view;
    private final String logTag = "ContactListPresenter";

    public ContactListPresenter(@NonNull ContactListContract.ContactListView view) {
        this.view = view;
        this.view.setPresenter(this);
    }

    @Override
    public List<ContactItem> loadContacts(Context context) {
        List<ContactItem> contacts = new ArrayList<>();
        Cursor cursor = null;
        Cursor launcherAppCursor = null;
        ContentResolver cr = context.getContentResolver();
        List<String> launcherLookupKeys = new ArrayList<>();
        try {
            // Errors here are logged and loading goes on, so a failed read just means no contact
            // is left out as already on the launcher.
            launcherAppCursor = cr.query(LauncherContracts.LauncherSettings.CONTENT_URI, new String[]{"intent"}, null, null, null);
            if (launcherAppCursor != null) {
                while (launcherAppCursor.moveToNext()) {
                    String lookupKey = DeviceUtils.extractLookupKey(launcherAppCursor.getString(0));

                    if (!TextUtils.isEmpty(lookupKey)) {
                        launcherLookupKeys.add(lookupKey);
                    }
                }
                Log.d(logTag, "getPhoneContacts: launcher contacts size: " + launcherLookupKeys.size());
            }
        } catch (Exception e) {
            Log.e(logTag, "Exception in query app. e:" + e.toString());
        } finally {
            if (launcherAppCursor != null) {
                launcherAppCursor.close();
            }
        }

        try {
            // 使用data，去除重复联系人
            cursor  = cr.query(ContactsContract.Data.CONTENT_URI, projection,
                    null, null, ContactsContract.Data.SORT_KEY_PRIMARY);
            // Both preferences are read once, before the loop, instead of once per row.
            if (cursor != null){
                boolean isSimContactDisplay = AppPreferences.isSimContactDisplay(context);
                boolean isNonSimContactDisplay = AppPreferences.isNonSimContactDisplay(context);
                while (cursor.moveToNext()){
                    Long contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
                    Long photoId = null;
                    String photoFileId = null;
                    String phoneNumber = null;
                    // Stays -1 for rows that are not phone rows; it is still passed through
                    // ContactItem.indexOfType.
                    int phoneNumberType = -1;
                    String displayName = null;
                    String lookupKey = null;
                    String sortKey = null;
                    String accountType = null;
                    String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                    if(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)){
                        phoneNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneNumberType = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                    }

                    ContactItem existingContact = findContactById(contacts, contactId);
                    // A contact that is skipped below is never added, so its later rows return to
                    // this branch and are checked again with the same outcome.
                    if(existingContact == null) {
                        displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
                        if (TextUtils.isEmpty(displayName)) {
                            displayName = context.getResources().getString(R.string.nocontact);
                        }
                        // The raw sort key is reduced by LauncherUtilities.getSectionTitle before
                        // being stored; the adapter groups its header rows by this value.
                        sortKey = LauncherUtilities.getSectionTitle(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SORT_KEY_PRIMARY)));
                        photoId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID));
                        lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
                        photoFileId = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_FILE_ID));
                        // 使用lookupKey过滤已在桌面上的联系人
                        boolean isAddedToLauncher = false;
                        for(int i = 0; i < launcherLookupKeys.size(); i++){
                            String launcherLookupKey = launcherLookupKeys.get(i);
                            // Each launcher key is compared with this contact's lookup key as
                            // DeviceUtils.stripDashSuffix returns it, and the first equal key
                            // marks the contact as already placed.
                            if(!TextUtils.isEmpty(lookupKey) && launcherLookupKey.equals(DeviceUtils.stripDashSuffix(lookupKey))){
                                isAddedToLauncher = true;
                                break;
                            }
                        }

                        accountType = cursor.getString(cursor.getColumnIndex("account_type"));
                        // 不放在桌面的联系人添加进去
                        if(!isAddedToLauncher && AccountUtils.isContactVisible(accountType, isSimContactDisplay, isNonSimContactDisplay)){
                            // The first row may not be a phone row; its null number then leaves
                            // the new item with an empty number list until a later phone row adds
                            // one.
                            contacts.add(new ContactItem(contactId,
                                    displayName,
                                    sortKey,
                                    lookupKey,
                                    "" + photoId,
                                    photoFileId,
                                    accountType,
                                    new ContactItem.PhoneNumber(stripPhoneFormatting(phoneNumber), ContactItem.indexOfType(phoneNumberType))));
                        }
                    } else {
                        // Only phone rows carry a number; rows of other kinds for a known contact
                        // add nothing.
                        if(phoneNumber != null) {
                            existingContact.addPhoneNumber(new ContactItem.PhoneNumber(stripPhoneFormatting(phoneNumber), ContactItem.indexOfType(phoneNumberType)));
                        }
                    }
                }
                Log.d(logTag, "getPhoneContacts: contacts size: "+contacts.size());
            }
        }catch (IllegalArgumentException e){
            e.printStackTrace();
        } catch (SecurityException e){
            // A missing contacts permission is reported to the view, and the contacts gathered so
            // far, usually none, are still returned.
            view.showPermissionDenied();
        } finally {
            if (cursor != null){
                cursor.close();
            }
        }
        return contacts;
    }

    /**
     * A linear scan run for every data row, so loading grows with rows times contacts already
     * collected.
     */
    private ContactItem findContactById(List<ContactItem> contacts, long id){
        if(contacts == null){
            return null;
        }
        for(ContactItem contact : contacts){
            if(contact.getContactId() == id){
                return contact;
            }
        }
        return null;
    }

    /**
     * Removes spaces, dashes and parentheses and keeps everything else, '+' included; "(555)
     * 123-4567" becomes "5551234567". A null input gives null.
     */
    private String stripPhoneFormatting(String phoneNumber){
        if(phoneNumber == null){
            return null;
        }
        StringBuilder strBuilder = new StringBuilder();
        char c;
        for (int i = 0; i < phoneNumber.length(); ++i) {
            c = phoneNumber.charAt(i);
            if (' ' == c || '-' == c || '(' == c || ')' == c) {

            } else {
                strBuilder.append(c);
            }
        }
        return strBuilder.toString();
    }
}

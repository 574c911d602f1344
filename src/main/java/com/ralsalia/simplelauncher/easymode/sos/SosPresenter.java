/*
 * Implements SosDataSource for the SOS screens. On construction it registers itself with the
 * SosView. It keeps edit mode in memory and forwards the contact list, the flags and the duplicate
 * check to a SosPreferenceStore. The rest reads the system contacts provider: getTempContact turns
 * a picked contact URI into a SosContact with an empty number, getPhoneNumbers lists the phone
 * numbers of one raw contact, and loadContactPhoto decodes a contact's photo. The store skips
 * contacts with an empty number when it loads them, so a contact from getTempContact is only read
 * back once a number has been set on it.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.sos.SosContract.SosDataSource;
import com.ralsalia.simplelauncher.easymode.sos.SosContract.SosStore;
import com.ralsalia.simplelauncher.easymode.sos.SosContract.SosView;

import java.io.InputStream;
import java.util.ArrayList;

public class SosPresenter implements SosDataSource {

    private Context context;
    private final SosView view;
    private final SosStore store;

    /**
     * Not persisted, so each new presenter starts outside edit mode.
     */
    private boolean editMode = false;

    /**
     * "name_raw_contact_id" is passed as a literal column name. getTempContact reads it to get the
     * raw contact id that getPhoneNumbers expects.
     */
    private static final String[] PROJECTION = {
            ContactsContract.Contacts._ID,
            ContactsContract.Contacts.DISPLAY_NAME,
            ContactsContract.Contacts.SORT_KEY_PRIMARY,
            ContactsContract.Contacts.PHOTO_ID,
            ContactsContract.Contacts.LOOKUP_KEY,
            ContactsContract.Contacts.PHOTO_FILE_ID,
            "name_raw_contact_id"};

    public SosPresenter(Context context, @NonNull SosView view) {
        this.context = context;
        this.view = view;
        this.view.setPresenter(this);
        store = new SosPreferenceStore(context);
    }

    public void setEditMode(boolean editMode){
        this.editMode = editMode;
    }

    public boolean isEditMode(){
        return editMode;
    }

    public void setNoMore(boolean noMore){
        store.setNoMore(noMore);
    }

    public boolean isNoMore(){
        return store.isNoMore();
    }

    public boolean hasContacts(){

        ArrayList<SosContact> contacts = store.loadContacts();
        if(contacts == null) return true;

        return contacts!=null && contacts.size()>0;
    }

    public int getContactStatus() {
        return store.getContactStatus();
    }

    public ArrayList<SosContact> getContacts(){
        return store.loadContacts();
    }

    @Override
    public Bitmap loadContactPhoto(Context context, long id) {
        // Builds the contact's content URI from its id. When there is no photo, decoding yields
        // null. A SecurityException, such as one caused by a missing contacts permission, also
        // gives null, which the adapter replaces with its default icon.
        Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);

        InputStream input = null;
        Bitmap bitmap = null;

        try {
            input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(),
                    contactUri);
            bitmap = BitmapFactory.decodeStream(input);
        } catch (SecurityException e) {
            bitmap = null;
        } finally {
            LauncherUtilities.close(input);
        }
        return bitmap;
    }

    @Override
    public boolean saveContacts(ArrayList<SosContact> list) {
        return store.saveContacts(list);
    }

    @Override
    public SosContact getTempContact(Uri uri){
        ContentResolver resolver=context.getContentResolver();
        // Only the first row of the picked URI is read. A null cursor or an empty result returns
        // null.
        Cursor cursor=resolver.query(uri,PROJECTION,null,null,null);
        Log.d("jsmith","getTempSosContact: uri:"+uri.toString());
        SosContact contact=null;
        if(cursor!=null && cursor.moveToFirst()){
            Long rowId=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            String name=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

            if(TextUtils.isEmpty(name)){
                // An empty display name is replaced by the placeholder string, so the contact
                // passes the store's non-empty name check.
                name=context.getResources().getString(R.string.nocontact);
            }
            Long photoId=cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            String lookupKey=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
            String fileId=cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_FILE_ID));
            Long nameRawContactId = cursor.getLong(cursor.getColumnIndex("name_raw_contact_id"));
            cursor.close();

            // The photo id is stored as a decimal string, which the adapter reads back with
            // Long.parseLong. The number stays empty until the caller sets one.
            contact=new SosContact(name,"",lookupKey,""+photoId ,rowId,nameRawContactId);
        } else if (cursor != null) {
            cursor.close();
        }

        return contact;
    }

    public ArrayList<String> getPhoneNumbers(long nameRawContactId) {
        ContentResolver resolver = context.getContentResolver();
        // Selects the Data rows of one raw contact that have the phone MIME type. The result is
        // null when the resolver returns no cursor, and an empty list when the contact has no
        // numbers.
        Cursor dataCursor = resolver.query(
                ContactsContract.Data.CONTENT_URI,
                null, "raw_contact_id = ? and mimetype = ? ",
                new String[]{String.valueOf(nameRawContactId),
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE}, null);

        if(dataCursor != null){
            ArrayList<String> list = new ArrayList<String>();
            while (dataCursor.moveToNext()) {
                    String num = dataCursor.getString(dataCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    list.add(num);
            }
            dataCursor.close();
            return list;
        }
        return null;
    }

    @Override
    public boolean addContact(SosContact contact) {
        return store.addContact(contact);
    }

    @Override
    public boolean hasDuplicateNumber(SosContact contact) {
        return store.hasDuplicateNumber(contact);
    }

    @Override
    public boolean isSosDisplay() {
        return store.isSosDisplay();
    }

    @Override
    public void setSosDisplay(boolean display) {
        store.setSosDisplay(display);
    }

}

/*
 * Reads one contact and draws contact photos. loadContact resolves a lookup key to a contact id,
 * then reads that contact's Data rows and folds them into one ContactItem: the first row supplies
 * the contact-level fields, and phone rows add numbers. loadContactPhoto reads the contact's photo
 * stream and shapes it with LauncherUtilities.createContactIcon. When no photo can be read, it
 * falls back to an AvatarUtils letter avatar.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.easymode.contact.ContactItem;
import com.ralsalia.simplelauncher.easymode.contact.ContactListPresenter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one contact back from the contacts provider by its lookup key (the key a contact
 * shortcut keeps in its URI), and draws contact photos.
 */
public class ContactLoader {
    private static final String TAG = "ContactLoader";

    /**
     * The key may be cut at its first '-' (see DeviceUtils.extractLookupKey); the lookup URI
     * still resolves it. Gives null when the contact is gone or cannot be read.
     */
    public static ContactItem loadContact(Context context, String lookupKey) {
        // An empty or null key returns null without querying.
        if (TextUtils.isEmpty(lookupKey)) {
            return null;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        try {
            // lookupContact gives null when no contact matches the key.
            Uri contactUri = ContactsContract.Contacts.lookupContact(cr,
                    Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey));
            if (contactUri == null) {
                return null;
            }
            long contactId = ContentUris.parseId(contactUri);
            // The columns read below must be present in ContactListPresenter.projection.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI, ContactListPresenter.projection,
                    ContactsContract.Data.CONTACT_ID + " = ?", new String[]{String.valueOf(contactId)}, null);
            if (cursor == null) {
                return null;
            }
            ContactItem contact = null;
            // The query returns one row per data item of the contact. Every row carries the same
            // contact-level columns, so the first row builds the ContactItem.
            while (cursor.moveToNext()) {
                String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
                ContactItem.PhoneNumber number = null;
                // Only phone rows set a number; for other rows it stays null.
                if (ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    number = new ContactItem.PhoneNumber(
                            cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)),
                            ContactItem.indexOfType(cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE))));
                }
                if (contact == null) {
                    contact = new ContactItem(contactId,
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)),
                            LauncherUtilities.getSectionTitle(cursor.getString(cursor.getColumnIndex(ContactsContract.Data.SORT_KEY_PRIMARY))),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY)),
                            "" + cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.PHOTO_ID)),
                            cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_FILE_ID)),
                            cursor.getString(cursor.getColumnIndex("account_type")),
                            number);
                } else {
                    contact.addPhoneNumber(number);
                }
            }
            // Null when the cursor had no rows.
            return contact;
        } catch (SecurityException | IllegalArgumentException e) {
            // A SecurityException from the contacts provider, for example without contacts
            // permission, is logged and returns null like a missing contact.
            Log.e(TAG, "loadContact: " + e);
            return null;
        } finally {
            // Runs on every path, including the early returns inside the try.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Never null: the contact's photo cut to the contact icon size, or else a letter avatar of
     * its name. round gives a circle (list rows), otherwise a square (shortcut icon).
     */
    public static Bitmap loadContactPhoto(Context context, ContactItem contact, boolean round) {
        Bitmap photo = null;
        String photoId = contact.getPhotoId();
        // Only an all-digit id above zero counts as a photo: "42" passes, "0" does not.
        if (photoId != null && photoId.matches("\\d+") && Long.parseLong(photoId) > 0) {
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId());
            // openContactPhotoInputStream gives null when the contact has no photo;
            // try-with-resources closes the stream otherwise.
            try (InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(
                    context.getContentResolver(), contactUri)) {
                if (input != null) {
                    // decodeStream gives null for data it cannot decode, which falls through to
                    // the letter avatar.
                    photo = BitmapFactory.decodeStream(input);
                }
            } catch (SecurityException | IOException e) {
                Log.e(TAG, "loadContactPhoto: " + e);
            }
        }
        if (photo != null) {
            return LauncherUtilities.createContactIcon(photo, context, round);
        }
        // The display name sets both letter and colour, so the same name always gets the same
        // avatar.
        return AvatarUtils.createLetterAvatar(context, contact.getDisplayName(), round);
    }
}

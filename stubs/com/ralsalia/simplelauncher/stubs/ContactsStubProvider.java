/*
 * Stand-in for Android's contacts provider (authority "com.android.contacts"), which belongs to
 * the phone and is missing on a host run (Robolectric). It is NOT declared in the manifest: the
 * start command and the tests register it, e.g.
 *     Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
 * It keeps contacts in SQLite and serves only what this app reads: the Data rows
 * (ContactsContract.Data.CONTENT_URI), contacts by id or lookup key (Contacts.CONTENT_URI,
 * Contacts.CONTENT_LOOKUP_URI) and the photo stream (Contacts.openContactPhotoInputStream). A
 * run adds contacts the way an app does on a phone: insert RawContacts.CONTENT_URI (account_type),
 * then Data.CONTENT_URI rows (raw_contact_id, mimetype and data1/data2/data15) for the name,
 * the numbers and the photo (addContact does this for a name and numbers). Each raw contact is
 * one contact (contact id = raw contact id).
 * Reading needs READ_CONTACTS, as on a phone.
 */
package com.ralsalia.simplelauncher.stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Unlike the phone's contacts provider, this stub serves only the URIs in MATCHER, keeps only the
 * columns its two tables hold, and supports neither updates, deletes nor MIME types.
 */
public class ContactsStubProvider extends ContentProvider {
    private static final int DATA = 1;
    private static final int CONTACTS = 2;
    private static final int CONTACT_ID = 3;
    private static final int CONTACT_PHOTO = 4;
    private static final int CONTACT_LOOKUP = 5;
    private static final int CONTACT_LOOKUP_ID = 6;
    private static final int RAW_CONTACTS = 7;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String authority = ContactsContract.AUTHORITY;
        MATCHER.addURI(authority, "data", DATA);
        MATCHER.addURI(authority, "contacts", CONTACTS);
        MATCHER.addURI(authority, "contacts/#", CONTACT_ID);
        MATCHER.addURI(authority, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(authority, "contacts/lookup/*", CONTACT_LOOKUP);
        MATCHER.addURI(authority, "contacts/lookup/*/#", CONTACT_LOOKUP_ID);
        MATCHER.addURI(authority, "raw_contacts", RAW_CONTACTS);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "contacts_stub.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT,"
                        + " display_name TEXT, sort_key TEXT, lookup TEXT, photo_id INTEGER NOT NULL DEFAULT 0,"
                        + " photo_file_id INTEGER)");
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                        + " mimetype TEXT, data1, data2, data3, data15 BLOB)");
                db.execSQL("CREATE VIEW view_contacts AS SELECT _id, _id AS name_raw_contact_id, display_name,"
                        + " sort_key, lookup, photo_id, photo_file_id, account_type FROM raw_contacts");
                db.execSQL("CREATE VIEW view_data AS SELECT data._id AS _id, raw_contact_id,"
                        + " raw_contact_id AS contact_id, mimetype, data1, data2, data3, data15, display_name,"
                        + " sort_key, lookup, photo_id, photo_file_id, account_type"
                        + " FROM data JOIN raw_contacts ON raw_contacts._id = data.raw_contact_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        String table;
        String where;
        List<String> args = new ArrayList<>();
        List<String> segments = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case DATA:
                table = "view_data";
                where = null;
                break;
            case CONTACTS:
                table = "view_contacts";
                where = null;
                break;
            case CONTACT_ID:
                table = "view_contacts";
                where = "_id = ?";
                args.add(segments.get(1));
                break;
            case CONTACT_PHOTO:
                // the thumbnail is the data15 of the contact's photo row
                table = "view_data";
                where = "_id = photo_id AND contact_id = ?";
                args.add(segments.get(1));
                break;
            case CONTACT_LOOKUP_ID:
            case CONTACT_LOOKUP:
                // a key cut at its first '-' still finds the contact
                table = "view_contacts";
                where = "(lookup = ? OR instr(lookup, ?) = 1)";
                args.add(segments.get(2));
                args.add(segments.get(2) + "-");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (selection != null) {
            where = where == null ? selection : where + " AND (" + selection + ")";
            if (selectionArgs != null) {
                args.addAll(Arrays.asList(selectionArgs));
            }
        }
        Cursor cursor = helper.getReadableDatabase().query(table, projection, where,
                args.toArray(new String[0]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Unlike the phone's provider, which requires WRITE_CONTACTS to insert, this stub checks
        // no permission here; only query does.
        SQLiteDatabase db = helper.getWritableDatabase();
        long id;
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS: {
                ContentValues raw = new ContentValues();
                // Only account_type is kept from the values; other raw-contact columns such as
                // account_name are dropped, whereas the phone's provider stores them.
                String accountType = values == null ? null : values.getAsString("account_type");
                raw.put("account_type", accountType);
                id = db.insertOrThrow("raw_contacts", null, raw);
                ContentValues lookup = new ContentValues();
                lookup.put("lookup", "0r" + id + "-" + Integer.toHexString(String.valueOf(accountType).hashCode()));
                db.update("raw_contacts", lookup, "_id = ?", new String[]{String.valueOf(id)});
                break;
            }
            case DATA: {
                id = db.insertOrThrow("data", null, values);
                String rawId = values.getAsString("raw_contact_id");
                String mimeType = values.getAsString("mimetype");
                ContentValues contact = new ContentValues();
                if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    // The name is taken only from StructuredName.DISPLAY_NAME, and sort_key is the
                    // same string; the phone's provider can also build the display name from given
                    // and family name parts.
                    contact.put("display_name", values.getAsString(StructuredName.DISPLAY_NAME));
                    contact.put("sort_key", values.getAsString(StructuredName.DISPLAY_NAME));
                } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    contact.put("photo_id", id);
                    contact.put("photo_file_id", id);
                }
                if (contact.size() > 0) {
                    db.update("raw_contacts", contact, "_id = ?", new String[]{rawId});
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    /**
     * Adds a contact through the resolver, as an app on a phone does: a raw contact of the
     * account type, its name and its numbers (as mobile numbers). Gives the contact id.
     */
    public static long addContact(ContentResolver cr, String name, String accountType, String... numbers) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.RawContacts.ACCOUNT_TYPE, accountType);
        long id = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, values));
        values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        for (String number : numbers) {
            values = new ContentValues();
            values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
            values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            values.put(Phone.NUMBER, number);
            values.put(Phone.TYPE, Phone.TYPE_MOBILE);
            cr.insert(ContactsContract.Data.CONTENT_URI, values);
        }
        return id;
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas the phone's provider reports a contact or data MIME
        // type.
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // The phone's provider updates rows here; this stub throws for any call.
        throw new UnsupportedOperationException("not used by this app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // The phone's provider deletes rows here; this stub throws for any call.
        throw new UnsupportedOperationException("not used by this app");
    }
}

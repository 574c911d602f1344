/*
 * Serves the favorites and workspaceScreens tables through a ContentProvider backed by a
 * SQLiteOpenHelper. Each call maps the URI's first path segment to a table, and an optional second
 * segment to an _id test that is ANDed with the caller's selection. Inserts replace a row that
 * clashes on its key, and every change that touches rows notifies observers of the same URI. When
 * the database file is first created, the helper builds both tables and seeds them from the
 * default_workspace XML resource.
 */
package com.ralsalia.simplelauncher.model;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Process;
import android.os.UserManager;
import android.util.Log;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.model.LauncherContracts.Favorites;
import com.ralsalia.simplelauncher.model.LauncherContracts.LauncherSettings;
import com.ralsalia.simplelauncher.model.LauncherContracts.WorkspaceScreens;
import com.ralsalia.simplelauncher.permissions.DatabaseContextWrapper;

import org.xmlpull.v1.XmlPullParser;

/**
 * The items and the screen order of the launcher, in SQLite. The first run fills them from
 * res/xml/default_workspace.xml.
 */
public class LauncherProvider extends ContentProvider {
    private static final String TAG = "LauncherProvider";
    private static final String DATABASE_NAME = "launcher.db";
    /**
     * onUpgrade is empty, so raising this number would leave the existing tables unchanged.
     */
    private static final int DATABASE_VERSION = 1;

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        // Only builds the helper; SQLiteOpenHelper opens the database on the first get*Database
        // call, so schema creation and seeding run on the first query, not here.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!LauncherSettings.TABLE_NAME.equals(table) && !WorkspaceScreens.TABLE_NAME.equals(table)) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static String where(Uri uri, String selection) {
        // A URI with one segment addresses the whole table, so the caller's selection is used as
        // it stands.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // /favorites/5 with "screen=?" gives "_id=? AND (screen=?)"; the parentheses keep an OR in
        // the selection from bypassing the id test.
        return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // The id goes first to match the leading "_id=?" from where(): /favorites/5 with args
        // ["3"] gives ["5", "3"]. parseId reads the last segment, so it must be numeric.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = String.valueOf(ContentUris.parseId(uri));
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Lets observers of the returned cursor hear the notifyChange calls made by insert, update
        // and delete on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // With CONFLICT_REPLACE, values carrying an _id that already exists overwrite that row
        // instead of failing.
        long id = helper.getWritableDatabase().insertWithOnConflict(table(uri), null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
        // SQLite reports failure as -1; no URI is returned and no observer is notified.
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The result is the given URI with the new row id appended, e.g. .../favorites/12.
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                whereArgs(uri, selectionArgs));
        // Observers are notified only when at least one row changed.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), where(uri, selection),
                whereArgs(uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    static class DatabaseHelper extends SQLiteOpenHelper {
        private final Context context;

        DatabaseHelper(Context context) {
            // The database is opened through DatabaseContextWrapper, while resources and system
            // services come from the unwrapped context kept below.
            super(new DatabaseContextWrapper(context), DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // INTEGER PRIMARY KEY makes _id the SQLite rowid, so a row inserted without _id gets
            // the next free id.
            db.execSQL("CREATE TABLE " + LauncherSettings.TABLE_NAME + " ("
                    + Favorites._ID + " INTEGER PRIMARY KEY,"
                    + Favorites.ITEM_TYPE + " INTEGER,"
                    + Favorites.CONTAINER + " INTEGER,"
                    + Favorites.SCREEN + " INTEGER,"
                    + Favorites.CELLX + " INTEGER,"
                    + Favorites.CELLY + " INTEGER,"
                    + Favorites.SPANX + " INTEGER,"
                    + Favorites.SPANY + " INTEGER,"
                    + Favorites.RANK + " INTEGER NOT NULL DEFAULT 0,"
                    + Favorites.PROFILE_ID + " INTEGER,"
                    + Favorites.TITLE + " TEXT,"
                    + Favorites.INTENT + " TEXT,"
                    + Favorites.ICON + " BLOB,"
                    + Favorites.ICON_PACKAGE + " TEXT,"
                    + Favorites.ICON_RESOURCE + " TEXT,"
                    + Favorites.LAYOUT + " TEXT)");
            db.execSQL("CREATE TABLE " + WorkspaceScreens.TABLE_NAME + " ("
                    + WorkspaceScreens._ID + " INTEGER PRIMARY KEY,"
                    + WorkspaceScreens.SCREEN_RANK + " INTEGER)");
            // SQLiteOpenHelper runs onCreate in a transaction, so the seed rows commit together
            // with the schema.
            loadDefaultWorkspace(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        private void loadDefaultWorkspace(SQLiteDatabase db) {
            Resources res = context.getResources();
            // Seeded items belong to the running user, stored as its serial number.
            long profileId = ((UserManager) context.getSystemService(Context.USER_SERVICE))
                    .getSerialNumberForUser(Process.myUserHandle());
            // Screens are ranked 0, 1, 2… in the order they appear in the XML.
            int screenRank = 0;
            try (XmlResourceParser parser = res.getXml(R.xml.default_workspace)) {
                for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                    if (type != XmlPullParser.START_TAG) {
                        continue;
                    }
                    if ("screen".equals(parser.getName())) {
                        ContentValues values = new ContentValues();
                        // The screen id comes from the "id" attribute, or 0 when the attribute is
                        // missing.
                        values.put(WorkspaceScreens._ID, parser.getAttributeIntValue(null, "id", 0));
                        values.put(WorkspaceScreens.SCREEN_RANK, screenRank++);
                        db.insert(WorkspaceScreens.TABLE_NAME, null, values);
                    } else if ("shortcut".equals(parser.getName()) || "folder".equals(parser.getName())) {
                        boolean folder = "folder".equals(parser.getName());
                        ContentValues values = new ContentValues();
                        // 2 marks a folder and 1 a shortcut. Every seeded item sits directly in
                        // container -100 with a 1×1 span, and no folder contents are seeded.
                        values.put(Favorites.ITEM_TYPE, folder ? 2 : 1);
                        values.put(Favorites.CONTAINER, -100);
                        // Missing attributes default to screen 1 and cell 0,0.
                        values.put(Favorites.SCREEN, parser.getAttributeIntValue(null, "screen", 1));
                        values.put(Favorites.CELLX, parser.getAttributeIntValue(null, "x", 0));
                        values.put(Favorites.CELLY, parser.getAttributeIntValue(null, "y", 0));
                        values.put(Favorites.SPANX, 1);
                        values.put(Favorites.SPANY, 1);
                        values.put(Favorites.PROFILE_ID, profileId);
                        values.put(Favorites.TITLE,
                                res.getString(parser.getAttributeResourceValue(null, "title", 0)));
                        if (!folder) {
                            // The shortcut's intent is built from its "action" attribute alone and
                            // stored as a URI string.
                            values.put(Favorites.INTENT,
                                    new Intent(parser.getAttributeValue(null, "action")).toUri(0));
                            int icon = parser.getAttributeResourceValue(null, "icon", 0);
                            // The icon is stored as its resource package and full resource name,
                            // not as a bitmap.
                            values.put(Favorites.ICON_PACKAGE, res.getResourcePackageName(icon));
                            values.put(Favorites.ICON_RESOURCE, res.getResourceName(icon));
                        }
                        db.insert(LauncherSettings.TABLE_NAME, null, values);
                    }
                }
            } catch (Exception e) {
                // Any error stops the parse at that point; rows inserted before it stay in the
                // database.
                Log.e(TAG, "Unable to load the default workspace", e);
            }
        }
    }
}

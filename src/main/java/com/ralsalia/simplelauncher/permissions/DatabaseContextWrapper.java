/*
 * Wraps a Context so that every database opened through openOrCreateDatabase also gets the
 * MODE_NO_LOCALIZED_COLLATORS flag.
 */
package com.ralsalia.simplelauncher.permissions;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseContextWrapper extends ContextWrapper {

    public DatabaseContextWrapper(Context base) {
        super(base);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode,
                                               SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // The flag is OR-ed into the caller's mode, so the other mode bits are kept and the
        // database opens without localized collator support.
        return super.openOrCreateDatabase(name, mode | Context.MODE_NO_LOCALIZED_COLLATORS, factory,
                errorHandler);
    }
}

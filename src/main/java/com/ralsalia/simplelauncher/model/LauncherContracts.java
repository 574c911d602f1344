/*
 * Names the two SQLite tables of the launcher provider and their columns. Each table's content URI
 * is built from ProviderConfig.AUTHORITY and the table name. LauncherProvider and LauncherModel
 * share these constants, so a changed name must still match the schema and the URI parsing.
 */
package com.ralsalia.simplelauncher.model;

import android.net.Uri;

import com.ralsalia.simplelauncher.config.ProviderConfig;

/**
 * Tables and columns of the launcher provider.
 */
public class LauncherContracts {

    public static final class LauncherSettings {
        public static final String TABLE_NAME = "favorites";
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + ProviderConfig.AUTHORITY + "/" + TABLE_NAME);
    }

    public static final class Favorites {
        public static final String _ID = "_id";
        public static final String ITEM_TYPE = "itemType";
        /**
         * Holds the id of the folder row that contains the item; LauncherModel matches it against
         * folder ids, and default workspace rows get -100.
         */
        public static final String CONTAINER = "container";
        public static final String SCREEN = "screen";
        public static final String CELLX = "cellX";
        public static final String CELLY = "cellY";
        public static final String SPANX = "spanX";
        public static final String SPANY = "spanY";
        /**
         * Declared NOT NULL DEFAULT 0 in the schema, so rows inserted without a rank read back as
         * 0.
         */
        public static final String RANK = "rank";
        /**
         * For default rows this is the user serial number from UserManager, not a UserHandle.
         */
        public static final String PROFILE_ID = "profileId";
        public static final String TITLE = "title";
        public static final String INTENT = "intent";
        public static final String ICON = "icon";
        public static final String ICON_PACKAGE = "iconPackage";
        public static final String ICON_RESOURCE = "iconResource";
        public static final String LAYOUT = "layout";
    }

    public static final class WorkspaceScreens {
        public static final String TABLE_NAME = "workspaceScreens";
        public static final Uri CONTENT_URI =
                Uri.parse("content://" + ProviderConfig.AUTHORITY + "/" + TABLE_NAME);
        public static final String _ID = "_id";
        /**
         * Position of the screen in the workspace order; default screens get 0, 1, 2 in XML order.
         */
        public static final String SCREEN_RANK = "screenRank";
    }
}

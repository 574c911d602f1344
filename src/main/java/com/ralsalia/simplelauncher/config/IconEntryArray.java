/*
 * Builds a fixed table in which each entry pairs a type label with a package name and an icon
 * resource name. It also offers a static test that matches package names by one prefix and two
 * exact names. Each instance builds its own table and returns it through getArray.
 */
package com.ralsalia.simplelauncher.config;

public class IconEntryArray {
    /**
     * getArray returns this array directly, so a caller that changes the array or its entries
     * changes this instance's table.
     */
    public Entry[] mEntryArray;

    public IconEntryArray() {
        // Package names are not unique here: "Call" and "Contacts" both use com.android.dialer, so
        // a search by package alone finds two entries.
        mEntryArray = new Entry[]{
                new Entry("Apps", "com.tcl.live", "apps"),
                new Entry("Browser", "com.hawk.android.browser", "browser"),
                new Entry("Calculator", "com.ralsalia.calculator", "calculator"),
                new Entry("Calendar", "com.ralsalia.calendar", "calendar"),
                new Entry("Call", "com.android.dialer", "call"),
                new Entry("Camera", "com.ralsalia.hz.camera", "camera"),
                new Entry("Clock", "com.android.deskclock", "clock"),
                new Entry("ColorCatcher", "com.ralsalia.colorcatcher", "color_cather"),
                new Entry("Compass", "com.jrdcom.compass", "compass"),
                new Entry("Contacts", "com.android.dialer", "contacts"),
                new Entry("Downloads", "com.android.documentsui", "download"),
                new Entry("Email", "com.ralsalia.email", "email"),
                new Entry("Feedback", "com.ralsalia.endusertest", "feedback"),
                new Entry("Files", "com.jrdcom.filemanager", "files"),
                new Entry("Gallery", "com.tcl.gallery", "gallery"),
                new Entry("Message", "com.android.mms", "message"),
                new Entry("Music", "com.alcatel.music5", "music"),
                new Entry("PhoneGuard", "com.ralsalia.phoneguard", "phone_guard"),
                new Entry("Radio", "com.ralsalia.fmradio", "radio"),
                new Entry("Settings", "com.android.settings", "settings"),
                new Entry("SoundRecorder", "com.ralsalia.soundrecorder", "sound_recorder"),
                new Entry("Updates", "com.tcl.ota", "updates"),
                new Entry("Weather", "com.ralsalia.weather", "weather"),
        };

    }

    public Entry[] getArray() {
        return mEntryArray;
    }

    /**
     * Returns true for any name starting with "com.google" (for example "com.google.android.gm")
     * or exactly equal to one of the two names; "com.android.chrome.beta" gives false. A null name
     * throws NullPointerException.
     */
    public static boolean filterPackage(String pkgName) {
        return pkgName.startsWith("com.google") || pkgName.equals("com.android.chrome")
                || pkgName.equals("com.android.vending");
    }

    public static class Entry {
        public String type;
        public String pkgName;
        public String iconRes;

        Entry(String type, String pkgName, String iconRes) {
            this.type = type;
            this.pkgName = pkgName;
            this.iconRes = iconRes;
        }
    }
}

package com.ralsalia.simplelauncher.config;

public class ProviderConfig {
    /**
     * Resolves to "com.ralsalia.simplelauncher.settings". Interning makes equal literals share one
     * instance.
     */
    public static final String AUTHORITY =
            ("com.ralsalia.simplelauncher" + ".settings").intern();
    public static boolean IS_DOGFOOD_BUILD = false;
}

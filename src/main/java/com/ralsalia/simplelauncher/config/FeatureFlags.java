/*
 * Static boolean switches for launcher behaviors, kept in a class that cannot be instantiated; the
 * fields marked final are compile-time constants, and the rest can be reassigned at runtime.
 */
package com.ralsalia.simplelauncher.config;

/**
 * List of feature flags.
 */
public final class FeatureFlags {

    /**
     * This flag and the other non-final ones are public and static, so any code can change them at
     * runtime.
     */
    public static boolean LAUNCHER3_USE_SYSTEM_DRAG_DRIVER = true;

    public static boolean LAUNCHER3_LEGACY_FOLDER_ICON = false;

    public static boolean LAUNCHER3_FOLDER_FIX_ICON = false;

    public static boolean LAUNCHER3_LEGACY_WORKSPACE_DND = false;

    public static final boolean PULLDOWN_SEARCH = false;

    public static boolean APP_LIST_WITH_SHADOW = true;

    public static boolean LAUNCHER3_DISABLE_PINCH_TO_OVERVIEW = false;

    public static boolean LAUNCHER3_ALL_APPS_PULL_UP = true;

    public static final boolean ADD_ICON_FORCE_SELECTION = false;

    public static final boolean CUSTOMIZE_SHORTCUT_ICON = false;

    public static final boolean CROP_SHORTCUT_ICON = true;

    public static final boolean ENABLE_ICON_SHADOW = true;

    public static final boolean NO_ALL_APPS_ICON = true;

    public static final boolean HAS_EDIT_BAR = true;

    public static final boolean ADD_EMPTY_SCREEN_WHEN_FULL = true;

    public static final boolean LEGACY_ICON_TREATMENT = true;
    public static final boolean LIGHT_STATUS_BAR = false;
    public static final boolean HAS_HOTSEAT = false;
    /**
     * The private constructor keeps the class from being instantiated.
     */
    private FeatureFlags() {
    }
}

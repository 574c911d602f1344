package com.ralsalia.simplelauncher.permissions;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Contact account helpers: which account types are SIM cards, and whether a contact of an account
 * type is shown under the SIM / non-SIM display settings.
 */
public class AccountUtils {
    /** Account types that phone makers use for contacts stored on the SIM card. */
    public static final Set<String> SIM_ACCOUNT_TYPES = new HashSet<>(Arrays.asList(
            "com.android.sim",
            "com.android.contacts.sim",
            "vnd.sec.contact.sim",
            "sim"));

    public static boolean isSimAccount(String accountType) {
        return accountType != null && SIM_ACCOUNT_TYPES.contains(accountType);
    }

    public static boolean isContactVisible(String accountType, boolean simDisplay, boolean nonSimDisplay) {
        return isSimAccount(accountType) ? simDisplay : nonSimDisplay;
    }
}

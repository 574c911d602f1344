package com.ralsalia.simplelauncher.easymode.contact;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * The phone types a contact number can have. ContactItem.PhoneNumber.type holds an index into
 * TYPES; the last entry takes every type not listed.
 */
public class PhoneTypes {
    public static final int[] TYPES = {
            Phone.TYPE_MOBILE,
            Phone.TYPE_HOME,
            Phone.TYPE_WORK,
            Phone.TYPE_MAIN,
            Phone.TYPE_FAX_WORK,
            Phone.TYPE_FAX_HOME,
            Phone.TYPE_PAGER,
            Phone.TYPE_OTHER
    };
}

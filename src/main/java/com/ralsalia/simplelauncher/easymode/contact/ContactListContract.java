/*
 * Pairs the contact list view, which receives its provider and a permission-denied signal, with
 * the provider that loads contacts.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.content.Context;

import com.ralsalia.simplelauncher.PresenterView;

import java.util.List;

public class ContactListContract {
    interface ContactListView extends PresenterView<ContactProvider>{
        void showPermissionDenied();
    }
    interface ContactProvider{
        List<ContactItem> loadContacts(Context context);
    }
}

/*
 * Groups the interfaces of the SOS feature. SosView is a PresenterView bound to a SosDataSource.
 * SosDataSource is what the screens and SosContactAdapter call. SosStore is the persistence layer
 * behind it. SosPresenter implements SosDataSource mostly by forwarding to a SosStore, and adds
 * in-memory edit mode plus contact-provider lookups that the store does not have.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ralsalia.simplelauncher.PresenterView;

import java.util.ArrayList;

public class SosContract {

    public interface SosView extends PresenterView<SosDataSource>{
    }

    public interface SosDataSource{
        void setEditMode(boolean editMode);
        boolean isEditMode();
        void setNoMore(boolean noMore);
        boolean isNoMore();
        boolean hasContacts();
        /**
         * In SosPreferenceStore this is -1 with no contacts, 0 with one or two, and 1 with three.
         */
        public int getContactStatus();
        ArrayList<SosContact> getContacts();
        boolean saveContacts(ArrayList<SosContact> list);
        Bitmap loadContactPhoto(Context context,long id);
        SosContact getTempContact(Uri uri);
        ArrayList<String> getPhoneNumbers(long rawContactId);
        boolean addContact(SosContact contact);
        public boolean hasDuplicateNumber(SosContact newContact);
        public boolean isSosDisplay();
        public void setSosDisplay(boolean display);
    }

    public interface SosStore{
        void setNoMore(boolean noMore);
        boolean isNoMore();

        ArrayList<SosContact> loadContacts();
        public boolean saveContacts(ArrayList<SosContact> list);
        public boolean addContact(SosContact contact);
        public int getContactStatus();
        public boolean hasDuplicateNumber(SosContact newContact);
        public boolean isSosDisplay();
        public void setSosDisplay(boolean display);

    }
}

package com.ralsalia.simplelauncher.easymode.contact;

/**
 * Contract of a create-contact screen (not held by this app). Its view is an Activity that
 * PhotoSourceDialogFragment.show shows the photo-source choices on.
 */
public class CreateContactContract {
    public interface CreateContactView {
        PhotoSourceDialogFragment.PhotoSourceCallback getPhotoCallback();
    }
}

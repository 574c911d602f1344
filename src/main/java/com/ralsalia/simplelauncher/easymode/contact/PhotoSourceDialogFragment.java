/*
 * Offers the ways of setting a contact photo as a button list in an alert dialog and forwards the
 * chosen one to the create-contact view's PhotoSourceCallback. show stores the listener and the
 * default flag, then adds the fragment; onCreateDialog builds one button per option from
 * PhotoSourceOptions, tagging each with its index. A button press looks the callback up at that
 * moment, calls the method matching the option's type and closes the dialog; Cancel closes it
 * without any call.
 */
package com.ralsalia.simplelauncher.easymode.contact;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralsalia.simplelauncher.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Dialog listing photo sources for a contact. The listener and the default flag are static, so
 * each show call replaces them for every instance; a dialog created again takes its activity as
 * the listener. The listener is held weakly, so an open dialog does not keep the view reachable.
 */
public class PhotoSourceDialogFragment extends DialogFragment {
    private static WeakReference<CreateContactContract.CreateContactView> listenerRef;
    private static boolean includeDefault;

    public interface PhotoSourceCallback {
        void takePhoto();
        void chooseFromGallery();
        void removePhoto();
    }

    /**
     * 显示图片来源的选择框
     * @param listener 监听器
     */
    public static void show(CreateContactContract.CreateContactView listener, boolean showDefault) {
        listenerRef = new WeakReference<CreateContactContract.CreateContactView>(listener);
        includeDefault = showDefault;
        PhotoSourceDialogFragment fragment = new PhotoSourceDialogFragment();
        // The listener is cast to Activity to reach its fragment manager, so it must be an
        // Activity as well as a CreateContactView.
        fragment.show(((Activity)listener).getFragmentManager(), "photoSource");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog restored after a rotation or a restart reports to its new activity.
        listenerRef = new WeakReference<CreateContactContract.CreateContactView>((CreateContactContract.CreateContactView) getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        LinearLayout selectDialogView = (LinearLayout) inflater.inflate(R.layout.contact_select_photo_popup, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setView(selectDialogView);

        LinearLayout optionLayout = (LinearLayout)selectDialogView.findViewById(R.id.select_photo_item);

        Resources resources = getResources();
        // Every option button gets this fixed height and the dialog's start and end margins.
        int buttonHeight = (int) resources.getDimension(R.dimen.sos_dialog_list_item_height);
        // The options are rebuilt each time the dialog is created, using the includeDefault value
        // from the latest show call.
        final ArrayList<PhotoSourceOptions.PhotoSourceOption> options = PhotoSourceOptions.getOptions(getActivity(), includeDefault);
        CharSequence[] items = new CharSequence[options.size()];

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 获取事件监听器
                if (listenerRef.get() == null) {
                    return;
                }
                PhotoSourceCallback callback = listenerRef.get().getPhotoCallback();
                if (callback == null) {
                    return;
                }
                // 获取button的tag，也就是在数组中的位置
                int index = (int) v.getTag();
                Log.d("PhotoSourceDialogFragme", "onClick: "+ index);
                PhotoSourceOptions.PhotoSourceOption option = options.get(index);
                int optionType = option.getType();
                // 根据不用的option进行不同的触发事件
                switch (optionType) {
                    case 0:
                        callback.takePhoto();
                        break;
                    case 1:
                        callback.chooseFromGallery();
                        break;
                    case 2:
                        callback.removePhoto();
                        break;
                        default: break;
                }
                dismiss();  // 及时消失
            }
        };

        // items only carries each option's label text to its button; the dialog does not use it as
        // an item list.
        for(int i = 0; i < items.length; i++) {
            items[i] = options.get(i).toString();

            TextView button = (TextView) inflater.inflate(R.layout.sos_num_select_dialog_item, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight);

            layoutParams.setMarginStart((int) resources.getDimension(R.dimen.dialog_margin_start));
            layoutParams.setMarginEnd((int) resources.getDimension(R.dimen.dialog_margin_end));
            button.setText(items[i]);
            button.setTag(i);
            button.setOnClickListener(listener);
            optionLayout.addView(button, layoutParams);
        }

        // Cancel only closes the dialog, so the callback gets no call at all.
        Button cancel = (Button) selectDialogView.findViewById(R.id.select_photo_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return dialog;
    }
}

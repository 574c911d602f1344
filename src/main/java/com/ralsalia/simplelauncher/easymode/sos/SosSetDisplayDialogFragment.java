/*
 * Builds a non-cancelable confirmation dialog for hiding the SOS button and reports the choice
 * through a DisplayDialogListener. The listener must be set with setListener before the dialog is
 * shown. The button labelled with the OK string calls onDisableConfirmed, and both buttons dismiss
 * the dialog before calling onDialogDismissed.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralsalia.simplelauncher.R;

/**
 * A dialog fragment asking the user to confirm hiding the SOS button
 */
public class SosSetDisplayDialogFragment extends DialogFragment {

    /**
     * Null until setListener is called. Both button handlers dereference it.
     */
    private DisplayDialogListener mListener;

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.sos_hide_btn);
        builder.setPositiveButton(R.string.button_cancel, (dialog, which) -> {
            dismiss();
            mListener.onDialogDismissed();
        });
        builder.setNegativeButton(R.string.button_ok, (dialog, which) -> {
            mListener.onDisableConfirmed();
            dismiss();
            mListener.onDialogDismissed();
        });
        builder.setMessage(R.string.sos_disable_dialog_info);
        builder.setCancelable(false);
        return builder.create();
    }

    public void setListener(DisplayDialogListener listener){
        this.mListener = listener;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A still-showing dialog is dismissed when the fragment is destroyed.
        if (getDialog() != null && getDialog().isShowing()) {
            getDialog().dismiss();
        }
    }

    public interface DisplayDialogListener {
        void onDisableConfirmed();

        void onDialogDismissed();
    }
}

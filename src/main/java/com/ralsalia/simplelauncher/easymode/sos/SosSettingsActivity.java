/*
 * Lets the user manage SOS emergency contacts and choose whether the SOS button is shown. A
 * SosPresenter is created in onCreate before any view setup, and the activity then asks it for
 * contact status, edit mode and the display flag, while SosContactAdapter renders the list.
 * Contacts come from the system contact picker. A contact with several numbers goes through a
 * number-choice dialog, and duplicates are refused. Turning the display off needs confirmation in
 * SosSetDisplayDialogFragment, and each change is persisted and announced with a local broadcast.
 * Contact permission is requested up front and rechecked in onResume, and a denial leads to a
 * settings dialog.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.DarkModeUtils;
import com.ralsalia.simplelauncher.permissions.PermissionHelper;
import com.ralsalia.simplelauncher.permissions.SystemUtils;

import java.util.ArrayList;

public class SosSettingsActivity extends Activity implements SosContract.SosView{

    /**
     * Null until initContactList runs, which happens only once contact permission is granted.
     * showSaveMode and showEditMode check for null before refreshing.
     */
    private SosContactAdapter contactAdapter;
    /**
     * Set through setPresenter during onCreate and cleared in onDestroy. Almost every view method
     * reads it.
     */
    private SosContract.SosDataSource presenter;
    private ListView contactList = null;
    private TextView notDisplayText;
    private LinearLayout addContactLayout;
    private LinearLayout gapLayout;
    private LinearLayout mainLayout;
    private LinearLayout displayLayout;
    private Switch displaySwitch;
    private ImageButton saveButton;
    private ImageButton backButton;
    /**
     * Holds the picked contact from onActivityResult until a number is chosen in the number
     * dialog.
     */
    private SosContact selectedContact;
    private ArrayList<String> selectedNumbers;
    private AlertDialog permissionDialog;
    private AlertDialog numberDialog;
    /**
     * Non-null while a confirmation is pending. showDisplayDialog uses it to avoid opening a
     * second dialog.
     */
    private SosSetDisplayDialogFragment displayDialogFragment;

    /**
     * Send broadcast when the sos display status changed
     * @param status whether the SOS button is displayed
     */
    private void sendDisplayBroadcast(boolean status){
        Log.d("SOS_TEST","sendSosDisplayBroadcast: "+status);
        Intent intent = new Intent("android.short.SOS_SWITCH_CHANGE");
        Bundle bundle= new Bundle();
        bundle.putBoolean("isOpen", status);
        intent.putExtras(bundle);
        // The local broadcast reaches only receivers registered with the same
        // LocalBroadcastManager in this process, with the state in the isOpen extra.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Created without a Looper argument, so it runs on the thread that builds the activity. It
     * acts only on the marker value that initContactList puts in arg1 and ignores every other
     * message. The list refresh therefore runs on a later loop pass.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.arg1 == 274){
                updateViewVisibility();
                contactAdapter.notifyDataSetChanged();
                adjustListHeight(contactList);
            }
        }
    };

    @Override
    public void setPresenter(SosContract.SosDataSource presenter) {
        bindPresenter(presenter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is chosen by the SystemUtils brand check and applied before setContentView, so
        // the layout is inflated with it.
        int theme = SystemUtils.isTclBrand()?
                R.style.AnimationTheme : R.style.AlcatelAnimationTheme;
        setTheme(theme);
        Intent intent = getIntent();
        String action = intent.getAction();

        int flagsVisibility = getWindow().getDecorView().getSystemUiVisibility();
        // for status bar icons
        if (!DarkModeUtils.isDarkMode(this)) {
            // Outside dark mode, the light-bar flags request dark icons on the light status and
            // navigation bar colours set below.
            flagsVisibility = flagsVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR |
                    View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            getWindow().setStatusBarColor(
                    ContextCompat.getColor(this, R.color.white_status_bar_color));
            getWindow().setNavigationBarColor(
                    ContextCompat.getColor(this, R.color.white_navigation_bar_color));
        } else {
            getWindow().setStatusBarColor(
                    ContextCompat.getColor(this, R.color.black_status_bar_color));
            getWindow().setNavigationBarColor(
                    ContextCompat.getColor(this, R.color.black_navigation_bar_color));
        }
        getWindow().getDecorView().setSystemUiVisibility(flagsVisibility);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        // the presenter registers itself through setPresenter()
        new SosPresenter(this,this);

        // The presenter must exist from here on, because updateViewVisibility below already
        // queries it.
        setContentView(R.layout.sos_settings_activity);

        backButton =(ImageButton) findViewById(R.id.sos_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton =(ImageButton) findViewById(R.id.sos_save);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Acts as a toggle. In edit mode, showEditMode leaves it and shows the edit icon.
                // Otherwise, showSaveMode enters it and shows the save icon.
                if (presenter.isEditMode()){
                    showEditMode();
                }else {
                    showSaveMode();
                }
            }
        });

        addContactLayout = (LinearLayout) findViewById(R.id.sos_add_contact);
        gapLayout = (LinearLayout) findViewById(R.id.sos_item_gap);

        contactList = (ListView)findViewById(R.id.sos_contact_list);
        // Runs only after the four views it changes have been looked up.
        updateViewVisibility();

        if (!PermissionHelper.hasContactPermissions(this)) {
            // The answer arrives in onRequestPermissionsResult.
            PermissionHelper.requestContactPermissions(this);
        } else {
            // already has contact permission
            initContactList();
        }

        addContactLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if (!PermissionHelper.hasContactPermissions(SosSettingsActivity.this)) {
                    PermissionHelper.requestContactPermissions(SosSettingsActivity.this);
                }else {
                    // The picked contact arrives in onActivityResult.
                    startActivityForResult(new Intent("android.intent.action.PICK", ContactsContract.Contacts.CONTENT_URI), 257);
                }
            }
        });

        // With stored contacts the screen starts out of edit mode. With none it starts in edit
        // mode showing the save icon.
        if (presenter.hasContacts()) {
            showEditMode();
        }else {
            showSaveMode();
        }

        mainLayout = (LinearLayout) findViewById(R.id.sos_main);
        notDisplayText = (TextView) findViewById(R.id.sos_not_display);

        displayLayout = findViewById(R.id.sos_set_display_ll);
        displayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A row click while on asks for confirmation first. While off, it turns on at
                // once, updating the views, broadcasting and persisting the new state.
                boolean checked = displaySwitch.isChecked();
                if (checked) {
                    showDisplayDialog();
                } else {
                    setDisplayState(!checked);
                    sendDisplayBroadcast(!checked);
                    presenter.setSosDisplay(!checked);
                }
            }
        });

        displaySwitch =(Switch) findViewById(R.id.sos_set_display);
        // The views used by setDisplayState are all looked up above, so the stored state can be
        // applied now.
        setDisplayState(presenter.isSosDisplay());
    }

    public void refreshContactList(){
        adjustListHeight(contactList);
    }

    /**
     * Sets the ListView height to the sum of all row heights plus the dividers between them, so
     * every row is laid out at once. Example: 3 rows of 100 px with a 2 px divider give 300 + 2 ×
     * 2 = 304.
     */
    private void adjustListHeight(ListView listView){
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        int count = adapter.getCount();
        for (int i = 0; i < count; i++) {
            View child = adapter.getView(i, null, listView);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height.
            child.measure(0, 0);
            totalHeight += child.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + listView.getDividerHeight()
                * (adapter.getCount() - 1);
        listView.setLayoutParams(params);
    }

    /**
     * Only updates the switch and which layout is visible. Callers persist the state and send the
     * broadcast themselves.
     */
    private void setDisplayState(boolean opened) {
        displaySwitch.setChecked(opened);
        if(opened) {
            mainLayout.setVisibility(View.VISIBLE);
            notDisplayText.setVisibility(View.GONE);
        }else{
            mainLayout.setVisibility(View.GONE);
            notDisplayText.setVisibility(View.VISIBLE);
        }

    }

    private void showDisplayDialog(){
        // A new dialog is built only when none is pending. onDialogDismissed clears the field so
        // the next click can open one again.
        if (null == displayDialogFragment) {
            displayDialogFragment = new SosSetDisplayDialogFragment();
            displayDialogFragment.setListener(new SosSetDisplayDialogFragment.DisplayDialogListener(){
                @Override
                public void onDisableConfirmed() {
                    setDisplayState(false);
                    sendDisplayBroadcast(false);
                    presenter.setSosDisplay(false);
                }

                @Override
                public void onDialogDismissed() {
                    displayDialogFragment = null;
                }
            });

            displayDialogFragment.setCancelable(false);
            // The fragment is not shown while the activity is finishing or already destroyed.
            if (!isFinishing() && !isDestroyed()) {
                displayDialogFragment.show(getFragmentManager(), "sos_display");
            }
        }
    }

    private void showSaveMode(){
        // The save icon variant follows the same brand check as the theme.
        presenter.setEditMode(true);
        if (SystemUtils.isTclBrand()){
            saveButton.setImageResource(R.drawable.ic_save_blue1);
        }else {
            saveButton.setImageResource(R.drawable.ic_save_blue);
        }

        if (null != contactAdapter) {
            contactAdapter.notifyDataSetChanged();
            adjustListHeight(contactList);
        }
    }

    private void showEditMode(){
        presenter.setEditMode(false);
        saveButton.setImageResource(R.drawable.ic_edit_dark);
        if (null != contactAdapter) {
            contactAdapter.notifyDataSetChanged();
            adjustListHeight(contactList);
        }
    }

    public void updateViewVisibility(){
        // Status -1 shows only the add row. Status 0 shows the add row, gap, save button and list.
        // Status 1 hides the add row and gap but keeps the list. Any other value leaves visibility
        // unchanged.
        switch (presenter.getContactStatus()) {
            //no contacts
            case -1:
                saveButton.setVisibility(View.GONE);
                gapLayout.setVisibility(View.GONE);
                addContactLayout.setVisibility(View.VISIBLE);
                contactList.setVisibility(View.GONE);
                break;
            case 0:
                addContactLayout.setVisibility(View.VISIBLE);
                gapLayout.setVisibility(View.VISIBLE);
                saveButton.setVisibility(View.VISIBLE);
                contactList.setVisibility(View.VISIBLE);
                break;
            case 1:
                addContactLayout.setVisibility(View.GONE);
                gapLayout.setVisibility(View.GONE);
                saveButton.setVisibility(View.VISIBLE);
                contactList.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    private void initContactList() {
        // The adapter shares the presenter, so list edits and presenter state stay in one place.
        contactAdapter = new SosContactAdapter(this, presenter, false);
        contactList.setAdapter(contactAdapter);
        adjustListHeight(contactList);

        contactList.setClipToPadding(false);
        // Clipping to padding is off, and the rows use a custom divider drawable.
        contactList.setDivider(getResources().getDrawable(R.drawable.list_divider_custom_88_end_16_3p));

        Message msg = new Message();
        // This value must match the check in uiHandler, or the refresh is skipped.
        msg.arg1 = 274;
        uiHandler.sendMessage(msg);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Open dialogs are dismissed before destruction. The presenter reference is then dropped.
        dismissPermissionDialog();
        dismissNumberDialog();
        presenter = null;
        try{
            getWindow().closeAllPanels();
        }catch (Exception e){
            Log.w("SosSettingsActivity","fail to close all panels");
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
            final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        switch (requestCode) {
            // Only request code 5 is handled. If permission is granted the list is built,
            // otherwise the settings dialog is shown.
            case 5:
                if (PermissionHelper.hasContactPermissions(this)) {
                    // init contact list
                    initContactList();
                } else {
                    showPermissionDialog();
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result, such as a cancelled pick, leaves everything unchanged.
        if (resultCode != RESULT_OK){
            return;
        }
        //convert the data of selected contact to the temp SosContact
        Uri contactUri = data.getData();
        // The presenter turns the picked URI into a temporary contact. A null result adds nothing,
        // but visibility is still refreshed below.
        selectedContact = presenter.getTempContact(contactUri);

        if (null !=selectedContact){
            selectedNumbers = presenter.getPhoneNumbers(selectedContact.getId());

            if (null != selectedNumbers) {
                if (selectedNumbers.size() == 0) {
                    // this contact has no phone number
                    Toast.makeText(SosSettingsActivity.this, getString(R.string.sos_contact_no_num), Toast.LENGTH_LONG).show();
                } else if (selectedNumbers.size() == 1) {
                    // this contact has only one phone number
                    selectedContact.setNumber(selectedNumbers.get(0));

                    addContact(selectedContact);
                } else {
                    // this contact has more than one phone number, so we need to choose a number
                    showNumberSelectDialog();
                }
            }
        }
        // Refreshes the add row and list, since a contact may have been added.
        updateViewVisibility();
    }

    private void showNumberSelectDialog(){
        // The number dialog is only useful when there are at least two numbers to choose from.
        if (null== selectedNumbers || selectedNumbers.size()<2){
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout linearLayout = (LinearLayout)inflater.inflate(R.layout.sos_num_select_dialog, null);
        // Any earlier number dialog is closed before its field is replaced.
        dismissNumberDialog();
        numberDialog = new AlertDialog.Builder(this).create();
        numberDialog.setView(linearLayout);
        Resources resources = getResources();
        int itemHeight = (int)resources.getDimension(R.dimen.sos_dialog_list_item_height);
        for (int i = 0; i < selectedNumbers.size(); i++) {
            TextView item = (TextView) inflater.inflate(R.layout.sos_num_select_dialog_item, null);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, itemHeight);
            layoutParams.setMarginStart((int)resources.getDimension(R.dimen.dialog_margin_start));
            layoutParams.setMarginEnd((int) resources.getDimension(R.dimen.dialog_margin_end));
            item.setText(selectedNumbers.get(i));
            // Numbers are laid out left to right even in right-to-left locales.
            item.setTextDirection(View.TEXT_DIRECTION_LTR);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Appending an empty string turns the item's CharSequence into a String.
                    selectedContact.setNumber(((TextView) v).getText() + "");
                    addContact(selectedContact);

                    updateViewVisibility();
                    numberDialog.dismiss();
                }
            });

            linearLayout.addView(item, layoutParams);
        }
        numberDialog.show();

        Window window = numberDialog.getWindow();
        // Take care of dialog position in gesture navigation mode.
        if (Settings.Global.getInt(getContentResolver(),
                "navigation_bar_gesture_enabled", 0) == 1) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.verticalMargin = 0.02f;
            window.setAttributes(attributes);
        }
        if (SystemUtils.isTclBrand()) {
            window.setBackgroundDrawableResource(R.drawable.snake_dialog_bg);
        } else {
            window.setBackgroundDrawableResource(R.drawable.snake_dialog_bg_alcatel);
        }
    }

    private void dismissNumberDialog() {
        if (numberDialog != null && numberDialog.isShowing()) {
            numberDialog.dismiss();
        }
    }

    private void addContact(SosContact contact){
        // The presenter rejects a number that is already stored before the adapter adds the
        // contact.
        if (!presenter.hasDuplicateNumber(contact)){
            contactAdapter.addContact(contact);

        }else {
            // this contact has the same number
            Toast.makeText(this, getString(R.string.sos_contact_is_exist), Toast.LENGTH_LONG).show();
        }
    }

    public void bindPresenter(SosContract.SosDataSource presenter) {
        this.presenter=presenter;
    }

    private void showPermissionDialog() {
        final String pkgName = this.getPackageName();
        // The dialog is built once and reused. "No" closes it and finishes the activity, while
        // "Yes" opens this app's details screen in system settings.
        if (permissionDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(R.string.permission_tip_title);
            DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                permissionDialog.dismiss();
                finish();
            };
            builder.setNegativeButton(R.string.copy_no, onClickListener);
            builder.setPositiveButton(R.string.copy_yes, (dialog, which) -> {
                Uri packageURI = Uri.parse("package:" + pkgName);
                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        packageURI);
                // When the user returns from settings, onResume rechecks the permission.
                startActivityForResult(settingsIntent, 15728640);
            });
            builder.setMessage(R.string.permission_tip);
            builder.setCancelable(true);
            permissionDialog = builder.create();
        }
        if (!permissionDialog.isShowing()) {
            permissionDialog.show();
            Log.d("SosSettingsActivity", "showPermissionReqDialog: show");
        }
    }

    private void dismissPermissionDialog() {
        Log.d("SosSettingsActivity", "dismissPermissionReqDialog: ");
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also covers returning from the settings screen. Once permission is granted, the
        // dialog is closed and the list is built only if it does not exist yet.
        if (PermissionHelper.hasContactPermissions(this)) {
            dismissPermissionDialog();
            if (contactAdapter == null) {
                initContactList();
            }
        }
    }

}

/*
 * Builds and shows the launcher's control-center list and carries out the action behind each item;
 * each row is a card of one or more tappable items. The constructor fixes the cards once. getView
 * inflates item rows into a recycled card container and gives each row an ItemClickListener, which
 * looks the item up again and switches on its title resource. A tap may open an activity, start a
 * share or mail chooser, toggle the notification-dots preference, or show one of two dialogs that
 * are built on first use. The host activity must call onResume and onDestroy, which drop the
 * set-default card, resync the dots switch and dismiss open dialogs.
 */
package com.ralsalia.simplelauncher.easymode.controlcenter;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.ralsalia.simplelauncher.LauncherUtilities;
import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.easymode.compat.DefaultLauncherCompatFactory;
import com.ralsalia.simplelauncher.easymode.removeapp.RemoveAppActivity;
import com.ralsalia.simplelauncher.easymode.sos.SosSettingsActivity;
import com.ralsalia.simplelauncher.easymode.unread.NotificationAccessDialog;
import com.ralsalia.simplelauncher.easymode.unread.NotificationListener;
import com.ralsalia.simplelauncher.easymode.unread.UnreadLoader;
import com.ralsalia.simplelauncher.permissions.AppPreferences;
import com.ralsalia.simplelauncher.permissions.StatsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Each list row is one card (a section) holding several items. Sections are built with the adapter;
 * only the set-default card is dropped later, in onResume. Clicks are routed by title resource
 * id.
 */
public class ControlCenterAdapter extends BaseAdapter implements NotificationAccessDialog.UnreadListener {

    /**
     * One inner list per card, in display order, so the card count is what getCount returns. When
     * the launcher is not yet the default and badging is supported, this holds five cards with 1,
     * 1, 4, 3 and 1 items.
     */
    private List<List<ControlCenterItem>> sections = new ArrayList<>();

    private Context context;
    private LayoutInflater inflater;

    /**
     * True when the notification-dots switch row exists. Rows without a switch then keep an
     * invisible switch, so their titles line up with the dots row; otherwise their switch is
     * removed from the layout.
     */
    private boolean reserveSwitchSpace = true;

    /**
     * Switch of the notification-dots row. It is captured in getView each time that row is bound
     * and is null until then; click handling, onResume and onUnreadStatusChanged read and update
     * it.
     */
    private Switch notificationSwitch;
    /**
     * Created only when badging is supported, so every use checks it for null.
     */
    private NotificationAccessDialog accessDialog = null;

    /**
     * Built on first use by showSetDefaultDialog and reused after that; onDestroy dismisses it if
     * it is still showing.
     */
    Dialog setDefaultDialog;

    /**
     * Built and reused by showExitDialog in the same way.
     */
    Dialog exitDialog;

    public ControlCenterAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        notificationSwitch=null;
        // The access dialog reports back through onUnreadStatusChanged.
        if(UnreadLoader.isBadgingSupported()) {
            accessDialog = new NotificationAccessDialog(context);
            accessDialog.setCallback(this);
        }

        // Only offered while this launcher is not the default; onResume checks again.
        if (!LauncherUtilities.isEasyModeDefaultLauncher(context)) {
            List<ControlCenterItem> defaultLauncher = new ArrayList<>();
            defaultLauncher.add(new ControlCenterItem(R.string.set_default_launcher, R.drawable.ic_set_default, false));
            sections.add(defaultLauncher);
        }

        List<ControlCenterItem> sosSettings = new ArrayList<>();
        sosSettings.add(new ControlCenterItem(R.string.sos_settings_title, R.drawable.ic_sos_settings, false));
        sections.add(sosSettings);

        List<ControlCenterItem> tools = new ArrayList<>();
        tools.add(new ControlCenterItem(R.string.remove_app_title, R.drawable.ic_delete_3, false));
        tools.add(new ControlCenterItem(R.string.weather_settings, R.drawable.ic_weather, false));
        tools.add(new ControlCenterItem(R.string.safety_lock,R.drawable.ic_safety_lock, false));
        if(UnreadLoader.isBadgingSupported()) {
            tools.add(new ControlCenterItem(R.string.notification_dots, R.drawable.ic_notification_dots, true));
        }else{
            reserveSwitchSpace = false;
        }
        sections.add(tools);


        List<ControlCenterItem> feedback = new ArrayList<>();
        feedback.add(new ControlCenterItem(R.string.rate_us, R.drawable.ic_rate_us, false));
        feedback.add(new ControlCenterItem(R.string.share_with_friends, R.drawable.ic_share, false));
        feedback.add(new ControlCenterItem(R.string.feed_back, R.drawable.ic_feedback, false));
        sections.add(feedback);

        List<ControlCenterItem> exit = new ArrayList<>();
        exit.add(new ControlCenterItem(R.string.exit_launcher, R.drawable.ic_exit, false));
        sections.add(exit);

    }

    @Override
    public int getCount() {
        // One list row per card, not per item.
        return sections.size();
    }

    @Override
    public Object getItem(int position) {
        return sections.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A fresh card shell is made only when no recycled view is given, and its holder
            // caches the item container.
            convertView = LayoutInflater.from(context).inflate(R.layout.control_center_type, null);
            CategoryHolder categoryHolder = new CategoryHolder(convertView);
            convertView.setTag(categoryHolder);
        }
        CategoryHolder categoryHolder = (CategoryHolder) convertView.getTag();
        // A recycled card still holds the previous card's rows, so the container is emptied before
        // every rebind and all item rows are inflated again.
        categoryHolder.container.removeAllViews();
        List<ControlCenterItem> itemList = sections.get(position);
        for (int i = 0; i < itemList.size(); i++) {
            ControlCenterItem item = itemList.get(i);
            View child = inflater.inflate(R.layout.control_center_item, null);
            ImageView icon = child.findViewById(R.id.iv_icon);
            TextView title = child.findViewById(R.id.tv_title);
            Switch btnSwitch = child.findViewById(R.id.btn_switch);
            icon.setImageResource(item.iconRes);
            title.setText(item.titleRes);

            View divider = child.findViewById(R.id.tv_divider);
            // Only the last item of a card drops its divider, so a one-item card shows none.
            if (i == itemList.size() - 1) {
                divider.setVisibility(View.GONE);
            }
            if (item.showSwitch) {
                btnSwitch.setVisibility(View.VISIBLE);
            } else {
                if (reserveSwitchSpace) {
                    btnSwitch.setVisibility(View.INVISIBLE);
                } else {
                    btnSwitch.setVisibility(View.GONE);
                }
            }
            // Each rebind points the field at the newest switch and resets its state from the
            // stored preference.
            if (item.titleRes ==R.string.notification_dots){
                notificationSwitch = btnSwitch;
                notificationSwitch.setChecked(AppPreferences.isNotificationDotsEnable(context));
            }
            // The listener stores the card position and item index rather than the item itself,
            // and resolves them again at click time.
            child.setOnClickListener(new ItemClickListener(position, i));
            categoryHolder.container.addView(child);
        }



        return convertView;
    }

    /**
     * Handles a tap on one item row by its title resource id; a title with no matching case does
     * nothing.
     */
    class ItemClickListener implements View.OnClickListener {


        private int position;
        private int index;

        public ItemClickListener(int position, int index) {
            this.position = position;
            this.index = index;
        }

        @Override
        public void onClick(View view) {
            ControlCenterItem item = sections.get(position).get(index);
            switch (item.titleRes) {
                case R.string.set_default_launcher:
                    StatsLogger.logEvent("sl_set_defaultL_cc");
                    showSetDefaultDialog(context);
                    break;
                case R.string.sos_settings_title:
                    Intent intent = new Intent(context, SosSettingsActivity.class);
                    context.startActivity(intent);
                    break;
                case R.string.remove_app_title:
                    intent = new Intent(context, RemoveAppActivity.class);
                    context.startActivity(intent);
                    break;
                case R.string.weather_settings:
                    intent = new Intent(context, WeatherSettingsActivity.class);
                    context.startActivity(intent);
                    break;
                case R.string.notification_dots:
                    // The whole row acts as the toggle: the switch state is inverted, shown and
                    // saved. notificationSwitch is set here because the row had to be bound before
                    // it could be clicked.
                    boolean isChecked = !notificationSwitch.isChecked();
                    notificationSwitch.setChecked(isChecked);
                    AppPreferences.setNotificationDotsEnable(context, isChecked);
                    // Turning dots on without notification access asks for access; turning them
                    // off never does.
                    if(!NotificationListener.isNotificationAccessEnabled()&&isChecked){
                        if(accessDialog!=null){
                            accessDialog.showAccessDialog();
                        }

                    }
                    break;
                case R.string.rate_us:
                    StatsLogger.logEvent("sl_click_rate_us");
                    Uri uri = Uri.parse(context.getResources().getString(R.string.rate_me_address));
                    intent = new Intent(Intent.ACTION_VIEW, uri);
                    // The new-task flag lets this start from a context that is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    break;
                case R.string.share_with_friends:
                    StatsLogger.logEvent("sl_share_with_friends");
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.rate_me_address));
                    context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share)));
                    break;
                case R.string.feed_back:
                    StatsLogger.logEvent("sl_click_feedback");
                    // The address goes into a mailto URI and is also passed as EXTRA_EMAIL, and a
                    // chooser lets the user pick a mail app.
                    Uri mailtoUri = Uri.parse("mailto:" + context.getResources().getString(R.string.feedback_mail_address));
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, mailtoUri);
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getResources().getString(R.string.feedback_mail_address)});
                    context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.choose_email)));
                    break;
                case R.string.exit_launcher:
                    StatsLogger.logEvent("sl_exit_simple_launcher");
                    showExitDialog(context);
                    break;
                case R.string.safety_lock:
                    intent = new Intent(context, SafetyLockActivity.class);
                    context.startActivity(intent);
                    break;
            }

        }
    }

    /**
     * View holder kept in a card's tag, so a recycled card skips the findViewById lookup.
     */
    class CategoryHolder {
        private LinearLayout container;

        public CategoryHolder(View view) {
            container = (LinearLayout) view.findViewById(R.id.center_control_type);


        }
    }

    /**
     * Describes one row: its title and icon resources and whether it shows a switch. titleRes also
     * serves as the item's identity for click routing and in onResume.
     */
    private class ControlCenterItem {
        private int titleRes;
        private int iconRes;
        private boolean showSwitch;

        public ControlCenterItem(int titleRes, int iconRes, boolean showSwitch) {
            this.titleRes = titleRes;
            this.iconRes = iconRes;
            this.showSwitch = showSwitch;
        }
    }


    /**
     * The dialog is built once and shown only when it is not already on screen, so repeated taps
     * never stack copies. It is not cancelable, so only its two buttons close it.
     */
    private void showSetDefaultDialog(final Context context){
        if(setDefaultDialog==null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.set_default_launcher_popup_title);
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    StatsLogger.logEvent("sl_set_default_no_cc");
                    setDefaultDialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    setDefaultDialog.dismiss();
                    // ActivityManager.isUserAMonkey is true during automated monkey runs; in that
                    // case the dialog is still dismissed, but the jump to system settings is
                    // skipped.
                    if (ActivityManager.isUserAMonkey()) {
                        return;
                    }
                    StatsLogger.logEvent("sl_set_default_ok_cc");
                    // The adapter's context is cast to ControlCenterActivity, so this adapter must
                    // be constructed with that activity.
                    DefaultLauncherCompatFactory.getInstance().openDefaultLauncherSettings((ControlCenterActivity) ControlCenterAdapter.this.context);
                    ControlCenterAdapter.this.notifyDataSetChanged();
                }
            });
            builder.setMessage(R.string.set_default_launcher_popup_content);
            builder.setCancelable(false);
            setDefaultDialog = builder.create();
        }
        if(!setDefaultDialog.isShowing()){
            setDefaultDialog.show();
        }
    }

    /**
     * Uses the same build-once, show-if-hidden pattern as the set-default dialog, but this dialog
     * can be cancelled with back.
     */
    private void showExitDialog(final Context context) {
        if(exitDialog==null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.exit_simple_launcher_popup_content);
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    StatsLogger.logEvent("sl_cancel_on_exit_page");
                    exitDialog.dismiss();
                }
            });
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                        exitDialog.dismiss();
                        if (ActivityManager.isUserAMonkey()) {
                            return;
                        }
                        StatsLogger.logEvent("sl_ok_exit_page");
                    // If the stock launcher can take over, the home screen is started and a local
                    // action_finish_app broadcast is sent. Otherwise the default-launcher choice
                    // is cleared and set again.
                    if (LauncherUtilities.replaceWithStockLauncher(context)) {
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("action_finish_app"));
                    } else {
                        LauncherUtilities.clearDefaultLauncher(context.getPackageManager());
                        LauncherUtilities.setDefaultLauncher(context);
                    }
                }
            });
            builder.setCancelable(true);
            exitDialog = builder.create();
        }
        if(!exitDialog.isShowing()){
            exitDialog.show();
        }
    }


    /**
     * Must run on each resume of the host so that a default-launcher change made in system
     * settings is picked up. Index 0 always exists because the SOS, tools, feedback and exit cards
     * are never removed. After the set-default card is removed the first card is SOS, so no second
     * card can be dropped.
     */
    public void onResume() {
        // The set-default card goes once this launcher has become the default home.
        if (sections.get(0).get(0).titleRes == R.string.set_default_launcher
                && LauncherUtilities.isEasyModeDefaultLauncher(context)) {
            sections.remove(0);
            notifyDataSetChanged();
        }
        // If dots are still enabled while notification access is missing, the access dialog is
        // shown again.
        if(!NotificationListener.isNotificationAccessEnabled()){
            if(AppPreferences.isNotificationDotsEnable(context)){
                if(accessDialog!=null) {
                    accessDialog.showAccessDialog();
                }
            }
        }
        if(notificationSwitch !=null){
            notificationSwitch.setChecked(AppPreferences.isNotificationDotsEnable(context));
        }
    }

    /**
     * Dismisses any dialog still showing so that none stays attached once the host is destroyed.
     */
    public void onDestroy() {
        Log.d("ControlCenterAdapter", "onDestroy: ");
        if (setDefaultDialog != null && setDefaultDialog.isShowing()) {
            setDefaultDialog.dismiss();
        }
        if(exitDialog!=null && exitDialog.isShowing()){
            exitDialog.dismiss();
        }

        if(accessDialog!=null){
            accessDialog.dismiss();
        }

    }

    /**
     * Callback from NotificationAccessDialog. It resyncs the dots switch from the stored
     * preference and does nothing before the dots row has been bound.
     */
    @Override
    public void onUnreadStatusChanged() {

        if(notificationSwitch !=null){
            notificationSwitch.setChecked(AppPreferences.isNotificationDotsEnable(context));
        }
    }
}

/*
 * Runs the SOS call screen. Once the needed permissions are granted, it requests a location,
 * counts down, sends the SOS message through SosService, and then dials the presenter's contacts
 * one after another. Control goes from onResume through the permission check to beginSosWork,
 * which starts a chain of CallHandler messages. CallHandler ticks the countdown and dials,
 * UiHandler updates the status text, and PhoneStateReceiver watches the call state to decide
 * whether to dial the next contact. The workState field ties these together: -1 before start, 6
 * while counting down, 5 when the SIM is not ready, 4 while auto-dialing, and 0 after an idle that
 * does not lead to another call. The countdown and cancel flags are static, so every instance
 * shares them and each start resets them.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralsalia.simplelauncher.R;
import com.ralsalia.simplelauncher.permissions.DeviceUtils;
import com.ralsalia.simplelauncher.permissions.StatsLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the SosView side of the contract, and all its contact data comes through mPresenter.
 */
public class SosCallActivity extends Activity implements SosContract.SosView {

    private static final String TAG = "SosCallActivity";

    private SosContactAdapter adapter;
    private ListView contactList = null;
    private Button sosButton;
    private TextView statusText;
    /**
     * Index into contacts of the contact being or last dialed. Auto-dialing only moves it forward,
     * while a list tap can set it to any valid position.
     */
    private int currentIndex = 0;

    private CallHandler callHandler;
    private UiHandler uiHandler;
    private Context context;
    /**
     * True from off hook until the phone goes idle. MSG_RETRY drops its redial while this is set.
     */
    private boolean isCalling = false;

    /**
     * All permissions needed before the work starts. The missing ones are requested together in
     * one call, and any denial ends the screen.
     */
    private static final String[] permissions = {Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE, Manifest.permission.SEND_SMS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,};

    private ArrayList<SosContact> contacts;

    private TelephonyManager telephonyManager;
    /**
     * Last call state seen by PhoneStateReceiver, kept so the next broadcast can compare the old
     * state with the new one.
     */
    private int callState;
    /**
     * Current SOS work state; -1 until the work has been started.
     */
    private int workState = -1;
    // Countdown in seconds before the SOS call starts.
    private static int countdown = 5;

    /**
     * Recomputed on each off-hook transition and true only when the phone went off hook straight
     * from ringing. When set, the end of the call does not lead to the next contact.
     */
    private boolean hasAnswered = false;

    private BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver();

    /**
     * Static flag set by the cancel button and cleared by beginSosWork. MSG_NEXT checks it to end
     * the countdown chain.
     */
    private static boolean canceled;

    private boolean ignoreLocation = false;

    private SosContract.SosDataSource mPresenter;

    @Override
    public void setPresenter(SosContract.SosDataSource presenter) {
        bindPresenter(presenter);
    }

    /**
     * Created on the main thread with the activity, so it handles messages there. arg1 100
     * refreshes the contact list and other values are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case 100:
                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }

        }
    };
    
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sos_call_activity);
        context = this;
        new SosPresenter(this, this);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        callHandler = new CallHandler();
        // The handlers reach the activity only through these fields, so both must be set before
        // the first message, which beginSosWork sends.
        callHandler.activity = this;
        uiHandler = new UiHandler();
        uiHandler.activity = this;
        statusText = (TextView) findViewById(R.id.sos_call_status);
        // Registered here and unregistered in onDestroy, so call state is watched for the whole
        // life of the screen.
        registerReceiver(phoneStateReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.sos_call_activity_background));
        getWindow().setNavigationBarColor(ContextCompat.getColor(this, R.color.sos_call_activity_background));

        sosButton = (Button) findViewById(R.id.sos_btn);
        sosButton.setOnClickListener(new CloseClickListener());

        // mPresenter must already hold a presenter here. Only setPresenter or bindPresenter
        // assigns it.
        contacts= mPresenter.getContacts();
        contactList = (ListView) findViewById(R.id.sos_call_contact_list);

        if (contacts == null || contacts.size() == 0) {
            Toast.makeText(this, getString(R.string.sos_call_no_contact), Toast.LENGTH_LONG).show();
            // Calling finish inside onCreate sends the activity straight to onDestroy without
            // onResume, so no countdown ever starts for an empty list.
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkPermissionsAndStart();
    }

    /**
     * Starts the SOS work only when all the permissions above are already granted. Otherwise it
     * waits for onRequestPermissionsResult.
     */
    private void checkPermissionsAndStart() {
        boolean lacksPermission = requestMissingPermissions();
        if (!lacksPermission) {
            // The result is only logged and does not change the flow.
            boolean chinaRegion = DeviceUtils.isChinaMobileSim(SosCallActivity.this);
            Log.d(TAG, "onResume: sIsChinaRegion:" + chinaRegion);
            startWorkIfIdle();
        } else {
            Log.d(TAG, "onResume: no permissions");
        }
    }

    /**
     * The -1 guard makes the work start once. onResume runs again after the permission dialog
     * closes and onRequestPermissionsResult also calls here, but only the first caller finds -1.
     * States 0, 4, 5 and 6 all block a restart on later resumes too.
     */
    private void startWorkIfIdle() {
        if (workState == -1) {
            beginSosWork();
        }
    }

    private void beginSosWork() {
        loadContactsAsync();
        // The location request goes out now, so a position may be known when the countdown ends
        // and the SOS message is sent.
        SosService.requestLocation(this);
        // The shared static values may be left over from an earlier instance. With 5, the first
        // MSG_NEXT runs at once and shows 4, later ticks show 3, 2 and 1 one second apart, and the
        // tick that reaches 0 sends MSG_APPLY about four seconds after start.
        countdown = 5;
        canceled = false;
        callHandler.sendEmptyMessage(CallHandler.MSG_NEXT);
        workState = 6;
    }

    /**
     * Request all missing permissions.
     * @return True if some permissions were missing and have been requested.
     */
    private boolean requestMissingPermissions() {
        List<String> requiredPermissions = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (checkPermission(permissions[i], Process.myPid(), Process.myUid())
                    != PackageManager.PERMISSION_GRANTED) {
                requiredPermissions.add(permissions[i]);
            }
        }

        // Returns true whenever a request went out, so the caller waits for the result instead of
        // starting. The result handler does not check the 9001 request code.
        if (requiredPermissions.size() != 0) {
            String[] additionalPermissions = new String[requiredPermissions.size()];
            requiredPermissions.toArray(additionalPermissions);
            // Request permissions asynchronously, and keep waiting until onRequestPermissionsResult().
            ActivityCompat.requestPermissions(this, additionalPermissions, 9001);
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A single denial shows a toast, opens the app's details page so the user can grant the
        // permission there, and ends the screen. An empty grantResults array passes this loop and
        // goes on to startWorkIfIdle.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.sos_settings_permission_request,
                        Toast.LENGTH_SHORT).show();
                startActivity(DeviceUtils.createAppDetailsIntent(this));
                finish();
                return;
            }
        }

        boolean chinaRegion = DeviceUtils.isChinaMobileSim(SosCallActivity.this);
        Log.d(TAG, "onRequestPermissionsResult: sIsChinaRegion:" + chinaRegion);

        Log.d(TAG, "onRequestPermissionsResult: mWorkState:" + workState);
        Log.d(TAG, "onRequestPermissionsResult: mIgnoreLocation:" + ignoreLocation);

        startWorkIfIdle();
    }

    private void loadContactsAsync() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // The background step does nothing and returns null. The task's real work is the
                // adapter setup in onPostExecute, on the main thread.
                return runBackgroundTask(params);
            }

            @Override
            protected void onPostExecute(Void result) {
                onContactsLoaded(result);
            }

            protected void onContactsLoaded(Void result) {
                // The adapter is built from mPresenter, while dialing reads the contacts list
                // fetched in onCreate. A tap position is used as an index into that list.
                adapter = new SosContactAdapter(SosCallActivity.this, mPresenter, true);
                contactList.setAdapter(adapter);
                contactList.setClipToPadding(false);
                contactList.setDivider(context.getResources().getDrawable(R.drawable.list_divider_custom_88_ff));
                contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
                        SosCallActivity.this.selectContact(position);
                    }
                });
                // arg1 100 tells the main handler to refresh the list now that the adapter is
                // attached.
                Message msg = new Message();
                msg.arg1 = 100;
                handler.sendMessage(msg);
            }

            protected Void runBackgroundTask(Void... params) {
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drives the SOS sequence through its message codes. MSG_NEXT ticks the countdown, MSG_APPLY
     * sends the SOS message, MSG_CALL dials the contact at currentIndex, and MSG_RETRY redials it
     * unless a call is in progress.
     */
    private final class CallHandler extends Handler {
        public final static int MSG_NEXT = 1001;
        public final static int MSG_APPLY = 1003;
        public final static int MSG_CALL = 1004;
        public final static int MSG_RETRY = 1005;
        SosCallActivity activity;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEXT:
                    // Once canceled, no further MSG_NEXT is queued, so the countdown stops here
                    // and MSG_APPLY is never reached.
                    if (canceled) {
                        Log.d(TAG, "handleMessage: canceled. Ignore MSG_NEXT.");
                        return;
                    }

                    countdown--;
                    Message uiMsg = activity.uiHandler.obtainMessage(UiHandler.MSG_UPDATE_COUNTDOWN);
                    activity.uiHandler.sendMessage(uiMsg);

                    if (countdown <= 0) {
                        Message applyMsg = activity.callHandler.obtainMessage(SosCallActivity.CallHandler.MSG_APPLY);
                        activity.callHandler.sendMessage(applyMsg);
                    } else {
                        Message nextMsg = activity.callHandler.obtainMessage(SosCallActivity.CallHandler.MSG_NEXT);
                        activity.callHandler.sendMessageDelayed(nextMsg, 1000);
                    }
                    break;
                case MSG_CALL:
                    // Without a ready SIM, state 5 is set and the sequence stops because nothing
                    // queues it again. State 5 also keeps startWorkIfIdle from restarting it.
                    if (!activity.isSimReady()) {
                        activity.workState = 5;
                        Message toastMsg = activity.uiHandler.obtainMessage(UiHandler.MSG_SHOW_TOAST);
                        activity.uiHandler.sendMessage(toastMsg);
                        return;
                    }

                    // State 4 marks auto-dialing. PhoneStateReceiver checks it when a call ends to
                    // decide whether to dial the next contact.
                    activity.workState = 4;
                    // An index past the end dials nothing, yet the state stays 4.
                    if (activity.currentIndex < activity.contacts.size()) {
                        SosContact item = activity.contacts.get(activity.currentIndex);
                        activity.dialNumber(item.getPhoneNumber());
                    }
                    break;
                case MSG_APPLY:
                    if (!activity.isSimReady()) {
                        activity.workState = 5;
                        Message toastMsg = activity.uiHandler.obtainMessage(UiHandler.MSG_SHOW_TOAST);
                        activity.uiHandler.sendMessage(toastMsg);
                        return;
                    }
                    // The SOS message is sent once, here, before the first call. Later contacts
                    // are reached through MSG_CALL directly, so the message is not sent again for
                    // each contact.
                    SosService.startSendMessage(activity.context);
                    Message callMsg = activity.callHandler.obtainMessage(MSG_CALL);
                    activity.callHandler.sendMessage(callMsg);
                    StatsLogger.logEvent("sl_sos_call");
                    break;
                case MSG_RETRY:
                    activity.workState = 4;
                    if (activity.currentIndex < activity.contacts.size()) {
                        // While a call is off hook the retry is dropped, not requeued.
                        if (activity.isCalling) {
                            Log.d(TAG, "handleMessage: is calling, wait");
                            return;
                        }
                        SosContact item = activity.contacts.get(activity.currentIndex);
                        activity.dialNumber(item.getPhoneNumber());
                    }
                    break;
                default:
                    Log.e(TAG, "handleMessage: unknown msg:" + msg.what);
                    break;
            }
        }
    }

    /**
     * Advances only when another contact remains. For example, with three contacts at index 2 it
     * returns false and queues nothing. The index moves before MSG_CALL is handled, so the handler
     * dials the new index.
     */
    private boolean callNextContact() {
        if (currentIndex + 1 < contacts.size()) {
            currentIndex++;
            Message msg = callHandler.obtainMessage(CallHandler.MSG_CALL);
            callHandler.sendMessage(msg);
            return true;
        }
        return false;
    }

    /**
     * A tap dials at once, skips the SIM check and leaves workState as it is. If auto-dialing is
     * active in state 4, an unanswered end of this call continues from the tapped position.
     */
    public void selectContact(int position) {
        if (position < contacts.size()) {
            currentIndex = position;
            dialNumber(contacts.get(currentIndex).getPhoneNumber());
        }
    }

    private void dialNumber(String num) {
        // ACTION_CALL places the call, so the phone state tells whether it was answered.
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + num));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "dial exception: num:" + num);
            e.printStackTrace();
        }
    }

    private boolean isSimReady() {
        int state = telephonyManager.getSimState();
        if (state != TelephonyManager.SIM_STATE_READY) {
            Log.d(TAG, "dial: Sim is not ready, state:" + state);
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(phoneStateReceiver);
        Log.d(TAG, "onDestroy: ");
    }

    /**
     * This class calls back when call state changes.
     */
    private class PhoneStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                return;
            }

            // The previous state is saved before the new one is read, so the OFFHOOK case can tell
            // an answered ringing call from an outgoing one.
            int lastState = callState;
            callState = telephonyManager.getCallState();
            switch (callState) {
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(TAG, "TelephonyManager.getCallState is Incoming Call idle");
                    // Dial the next contact if the current call was not answered.
                    isCalling = false;
                    statusText.setTextSize(TypedValue.COMPLEX_UNIT_PX
                            , getResources().getDimensionPixelSize(R.dimen.sos_call_text_size));
                    statusText.setText(context.getString(R.string.sos_call_idle));
                    sosButton.setText(getString(R.string.button_cancel));
                    // Reaching the last contact leaves state 4 in place.
                    if (workState == 4 && !hasAnswered) {
                        Log.d(TAG, "onReceive: auto call next.");
                        callNextContact();
                    } else {
                        // Any other idle, such as one after an answered call or outside
                        // auto-dialing, sets state 0 and ends auto-dialing.
                        workState = 0;
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(TAG, "TelephonyManager.getCallState is Incoming Call ringing");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Only off hook after ringing is an answered call, which keeps the next
                    // contact from being called. An outgoing call goes off hook as it is dialed.
                    hasAnswered = lastState == TelephonyManager.CALL_STATE_RINGING;
                    isCalling = true;
                    // The dialing text appears only while auto-dialing. An off hook in any other
                    // state keeps the current text.
                    if (4 == workState) {
                        Message msg = uiHandler.obtainMessage(UiHandler.MSG_SHOW_DIALING);
                        uiHandler.sendMessage(msg);
                    }
                    Log.d(TAG, "TelephonyManager.getCallState is Incoming Call off hook");
                    break;
            }
        }
    }

    /**
     * The same button shows cancel or hang-up text, but it always sets the shared cancel flag and
     * finishes the screen. It does not end a call itself.
     */
    class CloseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            canceled = true;
            finish();
        }
    }


    /**
     * Applies status changes for the countdown, dialing and SIM-not-ready cases, and sets the text
     * size to match each one.
     */
    private final class UiHandler extends Handler {
        public final static int MSG_UPDATE_COUNTDOWN = 2001;
        public final static int MSG_SHOW_DIALING = 2002;
        public final static int MSG_SHOW_TOAST = 2003;
        SosCallActivity activity;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_COUNTDOWN:
                    activity.statusText
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX
                                    , activity.getResources().getDimensionPixelSize(R.dimen.sos_countdown_text_size));
                    // Shows the shared static countdown as it is when this message is handled.
                    activity.statusText.setText(countdown + "");
                    break;
                case MSG_SHOW_DIALING:
                    activity.statusText
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX
                                    , activity.getResources().getDimensionPixelSize(R.dimen.sos_call_text_size));
                    activity.statusText.setText(activity.getString(R.string.sos_call_dialing));
                    activity.sosButton.setText(activity.getString(R.string.button_hung_up));
                    // Relies on currentIndex being a valid index into contacts when the off-hook
                    // message arrives.
                    activity.contacts.get(activity.currentIndex).markCalling();
                    activity.contacts.get(activity.currentIndex).getPhoneNumber();
                    break;
                case MSG_SHOW_TOAST:
                    Toast.makeText(activity.context, activity.getString(R.string.sos_call_sim_not_ready)
                            , Toast.LENGTH_LONG).show();
                    activity.statusText
                            .setTextSize(TypedValue.COMPLEX_UNIT_PX
                                    ,activity.getResources().getDimensionPixelSize(R.dimen.sos_call_text_size));
                    activity.statusText.setText(activity.context.getString(R.string.sos_call_sim_not_ready));
                    break;
                default:
                    break;
            }
        }
    }

    public void bindPresenter(SosContract.SosDataSource presenter) {
        mPresenter = presenter;
    }
}

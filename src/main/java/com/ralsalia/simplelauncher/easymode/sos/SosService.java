/*
 * Runs an SOS flow on a background HandlerThread: requestLocation starts a location request, and a
 * startSendMessage call within 15 s texts every saved contact the message prefix plus the current
 * location state. The static helpers only send action intents. onStartCommand turns them into
 * handler messages, while LocationObserver and SentSmsReceiver feed location results and SMS send
 * results back in. locationState and mStopAfterSend decide whether a follow-up with the address or
 * a timeout notice is still owed before the service stops itself. The static flags sWorkState and
 * sSending link calls across service instances and are cleared only in onDestroy.
 */
package com.ralsalia.simplelauncher.easymode.sos;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.ralsalia.simplelauncher.Location.AddressInfo;
import com.ralsalia.simplelauncher.Location.LocationHelper;
import com.ralsalia.simplelauncher.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

/**
 * Requests the current location and sends SOS text messages to the emergency contacts.
 */

public class SosService extends Service {

    private static final String TAG = "SosService";
    private static final String ACTION_REQUEST_LOCATION = "ACTION_REQUEST_LOCATION";
    private static final String ACTION_SEND_SMS = "ACTION_SEND_SMS";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_GET_LOCATION_TIMEOUT = "ACTION_GET_LOCATION_TIMEOUT";

    private static final int MSG_SENT_MESSAGE = 1001;
    private static final int MSG_REQUEST_LOCATION = 1002;
    private static final int MSG_LOCATION_DONE = 1003;
    private static final int MSG_LOCATION_TIMEOUT = 1004;
    private static final int MSG_SEND_SMS_ACTION_TIMEOUT = 1005;

    /**
     * Values for locationState. LOCATED is also set by MSG_LOCATION_TIMEOUT, so a fix that arrives
     * after the timeout is ignored.
     */
    public static final int LOCATION_STATE_NONE = -1;
    public static final int LOCATION_STATE_GPS_REQUESTING = 3001;
    public static final int LOCATION_STATE_NETWORKS_REQUESTING = 3002;
    public static final int LOCATION_STATE_LOCATED = 3003;
    public static final int LOCATION_STATE_UNKNOWN = 3009;

    /**
     * Values for sWorkState. REQUEST_LOCATION holds while waiting for the send request, and
     * SENT_MESSAGE holds once the first SMS has gone out. onStartCommand accepts ACTION_SEND_SMS
     * only in REQUEST_LOCATION.
     */
    public static final int WORK_STATE_NONE = -1;
    public static final int WORK_STATE_REQUEST_LOCATION = 1;
    public static final int WORK_STATE_SENT_MESSAGE = 2;

    private Looper looper;
    private ServiceHandler handler;
    private Context appContext;
    private TelephonyManager telephonyManager;
    private AddressInfo addressInfo;
    private LocationHelper locationHelper;
    /**
     * Written by onStartCommand on the main thread and by ServiceHandler on the background thread.
     * buildLocationText reads it to pick the message text.
     */
    private int locationState = LOCATION_STATE_NONE;
    private static int sWorkState = WORK_STATE_NONE;

    private SentSmsReceiver sentSmsReceiver;
    private IntentFilter sentFilter;
    public static final String ACTION_SENT_SMS = "com.ralsalia.simplelauncher.sent_sms";
    /**
     * Reloaded from SosPreferenceStore on each ACTION_REQUEST_LOCATION. sendSms texts every entry.
     */
    private static ArrayList<SosContact> sContacts = new ArrayList<>();

    /**
     * Null until the first ACTION_REQUEST_LOCATION loads the prefix string.
     */
    private static String sMessagePrefix = null;
    static String getMessagePrefix(){
        return sMessagePrefix;
    }

    private static boolean sActive = false;
    /**
     * Set by startSendMessage and cleared only in onDestroy, so any further send request is
     * rejected for the rest of the service's life.
     */
    private static boolean sSending = false;

    // stop the service once the sms has been sent.
    private boolean mStopAfterSend = false;

    @Override
    public void onCreate() {
        super.onCreate();

        sentSmsReceiver = new SentSmsReceiver();
        sentFilter = new IntentFilter();

        appContext = this.getApplicationContext();
        // All handler messages, including SMS sending, run on this background thread rather than
        // the main thread.
        HandlerThread thread = new HandlerThread(TAG,
                Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        looper = thread.getLooper();
        if (looper != null) {
            handler = new ServiceHandler(looper);
        }

        telephonyManager = (TelephonyManager) appContext
                .getSystemService(TELEPHONY_SERVICE);

        locationHelper = new LocationHelper(true, appContext);
        // The observer adds itself to the helper in its constructor, so no reference needs to be
        // kept here.
        new LocationObserver(locationHelper);

        sentFilter.addAction(ACTION_SENT_SMS);

        // Stays registered for the service's lifetime and is removed in onDestroy.
        registerReceiver(sentSmsReceiver, sentFilter);
    }

    /**
     * Returns false and starts nothing while an earlier send is still in progress. Otherwise it
     * marks sending and delivers ACTION_SEND_SMS.
     */
    public static boolean startSendMessage(Context context) {
        if (sSending) {
            Log.d(TAG, "startSendMessage: sending message, ignore");
            return false;
        }

        sSending = true;
        Intent intent = new Intent(context, SosService.class);
        intent.setAction(ACTION_SEND_SMS);
        context.startService(intent);
        return true;
    }

    public static void requestLocation(Context context) {
        Intent intent = new Intent(context, SosService.class);
        intent.setAction(ACTION_REQUEST_LOCATION);
        context.startService(intent);
    }

    public static void stopSos(Context context) {
        Intent  intent = new Intent(context, SosService.class);
        intent.setAction(ACTION_STOP);
        context.startService(intent);
    }

    /**
     * Called from the handler thread. Going through startService makes onStartCommand, which runs
     * on the main thread, show the failure toast.
     */
    public static void notifyLocationTimeout(Context context) {
        Intent intent = new Intent(context, SosService.class);
        intent.setAction(ACTION_GET_LOCATION_TIMEOUT);
        context.startService(intent);
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SENT_MESSAGE: {
                    // Without a ready SIM nothing is sent and the whole service stops, which also
                    // drops any pending location timeout.
                    if (!isSimReady()){
                        Log.e(TAG, "MSG_SENT_MESSAGE: sim is not ready.");
                        stopSelf();
                        return;
                    }

                    Log.d(TAG, "handleMessage: MSG_SENT_MESSAGE: mLocationState: " + locationState);
                    // After this, a later MSG_LOCATION_DONE sends the address as a follow-up, and
                    // another ACTION_SEND_SMS stops the service.
                    sWorkState = WORK_STATE_SENT_MESSAGE;

                    final String messagePrefix = getMessagePrefix();
                    final String locationText = buildLocationText();

                    String content = messagePrefix + locationText;

                    // The service stops after this send only when no better location can follow.
                    // Example: with GPS_REQUESTING, the text is the prefix plus the requesting
                    // string, and the service keeps running so MSG_LOCATION_DONE or
                    // MSG_LOCATION_TIMEOUT can send a second message.
                    if ((LOCATION_STATE_LOCATED == locationState) || (LOCATION_STATE_UNKNOWN == locationState)) {
                        mStopAfterSend = true;
                    }
                    sendSms(content);
                    break;
                }

                case MSG_REQUEST_LOCATION: {
                    sWorkState = WORK_STATE_REQUEST_LOCATION;
                    // The providers are tried in order: network availability, then GPS, then the
                    // network provider. Whichever registers first wins.
                    if (!locationHelper.isNetworkAvailable()) {
                        locationState = LOCATION_STATE_UNKNOWN;
                        Log.d(TAG, "mLocationState: LOCATION_STATE_UNKNOWN, not network");
                    } else if (locationHelper.requestGpsLocation()) {
                        locationState = LOCATION_STATE_GPS_REQUESTING;
                        Message timeoutMsg = handler.obtainMessage(MSG_LOCATION_TIMEOUT);
                        // The 180 s timeout is armed only when a request was actually registered.
                        // MSG_LOCATION_DONE removes it.
                        handler.sendMessageDelayed(timeoutMsg, 180 * 1000);
                        Log.d(TAG, "mLocationState: LOCATION_STATE_GPS_REQUESTING, gps");
                    } else if (locationHelper.requestNetworkLocation()) {
                        locationState = LOCATION_STATE_NETWORKS_REQUESTING;
                        Message timeoutMsg = handler.obtainMessage(MSG_LOCATION_TIMEOUT);
                        handler.sendMessageDelayed(timeoutMsg, 180 * 1000);
                        Log.d(TAG, "mLocationState: LOCATION_STATE_NETWORKS_REQUESTING, network");
                    } else {
                        locationState = LOCATION_STATE_UNKNOWN;
                        Log.d(TAG, "mLocationState: LOCATION_STATE_UNKNOWN, register failed");
                    }

                    // When no request could start, the failure toast is shown right away. No
                    // timeout is armed in this case.
                    if (LOCATION_STATE_UNKNOWN == locationState) {
                        notifyLocationTimeout(appContext);
                    }
                    break;
                }

                case MSG_LOCATION_DONE: {

                    // This is also true after MSG_LOCATION_TIMEOUT, so a location that arrives
                    // after the timeout notice sends nothing.
                    if (locationState == LOCATION_STATE_LOCATED){
                        Log.d(TAG, "MSG_LOCATION_DONE: already done, ignore it.");
                        return;
                    }
                    locationState = LOCATION_STATE_LOCATED;

                    // Cancels the pending timeout so it cannot send a second, timeout text.
                    handler.removeMessages(MSG_LOCATION_TIMEOUT);
                    Log.d(TAG, "handleMessage: MSG_LOCATION_DONE, sWorkState:" + sWorkState);
                    // sWorkState == WORK_STATE_REQUEST_LOCATION, just update locationState
                    // sWorkState != WORK_STATE_REQUEST_LOCATION, request the content of sms and then send sms.
                    if (sWorkState != WORK_STATE_REQUEST_LOCATION) {
                        // If MSG_SENT_MESSAGE is still queued, it will itself see LOCATED and
                        // include the address after the prefix, so sending here would duplicate
                        // it. The follow-up sent here carries only the location text, without the
                        // prefix.
                        if (!handler.hasMessages(MSG_SENT_MESSAGE)) {
                            final String content = buildLocationText();
                            mStopAfterSend = true;
                            sendSms(content);
                        }
                    }
                    break;
                }
                case MSG_LOCATION_TIMEOUT: {
                    Log.d(TAG, "MSG_LOCATION_TIMEOUT: sWorkState:" + sWorkState);
                    // Marking LOCATED makes a later MSG_LOCATION_DONE return early.
                    locationState = LOCATION_STATE_LOCATED;

                    notifyLocationTimeout(appContext);

                    final String content = appContext.getString(R.string.sos_message_location_timeout);
                    mStopAfterSend = true;
                    sendSms(content);
                    break;
                }

                // This message is posted 15 s after ACTION_REQUEST_LOCATION and removed when
                // ACTION_SEND_SMS arrives. If it fires, no send request came in. Stopping then
                // quits the looper, which discards the pending 180 s timeout.
                case MSG_SEND_SMS_ACTION_TIMEOUT:
                    Log.e(TAG, "MSG_SEND_SMS_ACTION_TIMEOUT: require ACTION_SEND_SMS more than 15s.");
                    stopSelf();
                    break;

                default:
                    Log.e(TAG, "handleMessage: unknown msg:" + msg.what);
                    break;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            // A null intent carries no action, so there is nothing to do.
            return START_NOT_STICKY;
        }
        String action = intent.getAction();

        Log.d(TAG, "onStartCommand: action:" + action);

        if (ACTION_REQUEST_LOCATION.equals(action)) {
            // Resets the per-request state. Contacts and prefix are loaded here, before the
            // handler ever reads them.
            mStopAfterSend = false;
            locationState = LOCATION_STATE_NONE;
            sContacts = new SosPreferenceStore(appContext).loadContacts();
            sMessagePrefix = appContext.getString(R.string.sos_message_prefix);
            Message msg = handler.obtainMessage(MSG_REQUEST_LOCATION);
            handler.sendMessage(msg);

            msg = handler.obtainMessage(MSG_SEND_SMS_ACTION_TIMEOUT);
            // This is the 15 s window for startSendMessage to follow.
            handler.sendMessageDelayed(msg, 15 * 1000);
        } else if (ACTION_SEND_SMS.equals(action)) {
            // Cancels the 15 s window whatever the work state is.
            handler.removeMessages(MSG_SEND_SMS_ACTION_TIMEOUT);
            // A send is accepted only while the request phase is active. Example: with
            // WORK_STATE_NONE (no prior requestLocation) or SENT_MESSAGE, the service stops
            // instead.
            if (sWorkState == WORK_STATE_REQUEST_LOCATION){
                Message msg = handler.obtainMessage(MSG_SENT_MESSAGE);
                handler.sendMessage(msg);
            }else {
                Log.e(TAG, "onStartCommand: ACTION_SEND_SMS, sWorkState:"+ sWorkState);
                stopSelf();
            }
        } else if (ACTION_STOP.equals(action)) {
            stopSelf();
        } else if (ACTION_GET_LOCATION_TIMEOUT.equals(action)) {
            // This only shows the toast. It neither sends anything nor stops the service.
            Toast.makeText(appContext, R.string.sos_location_fail_toast, Toast.LENGTH_SHORT).show();
        }

        return START_NOT_STICKY;
    }

    class LocationObserver implements Observer {
        public LocationObserver(Observable observable) {
            if (observable != null) {
                observable.addObserver(this);
            }
        }

        @Override
        public void update(Observable o, Object arg) {
            try {
                // Stored before validation, and a failed cast is caught below. Only a non-null,
                // non-empty address posts MSG_LOCATION_DONE.
                addressInfo = (AddressInfo) arg;
                if (addressInfo == null){
                    Log.d(TAG, "update: mAddressInfo is null.ignore");
                    return;
                }
                if (addressInfo.getAddress() == null){
                    Log.d(TAG, "update: mAddressInfo.getAddress() is null.ignore");
                    return;
                }

                if ("".equals(addressInfo.getAddress())){
                    Log.d(TAG, "update: mAddressInfo.getAddress() is empty.ignore");
                    return;
                }
                // handler stays null if the thread returned no looper.
                if (handler!=null) {
                    Message msg = handler.obtainMessage(MSG_LOCATION_DONE);
                    handler.sendMessage(msg);
                }
            } catch (Exception e) {
                Log.d(TAG, "update: Exception");
                e.printStackTrace();
            }
        }
    }

    private String buildLocationText(){
        // Returns an empty string for LOCATION_STATE_NONE or any other unlisted state. The
        // do/while(false) block lets each matching case break out early.
        String content = "";

        do {
            if (locationState == LOCATION_STATE_UNKNOWN) {
                content = appContext.getString(R.string.sos_message_location_unknown);
                break;
            }

            if (locationState == LOCATION_STATE_NETWORKS_REQUESTING
                    || locationState == LOCATION_STATE_GPS_REQUESTING){
                content = appContext.getString(R.string.sos_message_location_requesting);
                break;
            }

            if (locationState == LOCATION_STATE_LOCATED) {
                if ("".equals(addressInfo.getAddress())){
                    content = appContext.getString(R.string.sos_message_location_unknown);
                }else {
                    // Accuracy is truncated to whole units before formatting. Example: 12.8
                    // becomes 12.
                    final int accuracy = (int)(addressInfo.getAccuracy());
                    content = String.format(appContext.getString(R.string.sos_message_location_address),
                            addressInfo.getAddress(),
                            accuracy);
                }
                break;
            }
        }while (false);

        return content;
    }

    private void sendSms(String content){

        SmsManager smsManager = SmsManager.getDefault();
        // Long text is split into SMS-sized parts. Each part goes to each contact, so 3 contacts
        // and 2 parts make 6 sends, each with its own sent broadcast.
        ArrayList<String> smsList = smsManager.divideMessage(content);

        for (int i = 0; i < sContacts.size(); i++) {
            for (String smsContent : smsList) {
                Intent intent = new Intent(ACTION_SENT_SMS);
                intent.putExtra("SENT_SMS_KEY_CONTACT_NAME", sContacts.get(i).getName());
                // The request code is the contact index, so PendingIntents for different contacts
                // stay distinct and keep their own name extra.
                PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), i, intent, PendingIntent.FLAG_ONE_SHOT);
                smsManager.sendTextMessage(sContacts.get(i).getNumber(), null, smsContent, sentPI, null);
            }
        }
    }

    class SentSmsReceiver extends BroadcastReceiver {
        public SentSmsReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("SENT_SMS_KEY_CONTACT_NAME");

            // A toast is shown per reported part, naming the contact in the success or failure
            // string.
            if (getResultCode() != Activity.RESULT_OK) {
                Toast.makeText(context,
                        String.format(getString(R.string.sos_message_sent_fail), name),
                        Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context,
                        String.format(getString(R.string.sos_message_sent_success), name),
                        Toast.LENGTH_SHORT).show();
            }

            // After a final send, the first result broadcast requests ACTION_STOP. onDestroy then
            // unregisters this receiver.
            if (mStopAfterSend){
                stopSos(context);
            }
        }
    }

    private boolean isSimReady(){
        int state = telephonyManager.getSimState();
        if (state != TelephonyManager.SIM_STATE_READY){
            Log.d(TAG, "Sim is not ready, state:" + state);
            return false;
        }

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        if (looper != null) {
            looper.quit();
        }

        // Clearing the statics lets the next startSendMessage through and requires a fresh
        // requestLocation before another ACTION_SEND_SMS.
        sWorkState = WORK_STATE_NONE;
        sActive = false;
        sSending = false;

        unregisterReceiver(sentSmsReceiver);

        try {
            // A failure while releasing the helper is swallowed so that destruction completes.
            locationHelper.release();
        } catch (Exception e){
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

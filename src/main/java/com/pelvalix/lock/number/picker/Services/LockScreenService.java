/*
 * Keeps a foreground service running that opens the TestPattern lock activity whenever the screen
 * turns off, while a phone-state listener closes and restores the lock around calls. onCreate
 * registers the screen receiver and the call listener and posts the foreground notification.
 * onDestroy unregisters both and starts RestartService, which starts this service again. Call
 * handling and launching coordinate only through two flags in Utils preferences:
 * lock-closed-for-call and call-when-screen-not-locked. launchLockScreen does nothing while either
 * flag is set.
 */
package com.pelvalix.lock.number.picker.Services;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.ScreenLockActivities.MainActivity;
import com.pelvalix.lock.number.picker.ScreenLockActivities.TestPattern;
import com.pelvalix.lock.number.picker.Utilz.Utils;

public class LockScreenService extends Service {
    public final static int NOTIFICATION_ID = 999;
    public static final int DEFAULT_REQUEST_CODE = 0;
    public final static String CHANNEL_ID = "my_lock_screen";
    public static final String ACTION_STOP_NOTIFICATION = "action_stop_notifcation";
    public static final String ACTION_START_NOTIFICATION = "action_start_notification";
    private static final String TAG = "LockScreenService";


    /**
     * Created once by registerPhoneStateListener and kept, so unregisterPhoneStateListener passes
     * TelephonyManager.listen the same instance it registered.
     */
    private CallStateListener phoneStateListener = null;


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void registerOtherBroadcastsReceiver() {
    }

    /**
     * Only SCREEN_OFF opens the lock; SCREEN_ON is only logged. These screen broadcasts reach only
     * receivers registered at runtime, which is why onCreate registers this one.
     */
    private BroadcastReceiver screenStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null && intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d(ACTION_STOP_NOTIFICATION,"ACTION_SCREEN_OFF");
                launchLockScreen(context);
            } else if (context != null && intent != null && intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.d(ACTION_STOP_NOTIFICATION,"ACTION_SCREEN_ON");
            }
        }
    };

    /**
     * Static so that BootReceiver, onStartCommand and CallStateListener can call it with any
     * Context. Both flags must be false, so a screen-off during a call that interrupted the lock,
     * or during a call begun while unlocked, opens nothing.
     */
    public static void launchLockScreen(Context context) {
        boolean closedForCall = Utils.getIsLockClosedForCall(context);
        boolean lockWhenScreenNotLocked = Utils.getIsCallWhenScreenNotLocked(context);
        if(!closedForCall && !lockWhenScreenNotLocked){
            Log.d(TAG,"start lock screen activity");
            Intent launchIntent = new Intent(context, TestPattern.class);
            // NEW_TASK is required to start an activity from a non-Activity context such as this
            // service or a receiver. SINGLE_TOP reuses a TestPattern already on top rather than
            // stacking another on each screen-off.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            context.startActivity(launchIntent);
        }
    }


    private void showForegroundNotification() {
        // Notification channels exist only from Android O. Creating a channel whose id already
        // exists keeps the existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel chan = new NotificationChannel(
                    "my_app_lock_screen",
                    "Screen Lock",
                    NotificationManager.IMPORTANCE_HIGH);
            chan.enableVibration(false);
            chan.setShowBadge(false);
            NotificationManager service = (NotificationManager)
                    getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            if (service != null) {
                service.createNotificationChannel(chan);
            }
        }
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), DEFAULT_REQUEST_CODE,
                notificationIntent, 0);

        // The builder's channel id must match the channel created above; on O and later a
        // notification sent to a channel that was never created is not shown.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(),"my_app_lock_screen")
                .setContentTitle("Screen Lock")
                .setContentText("Screen Lock")
                .setContentIntent(contentIntent)
                .setOnlyAlertOnce(true)
                .setShowWhen(false);

        builder.setSmallIcon(R.drawable.notify_icon);

        builder.setPriority(NotificationCompat.PRIORITY_MIN);

        Notification notification = builder.build();
        // On O and later, a service started with startForegroundService, as RestartService does,
        // must call startForeground soon after starting, or the system stops it.
        startForeground(NOTIFICATION_ID, notification);

    }

    private void unregisterScreenReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching it lets onDestroy carry on.
        try {
            if (screenStateReceiver != null) {
                unregisterReceiver(screenStateReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void registerScreenReceiver() {
        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);

        registerReceiver(screenStateReceiver, screenStateFilter);

    }


    public void registerPhoneStateListener() {
        if (phoneStateListener == null) {
            phoneStateListener = new CallStateListener(this);
        }
        // The listener is attached only when Utils reports the permission granted; below M that is
        // always true.
        if(Utils.getCallStatePermissionGranted(this)) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }


    public void unregisterPhoneStateListener() {
        // Any exception is printed and swallowed, so onDestroy still reaches
        // unregisterScreenReceiver. LISTEN_NONE detaches the listener.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();

        Log.d(TAG, "onCreate");
        registerScreenReceiver();
        registerPhoneStateListener();

        showForegroundNotification();

    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy service");

        unregisterPhoneStateListener();
        unregisterScreenReceiver();
        super.onDestroy();
        // RestartService starts the service again and finishes at once. NEW_TASK is needed because
        // a Service is not an Activity context.
        Intent restartIntent = new Intent(this, RestartService.class);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(restartIntent);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // A null intent arrives when the system recreates a START_STICKY service it killed.
        // onCreate has already done all setup, so nothing more is done here.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        String action = intent.getAction();

        // STOP removes the notification and stops the service, which runs onDestroy. START opens
        // the lock screen. Any other action only keeps the service sticky.
        if (action.equals(ACTION_STOP_NOTIFICATION)) {
            stopForeground(true);
            stopSelf();
        }
        if (action.equals(ACTION_START_NOTIFICATION)) {
            launchLockScreen(getApplicationContext());
        }
        return START_STICKY;
    }


    /**
     * Launches the lock screen for every broadcast it receives without checking the action, so the
     * broadcasts it is registered for decide when it runs.
     */
    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(ACTION_STOP_NOTIFICATION,"ACTION_BOOT_COMPLETED");
            launchLockScreen(context);
        }
    }


    private static class CallStateListener extends PhoneStateListener {
        private LockScreenService service;
        private Intent intent1;

        public CallStateListener(LockScreenService service) {
            this.service = service;
        }

        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            boolean isLockActivated = Utils.getIsLockActivated(service);
            // Worked case: a call rings while the lock is active. RINGING sets
            // lock-closed-for-call and finishes TestPattern. OFFHOOK then leaves
            // call-when-screen-not-locked untouched. A screen-off during the call relaunches
            // nothing. IDLE clears both flags and reopens the lock. A call answered while unlocked
            // instead sets call-when-screen-not-locked at OFFHOOK, and IDLE clears it without
            // launching.
            switch (state){
                case TelephonyManager.CALL_STATE_IDLE:
                    Log.d(ACTION_STOP_NOTIFICATION,"CALL STATE IDLE");
                    Utils.setIsCallWhenScreenNotLocked(false, service);
                    if(Utils.getIsLockClosedForCall(service)){
                        // if call lock is closed, so that we should launch it when idle state called
                        Utils.setIsLockClosedForCall(false, service);
                        launchLockScreen(service);
                    }
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d(ACTION_STOP_NOTIFICATION,"CALL STATE ON A CALL");
                    if(!Utils.getIsLockClosedForCall(service)){
                        Utils.setIsCallWhenScreenNotLocked(true, service);
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    Log.d(ACTION_STOP_NOTIFICATION,"RINGING");
                    if(isLockActivated){
                        Utils.setIsLockClosedForCall(true, service);
                        // If removing the views or finishing the activity throws, the exception is
                        // printed. Lock-activated then stays true, while lock-closed-for-call is
                        // already set.
                        try{
                            TestPattern.removeAllViews();
                            ((Activity) TestPattern.myContext).finish();
                            Utils.setIsLockActivated(false, service);

                        }catch (Exception eFinish){
                            eFinish.printStackTrace();
                        }
                    }

                    break;
            }


        }
    }


}

/*
 * The lock screen itself: a full-screen overlay with a clock, the date, an ad banner and four
 * number pickers, unlocked when the chosen digits match the stored passcode. onCreate loads the
 * preferences, the vibrator and the unlock sound, marks the lock active through Utils, and builds
 * the overlay only when overlay permission is granted. initContentView reads passcode_1 to
 * passcode_4, wires the unlock button, and redirects to NewPattern when no code is stored. A match
 * vibrates, plays a sound and slides the bottom panel away, and the end of that animation removes
 * the overlay and finishes. windowManager, layoutView and homeKeyLocker are static, so the static
 * removeAllViews works without an instance.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextClock;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Utilz.HomeKeyLocker;
import com.pelvalix.lock.number.picker.Utilz.MyApplication;
import com.pelvalix.lock.number.picker.Utilz.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TestPattern extends Activity implements NumberPicker.OnValueChangeListener
{
    /**
     * Static so the static removeAllViews can reach the window manager that added the overlay.
     */
    private static WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private LayoutInflater inflater;
    /**
     * Static and never reset to null by removeAllViews, so it keeps pointing at the last inflated
     * overlay across activity instances.
     */
    public static View layoutView;
    public static Context myContext;

    public static final String PREFS_NAME = "screen_lock_pref_name";
    private static SharedPreferences settings;

    private static HomeKeyLocker homeKeyLocker;

    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    private NumberPicker np1, np2, np3, np4;
    /**
     * Stored passcode digits, loaded in initContentView. Each is 15 when nothing is stored, a
     * value no picker can show, so an unset code never matches.
     */
    private int patternCode1;
    private int patternCode2;
    private int patternCode3;
    private int patternCode4;

    private TextClock myClock;
    private AdView mAdView;

    private MediaPlayer myMP_of_Open;

    private ObjectAnimator animation;

    /**
     * Both default to true and are replaced in onCreate by the user's settings read through Utils.
     */
    private boolean isVibration = true;
    private boolean isSound = true;

    private static Vibrator vibrate;

    @Override
    public void onAttachedToWindow()
    {
        Log.i("ON ATTACHED TO WINDOW", "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    protected void onResume()
    {
        try
        {
            // Only rebuilds while no overlay has yet been inflated in this process, because
            // layoutView is static and removeAllViews leaves it set.
            if (layoutView == null) {
                initContentView();
            }
        }
        catch (Exception ignored){}

        myContext = this;
        super.onResume();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        vibrate = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        // Unlock sound, created once per instance at half volume and released in onDestroy.
        // Keypress sounds use separate short-lived players.
        myMP_of_Open = MediaPlayer.create(this, R.raw.sound_02);
        myMP_of_Open.setVolume(0.5F, 0.5F);
        myContext = this;

        // Marks the lock as showing and clears the call-closed state before anything is drawn.
        Utils.setIsLockActivated(true, this);
        Utils.setIsLockClosedForCall(false, this);

        isVibration = Utils.getIsVibrationActive(this);
        isSound = Utils.getIsSoundActive(this);

        try {
            homeKeyLocker = new HomeKeyLocker();
        } catch (Exception ignored) {}

        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // On API 23+ without overlay permission, no overlay is built; the user is sent to
        // MainActivity instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(this))
            {
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
                finishMyActivity();
            } else {
                initContentView();
            }
        }
        else
        {
            initContentView();
        }
    }

    public void initContentView()
    {
        try
        {
            // 15 is used as the "no passcode stored" value. It lies outside the pickers' 0–9
            // range, so an unset code cannot be matched.
            patternCode1 = settings.getInt("passcode_1", 15);
            patternCode2 = settings.getInt("passcode_2", 15);
            patternCode3 = settings.getInt("passcode_3", 15);
            patternCode4 = settings.getInt("passcode_4", 15);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        LayoutParamFlags, PixelFormat.TRANSLUCENT);
            }
            else
            {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        LayoutParamFlags, PixelFormat.TRANSLUCENT);
            }

            params.gravity = Gravity.TOP | Gravity.START;

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            layoutView = inflater.inflate(R.layout.activity_test_pattern, null);
            // Throws without overlay permission, which lands in the catch at the end of this
            // method.
            windowManager.addView(layoutView, params);

            try {
                homeKeyLocker.lock(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            try {
                myClock = layoutView.findViewById(R.id.clock);
                myClock.setVisibility(View.VISIBLE);
            } catch (Exception ignored) {}

            try {
                // Formats as abbreviated weekday, two-digit day and abbreviated month, in the
                // default locale.
                SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM");
                String myDate = date.format(new Date());
                TextView myDateView = layoutView.findViewById(R.id.myDate);
                myDateView.setVisibility(View.VISIBLE);
                myDateView.setText(myDate);
            } catch (Exception ignored) {}

            if (layoutView != null)
            {
                setNumberPicker();
                RelativeLayout layout = layoutView.findViewById(R.id.switch_parent);
                layout.setVisibility(View.VISIBLE);
                Button btn_stop = layoutView.findViewById(R.id.btn_switch);
                btn_stop.setVisibility(View.VISIBLE);
                btn_stop.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Compares each picker with its stored digit. For stored 1,2,3,4, pickers
                        // at 1,2,3,4 unlock, while 1,2,3,5 resets all four to 0.
                        if (patternCode1 == np1.getValue() &&
                                patternCode2 == np2.getValue() &&
                                patternCode3 == np3.getValue() &&
                                patternCode4 == np4.getValue())
                        {

                            // animation is assigned further down in this method. Clicks are
                            // handled only after the method returns, so it is set by then unless a
                            // step in between threw.
                            animation.start();


                            try {
                                if (isVibration) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // A single 350 ms pulse for a successful unlock, against
                                        // 50 ms for each picker change.
                                        vibrate.vibrate(VibrationEffect.createOneShot(350, VibrationEffect.DEFAULT_AMPLITUDE));
                                    } else {
                                        vibrate.vibrate(350);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                if (isSound) {
                                    myMP_of_Open.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else {


                            // A wrong code puts every picker back to 0 instead of leaving the
                            // partial entry in place.
                            reSetNumberPicker();
                        }
                    }
                });

            }
            else {

                initContentView();
            }

            // Re-reads the first digit; 15 means no passcode has been set. The overlay is removed
            // before NewPattern opens its own overlay. This method then carries on, so the ad and
            // animation setup below still runs.
            patternCode1 = settings.getInt("passcode_1", 15);
            if (patternCode1 == 15) {

                Intent intent = new Intent(this, NewPattern.class);
                removeAllViews();
                startActivity(intent);
                finishMyActivity();
            }


            // Initializes the ads SDK. The empty callback means nothing waits for initialization
            // to finish.
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });

            mAdView = layoutView.findViewById(R.id.adViewPattern);
            AdRequest adRequest = new AdRequest.Builder().build();

            // The banner loads only while the app reports itself in the foreground; otherwise the
            // ad view stays empty.
            if (MyApplication.IS_APP_IN_FOREGROUND) {
                mAdView.loadAd(adRequest);
            }

            RelativeLayout bottomSide = layoutView.findViewById(R.id.bottomSide);
            // Slides the bottom panel down by 500 pixels over 1000 ms. The end listener, not the
            // click, removes the overlay and finishes, so the unlock completes only after the
            // slide.
            animation = ObjectAnimator.ofFloat(bottomSide, "translationY", 500f);
            animation.setDuration(1000);
            animation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);

                    removeAllViews();
                    finishMyActivity();
                }
            });

        }
        catch (Exception e)
        {
            // Only a missing overlay permission on API 23+ leads anywhere from here. Any other
            // failure leaves the activity open with whatever was built before the exception.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (!checkDrawOverlay(this))
                {
                    removeAllViews();
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    removeAllViews();
                    finishMyActivity();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP) {
            return false;
        }
        if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy()
    {
        // Clears the lock flag and releases the home-key lock and the unlock sound. The overlay
        // itself is removed only through removeAllViews.
        Utils.setIsLockActivated(false, this);

        try {
            homeKeyLocker.unlock();
        } catch (Exception ignored) {
        }

        try {
            myMP_of_Open.release();
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    /**
     * Sets each picker to the range 0–9, registers this activity for change feedback, and resets
     * all four to 0. On failure, the overlay is dropped and rebuilt.
     */
    public void setNumberPicker()
    {
        try
        {
            np1 = layoutView.findViewById(R.id.passw_1);
            np1.setMaxValue(9);
            np1.setMinValue(0);
            np1.setOnValueChangedListener(this);

            np2 = layoutView.findViewById(R.id.passw_2);
            np2.setMaxValue(9);
            np2.setMinValue(0);
            np2.setOnValueChangedListener(this);

            np3 = layoutView.findViewById(R.id.passw_3);
            np3.setMaxValue(9);
            np3.setMinValue(0);
            np3.setOnValueChangedListener(this);

            np4 = layoutView.findViewById(R.id.passw_4);
            np4.setMaxValue(9);
            np4.setMinValue(0);
            np4.setOnValueChangedListener(this);

            reSetNumberPicker();
        }
        catch (Exception e)
        {
            removeAllViews();
            initContentView();
        }
    }

    /**
     * Sets all four pickers to 0, both at setup and after a wrong code.
     */
    public void reSetNumberPicker()
    {
        np1.setValue(0);
        np2.setValue(0);
        np3.setValue(0);
        np4.setValue(0);
    }

    /**
     * Works only on static fields, so it acts on the most recently built overlay whichever
     * instance calls it. Each step has its own try, so repeated calls are harmless.
     */
    public static void removeAllViews()
    {
        try {
            homeKeyLocker.unlock();
        } catch (Exception ignored) {}

        try
        {
            windowManager.removeViewImmediate(layoutView);
        } catch (Exception ignored) {}
    }

    /**
     * Unlike the check in NewPattern, a missing permission here sends the user to MainActivity and
     * closes this screen, rather than opening the settings page.
     */
    public boolean checkDrawOverlay(Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(context))
            {
                Intent intent = new Intent(context, MainActivity.class);
                context.startActivity(intent);
                removeAllViews();
                finishMyActivity();
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same match test as the unlock button, but removes the overlay and finishes at once,
     * with no animation, sound or vibration.
     */
    public void btnOpenClick()
    {
        if (patternCode1 == np1.getValue() &&
                patternCode2 == np2.getValue() &&
                patternCode3 == np3.getValue() &&
                patternCode4 == np4.getValue())
        {
            removeAllViews();
            finishMyActivity();
        }
    }

    public void finishMyActivity()
    {
        // The lock flag is cleared before finishing, so it is already off by the time onDestroy
        // clears it again.
        Utils.setIsLockActivated(false, this);

        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Feedback for each picker step: a short keypress sound and a 50 ms vibration, each gated by
     * its own setting and each failure only logged.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal)
    {
        try
        {
            if (isSound)
            {
                // A new player is created for each change and released in its completion listener,
                // so rapid scrolling can have several playing at once.
                MediaPlayer myMP = MediaPlayer.create(this, R.raw.sound_01);
                myMP.setVolume(0.2F, 0.2F);
                myMP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer media) {
                        media.stop();
                        media.release();
                    }
                });
                myMP.start();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try
        {
            if (isVibration)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrate.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrate.vibrate(50);
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Back is ignored, so only a correct code closes the lock screen.
     */
    @Override
    public void onBackPressed() {
    }

    // Swallow volume, power and camera keys while the lock screen is shown
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) ||
                (keyCode == KeyEvent.KEYCODE_VOLUME_UP) ||
                (keyCode == KeyEvent.KEYCODE_CAMERA) ||
                (keyCode == KeyEvent.KEYCODE_POWER)) {
            return true;
        }
        // Any key other than those four is consumed only if it is HOME.
        return keyCode == KeyEvent.KEYCODE_HOME;
    }
}

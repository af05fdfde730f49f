/*
 * Shows the privacy-policy layout as a full-screen overlay and starts LockScreenService, using the
 * foreground form on API 26+. Tapping Next, or any failure while building the overlay, leads on to
 * TestPattern. finishMyActivity and onDestroy each release the home-key lock and remove the
 * overlay. Each step runs in its own try, so one that fails does not stop the rest.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Services.LockScreenService;
import com.pelvalix.lock.number.picker.Utilz.HomeKeyLocker;

public class PrivacyPolicy extends AppCompatActivity
{
    /**
     * Static and recreated on each onCreate. Every lock and unlock call is wrapped, so a null or
     * failed instance does not block the screen.
     */
    private static HomeKeyLocker homeKeyLocker;
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;

    private LayoutInflater inflater;
    private View layoutView;

    private Button go_next;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From API 26, starting a service from the background requires
                // startForegroundService, which obliges the service to call startForeground soon
                // after.
                getApplicationContext().startForegroundService(new Intent(this, LockScreenService.class));
            } else {
                getApplicationContext().startService(new Intent(this, LockScreenService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            homeKeyLocker = new HomeKeyLocker();
        }
        catch (Exception ignored) {}


        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e) {
            e.printStackTrace();
        }

        initContentView();
    }


    public void initContentView()
    {
        try
        {
            // The window type is chosen by API level: the system-alert type below 26, the
            // application-overlay type from 26 on.
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                            : WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    LayoutParamFlags, PixelFormat.TRANSLUCENT);

            params.gravity = Gravity.TOP | Gravity.START;

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            layoutView = inflater.inflate(R.layout.policy_dialog_layout, null);
            // Throws without overlay permission. The catch below then skips the policy and goes
            // straight to TestPattern.
            windowManager.addView(layoutView, params);
            try {
                homeKeyLocker.lock(this);
            }
            catch (Exception ignored){}

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

             // Found in the inflated overlay, not in the activity, because the activity never sets
             // a content view.
             go_next = layoutView.findViewById(R.id.go_next);
             go_next.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v)
                 {

                     // TestPattern is started before this screen's overlay is removed in
                     // finishMyActivity.
                     Intent intent = new Intent(PrivacyPolicy.this, TestPattern.class);
                     startActivity(intent);
                     finishMyActivity();

                 }
             });
        }
        catch (Exception e)
        {
            // Any failure while building the overlay still moves on to TestPattern, so the policy
            // screen cannot hold up the flow.
            Intent intent = new Intent(this, TestPattern.class);
            startActivity(intent);
            finishMyActivity();
        }
    }


    /**
     * Unlocks, removes the overlay, then finishes. Each step is independent, so a null locker or a
     * view that was never added does not stop finish.
     */
    public void finishMyActivity()
    {
        try {
            homeKeyLocker.unlock();
        }
        catch (Exception ignored){}


        try
        {
            windowManager.removeViewImmediate(layoutView);
        }
        catch (Exception ignored){}

        // Prevents a second finish call when the activity is already finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Back or the system may end this screen before Next is tapped, so the home-key lock and the
     * overlay are released here too.
     */
    @Override
    protected void onDestroy()
    {
        try {
            homeKeyLocker.unlock();
        }
        catch (Exception ignored){}

        try
        {
            windowManager.removeViewImmediate(layoutView);
        }
        catch (Exception ignored){}

        super.onDestroy();
    }
}

/*
 * Lets the user pick a new four-digit passcode on four 0–9 number pickers shown in a full-screen
 * overlay window. onCreate loads the shared preferences and a HomeKeyLocker, and then
 * initContentView builds the overlay, sets up the pickers and wires the Previous and Next buttons.
 * Next rejects an all-zero code. Otherwise it stores each digit under its own passcode_N key and
 * hands off to ConfirmPattern. The overlay is added straight to the WindowManager rather than set
 * as the activity's content, so each exit path calls removeAllViews before finishing, and
 * onDestroy repeats it.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Utilz.HomeKeyLocker;

public class NewPattern extends AppCompatActivity
{
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private LayoutInflater inflater;
    /**
     * Root of the inflated overlay. Every findViewById here searches this view, because the
     * activity never sets a content view of its own.
     */
    private View layoutView;

    public static final String PREFS_NAME = "screen_lock_pref_name";
    private static SharedPreferences settings;

    /**
     * Static and replaced on each onCreate. Every lock and unlock call on it sits in a try block,
     * so a failed construction does not stop the screen from being built.
     */
    private static HomeKeyLocker homeKeyLocker;

    /**
     * Overlay window flags: the window shows over the keyguard and dismisses it, never takes key
     * focus, and lets touches outside its bounds pass to the windows behind.
     */
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

    private NumberPicker np1, np2, np3, np4;
    private TextView myPageTitle;
    private Button prevButton;
    private RelativeLayout parentNext;
    private Button nextButton;

    /**
     * Request code sent with the overlay-permission settings intent in checkDrawOverlay.
     */
    private static final int REQUEST_CODE = 111;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This has to be set before initContentView, because the Next handler writes through this
        // static field.
        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        try {
            homeKeyLocker = new HomeKeyLocker();
        } catch (Exception ignored) {}

        try {
            // requestWindowFeature throws if content has already been set, so it runs before
            // initContentView. A failure here is only logged.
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
        try {
            // Below API 26 the system-alert window type is used; later versions use the
            // application-overlay type.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        LayoutParamFlags, PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        LayoutParamFlags, PixelFormat.TRANSLUCENT);
            }
            // The window is MATCH_PARENT in both directions, so this gravity only pins its origin
            // to the top-left corner.
            params.gravity = Gravity.TOP | Gravity.START;

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            // With a null root, the layout params of the XML root are ignored, and the window
            // params above size the view instead.
            layoutView = inflater.inflate(R.layout.activity_test_pattern, null);
            // Throws when overlay permission is missing. Control then jumps to the catch block at
            // the end of this method, and nothing below runs.
            windowManager.addView(layoutView, params);

            try {
                // Runs only after the overlay is on screen, and removeAllViews undoes it.
                homeKeyLocker.lock(this);
            } catch (Exception ignored) {}

            // Applies to the activity's own window, not to the overlay, which already has
            // FLAG_NOT_FOCUSABLE.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            // Must run before the Next handler can fire, because that handler reads np1 to np4
            // directly.
            setNumberPicker();

            myPageTitle = layoutView.findViewById(R.id.pageTitle);
            myPageTitle.setVisibility(View.VISIBLE);
            myPageTitle.setText(getResources().getString(R.string.new_password));

            prevButton = layoutView.findViewById(R.id.btn_prev);
            // Previous is hidden on this screen. Its handler still drops the overlay before
            // returning to MainActivity.
            prevButton.setVisibility(View.INVISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent intent = new Intent(NewPattern.this, MainActivity.class);
                    startActivity(intent);
                    removeAllViews();
                    finish();
                }
            });

            parentNext = layoutView.findViewById(R.id.next_parent);
            parentNext.setVisibility(View.VISIBLE);

            nextButton = layoutView.findViewById(R.id.btn_next);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final int code1 = np1.getValue();
                    final int code2 = np2.getValue();
                    final int code3 = np3.getValue();
                    final int code4 = np4.getValue();

                    // All four pickers at 0 is refused. For example, 0,0,0,0 shows the error
                    // toast, while 0,0,0,1 is accepted.
                    if (code1 == 0 && code2 == 0 && code3 == 0 && code4 == 0)
                    {
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_message), Toast.LENGTH_LONG).show();

                    } else {
                        // Each digit is committed synchronously before ConfirmPattern starts, so
                        // the next screen reads the stored values. TestPattern reads these same
                        // keys from the same preferences file.
                        settings.edit().putInt("passcode_1", code1).commit();
                        settings.edit().putInt("passcode_2", code2).commit();
                        settings.edit().putInt("passcode_3", code3).commit();
                        settings.edit().putInt("passcode_4", code4).commit();

                        Intent intent = new Intent(NewPattern.this, ConfirmPattern.class);
                        startActivity(intent);
                        // The overlay is removed before finishing, because finishing alone does
                        // not take the separately added window off screen.
                        removeAllViews();
                        finishMyActivity();
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Reached when the overlay could not be built. On API 23+ without permission,
            // checkDrawOverlay opens the system settings page and returns false, so the activity
            // stays. With permission, it falls back to MainActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkDrawOverlay(this))
                {
                    removeAllViews();
                    Intent intent = new Intent(this, MainActivity.class);
                    startActivity(intent);
                    finishMyActivity();
                }
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Does not call super, so the activity's normal key routing is skipped. HOME is reported
        // as consumed and every other key as not consumed.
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
        // Backstop for exits that bypass the buttons. Both steps inside removeAllViews swallow
        // their own failures, so repeating it after a button press is harmless.
        removeAllViews();

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Back is ignored, so leaving this screen needs Previous or Next.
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

    /**
     * Gives each picker the range 0–9 and resets it to 0. On any failure, the overlay is dropped
     * and rebuilt through initContentView.
     */
    public void setNumberPicker()
    {
        try
        {
            np1 = layoutView.findViewById(R.id.passw_1);
            np1.setMaxValue(9);
            np1.setMinValue(0);

            np2 = layoutView.findViewById(R.id.passw_2);
            np2.setMaxValue(9);
            np2.setMinValue(0);

            np3 = layoutView.findViewById(R.id.passw_3);
            np3.setMaxValue(9);
            np3.setMinValue(0);

            np4 = layoutView.findViewById(R.id.passw_4);
            np4.setMaxValue(9);
            np4.setMinValue(0);

            reSetNumberPicker();
        }
        catch (Exception e)
        {
            removeAllViews();
            initContentView();
        }
    }

    /**
     * Sets all four pickers back to 0, the value the Next handler treats as "nothing chosen" when
     * all four hold it.
     */
    public void reSetNumberPicker()
    {
        np1.setValue(0);
        np2.setValue(0);
        np3.setValue(0);
        np4.setValue(0);
    }

    /**
     * Releases the home-key lock and then removes the overlay. Each step has its own try, so one
     * failing does not skip the other.
     */
    public void removeAllViews()
    {
        try
        {
            homeKeyLocker.unlock();
        } catch (Exception ignored) {}

        try
        {
            windowManager.removeViewImmediate(layoutView);
        } catch (Exception ignored) {}
    }

    public void finishMyActivity()
    {
        // Guards against calling finish a second time when a handler has already started
        // finishing.
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Below API 23 this always returns true, since overlay permission is not checked there.
     */
    public boolean checkDrawOverlay(Context context)
    {
        // Without overlay permission, this opens the settings page for this package, reports the
        // result under REQUEST_CODE, and returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (!Settings.canDrawOverlays(context))
            {
                final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, REQUEST_CODE);
                return false;
            }
        }
        return true;
    }
}

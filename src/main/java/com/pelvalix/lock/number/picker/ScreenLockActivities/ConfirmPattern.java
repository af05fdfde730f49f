/*
 * Shows the confirmation step for a four-digit passcode as a full-screen overlay window added
 * through WindowManager, not through setContentView. It compares four 0–9 number pickers with the
 * digits stored under passcode_1 to passcode_4. A match opens MainActivity with the success extra,
 * a mismatch resets the pickers and shows an error toast, and Prev goes back to NewPattern.
 * removeAllViews has to run before the activity ends so the overlay and the home-key lock are
 * released, and onDestroy runs it once more. If the overlay cannot be added, it asks for the
 * draw-over-apps permission and returns to MainActivity.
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

public class ConfirmPattern extends AppCompatActivity 
{
    /**
     * Same preferences file name as MainActivity uses, so both screens read the same stored
     * passcode.
     */
    public static final String PREFS_NAME = "screen_lock_pref_name";
    private SharedPreferences settings;
    /**
     * Filled in initContentView with a default of 15 when a key is missing. No picker can show 15
     * because their range is 0–9, so confirming never succeeds until all four digits are stored.
     */
    private int patternCode1;
    private int patternCode2;
    private int patternCode3;
    private int patternCode4;
    private LayoutInflater inflater;
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private View layoutView;
    private NumberPicker np1;
    private NumberPicker np2;
    private NumberPicker np3;
    private NumberPicker np4;
    private RelativeLayout parentPrev;
    private RelativeLayout parentNext;
    private Button prevButton;
    private Button nextButton;
    private TextView myPageTitle;
    /**
     * Passed to startActivityForResult when the overlay-permission settings screen is opened.
     */
    private static final int REQUEST_CODE = 111;
    /**
     * Lets the overlay show over the keyguard and dismiss it. NOT_FOCUSABLE keeps the window from
     * taking key focus, and NOT_TOUCH_MODAL with WATCH_OUTSIDE_TOUCH lets touches outside its
     * bounds go to windows below.
     */
    private static final int LayoutParamFlags = WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
    /**
     * Static, so every instance of this screen shares one locker. It is created in onCreate,
     * locked once the overlay is added, and unlocked in removeAllViews.
     */
    private static HomeKeyLocker homeKeyLocker;

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Failures here are ignored. Every later use of homeKeyLocker sits in its own try, so a
        // missing or failing locker never stops the screen from being built.
        try{
            homeKeyLocker = new HomeKeyLocker();
        }catch (Exception e){
        }
        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e){
            e.printStackTrace();
        }

        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        initContentView();
    }

    /**
     * Builds the overlay, wires the pickers and buttons, and loads the stored digits. The overlay
     * must be added before setNumberPicker runs because the pickers are looked up inside
     * layoutView. Any exception in this block goes to the catch path.
     */
    public void initContentView()
    {
        try {
            // Below API 26 the overlay uses TYPE_SYSTEM_ALERT. From Android O, apps must use
            // TYPE_APPLICATION_OVERLAY for windows drawn over other apps.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT, LayoutParamFlags, PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, LayoutParamFlags, PixelFormat.TRANSLUCENT);
            }
            params.gravity = Gravity.START | Gravity.TOP;

            windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            inflater = LayoutInflater.from(this);
            // The root is null because the view is attached straight to the window manager rather
            // than to a parent view.
            layoutView = inflater.inflate(R.layout.activity_test_pattern, null);
            // This can throw when the app may not draw over other apps, which sends control to the
            // catch block below.
            windowManager.addView(layoutView, params);

            try {
                homeKeyLocker.lock(this);
            }catch (Exception e){
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // This sets every picker to 0 before the stored digits are read.
            setNumberPicker();
            patternCode1 = settings.getInt("passcode_1",15);
            patternCode2 = settings.getInt("passcode_2",15);
            patternCode3 = settings.getInt("passcode_3",15);
            patternCode4 = settings.getInt("passcode_4",15);

            
            myPageTitle = layoutView.findViewById(R.id.pageTitle);
            myPageTitle.setVisibility(View.VISIBLE);
            myPageTitle.setText(getResources().getString(R.string.confirm_new_password));

            parentNext = layoutView.findViewById(R.id.next_parent);
            parentNext.setVisibility(View.VISIBLE);

            parentPrev = layoutView.findViewById(R.id.prev_parent);
            parentPrev.setVisibility(View.VISIBLE);

            prevButton = layoutView.findViewById(R.id.btn_prev);
            prevButton.setVisibility(View.VISIBLE);
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent back = new Intent(ConfirmPattern.this,NewPattern.class);
                    startActivity(back);
                    removeAllViews();
                    finishMyActivity();
                }
            });

            nextButton = layoutView.findViewById(R.id.btn_next);
            nextButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int newPattern_1 = np1.getValue();
                    int newPattern_2 = np2.getValue();
                    int newPattern_3 = np3.getValue();
                    int newPattern_4 = np4.getValue();

                    // Every digit must match. For example, stored 3,7,1,9 against picked 3,7,1,9
                    // succeeds, while 3,7,1,8 fails and keeps the user on this screen.
                    if (patternCode1 == newPattern_1 && patternCode2 == newPattern_2 &&
                            patternCode3 == newPattern_3 && patternCode4 == newPattern_4){
                        
                        
                        Intent intent = new Intent(ConfirmPattern.this,MainActivity.class);
                        intent.putExtra("IS_SCREEN_LOCK_SUCCESSFULL",true);
                        startActivity(intent);
                        // This runs after startActivity so the overlay is removed while
                        // MainActivity comes up. Without it the overlay window would stay on top
                        // of everything.
                        removeAllViews();
                        finishMyActivity();
                    }
                    else {
                        
                        // All four pickers go back to 0, so the user enters the whole passcode
                        // again.
                        reSetNumberPicker();
                        Toast.makeText(getApplicationContext(),
                                getResources().getString(R.string.error_message),
                                Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
        catch (Exception e){
            // Without the permission, checkDrawOverlay first opens the settings screen. Either
            // way the user goes back to MainActivity rather than staying on an empty screen.
            checkDrawOverlay(this);
            removeAllViews();
            Intent back = new Intent(ConfirmPattern.this,MainActivity.class);
            startActivity(back);
            finishMyActivity();
        }
    }

    /**
     * Returns true only for KEYCODE_HOME and false for every other key, without calling super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if((event.getKeyCode()==KeyEvent.KEYCODE_POWER)||
                (event.getKeyCode()==KeyEvent.KEYCODE_VOLUME_DOWN)||
                (event.getKeyCode()==KeyEvent.KEYCODE_POWER)){
            return false;
        }else if(event.getKeyCode()==KeyEvent.KEYCODE_HOME){
            return true;
        }
        return false;
    }

    @Override
    public void onDestroy() {
        // Removes the overlay even when the activity ends by some path other than the two buttons.
        // Otherwise the window would stay on screen after the activity is gone.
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
     * The empty body makes the back key do nothing, so the screen is left only through Prev or
     * Next.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Consumes the volume, power, camera and home keys by returning true. Every other key returns
     * false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_CAMERA){
            return true;
        }
        else if(keyCode == KeyEvent.KEYCODE_HOME){
            return true;
        }
        return false;
    }

    /**
     * Limits each picker to 0–9 and then zeroes them. If a lookup or setup throws, it removes the
     * overlay and rebuilds everything through initContentView.
     */
    public void setNumberPicker()
    {
        try{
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
        }catch (Exception e){
            removeAllViews();
            initContentView();
        }
    }

    /**
     * Needs setNumberPicker to have assigned np1 to np4 first, or these calls throw.
     */
    public void reSetNumberPicker()
    {
        np1.setValue(0);
        np2.setValue(0);
        np3.setValue(0);
        np4.setValue(0);
    }

    /**
     * Unlocking and removing the view each sit in their own try, so a failed unlock still removes
     * the overlay. A second call, as from onDestroy after a button press, only reaches the
     * swallowed exception.
     */
    public void removeAllViews()
    {
        try {
            homeKeyLocker.unlock();
        }
        catch (Exception e){
        }
        try{
            windowManager.removeViewImmediate(layoutView);
        }
        catch (Exception e){
        }
    }

    /**
     * Returns true below API 23, where apps need no runtime overlay permission, or when drawing
     * over apps is allowed. Otherwise it opens this app's page in the overlay settings and returns
     * false.
     */
    public boolean checkDrawOverlay(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_CODE);
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * Skips finish when the activity is already finishing, because both a button and the catch
     * path call this.
     */
    public void finishMyActivity()
    {
        if(!isFinishing()){
            finish();
        }
    }

}

/*
 * Serves as the home screen of the lock app. On start it asks for READ_PHONE_STATE (API 23+) and
 * then for the draw-over-apps permission, and it sends the user to PrivacyPolicy while passcode_1
 * still reads its default of 15. Each of the three buttons first shows a loaded interstitial ad
 * when the app is in the foreground and records which button was pressed. afterAdClosedMethod then
 * runs that button's action once the ad closes. The vibration and sound checkboxes store their
 * state through Utils, and a success toast appears when ConfirmPattern opens this screen with its
 * success extra.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Utilz.MyApplication;
import com.pelvalix.lock.number.picker.Utilz.Utils;

public class MainActivity extends AppCompatActivity {
    public static final String PREFS_NAME = "screen_lock_pref_name";
    /**
     * Static, and also used from onDestroy and onRequestPermissionsResult.
     */
    private static SharedPreferences settings;
    private Button setPattern;
    private Button setActiveLockScreen;
    private Button setExit;
    static final int RESULT_ENABLE = 1;
    private static final int REQUEST_CODE = 111;
    private final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 100;
    /**
     * Static flag set in onRequestPermissionsResult and saved under read_phone_state in onDestroy.
     */
    private static boolean READ_PHONE_STATE_PERMISSION_GRANTED;
    /**
     * Read once in onCreate. A value of 15 is the getInt default, which every routing method
     * treats as no passcode saved yet.
     */
    private int patternCode1 = 0;
    private InterstitialAd mInterstitialAd;
    private AdView mAdView;

    /**
     * These record which button triggered the ad shown, so the right action runs when it closes. A
     * click sets at most one of them, and afterAdClosedMethod clears all three.
     */
    private boolean isAdAllow_setActiveLockScreen = false;
    private boolean isAdAllow_setPattern = false;
    private boolean isAdAllow_setExit =false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } catch (Exception e){
            e.printStackTrace();
        }

        setContentView(R.layout.activity_main);


        settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        patternCode1 = settings.getInt("passcode_1",15);



        setPattern = findViewById(R.id.set_pattern);
        setActiveLockScreen = findViewById(R.id.btn_activate_lock);
        setExit = findViewById(R.id.btn_exit_main);

        // ConfirmPattern sets this extra to true after the passcode is confirmed.
        boolean isScreen_Lock_Successful = getIntent().getBooleanExtra("IS_SCREEN_LOCK_SUCCESSFULL",false);
        if(isScreen_Lock_Successful){
            Toast.makeText(getApplicationContext(),R.string.msg_completed_successfully,Toast.LENGTH_LONG).show();
        }

        // From API 23 the overlay check runs once the phone-state answer arrives in
        // onRequestPermissionsResult, or at once when the permission is already held.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            checkPermissions();
        }else {
            checkDrawOverlay();
        }
        
        try{
            MyApplication application = new MyApplication();
            application.onCreate();
        }catch (Exception e){
            e.printStackTrace();
        }


        // mInterstitialAd is created here, before any listener that calls isLoaded is registered.
        loadMyInterstitialAd();



        setPattern.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With an ad loaded and the app in the foreground, the ad shows and the action
                // waits for onAdClosed. Otherwise the action runs at once.
                if (mInterstitialAd.isLoaded() && MyApplication.IS_APP_IN_FOREGROUND){
                    mInterstitialAd.show();
                    isAdAllow_setPattern = true;
                }else {
                    setPatternFunctionality();
                }

            }
        });

        setActiveLockScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mInterstitialAd.isLoaded() && MyApplication.IS_APP_IN_FOREGROUND){
                    mInterstitialAd.show();
                    isAdAllow_setActiveLockScreen = true;
                }else {
                    setActiveLockScreenFunctionality();
                }

            }
        });

        setExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (mInterstitialAd.isLoaded() && MyApplication.IS_APP_IN_FOREGROUND){
                    mInterstitialAd.show();
                    isAdAllow_setExit = true;
                }else {
                    exitDialogMethod();
                }

            }
        });

        CheckBox isMyVibration = findViewById(R.id.is_my_vibration);
        // The saved state is applied before the listener is attached, so setting it does not
        // trigger a vibration or a redundant save.
        if(Utils.getIsVibrationActive(this)){
            isMyVibration.setChecked(true);
        }else {
            isMyVibration.setChecked(false);
        }

        isMyVibration.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    // Gives a 100 ms buzz as feedback. VibrationEffect exists from API 26, and
                    // older releases use vibrate(long).
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(100, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(100);
                    }

                    Utils.setIsVibrationActive(true,getApplicationContext());
                }else {
                    Utils.setIsVibrationActive(false,getApplicationContext());
                }

            }
        });

        CheckBox isMySound = findViewById(R.id.is_my_sound);
        if(Utils.getIsSoundActive(this)){
            isMySound.setChecked(true);
        }else {
            isMySound.setChecked(false);
        }

        isMySound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    Utils.setIsSoundActive(true,getApplicationContext());
                }else {
                    Utils.setIsSoundActive(false,getApplicationContext());
                }

            }
        });
    }


    @Override
    protected void onDestroy() {
        // commit writes synchronously, so the flag is stored before the activity is torn down.
        settings.edit().putBoolean("read_phone_state",READ_PHONE_STATE_PERMISSION_GRANTED).commit();
        super.onDestroy();
    }

    /**
     * The answer arrives in onRequestPermissionsResult, and if the permission is already held it
     * goes straight to checkDrawOverlay. Below API 23 it does nothing.
     */
    public void checkPermissions()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }else {
                checkDrawOverlay();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // An empty grantResults, as when the request is cancelled, counts as denied. Both
                // branches still continue to checkDrawOverlay, so the overlay step is never
                // skipped.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                   READ_PHONE_STATE_PERMISSION_GRANTED = true;
                   settings.edit().putBoolean("permission_read_phone_state",true).commit();
                    Toast.makeText(getApplicationContext(),R.string.permission_read_phone_call_granted,
                            Toast.LENGTH_LONG).show();
                    checkDrawOverlay();

                } else {

                    READ_PHONE_STATE_PERMISSION_GRANTED = false;
                    settings.edit().putBoolean("permission_read_phone_state",false).commit();
                    Toast.makeText(getApplicationContext(),R.string.permission_read_phone_call_not_granted,
                            Toast.LENGTH_LONG).show();
                    checkDrawOverlay();
                }
                return;
            }
        }
    }

    /**
     * Exit dismisses the dialog and finishes the activity, and Cancel only dismisses it. If
     * building the dialog throws, the activity finishes directly.
     */
    public void exitDialogMethod()
    {
        try{
            final Dialog alertDialog = new Dialog(MainActivity.this);
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.exit_dialog_layout);
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparentColor)));

            Button exitButton = alertDialog.findViewById(R.id.btn_exit);
            exitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                    finish();
                }
            });
            alertDialog.show();

            Button cancelDialogButton = alertDialog.findViewById(R.id.btn_cancel);

            cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        }catch (Exception e){
            finish();
        }
    }

    /**
     * Returns true below API 23 or when overlays are allowed. Otherwise it shows a not-activated
     * toast and returns false, so callers get that message as a side effect.
     */
    public boolean isAllowDrawOverlay()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (Settings.canDrawOverlays(this)){
                return true;
            } else{
                Toast.makeText(getApplicationContext(),R.string.message_screen_lock_not_activated,
                        Toast.LENGTH_LONG).show();
            }
        }else {
            return true;
        }
        return false;
    }

    /**
     * When overlays are allowed, or below API 23, it acts only if passcode_1 is still 15, opening
     * PrivacyPolicy and closing this screen. Without the permission it opens the settings screen,
     * whose result comes back in onActivityResult.
     */
    public void checkDrawOverlay()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (Settings.canDrawOverlays(this)){
                if(patternCode1 == 15){
                    startActivity(new Intent(MainActivity.this,PrivacyPolicy.class));
                    finish();
                }
            } else{
                checkStateMethod();
            }
        }
        else {
            if(patternCode1 == 15){
                startActivity(new Intent(MainActivity.this,PrivacyPolicy.class));
                finish();
            }
        }

    }

    /**
     * Checks the permission once more and opens the settings page for this package, so the user
     * lands on this app's own switch.
     */
    public void checkStateMethod()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Once settings returns with overlays now allowed, a passcode of 15 opens PrivacyPolicy
        // and any other value goes through checkPermissions again. If overlays are still denied,
        // nothing happens.
        if (requestCode == REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.canDrawOverlays(this)) {
                    if(patternCode1 == 15){
                        startActivity(new Intent(MainActivity.this,PrivacyPolicy.class));
                        finish();
                    }else {
                        checkPermissions();
                    }
                }
            } else {
                Intent intent = new Intent(MainActivity.this,PrivacyPolicy.class);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The else-if chain runs at most one deferred action. Clearing every flag afterwards means an
     * ad that closes without a recorded click runs nothing.
     */
    public void afterAdClosedMethod()
    {
        if (isAdAllow_setPattern){
            setPatternFunctionality();
        }else if (isAdAllow_setActiveLockScreen){
            setActiveLockScreenFunctionality();
        }else if (isAdAllow_setExit){
            exitDialogMethod();
        }

        isAdAllow_setPattern = false;
        isAdAllow_setActiveLockScreen = false;
        isAdAllow_setExit = false;

    }

    /**
     * From API 23 it proceeds only when overlays are allowed, and otherwise isAllowDrawOverlay
     * shows its toast and nothing opens. With passcode_1 at 15 it opens PrivacyPolicy, and with
     * any other value, such as 4, it opens NewPattern. Both paths finish this screen.
     */
    public void setPatternFunctionality()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(isAllowDrawOverlay()){
                if(patternCode1 == 15){
                    startActivity(new Intent(MainActivity.this,PrivacyPolicy.class));
                    finish();
                }else {
                    // The stored passcode stays until NewPattern stores the new one, so leaving
                    // NewPattern early keeps the lock as it was.
                    Intent patternIntent = new Intent(MainActivity.this,NewPattern.class);
                    startActivity(patternIntent);
                    finish();
                }
            }
        }else {
            if(patternCode1 == 15){
                startActivity(new Intent(MainActivity.this,PrivacyPolicy.class));
                finish();
            }else {
                Intent patternIntent = new Intent(MainActivity.this,NewPattern.class);
                startActivity(patternIntent);
                finish();
            }
        }
    }

    public void setActiveLockScreenFunctionality()
    {
        // Without overlay permission this reroutes through checkDrawOverlay to the settings
        // screen. With it, the method only confirms by toast and starts nothing.
        if(!isAllowDrawOverlay()){
            checkDrawOverlay();
        }else {
            Toast.makeText(getApplicationContext(),R.string.message_screen_lock_activated,
                    Toast.LENGTH_LONG).show();
        }

    }

    /**
     * MobileAds is initialized before any request, and the banner is requested only while the app
     * is in the foreground. The interstitial is always requested, and its listener requests a new
     * one after each close or failed load so the next click can show one.
     */
    public void loadMyInterstitialAd()
    {
        MobileAds.initialize(MainActivity.this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        mAdView = findViewById(R.id.adViewMain);
        AdRequest adRequest = new AdRequest.Builder().build();
        if(MyApplication.IS_APP_IN_FOREGROUND){
            mAdView.loadAd(adRequest);
        }


        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
                // A fresh ad is requested first, and then the action deferred by the button click
                // runs.
                afterAdClosedMethod();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });

    }

    /**
     * Back opens the exit dialog instead of closing the screen at once.
     */
    @Override
    public void onBackPressed() {
        exitDialogMethod();
    }
}

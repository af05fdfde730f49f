package com.pelvalix.lock.number.picker.ScreenLockActivities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.pelvalix.lock.number.picker.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

/** The host's part for the screen tests: the user's grants, and the overlay windows the screens add. */
public class Screens {
    private static final int[] WHEELS = {R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4};

    /** The user's overlay grant as given, media known to the host, no lock screen left from a test before. */
    public static void host(boolean canDrawOverlays) {
        TestPattern.layoutView = null;
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    public static void storeCode(int... code) {
        for (int i = 0; i < code.length; i++) {
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0).edit()
                    .putInt("passcode_" + (i + 1), code[i]).commit();
        }
    }

    public static List<View> windows() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    /** The shown overlay window that holds the view with this id, or null. */
    public static View overlayWith(int id) {
        for (View window : windows()) {
            if (window.findViewById(id) != null) {
                return window;
            }
        }
        return null;
    }

    public static void setWheels(View overlay, int... code) {
        for (int i = 0; i < WHEELS.length; i++) {
            ((NumberPicker) overlay.findViewById(WHEELS[i])).setValue(code[i]);
        }
    }

    public static int[] wheels(View overlay) {
        int[] values = new int[WHEELS.length];
        for (int i = 0; i < WHEELS.length; i++) {
            values[i] = ((NumberPicker) overlay.findViewById(WHEELS[i])).getValue();
        }
        return values;
    }

    /** The class, or else the action, of the latest activity started and not yet taken. */
    public static String lastStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started == null) {
            return null;
        }
        return started.getComponent() == null ? started.getAction() : started.getComponent().getClassName();
    }
}

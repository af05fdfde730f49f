/*
 * Covers the setup screens PrivacyPolicy, NewPattern and ConfirmPattern, plus TestPattern, each of
 * which shows its controls in an overlay window found through Screens.overlayWith. Tests check the
 * window types on an older API level, that ending a screen takes its windows away, that the
 * privacy step starts the service and goes on, and the refuse, store and confirm rules for a code
 * against the stored preferences.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Services.LockScreenService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file that Screens.storeCode writes, read here to check the stored
     * digits.
     */
    private final SharedPreferences settings = app.getSharedPreferences(MainActivity.PREFS_NAME, 0);

    @Before
    public void setUp() {
        Screens.host(true);
    }

    private static void click(View overlay, int button) {
        overlay.findViewById(button).performClick();
    }

    /** The types of the shown windows other than the activities' own. */
    private static List<Integer> overlayTypes() {
        List<Integer> types = new ArrayList<>();
        for (View window : Screens.windows()) {
            int type = ((WindowManager.LayoutParams) window.getLayoutParams()).type;
            // Activity windows have TYPE_BASE_APPLICATION, so every other type counted here
            // belongs to an added window.
            if (type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                types.add(type);
            }
        }
        return types;
    }

    @Test
    public void belowApi26EveryScreenShowsItsOverlayAsASystemAlertWindow() {
        // Forcing SDK_INT to 25 makes the screens take the branch below API 26, the level of the O
        // version check.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        Screens.storeCode(4, 7, 1, 9);
        for (Class<? extends Activity> screen : Arrays.asList(PrivacyPolicy.class, NewPattern.class,
                ConfirmPattern.class, TestPattern.class)) {
            Robolectric.buildActivity(screen).setup();
        }
        // Eight windows from four screens means two per screen, and every one must be
        // TYPE_SYSTEM_ALERT.
        assertEquals(Collections.nCopies(8, WindowManager.LayoutParams.TYPE_SYSTEM_ALERT), overlayTypes());
    }

    @Test
    public void aSetupScreenEndedWithoutItsButtonsTakesItsOverlayAndHomeKeyLockAway() {
        Screens.storeCode(4, 7, 1, 9);
        for (Class<? extends Activity> screen : Arrays.asList(PrivacyPolicy.class, NewPattern.class,
                ConfirmPattern.class)) {
            // Each screen runs down to destroy without a button being pressed; afterwards no added
            // window may remain.
            Robolectric.buildActivity(screen).setup().pause().stop().destroy();
        }
        assertTrue(overlayTypes().isEmpty());
    }

    @Test
    public void thePrivacyStepStartsTheServiceShowsItsOverlayAndGoesOnToTheLockScreen() {
        PrivacyPolicy activity = Robolectric.buildActivity(PrivacyPolicy.class).setup().get();
        assertEquals(LockScreenService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The overlay is found by its go_next button, and that same button is clicked.
        click(Screens.overlayWith(R.id.go_next), R.id.go_next);
        assertEquals(TestPattern.class.getName(), Screens.lastStarted());
        assertNull(Screens.overlayWith(R.id.go_next));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aNewCodeOf0000IsRefusedAndAnyOtherIsStored() {
        Robolectric.buildActivity(NewPattern.class).setup();
        View overlay = Screens.overlayWith(R.id.btn_next);
        assertEquals(app.getString(R.string.new_password), ((TextView) overlay.findViewById(R.id.pageTitle)).getText());

        // The wheels start at 0000, so clicking at once is the refused case: error toast, nothing
        // stored, nothing started.
        click(overlay, R.id.btn_next);
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.contains("passcode_1"));
        assertNull(Screens.lastStarted());

        Screens.setWheels(overlay, 4, 7, 1, 9);
        click(overlay, R.id.btn_next);
        // 15 is the fallback, so a missing key shows as 15 instead of passing as the digit 0.
        assertArrayEquals(new int[]{4, 7, 1, 9}, new int[]{settings.getInt("passcode_1", 15),
                settings.getInt("passcode_2", 15), settings.getInt("passcode_3", 15), settings.getInt("passcode_4", 15)});
        assertEquals(ConfirmPattern.class.getName(), Screens.lastStarted());
    }

    @Test
    public void confirmingTheSameCodeGoesHomeAnotherSetsTheWheelsBackAndPreviousGoesBack() {
        Screens.storeCode(4, 7, 1, 9);
        Robolectric.buildActivity(ConfirmPattern.class).setup();
        View overlay = Screens.overlayWith(R.id.btn_next);
        // Differs from the stored 4719 only in the last digit.
        Screens.setWheels(overlay, 4, 7, 1, 8);
        click(overlay, R.id.btn_next);
        assertArrayEquals(new int[]{0, 0, 0, 0}, Screens.wheels(overlay));
        assertEquals(app.getString(R.string.error_message), ShadowToast.getTextOfLatestToast());
        assertNull(Screens.lastStarted());

        Screens.setWheels(overlay, 4, 7, 1, 9);
        click(overlay, R.id.btn_next);
        // Read straight from the queue rather than through lastStarted, because the extra on the
        // intent has to be checked.
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("IS_SCREEN_LOCK_SUCCESSFULL", false));

        Robolectric.buildActivity(ConfirmPattern.class).setup();
        click(Screens.overlayWith(R.id.btn_prev), R.id.btn_prev);
        assertEquals(NewPattern.class.getName(), Screens.lastStarted());
    }
}

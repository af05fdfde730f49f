/*
 * Drives MainActivity, the home screen, through its phone-state permission answer, the overlay
 * settings round trip, the set-code, activate and exit buttons and the settings checkboxes. Every
 * test resets the host through Screens.host before building the screen, then checks the started
 * activities, the latest toast and what was stored. Started activities are read through
 * Screens.lastStarted, which takes the latest one off Robolectric's queue.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Utilz.MyApplication;
import com.pelvalix.lock.number.picker.Utilz.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * The Robolectric application, used here for resource strings, preferences and the vibrator
     * service.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the screen through setup, so requests it makes while starting, such as the
     * phone-state permission request, are already recorded when a test answers them.
     */
    private static MainActivity home(boolean canDrawOverlays) {
        Screens.host(canDrawOverlays);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The user's answer to the phone-state request that the home screen made. */
    private static void answer(MainActivity activity, int grantResult) {
        // Only the latest request is answered, and one grant result is passed back, so this fits a
        // request for a single permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{grantResult});
    }

    private void assertToast(int message) {
        // Compares against the latest toast only; an earlier toast in the same test is not checked
        // by a later call.
        assertEquals(app.getString(message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoStoredCodeItHandsOverToPrivacyPolicyOnceThePhoneStateRequestIsAnswered() {
        MainActivity activity = home(true);
        answer(activity, PERMISSION_GRANTED);

        assertEquals(PrivacyPolicy.class.getName(), Screens.lastStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withAStoredCodeItStaysHomeAndShowsTheSuccessToastWhenAsked() {
        Screens.host(true);
        Screens.storeCode(4);
        // With this extra set to true, the success toast is expected right after setup, before any
        // permission answer.
        Intent intent = new Intent(app, MainActivity.class).putExtra("IS_SCREEN_LOCK_SUCCESSFULL", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertToast(R.string.msg_completed_successfully);

        answer(activity, PERMISSION_GRANTED);
        // The latest started intent is the permission request itself, reported by its action
        // because it has no component; with a stored code the answer does not move on to another
        // screen.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, Screens.lastStarted());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void thePhoneStateAnswerIsStoredAndWithoutOverlayTheSettingsScreenIsAskedFor() {
        MainActivity activity = home(false);
        answer(activity, PERMISSION_GRANTED);
        // The answer is stored through Utils, and the denial below overwrites it, so the stored
        // value follows the latest answer.
        assertTrue(Utils.getCallStatePermissionGranted(app));
        assertToast(R.string.permission_read_phone_call_granted);

        answer(activity, PERMISSION_DENIED);
        assertFalse(Utils.getCallStatePermissionGranted(app));
        assertToast(R.string.permission_read_phone_call_not_granted);

        // Takes the overlay-settings request made while no overlay grant exists; request code 111
        // is what routes the result back to the screen.
        ShadowActivity.IntentForResult overlaySettings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlaySettings.intent.getAction());
        assertEquals(111, overlaySettings.requestCode);

        // The grant flips before the result is delivered, so the result handler sees overlay
        // permission and moves on to PrivacyPolicy.
        ShadowSettings.setCanDrawOverlays(true);
        // receiveResult matches this intent to the recorded for-result start and passes its
        // request code to onActivityResult.
        shadowOf(activity).receiveResult(overlaySettings.intent, Activity.RESULT_OK, null);
        assertEquals(PrivacyPolicy.class.getName(), Screens.lastStarted());
    }

    @Test
    public void setCodeWithAStoredCodeOpensNewPatternAndTheOldCodeStillLocksTillANewOneIsStored() {
        Screens.storeCode(4, 7, 1, 9);
        MainActivity activity = home(true);
        activity.findViewById(R.id.set_pattern).performClick();

        assertEquals(NewPattern.class.getName(), Screens.lastStarted());
        assertTrue(activity.isFinishing());
        // The first digit is still 4 after leaving for NewPattern, so pressing set-code does not
        // clear the stored code.
        assertEquals(4, app.getSharedPreferences(MainActivity.PREFS_NAME, 0).getInt("passcode_1", 0));

        // The lock screen stays open here, whereas with no stored code it sends the user on to
        // NewPattern, as LockScreenTest checks.
        assertFalse(Robolectric.buildActivity(TestPattern.class).setup().get().isFinishing());
    }

    @Test
    public void activateTellsWhetherTheLockCanShowAndAsksForTheOverlayWhenNot() {
        MainActivity activity = home(true);
        activity.findViewById(R.id.btn_activate_lock).performClick();
        assertToast(R.string.message_screen_lock_activated);

        // Revoking the grant flips the same button's outcome: the not-activated toast and a
        // settings request with code 111.
        ShadowSettings.setCanDrawOverlays(false);
        activity.findViewById(R.id.btn_activate_lock).performClick();
        assertToast(R.string.message_screen_lock_not_activated);
        assertEquals(111, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void exitAndBackAskFirstAndOnlyExitCloses() {
        MainActivity activity = home(true);
        activity.findViewById(R.id.btn_exit_main).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Both key events are sent, since the platform's Activity runs its back handling on the up
        // event that follows a tracked down event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
        dialog.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theCheckboxesShowAndStoreTheSettingsAndVibrationBuzzesWhenTurnedOn() {
        // Vibration is stored off before the screen reads it, so its checkbox starts unchecked;
        // sound is not set in this test and is expected on.
        Utils.setIsVibrationActive(false, app);
        MainActivity activity = home(true);
        CheckBox vibration = activity.findViewById(R.id.is_my_vibration);
        CheckBox sound = activity.findViewById(R.id.is_my_sound);
        assertFalse(vibration.isChecked());
        assertTrue(sound.isChecked());

        sound.performClick();
        assertFalse(Utils.getIsSoundActive(app));
        vibration.performClick();
        assertTrue(Utils.getIsVibrationActive(app));
        // The vibrator shadow records the duration of the latest vibration, expected at 100 ms
        // after turning vibration on.
        assertEquals(100, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void theForegroundFlagHoldsWhileTheHomeScreenIsStarted() {
        Screens.host(true);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(MyApplication.IS_APP_IN_FOREGROUND);

        // Stopping the only started activity brings the count in MyApplication to zero, which
        // turns the flag false.
        home.pause().stop();
        assertFalse(MyApplication.IS_APP_IN_FOREGROUND);
    }
}

/*
 * Tests LockScreenService and RestartService: the foreground notification, screen-off and boot
 * broadcasts that open TestPattern, the start and stop actions, the restart after destroy, and the
 * call-state handling that closes and reopens the lock depending on the stored phone-state grant
 * and the call flags kept by Utils. The broadcast helper idles the main looper so receivers have
 * run before each assertion.
 */
package com.pelvalix.lock.number.picker.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.ScreenLockActivities.MainActivity;
import com.pelvalix.lock.number.picker.ScreenLockActivities.Screens;
import com.pelvalix.lock.number.picker.ScreenLockActivities.TestPattern;
import com.pelvalix.lock.number.picker.Utilz.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // sendBroadcast delivers through the main looper, so without idling the receiver would not
        // have run when the assertions read its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theServiceGoesForegroundLocksOnScreenOffAndStartActionStopsOnStopActionAndRestartsWhenDestroyed() {
        ServiceController<LockScreenService> controller = Robolectric.buildService(LockScreenService.class,
                new Intent(app, LockScreenService.class)).create().startCommand(0, 1);
        LockScreenService service = controller.get();

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.drawable.notify_icon, notification.getSmallIcon().getResId());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        broadcast(Intent.ACTION_SCREEN_OFF);
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertEquals(TestPattern.class.getName(), lock.getComponent().getClassName());
        // NEW_TASK is needed because the activity is started from a service context, not from an
        // activity.
        assertTrue((lock.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // onStartCommand is called directly with the custom action intents, start ids 2 and 3.
        service.onStartCommand(new Intent(LockScreenService.ACTION_START_NOTIFICATION), 0, 2);
        assertEquals(TestPattern.class.getName(), Screens.lastStarted());

        service.onStartCommand(new Intent(LockScreenService.ACTION_STOP_NOTIFICATION), 0, 3);
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroying the service is expected to start RestartService, again as a new task.
        controller.destroy();
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(RestartService.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void restartStartsTheServiceAndFinishes() {
        // create alone is enough: RestartService starts the service and finishes there.
        RestartService restart = Robolectric.buildActivity(RestartService.class).create().get();

        assertEquals(LockScreenService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(restart.isFinishing());
    }

    @Test
    public void callStatesCloseAndBringBackTheLockOnlyWithTheStoredGrant() {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // This service is created without the stored phone-state grant, and an off-hook call
        // leaves the call flag unset.
        Robolectric.buildService(LockScreenService.class).create();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertFalse(Utils.getIsCallWhenScreenNotLocked(app));

        // Writes the grant straight into the Utils preferences file under its key, then creates a
        // second service that sees it.
        app.getSharedPreferences(Utils.SCREEN_LOCK_PREF_NAME, 0).edit()
                .putBoolean(Utils.PERMISSION_READ_PHONE_STATE, true).commit();
        Robolectric.buildService(LockScreenService.class).create();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertTrue(Utils.getIsCallWhenScreenNotLocked(app));
        // While the call flag is set, screen off starts nothing.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertNull(Screens.lastStarted());

        // Going idle clears the flag, and no lock is started because the lock was not closed for
        // the call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(Utils.getIsCallWhenScreenNotLocked(app));
        assertNull(Screens.lastStarted());

        Screens.host(true);
        Screens.storeCode(1);
        TestPattern lock = Robolectric.buildActivity(TestPattern.class).setup().get();
        // A ringing call finishes the open lock screen and records that it was closed for a call.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(lock.isFinishing());
        assertTrue(Utils.getIsLockClosedForCall(app));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // Off hook after the lock was closed for the call leaves the not-locked call flag unset.
        assertFalse(Utils.getIsCallWhenScreenNotLocked(app));

        // Back to idle, the closed-for-call flag is cleared and TestPattern is opened again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(Utils.getIsLockClosedForCall(app));
        assertEquals(TestPattern.class.getName(), Screens.lastStarted());
    }

    @Test
    public void bootOpensTheLockScreenUnlessACallFlagIsSet() {
        // With no call flag set, boot opens the lock; each of the two flags alone stops it.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(TestPattern.class.getName(), Screens.lastStarted());

        Utils.setIsLockClosedForCall(true, app);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(Screens.lastStarted());

        Utils.setIsLockClosedForCall(false, app);
        Utils.setIsCallWhenScreenNotLocked(true, app);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(Screens.lastStarted());
    }
}

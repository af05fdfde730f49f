/*
 * Drives TestPattern, the lock screen, whose overlay view is reached through its static
 * layoutView. Tests set the four number wheels directly, press the switch button and idle the main
 * looper so delayed steps and animations finish, then check windows, sounds, vibration and wheel
 * values. setUp resets the host with overlay granted and records every media player created, so
 * played can look for a started one by its raw resource id.
 */
package com.pelvalix.lock.number.picker.ScreenLockActivities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelvalix.lock.number.picker.R;
import com.pelvalix.lock.number.picker.Utilz.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the create listener with one shadow per MediaPlayer made during the test, in
     * creation order.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        Screens.host(true);
        // Registered before any activity is built, so players made during setup are captured too.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /**
     * Stores the digits before building, since the screen reads the stored code when it is set up.
     */
    private static TestPattern lock(int... storedCode) {
        Screens.storeCode(storedCode);
        return Robolectric.buildActivity(TestPattern.class).setup().get();
    }

    private static void unlockWith(int... code) {
        // Values are set on the NumberPickers without scrolling; the switch button then checks
        // them against the stored code.
        Screens.setWheels(TestPattern.layoutView, code);
        TestPattern.layoutView.findViewById(R.id.btn_switch).performClick();
    }

    private ShadowVibrator vibrator() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    /**
     * Only a player still in STARTED counts, so tests call this before idling the looper past the
     * 100 ms media length that Screens.host gives every source.
     */
    private boolean played(int sound) {
        for (ShadowMediaPlayer player : players) {
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED) {
                return true;
            }
        }
        return false;
    }

    /** The windows shown besides the lock screen's overlay and the activities' own. */
    private static List<View> otherWindows() {
        List<View> windows = new ArrayList<>();
        for (View window : Screens.windows()) {
            // Drops the lock overlay and windows whose view class is outside the app's package,
            // such as activity decor views, leaving extra app windows like the anonymous view
            // HomeKeyLocker adds.
            if (window != TestPattern.layoutView && window.getClass().getName().startsWith("com.pelvalix")) {
                windows.add(window);
            }
        }
        return windows;
    }

    @Test
    public void theHomeKeyIsLockedWhileTheLockShowsAndFreedByTheRightCode() {
        lock(1, 2, 3, 4);
        List<View> locker = otherWindows();
        // Exactly one extra window is expected while the lock shows.
        assertEquals(1, locker.size());
        // The view returns true for HOME, so the key event is consumed there.
        assertTrue(locker.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));

        unlockWith(1, 2, 3, 4);
        // One second of idling lets the unlock's delayed steps run, after which the extra window
        // is gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(otherWindows().isEmpty());
    }

    @Test
    public void itShowsClockDateAndWheelsAndAWrongCodeSetsTheWheelsBack() {
        TestPattern activity = lock(1, 2, 3, 4);
        View overlay = TestPattern.layoutView;
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.clock).getVisibility());
        // The date label is expected in the "EEE, dd MMM" pattern for the current day in the
        // default locale.
        assertEquals(new SimpleDateFormat("EEE, dd MMM").format(new Date()),
                ((TextView) overlay.findViewById(R.id.myDate)).getText().toString());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.switch_parent).getVisibility());

        unlockWith(1, 2, 3, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A wrong code returns all four wheels to 0 while the overlay stays attached and the
        // activity keeps running.
        assertArrayEquals(new int[]{0, 0, 0, 0}, Screens.wheels(overlay));
        assertTrue(Screens.windows().contains(overlay));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theRightCodeSlidesThePanelAwayWithSoundAndBuzzAsSetThenCloses() {
        Utils.setIsSoundActive(false, app);
        Utils.setIsVibrationActive(false, app);
        lock(1, 2, 3, 4);
        unlockWith(1, 2, 3, 4);
        // First pass with sound and vibration off: no sound is started and the vibrator reports 0
        // ms.
        assertFalse(played(R.raw.sound_02));
        assertEquals(0, vibrator().getMilliseconds());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Resetting the host clears layoutView left by the first lock, so the overlay read below
        // is the second one.
        Screens.host(true);
        Utils.setIsSoundActive(true, app);
        Utils.setIsVibrationActive(true, app);
        TestPattern activity = lock(1, 2, 3, 4);
        View overlay = TestPattern.layoutView;
        assertTrue(Utils.getIsLockActivated(app));
        unlockWith(1, 2, 3, 4);
        assertTrue(played(R.raw.sound_02));
        // With vibration on, the right code gives a 350 ms buzz.
        assertEquals(350, vibrator().getMilliseconds());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After idling, the bottomSide panel sits 500 px down, the overlay is removed, and the
        // lock-activated flag has gone from true to false.
        assertEquals(500f, overlay.findViewById(R.id.bottomSide).getTranslationY(), 0f);
        assertFalse(Screens.windows().contains(overlay));
        assertTrue(activity.isFinishing());
        assertFalse(Utils.getIsLockActivated(app));
    }

    @Test
    public void aWheelStepClicksAndBuzzes() {
        lock(1, 2, 3, 4);
        View wheel = TestPattern.layoutView.findViewById(R.id.passw_1);
        // DPAD_DOWN moves the first wheel one step; the new value only shows once the scroll
        // animation has run and the view is drawn.
        wheel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The wheel turns as it is drawn.
        TestPattern.layoutView.draw(new Canvas(Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888)));

        // Only the first wheel moved, to 1, with one click sound and a 50 ms buzz.
        assertArrayEquals(new int[]{1, 0, 0, 0}, Screens.wheels(TestPattern.layoutView));
        assertTrue(played(R.raw.sound_01));
        assertEquals(50, vibrator().getMilliseconds());
    }

    @Test
    public void withNoStoredCodeOrNoOverlayPermissionItSendsTheUserOn() {
        // No code is stored in this test yet, so the lock screen sends the user to NewPattern.
        Robolectric.buildActivity(TestPattern.class).setup();
        assertEquals(NewPattern.class.getName(), Screens.lastStarted());

        // With a code but no overlay grant, the lock screen goes to MainActivity and finishes.
        Screens.host(false);
        TestPattern activity = lock(1, 2, 3, 4);
        assertEquals(MainActivity.class.getName(), Screens.lastStarted());
        assertTrue(activity.isFinishing());
    }
}

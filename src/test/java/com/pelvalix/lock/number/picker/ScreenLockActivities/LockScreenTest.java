package com.pelvalix.lock.number.picker.ScreenLockActivities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.NumberPicker;

import com.pelvalix.lock.number.picker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    @Before
    public void setUp() {
        TestPattern.layoutView = null;
        ShadowSettings.setCanDrawOverlays(true);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    private static TestPattern lockWithStoredCode(int... code) {
        Context context = RuntimeEnvironment.getApplication();
        for (int i = 0; i < code.length; i++) {
            context.getSharedPreferences(TestPattern.PREFS_NAME, 0).edit().putInt("passcode_" + (i + 1), code[i]).commit();
        }
        return Robolectric.buildActivity(TestPattern.class).setup().get();
    }

    private static void enter(int... code) {
        int[] wheels = {R.id.passw_1, R.id.passw_2, R.id.passw_3, R.id.passw_4};
        for (int i = 0; i < wheels.length; i++) {
            ((NumberPicker) TestPattern.layoutView.findViewById(wheels[i])).setValue(code[i]);
        }
        TestPattern.layoutView.findViewById(R.id.btn_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /** The windows that TestPattern added besides its own overlay and the activity's decor. */
    private static List<View> otherWindows(TestPattern activity) {
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        List<View> views = new ArrayList<>(((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews());
        views.remove(TestPattern.layoutView);
        views.remove(activity.getWindow().getDecorView());
        return views;
    }

    @Test
    public void theHomeKeyIsLockedWhileTheLockShowsAndFreedByTheRightCode() {
        TestPattern activity = lockWithStoredCode(1, 2, 3, 4);
        List<View> locker = otherWindows(activity);

        assertEquals(1, locker.size());
        assertTrue(locker.get(0).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME)));

        enter(1, 2, 3, 4);
        assertTrue(otherWindows(activity).isEmpty());
        assertTrue(activity.isFinishing());
    }
}

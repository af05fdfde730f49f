/*
 * Checks the settings helper Utils under Robolectric: first its values on a fresh application,
 * then how the reload flag, wallpaper name and phone-state permission flag read back after being
 * written.
 */
package com.pelvalix.lock.number.picker.Utilz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void theSettingsStoreKeepsItsDefaultsAndRules() {
        // The default asserts below rely on nothing having been written to this application's
        // preferences before.
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(Utils.getIsLockActivated(context));
        assertFalse(Utils.getIsCallWhenScreenNotLocked(context));
        assertFalse(Utils.getIsLockClosedForCall(context));
        assertTrue(Utils.getIsVibrationActive(context));
        assertTrue(Utils.getIsSoundActive(context));
        assertNull(Utils.getPasscode(context));
        assertFalse(Utils.isLockEnabled(context));
        assertEquals(TelephonyManager.CALL_STATE_IDLE, Utils.getRecentPhoneState(context));
        assertEquals(Utils.DEFAULT_WALLPAPER, Utils.getWallpaper(context));
        assertFalse(Utils.getReloadState(context));

        Utils.setReloadState(context, true);
        assertTrue(Utils.getReloadState(context));

        Utils.setBlurWallpaper("blurred.jpg", context);
        Utils.setWallpaper("my%20wallpaper.jpg", context);
        // The stored "%20" comes back as a space, so the name is percent-decoded on the way in or
        // out.
        assertEquals("my wallpaper.jpg", Utils.getWallpaper(context));
        assertNull(Utils.getBlurWallpaper(context));

        assertFalse(Utils.getCallStatePermissionGranted(context));
        // Writing the key straight into the preferences file shows the getter reads that file and
        // key; commit() saves synchronously, so the next read sees it.
        context.getSharedPreferences(Utils.SCREEN_LOCK_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putBoolean(Utils.PERMISSION_READ_PHONE_STATE, true).commit();
        assertTrue(Utils.getCallStatePermissionGranted(context));
    }
}

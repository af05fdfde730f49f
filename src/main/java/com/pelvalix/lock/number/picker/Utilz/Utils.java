/*
 * Static getters and setters over SharedPreferences for lock-screen state and settings: the flags
 * shared by LockScreenService and its call listener, plus the passcode, wallpaper, style, colour,
 * mask and sound choices. SCREEN_LOCK_PREF_NAME and PREF_NAME hold the same string, so both groups
 * of accessors use one preferences file; only the reload flag lives in a separate file. Most
 * setters use commit, which writes synchronously before returning; a few use apply, which returns
 * before the disk write. Getters return a fixed default when a key is absent.
 */
package com.pelvalix.lock.number.picker.Utilz;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

public class Utils {

    /**
     * Same value as PREF_NAME; changing only one of them would split the settings across two
     * files.
     */
    public final static String SCREEN_LOCK_PREF_NAME = "screen_lock_pref_name";
    /**
     * Saved values are found by these key strings, so changing a string leaves data saved under
     * the old one unread.
     */
    public final static String IS_LOCK_ACTIVATED = "is_lock_activated";
    public final static String IS_CALL_WHEN_SCREEN_NOT_LOCKED = "is_lock_when_screen_not_locked";
    public final static String IS_LOCK_CLOSED_FOR_CALL = "is_lock_closed_for_call";
    public final static String IS_VIBRATION_ACTIVE = "is_vibration_active";
    public final static String IS_SOUND_ACTIVE = "is_sound_active";
    public static final String PERMISSION_READ_PHONE_STATE = "permission_read_phone_state";
    public static final boolean DEBUG_ENABLED = false;
    /**
     * Sentinel returned by getColor when no colour has been saved.
     */
    public static final int NO_COLOR = -1;

    /**
     * Values meant for setMaskType; setMaskType stores any int without checking it against them.
     */
    public static final int MASK_TYPE_NONE = 0;
    public static final int MASK_TYPE_FIRST = 1;
    public static final int MASK_TYPE_SECOND = 2;
    public static final String PASSCODE_1 = "passcode_1";
    public static final String PASSCODE_2 = "passcode_2";
    public static final String PASSCODE_3 = "passcode_3";
    public static final String PASSCODE_4 = "passcode_4";
    private final static String PREF_NAME = "screen_lock_pref_name";
    private final static String PASSCODE_KEY = "passcode_key";
    private final static String ENABLE_KEY = "enable_key";
    private final static String WALLPAPER_KEY = "wallpaper_key";
    private final static String STYLE_KEY = "style_key";
    private final static String RECENT_LOCKED_KEY = "recent_locked_key";
    private final static String RECENT_PHONE_STATE_KEY = "recent_phone_state_key";
    private final static String MASK_TYPE_KEY = "mask_type_key";
    private final static String SOUND_STATE_KEY = "sound_state_key";
    private final static String MASK_KEY = "mask";
    private final static String RELOAD_KEY = "reload";
    private final static String RELOAD_STATE_PREF_NAME = "reload state";
    private final static String TYPE_INDEX_KEY = "type index";
    private final static String COLOR_KEY = "color";
    public final static int DIGITS[] = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public static String blurWallpaperKey = "blur_wallpaper_key";
    public static String DEFAULT_WALLPAPER = "assets://wallpaper/s3.jpg";

    /**
     * CallStateListener reads this on RINGING to decide whether to close the lock, and clears it
     * after finishing the lock activity.
     */
    public static void setIsLockActivated(boolean value, Context appContext) {
        appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(IS_LOCK_ACTIVATED, value).commit();
    }
    public static boolean getIsLockActivated(Context appContext) {
        return appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME, MODE_PRIVATE).getBoolean(
                IS_LOCK_ACTIVATED, false);
    }

    /**
     * Set at call OFFHOOK unless the lock was closed for the call, and cleared at IDLE. While it
     * is true, launchLockScreen does nothing.
     */
    public static void setIsCallWhenScreenNotLocked(boolean value, Context appContext) {
        appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(IS_CALL_WHEN_SCREEN_NOT_LOCKED, value).commit();
    }

    public static boolean getIsCallWhenScreenNotLocked(Context appContext) {
        return appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME,
                        MODE_PRIVATE)
                .getBoolean(
                        IS_CALL_WHEN_SCREEN_NOT_LOCKED, false);
    }

    /**
     * Set at RINGING when an active lock is closed for the call. IDLE clears it and relaunches the
     * lock. While it is true, launchLockScreen does nothing.
     */
    public static void setIsLockClosedForCall(boolean value, Context appContext) {
        appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(IS_LOCK_CLOSED_FOR_CALL, value).commit();
    }

    public static boolean getIsLockClosedForCall(Context appContext) {
        return appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME,
                        MODE_PRIVATE)
                .getBoolean(
                        IS_LOCK_CLOSED_FOR_CALL, false);
    }

    public static void setIsVibrationActive(boolean value, Context appContext) {
        appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(IS_VIBRATION_ACTIVE, value).commit();
    }

    /**
     * Vibration and sound default to true, so both are on until false is stored. getSoundState
     * uses a different key and defaults to false.
     */
    public static boolean getIsVibrationActive(Context appContext) {
        return appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME,
                        MODE_PRIVATE)
                .getBoolean(
                        IS_VIBRATION_ACTIVE, true);
    }

    public static void setIsSoundActive(boolean value, Context appContext) {
        appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME, MODE_PRIVATE).edit()
                .putBoolean(IS_SOUND_ACTIVE, value).commit();
    }

    public static boolean getIsSoundActive(Context appContext) {
        return appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME,
                        MODE_PRIVATE)
                .getBoolean(
                        IS_SOUND_ACTIVE, true);
    }

    /**
     * Returns 0 when no style has been saved.
     */
    public static int getStyle(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getInt(STYLE_KEY, 0);
    }

    public static void setStyle(int style, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putInt(STYLE_KEY, style).commit();
    }

    /**
     * Uses its own preferences file and apply, keeping this flag apart from the main settings; the
     * write finishes after the call returns.
     */
    public static void setReloadState(Context context, boolean isReloaded) {
        context.getSharedPreferences(RELOAD_STATE_PREF_NAME, MODE_PRIVATE).edit().putBoolean(RELOAD_KEY, isReloaded).apply();
    }

    public static void setPasscode(String passcode, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putString(PASSCODE_KEY, passcode).commit();
    }

    public static void setRecentLocked(boolean isRecentLocked, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putBoolean(RECENT_LOCKED_KEY, isRecentLocked).commit();

    }

    /**
     * Returns null until a passcode has been set, so callers must handle the missing case.
     */
    public static String getPasscode(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getString(PASSCODE_KEY, null);
    }


    public static void setRecentPhoneState(int recentPhoneState, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putInt(RECENT_PHONE_STATE_KEY, recentPhoneState).commit();
    }

    /**
     * Saving a wallpaper first clears any stored blurred wallpaper, so a blur of the old image is
     * not kept. The path is URI-decoded before storing; for example "my%20pic.jpg" is saved as "my
     * pic.jpg".
     */
    public static void setWallpaper(String path, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if(getBlurWallpaper(context) != null) {
            setBlurWallpaper(null, context);
        }
        String decodedPath = Uri.decode(path);
        pref.edit().putString(WALLPAPER_KEY, decodedPath).commit();
    }

    public static void setSoundState(boolean isOn, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putBoolean(SOUND_STATE_KEY, isOn).commit();
    }

    public static void setMaskType(int type, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putInt(MASK_TYPE_KEY, type).commit();
    }

    public static void enableLock(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putBoolean(ENABLE_KEY, true).commit();
    }

    /**
     * Putting a null string removes the key, so after setBlurWallpaper(null, ...) getBlurWallpaper
     * returns its default null.
     */
    public static void setBlurWallpaper(String s, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putString(blurWallpaperKey, s).commit();
    }

    public static void setTypeIndex(int typeIndex, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putInt(TYPE_INDEX_KEY, typeIndex).apply();
    }

    /**
     * The lock counts as disabled until enableLock has been called.
     */
    public static boolean isLockEnabled(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getBoolean(ENABLE_KEY, false);
    }

    public static void setColor(int color, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putInt(COLOR_KEY, color).apply();
    }


    public static void disableLock(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putBoolean(ENABLE_KEY, false).commit();
    }

    public static String getWallpaper(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getString(WALLPAPER_KEY, DEFAULT_WALLPAPER);
    }

    public static void setMask(int mask, Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        pref.edit().putInt(MASK_KEY, mask).apply();
    }

    public static String getBlurWallpaper(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getString(blurWallpaperKey, null);
    }

    public static boolean getRecentLocked(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getBoolean(RECENT_LOCKED_KEY, false);
    }


    /**
     * Defaults to CALL_STATE_IDLE, the no-call state, when nothing has been recorded.
     */
    public static int getRecentPhoneState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getInt(RECENT_PHONE_STATE_KEY, TelephonyManager.CALL_STATE_IDLE);
    }


    public static boolean getSoundState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getBoolean(SOUND_STATE_KEY, false);
    }


    /**
     * Reads the separate reload file, matching setReloadState.
     */
    public static boolean getReloadState(Context context) {
        SharedPreferences pref = context.getSharedPreferences(RELOAD_STATE_PREF_NAME, MODE_PRIVATE);
        return pref.getBoolean(RELOAD_KEY, false);
    }


    public static int getColor(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        return pref.getInt(COLOR_KEY, NO_COLOR);
    }

    /**
     * Below M, permissions are granted at install, so this returns true. From M it only reports a
     * flag stored under PERMISSION_READ_PHONE_STATE, default false, and does not query the system.
     */
    public static boolean getCallStatePermissionGranted(Context appContext) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return appContext.getSharedPreferences(SCREEN_LOCK_PREF_NAME,
                            MODE_PRIVATE)
                    .getBoolean(PERMISSION_READ_PHONE_STATE, false);

        } else {
            return true;
        }
    }


}

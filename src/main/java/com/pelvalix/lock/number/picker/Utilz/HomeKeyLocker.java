package com.pelvalix.lock.number.picker.Utilz;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Keeps the Home key from taking the user away from an overlay screen. lock shows one
 * transparent, full-screen window over the activity that lets touches through to the screen
 * beneath and consumes the Home key; unlock takes it away again.
 */
public class HomeKeyLocker {
    private WindowManager windowManager;
    private View lockView;

    /**
     * A second call while locked adds no second window.
     */
    public void lock(Activity activity) {
        if (lockView != null) {
            return;
        }
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                type, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSPARENT);
        View view = new View(activity) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                return event.getKeyCode() == KeyEvent.KEYCODE_HOME || super.dispatchKeyEvent(event);
            }
        };
        windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(view, params);
        lockView = view;
    }

    /**
     * Does nothing when nothing is locked.
     */
    public void unlock() {
        if (lockView != null) {
            windowManager.removeView(lockView);
            lockView = null;
        }
    }
}

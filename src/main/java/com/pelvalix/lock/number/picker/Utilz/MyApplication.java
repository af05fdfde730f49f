/*
 * Counts the app's started activities through lifecycle callbacks registered in onCreate, and
 * mirrors whether that count is above zero in the static IS_APP_IN_FOREGROUND flag.
 */
package com.pelvalix.lock.number.picker.Utilz;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The app's Application. IS_APP_IN_FOREGROUND is true while one of the app's activities is
 * started, and gates ad loading and showing.
 */
public class MyApplication extends Application {
    public static boolean IS_APP_IN_FOREGROUND = false;

    /**
     * Rises in onActivityStarted and falls in onActivityStopped; when one activity starts before
     * the previous one stops, the count goes 1, 2, 1 and does not reach zero during the handover.
     */
    private int startedActivities = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                IS_APP_IN_FOREGROUND = true;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // Recomputed from the count rather than set to false, so one stop among several
                // started activities leaves the flag true.
                IS_APP_IN_FOREGROUND = startedActivities > 0;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}

/*
 * An activity with no layout that starts LockScreenService and finishes immediately;
 * LockScreenService.onDestroy starts it to bring the service back.
 */
package com.pelvalix.lock.number.picker.Services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

public class RestartService extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        try {
            // From O the service is started with startForegroundService, which obliges it to call
            // startForeground, as its onCreate does. Every branch, including the exception path,
            // finishes the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, LockScreenService.class));
                this.finish();
            }
            else {
                Intent startServiceIntent = new Intent(this, LockScreenService.class);
                Context context = getApplicationContext();
                context.startService(startServiceIntent);
                this.finish();

            }
        } catch (Exception e) {
            e.printStackTrace();
            this.finish();
        }
    }
}

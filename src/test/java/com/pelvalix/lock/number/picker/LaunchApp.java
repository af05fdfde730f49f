/*
 * Finds the activity class from the launch intent the package manager gives for the app's own
 * package and takes it through setup. It then walks the decor view tree, printing each visible
 * text widget, and draws the same decor view into an ARGB bitmap that is written out as a PNG.
 */
package com.pelvalix.lock.number.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileOutputStream;

/**
 * The app's start on its host: does what the launcher does when the user taps the app's icon,
 * with "draw over other apps" granted, then prints the screen's texts and widgets and saves it as
 * target/home-screen.png. Run with: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // Set before the activity is built, so any overlay check made during setup already sees
        // the grant.
        ShadowSettings.setCanDrawOverlays(true);
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, post-create, resume and visible, so the decor view is
        // attached and laid out and has a real width and height below.
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activityClass.getSimpleName());
        print(screen);

        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // With the NATIVE graphics mode on the class, drawing fills the bitmap with real pixels.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/home-screen.png");
    }

    private static void print(View view) {
        // Returning here drops the whole subtree, so children of a GONE or INVISIBLE group are not
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and checkboxes are TextViews too, so they print with their text; a
        // CompoundButton gets its checked state appended, as in "CheckBox: <text> [on]".
        if (view instanceof TextView) {
            String line = view.getClass().getSimpleName() + ": " + ((TextView) view).getText();
            if (view instanceof CompoundButton) {
                line += ((CompoundButton) view).isChecked() ? " [on]" : " [off]";
            }
            System.out.println("  " + line);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

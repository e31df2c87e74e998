/*
 * Runs the app's launcher activity on the host and prints the screen it shows. It asks the package
 * manager for the activity that answers a launcher intent limited to the app's own package, and
 * builds that activity with that intent. It then drains the main looper, prints the activity's
 * class name and walks the decor view tree. Each shown view that has an id or text is printed on
 * its own line.
 */
package com.evsania;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command (mvn -q -Pstart test), no test: launches the app as the device does, on the
 * Robolectric host with what a phone has (a back and a front camera, OpenGL ES 2.0), and prints
 * the screen that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        TestHost.phone();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // resolveActivity returns null when the package declares no launcher activity, and this
        // line then throws NullPointerException.
        ActivityInfo info = app.getPackageManager().resolveActivity(launch, 0).activityInfo;
        launch.setClassName(info.packageName, info.name);
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // what is printed is the screen after resume.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launch)
                .setup().get();
        // Runs the work the activity posted to the main looper while starting, so the printed
        // views include its effects.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // isShown is false when this view or any ancestor isn't visible, so a hidden branch is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            // Ids made at runtime have no resource entry, and the lookup throws
            // Resources.NotFoundException, a RuntimeException, so the raw number is printed
            // instead.
            try {
                id = view.getResources().getResourceEntryName(view.getId());
            } catch (RuntimeException e) {
                id = String.valueOf(view.getId());
            }
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        // A view with neither id nor text is still walked but not printed, which keeps bare
        // containers out of the output.
        if (!id.isEmpty() || (text != null && text.length() > 0)) {
            System.out.println("  " + view.getClass().getSimpleName() + (id.isEmpty() ? "" : " #" + id)
                    + (text == null || text.length() == 0 ? "" : " \"" + text + "\""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

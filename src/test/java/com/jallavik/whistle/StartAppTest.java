/*
 * Finds the launcher activity through the package's launch intent, so the test follows the
 * manifest rather than a hard-coded class. It then checks that the flashlight button exists and
 * that Dexter has started its permission screen, and dumps the view tree to standard output.
 */
package com.jallavik.whistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.jallavik.whistle.flashalert.R;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as the launcher does and prints what its first screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherActivityStartsAndAsksForPermissions() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, which is when the permission
        // request is made.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        assertNotNull(activity.findViewById(R.id.flashlight_button));
        // Dexter asks for runtime permissions by starting its own DexterActivity, so that is the
        // first launch recorded.
        Intent permissionRequest = shadowOf(app).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), permissionRequest.getComponent().getClassName());
        System.out.println(launcher.getSimpleName() + " shows:");
        print(activity.getWindow().getDecorView(), "  ");
    }

    /**
     * Walks the tree depth first and prints one line per view, indented two more spaces per level.
     * Each line holds the class name, #entry when the id is positive, and the quoted text or
     * content description when it is not null.
     */
    private static void print(View view, String indent) {
        // A check of > 0 skips NO_ID (-1). getResourceEntryName throws Resources.NotFoundException
        // for an id with no resource entry.
        String id = view.getId() > 0 ? " #" + view.getResources().getResourceEntryName(view.getId()) : "";
        CharSequence words = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        System.out.println(indent + view.getClass().getSimpleName() + id + (words != null ? " \"" + words + "\"" : ""));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}

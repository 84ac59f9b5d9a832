/*
 * Resolves this package's launcher activity through the package manager, builds it with
 * Robolectric, and prints its title and the visible texts of its view tree.
 */
package com.peldelin.u71403p135068;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does: resolves the launcher activity from the
 * manifest, starts it and prints the texts that its screen shows.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // resolveActivity returns null when no launcher activity matches, and the next line then
        // throws.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);

        // Loaded by name because the launcher class is known only from the manifest at run time.
        Class<? extends Activity> launcher = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

        System.out.println("Started " + info.activityInfo.name + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        // Visibility is checked per view, so a visible TextView inside a hidden parent is still
        // printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
            System.out.println("  [" + ((TextView) view).getText() + "]");
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first, so each parent prints before its children, in child order.
            for (int i = 0; i < group.getChildCount(); i++)
                print(group.getChildAt(i));
        }
    }
}

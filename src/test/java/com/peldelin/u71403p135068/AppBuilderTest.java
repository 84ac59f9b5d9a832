/*
 * Robolectric tests of the launcher activity. The first starts it as the launcher and checks that
 * the push registration service intent goes out with its sender extra. It then clicks each button
 * and inspects the activity started and its extras. The second writes a serialized list of two
 * messages to the notifications file and starts the activity with the push extra, then checks that
 * the dialog shows both.
 */
package com.peldelin.u71403p135068;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import com.peldelin.u71403p135068.embedded.CameraPlugin.CameraPlugin;
import com.peldelin.u71403p135068.embedded.MediaPlugin.AudioPlayer;
import com.peldelin.u71403p135068.embedded.MediaPlugin.MediaItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppBuilderTest {

    @Test
    public void launcherRegistersForPushAndStartsModules() throws Exception {
        AppBuilder activity = Robolectric.buildActivity(AppBuilder.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // Built the same way onCreate builds appPath, so the expected cache path matches.
        String appPath = Environment.getExternalStorageDirectory() + "/AppBuilder/" + activity.getPackageName();

        // Registration starts a service, which Robolectric records as the next started service;
        // this holds only while no registration id is stored.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", registration.getAction());
        assertEquals("dummy@google.com", registration.getStringExtra("sender"));

        activity.findViewById(R.id.btn_camera).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraPlugin.class.getName(), camera.getComponent().getClassName());
        Widget widget = (Widget) camera.getSerializableExtra("Widget");
        assertEquals(0, widget.getOrder());
        // Relies on the raw camera XML resource containing a share type.
        assertTrue(widget.getPluginXmlData().contains("<type>share</type>"));
        assertEquals(appPath, widget.getCachePath());

        activity.findViewById(R.id.btn_media).performClick();
        Intent media = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioPlayer.class.getName(), media.getComponent().getClassName());
        assertEquals(0, media.getIntExtra("pos", -1));
        ArrayList<MediaItem> items = (ArrayList<MediaItem>) media.getSerializableExtra("items");
        String[] urls = activity.getResources().getStringArray(R.array.media_urls);
        assertEquals(urls.length, items.size());
        // Checking index 1 proves titles and URLs are paired by position, not just counted; the
        // resources need at least two entries.
        assertEquals(urls[1], items.get(1).getUrl());
        assertEquals(activity.getResources().getStringArray(R.array.media_titles)[1], items.get(1).getTitle());
        // The click must have created the media cache folder before starting the player.
        assertTrue(new File(media.getStringExtra("cachePath")).isDirectory());
    }

    @Test
    public void pushNotificationShowsStoredMessages() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory() + "/AppBuilder/"
                + RuntimeEnvironment.getApplication().getPackageName());
        folder.mkdirs();
        // Stored as a serialized ArrayList of strings, the form this test expects
        // readNotifications to load.
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(folder, ".notifications")));
        out.writeObject(new ArrayList<String>(Arrays.asList("first news", "second news")));
        out.close();

        Robolectric.buildActivity(AppBuilder.class,
                new Intent().putExtra("pushNotificationMessage", "hasMessage")).setup();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The title is app_name plus a suffix, so this expects app_name to be AppBuilder.
        assertEquals("AppBuilder notification", shadowOf(dialog).getTitle().toString());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message.contains("first news"));
        assertTrue(message.contains("second news"));
    }
}

/*
 * Robolectric tests of the camera module. Each test builds it from an intent carrying a Widget
 * with test XML and a cache folder, then clicks capture and runs the main looper. The tests check
 * the saved image path, the share label, the chooser or mail intent that sharing starts, the toast
 * for empty XML and the toast without a network. ShadowXml stands in for Android's XML parser in
 * these tests.
 */
package com.peldelin.u71403p135068.embedded.CameraPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;

import com.peldelin.u71403p135068.R;
import com.peldelin.u71403p135068.Widget;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowXml.class)
public class CameraPluginTest {

    private String cachePath;

    @Before
    public void setUp() {
        cachePath = Environment.getExternalStorageDirectory() + "/AppBuilder/test";
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // Registers the shutter sound resource with the shadow media player so the module can load
        // it; 100 is its duration in ms and 0 its preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + pkg + "/" + R.raw.camera_shot_sound),
                new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Starts the module with the widget's XML and takes a picture. */
    private CameraPlugin takePicture(String xml) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPlugin.class);
        // Order 3 appears in the expected image folder, camera-3, under the cache path.
        intent.putExtra("Widget", new Widget(3, xml, cachePath));
        CameraPlugin activity = Robolectric.buildActivity(CameraPlugin.class, intent).setup().get();
        activity.findViewById(R.id.btn_camera_capture).performClick();
        // Idling lets work that capture posts to the main looper finish before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void captureSavesImageAndShares() {
        CameraPlugin activity = takePicture("<data><type>share</type><label>Send it</label><email></email></data>");

        File image = new File(cachePath + "/camera-3/image.jpg");
        assertTrue(image.isFile());
        Button share = (Button) activity.findViewById(R.id.btn_camera_share);
        assertEquals("Send it", share.getText().toString());

        share.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        // The stream extra must be the file URI of the saved image.
        assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void otherTypeMailsImage() {
        // A type other than share sends the image straight to the address in the email element.
        CameraPlugin activity = takePicture("<data><type>email</type><label>Mail</label><email>me@mail.example</email></data>");

        activity.findViewById(R.id.btn_camera_share).performClick();
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("me@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void emptyXmlFailsInitialization() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPlugin.class);
        intent.putExtra("Widget", new Widget(0, "", cachePath));
        Robolectric.buildActivity(CameraPlugin.class, intent).setup();
        // Advances the clock 200 ms, so tasks posted with a delay up to that also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals("Cannot initialize Camera plugin.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharingNeedsNetwork() {
        // XML without an email element, which the handler leaves empty.
        CameraPlugin activity = takePicture("<data><type>share</type><label>Share</label></data>");
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the share click must show the connection toast.
        shadowOf(cm).setActiveNetworkInfo(null);

        activity.findViewById(R.id.btn_camera_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("To share data, you must have an Internet connection.", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Robolectric tests of the push receiver service, driven by the broadcasts the push service sends.
 * deliver broadcasts an intent with the app's package as category and idles the main looper so the
 * receiver starts the service. It then runs that service's onHandleIntent directly. The tests
 * cover three cases: a registration that must log a URL with an MD5 of the Android ID and the
 * token; two messages that must become one counting notification and a stored list; and a message
 * without text that must post nothing.
 */
package com.peldelin.u71403p135068.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;

import com.peldelin.u71403p135068.AppBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppPushNotificationReceiverTest {

    private Application application;
    private NotificationManager notificationManager;

    @Before
    public void setUp() {
        application = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Sends the intent as Google's C2DM service does and runs the service that the library starts. */
    private void deliver(Intent intent) {
        // C2DM broadcasts carry the app's package as category, and the receiver's filter matches
        // only with it.
        application.sendBroadcast(intent.addCategory(application.getPackageName()));
        // Idling the main looper delivers the broadcast, whose receiver then starts the service.
        shadowOf(application.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(AppPushNotificationReceiver.class.getName(), started.getComponent().getClassName());
        // onHandleIntent runs on the test thread, so its effects are visible as soon as deliver
        // returns.
        Robolectric.buildIntentService(AppPushNotificationReceiver.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void registrationSendsTokenAndDeviceHash() throws Exception {
        // A fixed Android ID lets the test compute the expected hash.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "token-42"));

        // MD5 of the ID as 32 lowercase hex digits; %032x keeps leading zeros that plain
        // BigInteger formatting would drop.
        String md5 = String.format("%032x", new BigInteger(1,
                MessageDigest.getInstance("MD5").digest("0123456789abcdef".getBytes())));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("AppPushNotificationReceiver");
        // The URL is the second-to-last entry logged under the tag, and the failure message is the
        // last.
        String url = logs.get(logs.size() - 2).msg;
        assertTrue(url, url.startsWith("http://push.example/pushns.registration.php?"));
        assertTrue(url, url.contains("&device=" + md5 + "&token=token-42"));
        /* push.example does not answer */
        assertTrue(logs.get(logs.size() - 1).msg.startsWith("Registration failed"));
    }

    @Test
    public void messagesAreStoredAndCounted() throws Exception {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "first news"));
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "second news"));

        List<Notification> notifications = shadowOf(notificationManager).getAllNotifications();
        // Both messages share one notification; the second replaces the first, so the text counts
        // 2.
        assertEquals(1, notifications.size());
        assertEquals("2 messages received", shadowOf(notifications.get(0)).getContentText().toString());
        assertEquals("AppBuilder notification", shadowOf(notifications.get(0)).getContentTitle().toString());
        Intent open = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
        assertEquals(AppBuilder.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("pushNotificationMessage"));

        ArrayList<String> stored = AppPushNotificationReceiver.readNotifications(new File(
                Environment.getExternalStorageDirectory() + "/AppBuilder/" + application.getPackageName() + "/.notifications"));
        // Messages are stored in arrival order.
        assertEquals(2, stored.size());
        assertEquals("first news", stored.get(0));
        assertEquals("second news", stored.get(1));
    }

    @Test
    public void messageWithoutTextPostsNothing() {
        deliver(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("other", "value"));

        assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
    }
}

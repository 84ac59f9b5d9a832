/*
 * Launcher screen of the app. On creation it sets a per-package folder on external storage and
 * asks the push library to register, but only while no registration id is stored. It then wires
 * two buttons: the camera button starts the camera module with a Widget, and the media button
 * starts the audio player with a track list. When the starting intent carries the
 * pushNotificationMessage extra, it shows the saved push messages in a dialog.
 */
package com.peldelin.u71403p135068;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;

import com.google.android.c2dm.C2DMessaging;
import com.peldelin.u71403p135068.PushNotification.AppPushNotificationReceiver;
import com.peldelin.u71403p135068.embedded.CameraPlugin.CameraPlugin;
import com.peldelin.u71403p135068.embedded.MediaPlugin.AudioPlayer;
import com.peldelin.u71403p135068.embedded.MediaPlugin.MediaItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AppBuilder extends Activity {
    private final String TAG = "AppBuilder";
    private final String SENDER_ID = "dummy@google.com";

    private String appPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // The notifications file, the media cache and the camera Widget's cache path are all built
        // from appPath, so it must be set before the buttons or showNotifications use it.
        appPath = Environment.getExternalStorageDirectory() + "/AppBuilder/" + getPackageName();

        /* Ask C2DM for a registration id once */
        if (C2DMessaging.getRegistrationId(this).length() == 0)
            C2DMessaging.register(this, SENDER_ID);

        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(AppBuilder.this, CameraPlugin.class);
                // Order 0 goes with the raw camera XML, read as UTF-8; if the read fails, readRaw
                // returns an empty string and the Widget carries that.
                intent.putExtra("Widget", new Widget(0, readRaw(R.raw.camera_plugin), appPath));
                startActivity(intent);
            }
        });

        findViewById(R.id.btn_media).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                String[] titles = getResources().getStringArray(R.array.media_titles);
                String[] urls = getResources().getStringArray(R.array.media_urls);
                ArrayList<MediaItem> items = new ArrayList<MediaItem>();
                // Titles and URLs are paired by index, so media_urls needs at least as many
                // entries as media_titles; extra URLs are ignored.
                for (int i = 0; i < titles.length; i++) {
                    MediaItem item = new MediaItem();
                    item.setTitle(titles[i]);
                    item.setUrl(urls[i]);
                    item.setCoverPath("");
                    items.add(item);
                }

                /* The player's service keeps its buffers here */
                File mediaCache = new File(appPath + "/media");
                mediaCache.mkdirs();

                Intent intent = new Intent(AppBuilder.this, AudioPlayer.class);
                intent.putExtra("pos", 0);
                intent.putExtra("items", items);
                intent.putExtra("cachePath", mediaCache.getAbsolutePath());
                startActivity(intent);
            }
        });

        // The push receiver's notification intent carries this extra, so the dialog appears only
        // when the app is opened from that notification.
        if (getIntent().hasExtra("pushNotificationMessage"))
            showNotifications();
    }

    /**
     * Shows the messages that the push receiver saved
     */
    private void showNotifications() {
        // Starts as an empty list, so a failed read still shows the dialog, only with an empty
        // message.
        ArrayList<String> notifications = new ArrayList<String>();
        try {
            notifications = AppPushNotificationReceiver.readNotifications(new File(appPath + "/.notifications"));
        } catch (Exception e) {
            Log.w(TAG, "Cannot read notifications: " + e);
        }

        StringBuilder text = new StringBuilder();
        // Puts newlines between messages but not after the last; for example, two messages become
        // two lines.
        for (int i = 0; i < notifications.size(); i++) {
            if (i > 0)
                text.append("\n");
            text.append(notifications.get(i));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.app_name) + " notification");
        builder.setMessage(text.toString());
        builder.setPositiveButton("OK", null);
        builder.create().show();
    }

    /**
     * Reads the raw resource in 4096-byte chunks and decodes it as UTF-8; on IOException it logs
     * and returns an empty string, never null.
     */
    private String readRaw(int resId) {
        try {
            InputStream in = getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int numread;
            while ((numread = in.read(buf)) != -1)
                out.write(buf, 0, numread);
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w(TAG, e.getMessage());
            return "";
        }
    }
}

/*
 * Receives push callbacks from the C2DM base receiver. On registration it hashes the device's
 * ANDROID_ID with MD5 and sends that hash and the registration token as query parameters to a
 * registration server. On each incoming message it appends the text to a serialized list kept in a
 * hidden file on external storage. It then posts a status-bar notification that shows how many
 * messages are stored and opens AppBuilder when tapped. readNotifications restores that list and
 * accepts only ArrayList and String while deserializing.
 */
package com.peldelin.u71403p135068.PushNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.peldelin.u71403p135068.AppBuilder;
import com.peldelin.u71403p135068.R;
import com.google.android.c2dm.C2DMBaseReceiver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class AppPushNotificationReceiver extends C2DMBaseReceiver{
    private final String TAG = "AppPushNotificationReceiver";
    
    /**
     * Defaults only: onMessage replaces both titles with the app name plus " notification" and
     * replaces the text with the stored message count before each notification is built.
     */
    private String notificationBarTitle = "Push message";
    private String notificationTitle = "Notification Title";
    private String notificationText = "Notification brief description";
    
    /**
     * Base registration URL; onRegistration adds the device and token parameters by appending to
     * this field.
     */
    private String pushRegistrationUrl = "http://push.example/pushns.registration.php?project=PROJECT_ID&platform=android";

    /**
     * Passes a fixed sender id to the base receiver; the other constructor lets the caller supply
     * it.
     */
    public AppPushNotificationReceiver() {
        super("dummy@google.com");
    }

    public AppPushNotificationReceiver(String senderId) {
        super(senderId);
    }

    @SuppressWarnings("unused")
    @Override
    public void onRegistration(Context context, String registrationId) {
        Log.d(TAG, "Registration ID arrived: Fantastic!!!");
        Log.d(TAG, registrationId);

        // The ANDROID_ID is hashed, so the server receives a 32-character hex digest instead of
        // the raw id.
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        String UID = md5(android_id);
        pushRegistrationUrl += "&device="+UID;
        pushRegistrationUrl += "&token="+registrationId;
        Log.d(TAG, pushRegistrationUrl);
        URL url = null;
        BufferedReader in = null;
        StringBuilder str=new StringBuilder();

        /* Send the registration ID and device hash to the registration server */
        try{
            // A plain GET; the response is read line by line into str. Any failure, from a
            // malformed URL to a network error, is only logged, and nothing is retried or reported
            // to the caller.
            url = new URL(pushRegistrationUrl);
            in = new BufferedReader(new InputStreamReader(url.openStream()));
            String line = "";
            while ((line = in.readLine()) != null) str.append(line);
            in.close();
        }catch(Exception e){
            Log.e(TAG, "Registration failed: " + e);
        }
    }

    @Override
    public void onUnregistered(Context context) {
        Log.w(TAG, "onUnregistered");
    }

    @Override
    protected void onMessage(Context context, Intent intent) {

        // An intent without a "message" extra is ignored entirely: the file is not updated and no
        // notification is posted.
        String arrivedMessage = intent.getStringExtra("message");
        
        if ( arrivedMessage != null){
            Log.w(TAG, arrivedMessage);
            
            notificationBarTitle = getResources().getString( R.string.app_name) + " notification";
            notificationTitle = getResources().getString(R.string.app_name) + " notification";
            

            try{
                /* Open file with previous arrived notifications to save sent messages */
                ArrayList<String> notifications = new ArrayList<String>();
                // The list is stored at <external storage>/AppBuilder/<package>/.notifications.
                // Parent directories are created first so that createNewFile can succeed.
                String path=Environment.getExternalStorageDirectory() + "/AppBuilder/"+this.getPackageName();
                File cachepath = new File(path);

                if (!cachepath.exists())
                    cachepath.mkdirs();
                
                path += "/.notifications";
                File notificationsFile = new File(path);
                
                // A newly created file starts from an empty list; an existing file is deserialized
                // and then extended.
                if (!notificationsFile.exists()) {
                    notificationsFile.createNewFile();
                }else{
                    /* Read previous notifications */
                    notifications = readNotifications(notificationsFile);
                }
                
                /* Add the most recent notification to the list */
                notifications.add(arrivedMessage);
                
                /* Update notification text */
                int count = notifications.size();
                // Example: with two earlier messages stored, this arrival makes count 3 and the
                // text "3 messages received". The first message gives "1 message received".
                if (count == 1)
                    notificationText = count+" message received";
                else
                    notificationText = count+" messages received";
                
                /* Save notifications */
                ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(notificationsFile));
                // The whole list is rewritten each time, so after a successful write the file
                // holds every message received so far. Any exception in this block is swallowed;
                // notificationText keeps its previous value and the notification is still posted.
                outStream.writeObject(notifications);
                outStream.close();
                
            }catch(Exception e){
               
            }
            
            

            // Tapping the notification opens AppBuilder with the extra pushNotificationMessage set
            // to hasMessage.
            Intent i = new Intent(AppPushNotificationReceiver.this, AppBuilder.class);
            i.putExtra("pushNotificationMessage", "hasMessage");

        // Building notification
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mManager = (NotificationManager) getSystemService(ns);

            int icon = R.drawable.icon_notification;
            CharSequence tickerText = notificationBarTitle;
            long when = System.currentTimeMillis();

            Notification notification = new Notification(icon, tickerText, when);
            // FLAG_AUTO_CANCEL removes the notification as soon as the user taps it.
            notification.flags = Notification.FLAG_AUTO_CANCEL;
            PendingIntent contentIntent = PendingIntent.getActivity(getBaseContext(), 0, i, Intent.FLAG_ACTIVITY_NEW_TASK);
            notification.setLatestEventInfo(context, notificationTitle, notificationText, contentIntent);
          

            // Because the id is fixed, each new push replaces the previous notification instead of
            // adding another one.
            final int id = 0;

        // Send notification
        // Pass the notification to the NotificationManager:
            mManager.notify(id, notification);

            
           
            }//if
    }

    @Override
    public void onError(Context context, String errorId) {
        Log.w(TAG, "onError: " + errorId);
    }
    
    /**
     * Reads the list of arrived messages saved in the notifications file
     *
     * @param notificationsFile file with previous arrived notifications
     * @return saved messages
     */
    public static ArrayList<String> readNotifications(File notificationsFile) throws IOException, ClassNotFoundException {
        ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(notificationsFile)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                // Only ArrayList and String may be resolved. Any other class named in the stream
                // stops the read with InvalidClassException before that class is loaded.
                if (!name.equals(ArrayList.class.getName()) && !name.equals(String.class.getName()))
                    throw new InvalidClassException(name, "Unexpected class in notifications file");
                return super.resolveClass(desc);
            }
        };
        // The cast is unchecked; resolveClass above limits which classes the stream can contain.
        ArrayList<String> notifications = (ArrayList<String>) inStream.readObject();
        inStream.close();
        return notifications;
    }

    /**
     * Function that returns MD5 hash for parameter
     *
     * @param in input string
     * @return MD5 hash
     */
    private String md5(final String in) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(in.getBytes());
            byte[] a = digest.digest();
            int len = a.length;
            // Each digest byte becomes two hex digits, so the capacity is twice the byte count: 16
            // MD5 bytes give 32 characters.
            StringBuilder rv = new StringBuilder(len << 1);
            for (int i = 0; i < len; i++) {
                // Writes the high nibble, then the low nibble. For byte 0xA3, (0xA3 & 0xf0) >> 4
                // is 10, giving 'a', and 0xA3 & 0x0f is 3, giving "a3". The mask also removes sign
                // extension from negative bytes.
                rv.append(Character.forDigit((a[i] & 0xf0) >> 4, 16));
                rv.append(Character.forDigit(a[i] & 0x0f, 16));
            }
            return rv.toString();
        } catch (NoSuchAlgorithmException exc) {
            Log.w("WebPlugin CREATE MD5", exc);
        }
        // Reached only when MD5 is unavailable. onRegistration then appends the text "null" as the
        // device value.
        return null;
    }

}

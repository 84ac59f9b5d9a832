/*
 * Plays one media item in the background as an Android bound service, controlled through the AIDL
 * stub that onBind returns. Starting playback routes the item URL through a local StreamProxy into
 * a MediaPlayer, and MP3 content plays there. AAC-type content instead starts a download thread
 * that fills two cache files in turn and hands them to two MediaPlayerCustom instances, which take
 * turns playing. Most control passes as numbered messages to one Handler, while the download
 * thread shares the output streams and the current file choice under the service's monitor.
 * Incoming calls pause playback, and the end of a call resumes it.
 */
package com.peldelin.u71403p135068.embedded.MediaPlugin;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class BackGroundMusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {

    /**
     * Integer arithmetic gives 96 * 10 = 960, then 960 / 8 = 120, so buffering waits for about 120
     * thousand bytes per file.
     */
    private final int INTIAL_KB_BUFFER = 96 * 10 / 8;//assume 96kbps*10secs/8bits per byte
    private final int SOURCE_CACHE = 1;
    private final int SOURCE_URL = 2;
    /**
     * Which MediaPlayerCustom is audible, 1 for player1 or 2 for player2. changeBuffer flips it
     * and refills the other one.
     */
    private int currentPlayer = 1;
    // 6 = playing, 7 = stopped, 18 = paused
    private int playerState = 7;
    // 8 = buffering, 9 = playing, 10 = stopped
    private volatile int aacAction = 10;
    private int sourceType = SOURCE_CACHE;
    /**
     * Which download file, 1 or 2, receives incoming bytes. It is read and switched only while
     * holding the service's monitor.
     */
    private int currentDownload = 1;
    /**
     * Counts stopAac calls made while no network is available. Only initAac resets it.
     */
    private int aacCounter = 0;
    private int position = 0;
    /**
     * Bytes read since the connection opened or since the last handoff into a buffer file during
     * initial buffering.
     */
    private long totalBytesRead = 0;
    private String streamType = "";
    private String cachePath = "";
    private MediaPlayer mediaPlayer = new MediaPlayer();
    private MediaPlayerCustom player1 = null;
    private MediaPlayerCustom player2 = null;
    private StreamProxy proxy = null;
    private File download1 = null;
    private File download2 = null;
    private File buffer1 = null;
    private File buffer2 = null;
    private FileOutputStream out1 = null;
    private FileOutputStream out2 = null;
    private TelephonyManager telephonyManager = null;
    private PhoneStateListener callStateListener = null;
    private MediaItem item = null;
    private ArrayList<MediaItem> items = null;
    /**
     * Each call reads and changes the outer service's fields directly. playerState values follow
     * the codes noted on that field.
     */
    public class BackGroundMusicAIDLImpl extends BackGroundMusicAIDL.Stub {

        @Override
        public void play() throws RemoteException {

            // A stopped service tears down any earlier stream and starts over from item, so
            // setItem must come first. A paused service only resumes its current player.
            if (playerState == 7) {
                stopMusic();
                init();
            } else if (playerState == 18) {
                if (streamType.equalsIgnoreCase("mp3")) {
                    mediaPlayer.start();
                    playerState = 6;
                }
                if (streamType.equalsIgnoreCase("aac") && player1 != null) {
                    (currentPlayer == 1 ? player1 : player2).resume();
                    playerState = 6;
                }
            }
        }

        @Override
        public void stop() throws RemoteException {
            // Once stopped, the next play() goes through init again and reconnects.
            stopMusic();
            playerState = 7;
        }

        @Override
        public void next() throws RemoteException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void prev() throws RemoteException {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public void setItem(String title, String url, String description, String coverPath, String coverUrl) throws RemoteException {
            item = new MediaItem();
            item.setTitle(title);
            item.setUrl(url);
            item.setDescription(description);
            item.setCoverPath(coverPath);
            item.setCoverUrl(coverUrl);
            playerState = 7;

        }

        @Override
        public int getStatus() throws RemoteException {
            return playerState;
        }

        @Override
        public void pause() throws RemoteException {

            // The branch follows the stream type that checkStreamType recorded. With an empty or
            // unrecognised type, nothing happens and the state is left alone.
            if (streamType.equalsIgnoreCase("mp3")) {
                mediaPlayer.pause();
                playerState = 18;
            } else if (streamType.equalsIgnoreCase("aac") && player1 != null) {
                player1.pause();
                player2.pause();
                playerState = 18;
            }
        }

        @Override
        public void setCachePath(String cachePath) throws RemoteException {
            // Set this before AAC playback, because initAac and stopAac list this directory and
            // delete every file in it.
            BackGroundMusicService.this.cachePath = cachePath;
        }
    }

    public BackGroundMusicService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets its own stub, but all stubs act on this one service's state.
        return new BackGroundMusicAIDLImpl();
    }

    @Override
    public void onDestroy() {
        // The listener is removed before playback stops, so a later call-state change cannot
        // restart a stream that is being torn down.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        stopMusic();
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        telephonyManager =
                (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses the player without changing playerState. It therefore stays 6, and the
        // later idle state resumes playback. Going off-hook only logs.
        callStateListener = new PhoneStateListener() {

            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Log.d("DEBUG", "OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    // Idle is also reported when nothing was interrupted. The check on 6 keeps a
                    // paused or stopped stream from starting.
                    if (playerState == 6) {
                        if (streamType.equalsIgnoreCase("mp3")) {
                            mediaPlayer.start();
                            playerState = 6;
                        }
                        if (streamType.equalsIgnoreCase("aac") && player1 != null) {
                            (currentPlayer == 1 ? player1 : player2).resume();
                            playerState = 6;
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    if (playerState == 6) {
                        if (streamType.equalsIgnoreCase("mp3")) {
                            mediaPlayer.pause();
                        } else if (streamType.equalsIgnoreCase("aac") && player1 != null) {

                            (currentPlayer == 1 ? player1 : player2).pause();
                        }
                    }
                    break;
                default:
                    break;
                }
            }
        };
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    /**
     * The field is built during service construction, so messages run on the thread that created
     * the service. The download thread's requests run there too.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            /*
             Event that allows us to check what stream type and we can initiate MediaPlayer.
             */
            case 4:
                // Records the stream type from the proxy's content type. For AAC it also queues
                // message 8.
                checkStreamType();
                break;
            case 5:
                init();
                break;
            // start playback
            case 6:
                // Sent by onPrepared for MP3. The AAC branch starts player1 directly.
                if (streamType.equalsIgnoreCase("mp3")) {
                    playMp3();
                }
                if (streamType.equalsIgnoreCase("aac")) {
                    playAac();
                }
                playerState = 6;
                break;
            case 8:
                // Drops the proxy path and starts the direct two-file download.
                initAac();
                break;
            case 9:
                playAac();
                break;
            case 10:
                stopAac();
                break;
            case 15:
                // Swaps the audible player and refills the idle one.
                changeBuffer();
                break;
            // restart the AAC stream
            case 16:
                // Setting 10 first makes stopAac stop the players at once and skip its
                // connectivity retries, before initAac reconnects from scratch.
                aacAction = 10;
                stopAac();
                initAac();
                break;
            case 2:
                stopSelf();
                break;
            // stream not available
            case 17:
                // Posted by the download thread when the AAC stream fails, just before it posts
                // 10.
                Toast.makeText(BackGroundMusicService.this, "Cannot open Media Stream.", Toast.LENGTH_LONG).show();
                if (proxy != null) {
                    proxy.stop();
                    proxy = null;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                break;
            // no Internet connection
            case 1:
                Toast.makeText(BackGroundMusicService.this, "To retrieve data, you must have an Internet connection.", Toast.LENGTH_LONG).show();

                // The service stops itself 5000 ms after the toast.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 5000);
                break;
            // plugin initialization error
            case 0:
                Toast.makeText(BackGroundMusicService.this, "Cannot initialize Media plugin.", Toast.LENGTH_LONG).show();
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 5000);
                break;
            }
            super.handleMessage(msg);
        }
    };

    private void checkStreamType() {
        // Each indexOf must be greater than 0, so the match must start after the first character.
        // For example, "audio/aac" matches at index 6. A content type that matches neither list
        // leaves streamType unchanged.
        if (proxy.getContentType().indexOf("aac") > 0 || proxy.getContentType().indexOf("mp4") > 0 || proxy.getContentType().indexOf("m4a") > 0 || proxy.getContentType().indexOf("aac+") > 0) {

            streamType = "aac";
            handler.sendEmptyMessage(8);

        } else if (proxy.getContentType().indexOf("mpeg") > 0 || proxy.getContentType().indexOf("octet-stream") > 0) {
            // Nothing is queued for MP3, because playback starts from onPrepared on the proxied
            // player.
            streamType = "mp3";
        }
    }

    private void init() {
        // Any earlier player is released before a new one is made. Every listener points back to
        // this service.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);

        /**
         * Creates StreamProxy and gives it access to the Handler
         */
        if (proxy != null) {
            // A running proxy from an earlier play is stopped before a new one takes the handler.
            proxy.stop();
        }
        proxy = new StreamProxy();
        proxy.init(handler);
        proxy.start();

        String proxyUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(), item.getUrl());

        // Uses the same monitor as the download thread's writes and changeBuffer.
        synchronized (this) {
            try {
                mediaPlayer.reset();
                mediaPlayer.setDataSource(proxyUrl);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

                // Returns at once. onPrepared later queues message 6, but only if streamType is
                // already "mp3" by then.
                mediaPlayer.prepareAsync();
            } catch (Exception e) {
            }
        }
    }

    private void stopMusic() {
        // An empty streamType means no stream has been classified yet, so there is nothing to
        // stop.
        if (streamType.length() > 0) {
            if (streamType.equalsIgnoreCase("mp3")) {
                stopMp3();
            }
            if (streamType.equalsIgnoreCase("aac")) {
                // Forces stopAac down its immediate-stop branch.
                aacAction = 10;
                stopAac();
            }
        }
    }

    private void playMp3() {
        mediaPlayer.start();
        playerState = 6;
    }

    private void stopMp3() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    /**
     * The AAC path reads the URL directly, so the proxy and the shared MediaPlayer are released
     * first.
     */
    public void initAac() {

        if (proxy != null) {
            proxy.stop();
            proxy = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        aacAction = 8;
        // Every file in the cache directory is deleted, so old buffers cannot be picked up by the
        // exists checks below.
        File cache = new File(cachePath);
        File[] files = cache.listFiles();
        for (int i = 0; i < files.length; i++) {
            files[i].delete();
        }
        download1 = new File(cache, "download1.dat");
        download2 = new File(cache, "download2.dat");
        // Bytes start going into download1, and player1 will play first.
        currentDownload = 1;
        currentPlayer = 1;
        try {
            out1 = new FileOutputStream(download1);
            out2 = new FileOutputStream(download2);
        } catch (Exception e) {
            aacAction = 10;
        }

        buffer1 = new File(cache, "buffer1.dat");
        buffer2 = new File(cache, "buffer2.dat");

        // Both players report back through the same handler as the service.
        player1 = new MediaPlayerCustom(handler);
        player2 = new MediaPlayerCustom(handler);

        aacCounter = 0;


        Runnable r = new Runnable() {

            @Override
            public void run() {
                try {
                    // Runs on its own thread. It writes each chunk of up to 16384 bytes to the
                    // current download file and checks aacAction after each one.
                    URL url = new URL(item.getUrl());
                    URLConnection cn = url.openConnection();
                    cn.connect();
                    InputStream is = cn.getInputStream();
                    totalBytesRead = 0;

                    if (is != null) {
                        byte[] buf = new byte[16384];
                        do {
                            int numread = is.read(buf);
                            if (numread <= 0) {
                                break;
                            } else {

                                totalBytesRead = totalBytesRead + numread;

                                // Locks so that changeBuffer cannot close or swap the output
                                // streams in the middle of a write.
                                synchronized (BackGroundMusicService.this) {
                                    if (currentDownload == 1) {
                                        out1.write(buf, 0, numread);
                                    } else {
                                        out2.write(buf, 0, numread);
                                    }
                                }

                                switch (aacAction) {
                                /*
                                 * This event happens after the user has
                                 * streamed 120kb
                                 */
                                case 8:
                                    // With 16384-byte chunks, seven reads give 114688 bytes, and
                                    // 114688 / 1000 = 114, which is below 120. The eighth read
                                    // gives 131072, and 131072 / 1000 = 131, which crosses the
                                    // limit.
                                    if (totalBytesRead / 1000 >= INTIAL_KB_BUFFER) {
                                        totalBytesRead = 0;
                                        /**
                                         * This is where we move the first
                                         * downloaded data to the first buffer
                                         * file and player
                                         */
                                        if (!buffer1.exists()) {

                                            try {

                                                // First threshold: later bytes go to download2. The
                                                // collected download1 data is copied into buffer1
                                                // for player1, then download1 is reopened empty.
                                                currentDownload = 2;
                                                moveFile(download1, buffer1);

                                                player1.setDataSource(buffer1.getAbsolutePath());
                                                if (download1.exists()) {
                                                    download1.delete();
                                                }
                                                out1.close();
                                                out1 = new FileOutputStream(download1);
                                            } catch (Exception e) {
                                            }
                                            /**
                                             * This is where we fill the
                                             * second buffer file and player,
                                             * then start playback
                                             */
                                        } else if (!buffer2.exists()) {
                                            try {

                                                // Second threshold: download2's data goes to
                                                // player2, writing returns to download1, and
                                                // playback begins.
                                                currentDownload = 1;
                                                moveFile(download2, buffer2);

                                                player2.setDataSource(buffer2.getAbsolutePath());
                                                if (download2.exists()) {
                                                    download2.delete();
                                                }
                                                out2.close();
                                                out2 = new FileOutputStream(download2);

                                                // Leaving state 8 means the threshold check never
                                                // runs again. From now on, bytes simply collect in
                                                // the current download file until changeBuffer moves
                                                // them.
                                                aacAction = 9;
                                                handler.sendEmptyMessage(9);
                                            } catch (Exception e) {
                                            }

                                        }
                                    }
                                    break;
                                }

                                // The loop ends at end of stream, when read returns 0 or less, or
                                // when a stop has set aacAction to 10.
                                if (aacAction == 10) {
                                    break;
                                }

                            }
                        } while (true);

                        is.close();
                        out1.close();
                        out2.close();

                        // Reaching the end of the stream is handled as a stop request on the
                        // handler thread.
                        handler.sendEmptyMessage(10);
                    }
                } catch (Exception e) {
                    Log.e("MEDIA PLUGIN", "AAC stream failed: " + e);
                    try {
                        out1.close();
                        out2.close();
                    } catch (Exception ex) {
                    }
                    // 17 reports the failure and releases the proxy, then 10 stops the AAC
                    // players.
                    handler.sendEmptyMessage(17);
                    handler.sendEmptyMessage(10);
                }
            }
        };
        new Thread(r).start();
    }

    /**
     * Copies the contents of one temporary file into another.
     */
    synchronized private void moveFile(File oldLocation, File newLocation)
            throws IOException {

        if (oldLocation.exists()) {
            BufferedInputStream reader = new BufferedInputStream(
                    new FileInputStream(oldLocation));
            BufferedOutputStream writer = new BufferedOutputStream(
                    new FileOutputStream(newLocation, false));
            try {
                byte[] buff = new byte[8192];
                int numChars;
                while ((numChars = reader.read(buff, 0, buff.length)) != -1) {
                    writer.write(buff, 0, numChars);
                }
            } catch (IOException ex) {
                throw new IOException("IOException when transferring "
                        + oldLocation.getPath() + " to "
                        + newLocation.getPath());
            } finally {
                if (reader != null) {
                    try {
                        // Closing the writer first flushes its buffered bytes before the reader is
                        // closed.
                        writer.close();
                        reader.close();
                    } catch (IOException ex) {
                        Log.e(getClass().getName(),
                                "Error closing files when transferring "
                                + oldLocation.getPath() + " to "
                                + newLocation.getPath());
                    }
                }
            }
        } else {
            throw new IOException("Old location does not exist when transferring "
                    + oldLocation.getPath() + " to "
                    + newLocation.getPath());
        }
    }

    /**
     * initAac always fills buffer1 first, so player1 is the one that starts.
     */
    private void playAac() {
        player1.play();
        playerState = 6;
    }

    private void stopAac() {
        // Trace with no network: calls 1 to 9 each queue another message 10 after 3000 ms, and the
        // first call also shows a toast. The tenth call sets 10. That means about 27 seconds of
        // retries before a forced stop. While buffering, in state 8, neither branch acts.
        if (aacAction == 9) {
            /**
             * While playing, a live connection stops the players right away;
             * without one the stop is retried every 3 seconds, up to 10 times.
             */
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Service.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null && ni.isConnectedOrConnecting()) {
                aacAction = 10;
            } else {
                aacCounter++;
                if (aacCounter == 1) {
                    Toast.makeText(this, "Internet Connection is broken.", Toast.LENGTH_LONG).show();
                }
                if (aacCounter < 10) {
                    handler.sendEmptyMessageDelayed(10, 3000);
                } else {
                    aacAction = 10;
                }
            }
        }
        // Stopping clears both player fields, so later null checks treat AAC as idle, and it
        // deletes every cache file.
        if (aacAction == 10) {
            if (player1 != null) {
                player1.stop();
                player1 = null;
            }
            if (player2 != null) {
                player2.stop();
                player2 = null;
            }

            File cache = new File(cachePath);
            File[] files = cache.listFiles();
            for (int i = 0; i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /**
     * Runs on message 15, under the same monitor as the download thread's writes. It may switch
     * the audible player, then moves the bytes gathered since the last swap into the idle player's
     * buffer file.
     */
    private synchronized void changeBuffer() {
        switch (currentPlayer) {
        case 1:
            if (player2 != null) {
                // State 12 switches playback to player2. State 11 retries after 1000 ms without
                // refilling. Any other state neither switches nor retries, but the refill below
                // still runs.
                if (player2.getState() == 12) {
                    currentPlayer = 2;
                    // The player that takes over is set to 0.7 on both channels.
                    player2.setVolume(0.7f, 0.7f);
                    player2.play();
                } else if (player2.getState() == 11) {
                    handler.sendEmptyMessageDelayed(15, 1000);
                    return;
                }
            }
            break;
        case 2:
            if (player1 != null) {
                if (player1.getState() == 12) {
                    currentPlayer = 1;
                    player1.setVolume(0.7f, 0.7f);
                    player1.play();
                } else if (player1.getState() == 11) {
                    handler.sendEmptyMessageDelayed(15, 1000);
                    return;
                }
            }
            break;
        }
        // The active download stream is swapped before its file is copied, so new bytes go into
        // the freshly truncated other file.
        if (currentDownload == 1) {
            try {
                if (download2.exists()) {
                    download2.delete();
                }
                out2.close();
                out2 = new FileOutputStream(download2);
                currentDownload = 2;
                if (currentPlayer == 1) {
                    // currentPlayer has already been updated, so the copy goes into the buffer of
                    // the player that is not playing now.
                    moveFile(download1, buffer2);
                } else {
                    moveFile(download1, buffer1);
                }
                if (download1.exists()) {
                    download1.delete();
                }
                out1.close();
                out1 = new FileOutputStream(download1);
            } catch (Exception e) {
            }
        } else {
            try {
                if (download1.exists()) {
                    download1.delete();
                }
                out1.close();
                out1 = new FileOutputStream(download1);
                currentDownload = 1;
                if (currentPlayer == 1) {
                    moveFile(download2, buffer2);
                } else {
                    moveFile(download2, buffer1);
                }
                if (download2.exists()) {
                    download2.delete();
                }
                out2.close();
                out2 = new FileOutputStream(download2);
            } catch (Exception e) {
            }
        }
        // The idle player is handed its refreshed buffer file, ready for the next switch.
        if (currentPlayer == 1) {
            if (player2 != null) {
                player2.setDataSource(buffer2.getAbsolutePath());
            }
        } else {
            if (player1 != null) {
                player1.setDataSource(buffer1.getAbsolutePath());
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only the shared MediaPlayer registers this listener, so completion ends MP3 playback and
        // marks the service stopped.
        stopMp3();
        playerState = 7;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (streamType.equalsIgnoreCase("mp3")) {
            handler.sendEmptyMessage(6);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Any player error stops MP3 playback and marks every item in the items list, if there is
        // one, as STOP.
        Log.e("MEDIA PLUGIN", "error:" + what + " extr:" + extra);
        Toast.makeText(this, "Cannot open Media Stream.", Toast.LENGTH_LONG).show();

        stopMp3();
        playerState = 7;
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                items.get(i).setState(MediaItem.states.STOP);
            }
        }

        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves every info event unhandled.
        return false;
    }
}

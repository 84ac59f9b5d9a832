/*
 * Robolectric tests that drive the AudioPlayer activity, bound to BackGroundMusicService, against
 * a local HTTP server that serves short MP3 bodies, a long-lived AAC stream, a stream that fails
 * on its second request, and 404s. setUp starts that server and records every shadow MediaPlayer
 * as it is created. start() creates the service, registers its binder for the activity's bind
 * intent and launches the activity with the item list. Tests then click buttons, run the main
 * looper and check three things: the service status over AIDL, the shadow players' states and data
 * sources, and the bytes a device's player would read from the proxy URL.
 */
package com.peldelin.u71403p135068.embedded.MediaPlugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.peldelin.u71403p135068.R;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Milliseconds each shadow player takes to prepare; tests advance the looper clock by this
     * much so a pending prepare completes.
     */
    private static final int PREPARATION_DELAY = 100;
    /**
     * Milliseconds of playback given to every data source; advancing the clock by this much runs a
     * started track to its end.
     */
    private static final int DURATION = 600000;

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The AAC handler waits on this to keep its response open; tearDown counts it down so that
     * handler thread returns.
     */
    private final CountDownLatch streamEnd = new CountDownLatch(1);
    /**
     * Every shadow player in creation order; the tests read it while players may still be created,
     * so all access locks on the list itself.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
    /**
     * Counted only for "broken" names that fall past the MP3 branch, so the first such request
     * streams and every later one gets 503.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private ServiceController<BackGroundMusicService> serviceController;
    private IBinder binder;
    private AudioPlayer activity;
    private File cache;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                // The path without its leading slash is the item name, e.g. "/one.mp3" gives
                // "one.mp3".
                String name = exchange.getRequestURI().getPath().substring(1);
                // Branch order matters: "missing.mp3" skips the first branch and, matching no
                // other, gets 404, while "broken.aac" streams on its first request and fails only
                // once the counter passes 1.
                if (name.endsWith(".mp3") && !name.startsWith("missing")) {
                    byte[] body = body(name);
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                } else if (name.startsWith("broken") && requests.incrementAndGet() > 1) {
                    /* The stream opens for the proxy, then fails for the download */
                    exchange.sendResponseHeaders(503, -1);
                } else if (name.endsWith(".aac")) {
                    /* A live stream: 300 kB, then it stays open */
                    exchange.getResponseHeaders().set("Content-Type", "audio/aac");
                    // Length 0 sends a chunked body with no fixed size, so the client reads until
                    // the exchange closes.
                    exchange.sendResponseHeaders(200, 0);
                    OutputStream out = exchange.getResponseBody();
                    // 30 writes of 10000 bytes give 300000 bytes, enough to fill both 120000-byte
                    // buffers the AAC test checks.
                    for (int i = 0; i < 30; i++)
                        out.write(new byte[10000]);
                    out.flush();
                    try {
                        // Bounded wait, so a test that never counts down does not hold the handler
                        // thread indefinitely.
                        streamEnd.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
                exchange.close();
            }
        });
        // A pool rather than the default executor, so an AAC response held open does not block the
        // next request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        // Every data source gets the same duration and preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, PREPARATION_DELAY);
            }
        });
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                /* A device's player throws when it is used after its release */
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
                synchronized (players) {
                    players.add(shadow);
                }
            }
        });
        // Passed to the activity as cachePath; the AAC buffers and the files counted by openFiles
        // live here.
        cache = new File(Environment.getExternalStorageDirectory(), "media");
        cache.mkdirs();
    }

    @After
    public void tearDown() {
        // Frees a held AAC response before the server stops.
        streamEnd.countDown();
        server.stop(0);
    }

    private static byte[] body(String name) {
        // 4000 bytes all equal to the name's first character, so comparing bodies shows which item
        // came through, e.g. "two.mp3" gives 4000 bytes of 't'.
        byte[] body = new byte[4000];
        Arrays.fill(body, (byte) name.charAt(0));
        return body;
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Starts the player on the items, bound to its service as Android binds it. */
    private void start(String... names) {
        // The service is created here, and its binder is registered for the bind intent, so the
        // activity's bindService receives this same binder and status() talks to the same service
        // object.
        serviceController = Robolectric.buildService(BackGroundMusicService.class).create();
        Intent bind = new Intent(application, BackGroundMusicService.class);
        binder = serviceController.get().onBind(bind);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);

        ArrayList<MediaItem> items = new ArrayList<MediaItem>();
        for (String name : names) {
            MediaItem item = new MediaItem();
            item.setTitle(name);
            item.setUrl(url(name));
            items.add(item);
        }
        Intent intent = new Intent(application, AudioPlayer.class);
        intent.putExtra("pos", 0);
        intent.putExtra("items", items);
        intent.putExtra("cachePath", cache.getAbsolutePath());
        // setup() runs the activity through create, start and resume; the following idle runs work
        // they posted.
        activity = Robolectric.buildActivity(AudioPlayer.class, intent).setup().get();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private int status() throws Exception {
        // Wraps the captured binder in the AIDL proxy; the numeric codes are compared as returned.
        return BackGroundMusicAIDL.Stub.asInterface(binder).getStatus();
    }

    private static String source(ShadowMediaPlayer player) {
        DataSource source = player.getDataSource();
        // DataSource keeps the path or URL in a private field, read by reflection; null means no
        // data source was set yet.
        return source == null ? null : (String) ReflectionHelpers.getField(source, "dataSource");
    }

    /** The newest player that was given a stream through the proxy. */
    private ShadowMediaPlayer streamPlayer() {
        synchronized (players) {
            // Searches newest first and matches only local HTTP URLs, which skips players given
            // buffer file paths.
            for (int i = players.size() - 1; i >= 0; i--) {
                String source = source(players.get(i));
                if (source != null && source.startsWith("http://127.0.0.1:"))
                    return players.get(i);
            }
        }
        throw new AssertionError("no player was given a stream");
    }

    /** Reads the player's proxy URL, as a device's player does. */
    private byte[] readStream() throws IOException {
        // Timeouts make a stalled proxy fail the test instead of hanging it.
        HttpURLConnection connection = (HttpURLConnection) new URL(source(streamPlayer())).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int numread;
        while ((numread = in.read(buf)) != -1)
            out.write(buf, 0, numread);
        in.close();
        return out.toByteArray();
    }

    /** Counts the files of the cache that this process holds open and whose names start with prefix. */
    private int openFiles(String prefix) {
        int count = 0;
        // Each entry is a symbolic link to an open file, so this works only where /proc exists;
        // unreadable entries are skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).toString().startsWith(new File(cache, prefix).getPath()))
                    count++;
            } catch (IOException e) {
            }
        }
        return count;
    }

    /** Starts the player on the items and plays the first one until its player is started. */
    private void playFirst(String... names) throws Exception {
        start(names);
        click(R.id.btnPlay_audio);
        assertEquals(url(names[0]), source(streamPlayer()).replaceFirst("^http://127\\.0\\.0\\.1:\\d+/", ""));
        // Reading the whole body through the proxy acts as the device player's fetch and must
        // match the server's body.
        assertTrue(Arrays.equals(body(names[0]), readStream()));
        idle();
        // Advancing by the preparation delay completes the shadow prepare, after which the player
        // is expected to be started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_DELAY));
        assertEquals(ShadowMediaPlayer.State.STARTED, streamPlayer().getState());
    }

    @Test
    public void playsPausesStopsAndMovesBetweenItems() throws Exception {
        playFirst("one.mp3", "two.mp3");
        assertEquals(6, status());

        click(R.id.btnPlay_audio);
        assertEquals(18, status());
        assertEquals(ShadowMediaPlayer.State.PAUSED, streamPlayer().getState());

        click(R.id.btnPlay_audio);
        assertEquals(6, status());
        assertEquals(ShadowMediaPlayer.State.STARTED, streamPlayer().getState());

        click(R.id.btnStop_audio);
        assertEquals(7, status());
        // Stop is expected to release the player rather than only stop it.
        assertEquals(ShadowMediaPlayer.State.END, streamPlayer().getState());

        click(R.id.btnNext_audio);
        // The new player's proxy URL ends with the second item's URL.
        assertTrue(source(streamPlayer()).endsWith("/" + url("two.mp3")));
        click(R.id.btnNext_audio);
        // Next on the last item leaves playback as it was and shows only a toast.
        assertEquals("This is the last music item", ShadowToast.getTextOfLatestToast());

        click(R.id.btnPrev_audio);
        assertTrue(source(streamPlayer()).endsWith("/" + url("one.mp3")));
        click(R.id.btnPrev_audio);
        assertEquals("This is the first music item", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void finishedTrackPlaysAgainThroughANewProxy() throws Exception {
        playFirst("one.mp3");
        // Kept so the test can later show this proxy stopped listening.
        int firstPort = new URL(source(streamPlayer())).getPort();
        // Running the full duration completes the track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        assertEquals(ShadowMediaPlayer.State.END, streamPlayer().getState());

        click(R.id.btnPlay_audio);
        assertEquals(7, status());
        assertTrue(Arrays.equals(body("one.mp3"), readStream()));
        try {
            // A refused connection shows the first proxy's socket was closed when the track was
            // replayed.
            new Socket("127.0.0.1", firstPort).close();
            fail("the first proxy still listens");
        } catch (ConnectException e) {
        }
    }

    @Test
    public void buttonsWaitForTheService() {
        // Binding is refused, so the activity never gets a binder; the test passes only if none of
        // the clicks throws.
        shadowOf(application).declareComponentUnbindable(new ComponentName(application, BackGroundMusicService.class));
        start("one.mp3", "two.mp3");

        click(R.id.btnStop_audio);
        click(R.id.btnNext_audio);
        click(R.id.btnPrev_audio);
    }

    /** Starts the player on the AAC item, plays it and opens its proxy URL, as a device's player does. */
    private HttpURLConnection playAac(String name) throws IOException {
        start(name);
        click(R.id.btnPlay_audio);
        // The body is left unread so the connection stays open while the download fills the
        // buffers.
        HttpURLConnection connection = (HttpURLConnection) new URL(source(streamPlayer())).openConnection();
        connection.setReadTimeout(5000);
        assertEquals(200, connection.getResponseCode());
        return connection;
    }

    @Test
    public void aacStreamFillsBothBuffersAndPlays() throws Exception {
        HttpURLConnection connection = playAac("live.aac");
        idle();

        File buffer1 = new File(cache, "buffer1.dat");
        File buffer2 = new File(cache, "buffer2.dat");
        ShadowMediaPlayer player1 = null;
        // Polls at most 200 times, 50 ms each: real sleeps let the download threads write, and
        // advancing the looper lets a pending prepare finish.
        for (int i = 0; i < 200 && (player1 == null || player1.getState() != ShadowMediaPlayer.State.STARTED); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(PREPARATION_DELAY));
            synchronized (players) {
                for (ShadowMediaPlayer player : players) {
                    if (buffer1.getAbsolutePath().equals(source(player)))
                        player1 = player;
                }
            }
        }
        connection.disconnect();

        if (player1 == null)
            fail("no player was given " + buffer1);
        assertEquals(ShadowMediaPlayer.State.STARTED, player1.getState());
        // Both buffers must hold at least 120000 bytes before playback is judged.
        assertTrue(buffer1.length() >= 120 * 1000);
        assertTrue(buffer2.length() >= 120 * 1000);
        assertEquals(6, status());

        /* The first buffer plays to its end: the second player goes on and the first takes the next buffer */
        ShadowMediaPlayer player2 = null;
        synchronized (players) {
            for (ShadowMediaPlayer player : players) {
                if (buffer2.getAbsolutePath().equals(source(player)))
                    player2 = player;
            }
        }
        // One full duration plus a preparation delay plays the first buffer out and lets its
        // player prepare the next one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + PREPARATION_DELAY));
        assertEquals(ShadowMediaPlayer.State.STARTED, player2.getState());
        assertEquals(ShadowMediaPlayer.State.PREPARED, player1.getState());
        // Two cache files starting with "download" stay open while the buffers swap.
        assertEquals(2, openFiles("download"));

        click(R.id.btnPlay_audio);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player2.getState());
        click(R.id.btnPlay_audio);
        assertEquals(ShadowMediaPlayer.State.STARTED, player2.getState());
        // Pause and resume act on the playing player only, leaving the other prepared.
        assertEquals(ShadowMediaPlayer.State.PREPARED, player1.getState());

        click(R.id.btnStop_audio);
        // A pause through AIDL after stop must leave the stopped status unchanged.
        BackGroundMusicAIDL.Stub.asInterface(binder).pause();
        assertEquals(7, status());
    }

    @Test
    public void aacDownloadFailureIsShown() throws Exception {
        HttpURLConnection connection = playAac("broken.aac");
        // Polls up to 100 times, 50 ms apart, since the failing download runs off the main thread.
        for (int i = 0; i < 100 && !"Cannot open Media Stream.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            idle();
        }
        connection.disconnect();

        assertEquals("Cannot open Media Stream.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void missingStreamShowsError() throws Exception {
        start("missing.mp3");
        click(R.id.btnPlay_audio);
        try {
            // The server answers 404, so the proxy's response is expected to fail the read.
            readStream();
            fail("the proxy passed on a stream that cannot be opened");
        } catch (IOException e) {
        }
        idle();

        assertEquals("Cannot open Media Stream.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWhilePlayingAsksAboutBackground() throws Exception {
        playFirst("one.mp3");

        activity.onBackPressed();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you wish to play music in background?", shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void ringingCallPausesAndIdleResumes() throws Exception {
        playFirst("one.mp3");
        TelephonyManager telephony = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);

        // A ringing call is expected to pause the playing player, and returning to idle to start
        // it again.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, streamPlayer().getState());

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, streamPlayer().getState());

        /* A destroyed service no longer answers calls */
        serviceController.destroy();
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        idle();
    }
}

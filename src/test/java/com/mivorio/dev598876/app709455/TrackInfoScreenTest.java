/*
 * Drives both track-info screens, Audio227899 and Audio227901, through Robolectric against a
 * loopback HTTP server that serves a status page at /7.html and a three-byte ID3 body at every
 * other path. Each test runs once per screen, launcher row 0 then row 1. For each screen it calls
 * open to build it, request to hand it an AudioItem and show the progress dialog, and awaitInfo to
 * poll until the screen's showingTrackInfo flag is set. It then reads the visible texts of the
 * latest dialog. The page, hit counter and delay are shared between the server's handler thread
 * and the test thread, and the static current playlist is cleared after every test.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info lookups, started from the launcher in Audio227899 (row 0) and Audio227901 (row 1). */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the handler thread reads it while tests write it; the figures are current
     * listeners, status, peak, maximum, unique listeners, bitrate, then the song.
     */
    private volatile String statusPage = "<html><body>12,1,40,100,10,128,Band - Song</body></html>";
    /**
     * Counts only /7.html requests, so a test can tell whether a screen fetched the status page
     * again.
     */
    private final AtomicInteger statusHits = new AtomicInteger();
    /**
     * Zero unless a test sets it; cancelStopsTheLookup uses 200 ms to keep the lookup pending
     * while it cancels.
     */
    private volatile int delayMillis;
    /**
     * Holds the screen from the latest open; after recreate, controller.get() is the new activity,
     * not the one open returned.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which base then reads back from getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "ID3".getBytes("UTF-8");
            if (exchange.getRequestURI().getPath().equals("/7.html")) {
                statusHits.incrementAndGet();
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    // An interrupted sleep ends the exchange without sending any response.
                    return;
                }
                body = statusPage.getBytes("UTF-8");
            }
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
        // The current playlist is static, so clearing it keeps one test's playlist out of the
        // next.
        Audio227901_PlaylistManager.setCurrentPlaylist(null);
    }

    private Activity open(int row) {
        Activity000 launcher = Robolectric.setupActivity(Activity000.class);
        // Unbindable components make Robolectric fail their bindService calls, so the screens run
        // without the audio and cache services.
        shadowOf(launcher.getApplication()).declareComponentUnbindable(new ComponentName(launcher, AudioService.class));
        shadowOf(launcher.getApplication()).declareComponentUnbindable(new ComponentName(launcher, AudioCacheService.class));
        launcher.onItemClick(null, null, row, row);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        Class<? extends Activity> screen = row == 0 ? Audio227899.class : Audio227901.class;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(screen, intent).setup();
        // Drains started services, running only playlist manager intents, synchronously on this
        // thread; all others are dropped.
        for (Intent i; (i = shadowOf(launcher.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().endsWith("Audio227901_PlaylistManager")) {
                Robolectric.buildIntentService(Audio227901_PlaylistManager.class, i).create().handleIntent();
            }
        }
        // Runs whatever start-up posted to the main looper before a test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** What the row's "Track info" context menu item does: keep the item, show the progress dialog. */
    @SuppressWarnings("deprecation")
    private static void request(Activity a, AudioItem item) {
        if (a instanceof Audio227899) {
            ((Audio227899) a).pendingTrackItem = item;
        } else {
            ((Audio227901) a).trackInfoItem = item;
        }
        // Dialog 3 is the progress dialog; the info dialog the tests read later is dialog 2, as
        // recreationKeepsTheDialogTexts shows.
        a.showDialog(3);
    }

    private static boolean showing(Activity a) {
        return a instanceof Audio227899 ? ((Audio227899) a).showingTrackInfo : ((Audio227901) a).showingTrackInfo;
    }

    private static Dialog awaitInfo(Activity a) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper so results posted
        // from background work get delivered.
        for (int i = 0; i < 500 && !showing(a); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(showing(a));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        TextView v = d.findViewById(id);
        // GONE or INVISIBLE gives null, so assertNull means the screen hid that field.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : null;
    }

    @Test
    public void assetTrackShowsItsTags() throws Exception {
        // Maps every asset file descriptor to the key "asset", so the metadata below answers for
        // whichever asset the screen opens.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem("audio/tone_a.wav", "Tone", "A short tone", AudioItem.Type.ASSET));
            Dialog d = awaitInfo(a);
            assertEquals("Tone", text(d, R.id.title_text));
            assertEquals("Band", text(d, R.id.artist_text));
            // No album tag was added, so both the album text and its heading are hidden.
            assertNull(text(d, R.id.album_text));
            assertEquals(View.GONE, d.findViewById(R.id.album_heading).getVisibility());
            assertEquals("1999", text(d, R.id.year_text));
            assertNull(text(d, R.id.shoutcast_text));
            assertEquals("A short tone", text(d, R.id.description_text));
        }
    }

    @Test
    public void assetLookupRestartsAfterRecreationWhileTheListLoads() throws Exception {
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem("audio/tone_a.wav", "Tone", "A short tone", AudioItem.Type.ASSET));
            // commit writes the LOADING status synchronously, so the recreated screen reads a list
            // still loading.
            a.getSharedPreferences(a.getClass().getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            controller.recreate();
            // Android shows the saved progress dialog again on restore; Robolectric's showDialog shadow skips that step.
            controller.get().showDialog(3);
            assertEquals("Tone", text(awaitInfo(controller.get()), R.id.title_text));
        }
    }

    @Test
    public void remoteFileShowsItsTags() throws Exception {
        String uri = base + "/song.mp3";
        // Metadata is keyed by the URL string; only an album is given, so the artist stays hidden.
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live");
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem(uri, "Song", "From the web", AudioItem.Type.REMOTE));
            Dialog d = awaitInfo(a);
            assertEquals("Live", text(d, R.id.album_text));
            assertNull(text(d, R.id.artist_text));
        }
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem(base + "/stream", "Radio", "All day", AudioItem.Type.LIVE));
            Dialog d = awaitInfo(a);
            String nl = System.getProperty("line.separator");
            assertEquals("Radio" + nl + nl + "Band - Song", text(d, R.id.title_text));
            // Traced from 12,1,40,100,10,128,Band - Song: status 1 gives the online line, 12
            // current with 10 unique listeners, 40 peak, 100 maximum, 128 bitrate.
            assertEquals(a.getString(R.string.metadata_status_online) + nl
                    + a.getString(R.string.metadata_current_listeners, 12, 10) + nl
                    + a.getString(R.string.metadata_peak_listeners, 40) + nl
                    + a.getString(R.string.metadata_max_listeners, 100) + nl
                    + a.getString(R.string.metadata_bitrate, 128), text(d, R.id.shoutcast_text));
            assertNull(text(d, R.id.artist_text));
        }
    }

    @Test
    public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
        statusPage = "<html><body>Not a status page</body></html>";
        String uri = base + "/stream";
        for (int row = 0; row < 2; row++) {
            // The server outlives both rows, so the counter restarts per screen.
            statusHits.set(0);
            Activity a = open(row);
            request(a, new AudioItem(uri, "Radio", "All day", AudioItem.Type.LIVE));
            Dialog d = awaitInfo(a);
            assertEquals("Radio", text(d, R.id.title_text));
            assertNull(text(d, R.id.shoutcast_text));
            assertEquals(uri, a instanceof Audio227899 ? ((Audio227899) a).lastBadHtml : ((Audio227901) a).lastBadHtml);
            d.dismiss();
            request(a, new AudioItem(uri, "Radio", "All day", AudioItem.Type.LIVE));
            // One idle and no waiting: the repeat request for the same URL must show its info
            // without a second fetch, as the count of 1 confirms.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(showing(a));
            assertEquals(1, statusHits.get());
        }
    }

    @Test
    public void failuresCloseTheProgressDialog() throws Exception {
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem("audio/missing.wav", "Gone", "Not shipped", AudioItem.Type.ASSET));
            Dialog d = awaitInfo(a);
            assertEquals("Gone", text(d, R.id.title_text));
            assertNull(text(d, R.id.artist_text));
            assertEquals("Not shipped", text(d, R.id.description_text));
            d.dismiss();
            // A null item takes the failure path: a toast, and dialog 3 removed rather than merely
            // dismissed.
            request(a, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(a).getDialogById(3));
        }
    }

    @Test
    public void cancelStopsTheLookup() throws Exception {
        delayMillis = 200;
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem(base + "/stream", "Radio", "All day", AudioItem.Type.LIVE));
            ShadowDialog.getLatestDialog().cancel();
            // About 500 ms, well past the delay, so a lookup that was not stopped would have shown
            // its info by now.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertFalse(showing(a));
            assertNull(shadowOf(a).getDialogById(3));
        }
    }

    @Test
    public void recreationKeepsTheDialogTexts() throws Exception {
        for (int row = 0; row < 2; row++) {
            Activity a = open(row);
            request(a, new AudioItem(base + "/stream", "Radio", "All day", AudioItem.Type.LIVE));
            String shoutcast = text(awaitInfo(a), R.id.shoutcast_text);
            controller.recreate();
            shadowOf(Looper.getMainLooper()).idle();
            // Android shows the saved dialog again on restore; Robolectric's showDialog shadow skips that step.
            assertTrue(showing(controller.get()));
            // Dialog 2 on the new activity must give the old status and description texts, so the
            // screen carries them across recreation.
            controller.get().showDialog(2);
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(shoutcast, text(d, R.id.shoutcast_text));
            assertEquals("All day", text(d, R.id.description_text));
        }
    }
}

/*
 * Runs AudioCacheService under Robolectric against an in-process HTTP server and checks its
 * downloads, deletes, cache saves and loads, and broadcasts. setUp starts the server, builds the
 * service, takes the service object out of its binder and records every listener status. Tests
 * drive the service either through intents (start) or by direct calls. pump hands any service
 * intents the app started to one ServiceController per class and runs the main looper. await
 * repeats pump until a matching broadcast appears. sent and statuses then let a test compare the
 * exact order of broadcasts and listener callbacks.
 */
package com.mivorio.dev598876.app709455;

import static com.mivorio.dev598876.app709455.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.*;

/** AudioCacheService's actions, by intent and through its binder, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * P prefixes both action names and extra keys, E marks extras and B marks the cache's own
     * broadcasts, so a full broadcast action reads P + B + name, for example P +
     * "AudioCache.broadcast.DOWNLOADED".
     */
    private static final String P = "com.mivorio.dev598876.app709455.", E = P + "extra.", B = "AudioCache.broadcast.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name so that pump reuses one controller per service; setUp puts the cache's
     * own controller here, so intents it starts for itself reach the same instance the tests hold.
     */
    private final Map<String, ServiceController<?>> services = new HashMap<>();
    /**
     * Listener statuses in the order they arrived, kept as enum names so they compare directly
     * against string lists.
     */
    private final List<String> statuses = new ArrayList<>();
    /**
     * Holds "/slow" responses after their first 10 bytes; stop counts it down too, so a blocked
     * handler thread is let go after every test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        // Downloads need mounted external storage; one test switches it to unmounted to check that
        // requests are then refused.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 makes the system pick a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // HTML paths get a text/html type so the service can reject them; every other path is
            // served as audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A length of 0 sends the body chunked, so the client cannot know the size in advance.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10]);
                // The first 10 bytes are flushed before any wait, so the download has already
                // begun and sent DOWNLOADING while a slow response is held.
                out.flush();
                if (path.startsWith("/slow"))
                    release.await(10, TimeUnit.SECONDS);
                // Every body totals 10 + 20000 = 20010 bytes, the file size the first test
                // expects.
                out.write(new byte[20000]);
            } catch (InterruptedException ignored) {
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), controller);
        // onBind returns a ServiceBinder whose serviceRef points at the service, which gives the
        // tests direct method access to the same instance the controller drives.
        cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        cache.setListener((name, status) -> statuses.add(status.name()));
    }

    @After
    public void stop() {
        // Released before the server stops so that no handler stays parked in await for its full
        // 10 seconds.
        release.countDown();
        server.stop(0);
    }

    /** Hands each intent the app started to its service, as the system does, then runs the main looper. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        // Drains every pending started-service intent; intents started while these are handled are
        // picked up on the next pump.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            String name = next.getComponent().getClassName();
            // Services met for the first time, such as the downloader or saver, are built and
            // created once and then reused.
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService((Class<Service>) Class.forName(name)).create());
            services.get(name).withIntent(next).startCommand(0, 1);
        }
        // Runs receivers and posted work that the delivered commands queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent await(String action, String file) throws Exception {
        // Up to 500 rounds with a 20 ms sleep and a pump after each, about 10 seconds in total;
        // the first check runs before any pump.
        for (int i = 0; i < 500; i++, Thread.sleep(20), pump())
            for (Intent b : shadowOf(app).getBroadcastIntents())
                if (b.getAction().equals(P + action) && (file == null || file.equals(b.getStringExtra(E + "FILENAME")))) {
                    // Let the service's receiver handle what was sent from a worker thread.
                    shadowOf(Looper.getMainLooper()).idle();
                    // Returns the first match in send order, so an earlier broadcast with the same
                    // action and file wins over later ones.
                    return b;
                }
        throw new AssertionError("no " + action);
    }

    private void start(String action, String extra, String value) {
        // An explicit intent for AudioCacheService whose action is built from P, for example P +
        // "AudioCache.action.DOWNLOAD".
        Intent i = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // AUTOPLAY is always true here, so the tests can check that it is carried through to the
        // result broadcast; value may be null, which leaves the extra absent.
        controller.withIntent(i.putExtra(E + extra, value).putExtra(E + "AUTOPLAY", true)).startCommand(0, 1);
    }

    /** The AudioCache broadcasts sent so far. */
    private List<String> sent() {
        List<String> list = new ArrayList<>();
        // Keeps only the cache's own broadcasts and strips P + B, leaving names such as "SAVED".
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if (b.getAction().startsWith(P + B))
                list.add(b.getAction().substring(P.length() + B.length()));
        return list;
    }

    @Test
    public void downloadByIntentStoresFileThenSecondRequestFindsItInCache() throws Exception {
        String url = base + "a.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // The AUTOPLAY flag of the request comes back on the DOWNLOADED broadcast.
        assertTrue(await(B + "DOWNLOADED", null).getBooleanExtra(E + "AUTOPLAY", false));
        // Exactly these three listener calls, in this order, for one download.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertTrue(sent().contains("DOWNLOADING"));
        assertEquals(cache.generateFilePath(url), cache.getFilePath(url));
        // The whole body was stored: 10 + 20000 bytes.
        assertEquals(20010, new File(cache.getFilePath(url)).length());

        // Asking again for a stored URL is still accepted, but it is answered from the cache: the
        // status goes to READY and ALREADY_IN_CACHE is sent with the request's AUTOPLAY.
        assertTrue(cache.download(url, false, true));
        assertEquals(READY, cache.getStatus(url));
        assertTrue(await(B + "ALREADY_IN_CACHE", null).getBooleanExtra(E + "AUTOPLAY", false));
    }

    @Test
    public void htmlAnswerEndsInErrorAndUnusableRequestsAreRefused() throws Exception {
        String url = base + "page.html";
        // The request is accepted before the response type is known; the failure only shows later
        // as ERROR.
        assertTrue(cache.download(url, false, false));
        await(B + "ERROR", null);
        assertEquals(ERROR, cache.getStatus(url));
        // Nothing remains on disk at the path this URL would use.
        assertFalse(new File(cache.generateFilePath(url)).exists());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // An empty URL is refused, and once storage is unmounted a valid URL is refused as well.
        assertFalse(cache.download("", false, false) || cache.download(base + "b.mp3", false, false));
    }

    @Test
    public void cancelWhileDownloading() throws Exception {
        String url = base + "slow.mp3";
        cache.download(url, false, false);
        // Waiting for DOWNLOADING means the server is now holding the response after its first 10
        // bytes.
        await(B + "DOWNLOADING", null);
        cache.cancelDownload(url);
        // Delivers the cancel intent that cancelDownload started to the downloader service.
        pump();
        // Lets the held response go on so the downloader can notice the cancel and stop.
        release.countDown();
        await("FileDownloader.broadcast.CANCELLED", null);
        assertEquals(CANCELLED, cache.getStatus(url));
        // The partial file is removed and the entry is no longer cached.
        assertFalse(cache.isCached(url) || new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deleteByIntentRemovesFileAndResetsEntry() throws Exception {
        String url = base + "c.mp3";
        cache.download(url, false, false);
        await(B + "DOWNLOADED", null);
        File file = new File(cache.getFilePath(url));
        start("DELETE", "FROM_URI", url);
        // DELETED carries the removed file's path in TO_PATH.
        assertEquals(file.getPath(), await(B + "DELETED", null).getStringExtra(E + "TO_PATH"));
        assertFalse(file.exists() || cache.isCached(url));
        // Deleting resets the entry's status to READY rather than removing the entry.
        assertEquals(READY, cache.getStatus(url));

        // An entry whose file is already gone is reset without a broadcast.
        shadowOf(app).clearBroadcastIntents();
        // Marks the URL as downloaded although no file exists for it.
        cache.setDownloaded(url, true);
        cache.setStatus(url, STOPPED);
        assertTrue(cache.deleteCachedFile(url));
        pump();
        assertFalse(cache.isCached(url));
        // Only status changes were broadcast, one from setStatus and one from the reset, with no
        // DELETED.
        assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), sent());
    }

    @Test
    public void saveThenLoadByIntentUsesDefaultFile() throws Exception {
        // The default cache file name, used when the FILENAME extra is null on save and empty on
        // load.
        String url = base + "d.mp3", dat = "com.mivorio.dev598876.app709455_cache.dat";
        cache.setDownloaded(url, true);
        start("SAVE_CACHE", "FILENAME", null);
        await(B + "SAVED", dat);
        // Clears the flag in memory, so only the load can make isCached true again.
        cache.setDownloaded(url, false);
        start("LOAD_CACHE", "FILENAME", "");
        await(B + "LOADED", dat);
        assertTrue(cache.isCached(url));
    }

    @Test
    public void switchCacheSavesLoadedFileFirstAndDestroySavesIt() throws Exception {
        String url = base + "e.mp3";
        // Loading a file that does not exist yet still ends in LOADED for it.
        cache.switchCache("one.dat");
        await(B + "LOADED", "one.dat");
        cache.setProgress(url, 7);
        // Switching saves the current file first, then loads the new one, where the URL has no
        // entry.
        cache.switchCache("two.dat");
        await(B + "LOADED", "two.dat");
        assertFalse(cache.hasItem(url));
        cache.switchCache("one.dat");
        // Switching back saves "two.dat" before loading "one.dat" again, giving the four
        // broadcasts in the order checked next.
        await(B + "SAVED", "two.dat");
        assertEquals(Arrays.asList("LOADED", "SAVED", "LOADED", "SAVED"), sent());
        shadowOf(app).clearBroadcastIntents();
        // The LOADED for "one.dat" seen earlier was cleared, so this waits for the second load.
        await(B + "LOADED", "one.dat");
        // The progress set before the first switch came back from the saved file.
        assertEquals(7, cache.getItem(url).progress);

        controller.destroy();
        // Destroying the service hands the current cache file to AudioCacheSaver, which reports
        // SAVED for it.
        await("AudioCacheSaver.broadcast.SAVED", "one.dat");
    }

    @Test
    public void statusChangesReachBroadcastAndListenerAlsoAfterLoad() throws Exception {
        cache.switchCache("g.dat");
        await(B + "LOADED", null);
        // Status is set for a URL that was never downloaded, right after a load.
        cache.setStatus(base, PLAYING);
        Intent b = await(B + "STATUS_CHANGE", null);
        assertEquals(base, b.getStringExtra(E + "FILE"));
        assertEquals("PLAYING", b.getStringExtra(E + "STATUS"));
        // The load itself called the listener for no entries; only the later status change reached
        // it.
        assertEquals(Arrays.asList("PLAYING"), statuses);
    }

    @Test
    public void mapSurvivesParcelAndGivesEachUrlItsOwnFile() {
        // Works on the map alone, with no service.
        AudioCacheMap map = new AudioCacheMap();
        map.setProgressAndStatus("u", 42, DOWNLOADED);
        map.setDownloaded("u", true);
        map.setFilePath("u", map.generateFilePath(base + "x.mp3"));
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // The parcel has to be rewound to its start before CREATOR reads back what was written.
        parcel.setDataPosition(0);
        CacheItem item = AudioCacheMap.CREATOR.createFromParcel(parcel).getItem("u");
        assertEquals(DOWNLOADED, item.status);
        // All fields survive the round trip, and the generated path lies inside the map's cache
        // directory.
        assertTrue(item.downloaded && item.progress == 42 && item.filePath.startsWith(map.getCacheDirectory()));
        // Another URL is given a different path.
        assertNotEquals(item.filePath, map.generateFilePath(base + "y.mp3"));
    }

    @Test
    public void downloaderBroadcastsForUrlsNotInTheMapAreIgnored() throws Exception {
        // Sends the downloader's own broadcasts for a URL that was never queued, with the DEFAULT
        // category the receiver filters on.
        for (String s : new String[] {"DOWNLOADING", "DOWNLOADED", "ERROR"})
            app.sendBroadcast(new Intent(P + "FileDownloader.broadcast." + s).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(E + "FROM_URI", base));
        pump();
        assertFalse(cache.hasItem(base));
        // The cache neither created an entry nor sent broadcasts of its own.
        assertEquals(Collections.emptyList(), sent());
    }
}

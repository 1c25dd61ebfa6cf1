/*
 * Drives three playlist manager intent services under Robolectric and checks the action and STATUS
 * extra of the first broadcast each request sends. Every test loops over MANAGERS and repeats the
 * same scenario for each class, and reaches the static current playlist through reflection on
 * setCurrentPlaylist and getCurrentPlaylist. intent() builds each request from action names made
 * by name(), and run() executes it, optionally after a CANCEL, before reading the broadcasts.
 * Files saved by one request sit in the application's files directory, so later LOAD requests in
 * the same loop read them back. The last test calls PlaylistExpander directly against a local
 * socket to catch a cancel that arrives while a fetch is pending.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix shared by every extra key; unlike actions and broadcasts, it does not change from one
     * manager to another.
     */
    private static final String EXTRA = "com.mivorio.dev598876.app709455.PlaylistManager.extra.";
    /**
     * Every test iterates these three classes, so a behaviour checked here must hold for each of
     * them; they are reached only through reflection and Intent actions.
     */
    private static final Class<?>[] MANAGERS = {
            Audio227898_PlaylistManager.class, Audio227899_PlaylistManager.class, Audio227901_PlaylistManager.class};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Turns the class's simple name underscores into dots: for Audio227898_PlaylistManager, kind
     * "action" and what "LOAD" give
     * com.mivorio.dev598876.app709455.Audio227898.PlaylistManager.action.LOAD.
     */
    private static String name(Class<?> m, String kind, String what) {
        return "com.mivorio.dev598876.app709455." + m.getSimpleName().replace("_", ".") + "." + kind + "." + what;
    }

    /** Calls a manager's static method: no argument when type is null. */
    private static Object call(Class<?> m, String method, Class<?> type, Object arg) throws Exception {
        // Static methods are invoked with a null receiver; getDeclaredMethod matches only methods
        // declared on that class with exactly the given parameter type.
        return type == null ? m.getDeclaredMethod(method).invoke(null) : m.getDeclaredMethod(method, type).invoke(null, arg);
    }

    /**
     * Every request carries FILENAME, which may be null; EXPAND also names the four Audio227901
     * resource arrays whichever manager m is, and asks for a save once expansion completes.
     */
    private Intent intent(Class<?> m, String action, String filename) {
        Intent intent = new Intent(name(m, "action", action)).putExtra(EXTRA + "FILENAME", filename);
        if (action.equals("EXPAND")) {
            intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio227901_track_files)
                    .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio227901_track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio227901_track_descriptions)
                    .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio227901_track_types)
                    .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        }
        return intent;
    }

    /** Runs the intent as the worker does (after a CANCEL if asked); checks its first broadcast. */
    @SuppressWarnings("unchecked")
    private void run(Class<?> m, Intent work, boolean cancelFirst, String broadcast, String status) {
        // create() only runs the service's onCreate; the work intent is processed later by
        // handleIntent.
        IntentServiceController<IntentService> c = Robolectric.buildIntentService((Class<IntentService>) m, work).create();
        if (cancelFirst) {
            // Delivering CANCEL through onStartCommand before the queued work is handled lets the
            // following handleIntent end in a CANCELLED status.
            c.get().onStartCommand(intent(m, "CANCEL", null), 0, 1);
        }
        // Counting broadcasts first means only the first one sent by this request is checked, even
        // when earlier requests in the loop left broadcasts behind.
        int before = shadowOf(app).getBroadcastIntents().size();
        c.handleIntent();
        Intent sent = shadowOf(app).getBroadcastIntents().get(before);
        assertEquals(name(m, "broadcast", broadcast), sent.getAction());
        assertEquals(status, sent.getStringExtra(EXTRA + "STATUS"));
    }

    private void load(Class<?> m, String filename, long maxAge, String broadcast, String status) {
        // MAX_AGE_MILLISECS bounds how old a saved file may be; the age test shows that 0 accepts
        // any timestamp.
        run(m, intent(m, "LOAD", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge), false, broadcast, status);
    }

    /**
     * An empty-source playlist with non-default modes and owner, so tests can tell whether
     * expanding and loading carry these over from the seed.
     */
    private Playlist seed() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expander.ownerClassName = "Owner";
        return expander.build();
    }

    /**
     * Rewrites only the saved JSON's timestamp field, so a load sees a file of chosen age without
     * waiting.
     */
    private void dateFile(File file, long timestamp) throws Exception {
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        FileWriter out = new FileWriter(file);
        out.write(json.put("timestamp", timestamp).toString());
        out.close();
    }

    @Test
    public void expandSaveAndLoadGiveTheExpandedListWithTheSeedsModes() throws Exception {
        for (Class<?> m : MANAGERS) {
            Playlist seed = seed();
            call(m, "setCurrentPlaylist", Playlist.class, seed);
            // EXPAND works on the current playlist, so the seed must be set first; the expanded
            // list then replaces it as current.
            run(m, intent(m, "EXPAND", "list.json"), false, "PLAYLIST_EXPANDED", null);
            Playlist expanded = (Playlist) call(m, "getCurrentPlaylist", null, null);
            // Five tracks from the Audio227901 arrays; the joined string checks a title at index
            // 2, an asset path at 3, a remote type at 4 and the owner copied from the seed.
            assertEquals(5, expanded.size());
            assertEquals("Library Radio|Night Tone audio/tone_a.wav|Remote Sample REMOTE|Owner", expanded.get(2).title + "|"
                    + expanded.get(3).title + " " + expanded.get(3).uri + "|" + expanded.get(4).title + " " + expanded.get(4).type + "|" + expanded.ownerClassName);
            // Expansion keeps the seed's source identity and repeat mode.
            assertTrue(expanded.isSameSource(seed) && expanded.repeatMode == Playlist.RepeatMode.ALL_TRACKS);

            // Moving the current index before saving makes the later isEqualTo pass only if the
            // index round-trips through the file, since isEqualTo notices a different current
            // index.
            expanded.setCurrentIndex(3);
            run(m, intent(m, "SAVE", "list.json"), false, "PLAYLIST_SAVED", null);
            // Clearing the current playlist means the next assertion can only pass on what LOAD
            // read from disk.
            call(m, "setCurrentPlaylist", Playlist.class, null);
            // A one-day max age easily covers a file saved moments ago.
            load(m, "list.json", 86400000L, "PLAYLIST_LOADED", null);
            Playlist loaded = (Playlist) call(m, "getCurrentPlaylist", null, null);
            assertTrue(loaded.isEqualTo(expanded) && loaded.repeatMode == Playlist.RepeatMode.ALL_TRACKS);
        }
    }

    @Test
    public void loadKeepsToTheMaxAgeAndAFileDatedInTheFutureIsStale() throws Exception {
        // Each manager overwrites the same file with its own SAVE before dating it.
        File file = new File(app.getFilesDir(), "aged.json");
        for (Class<?> m : MANAGERS) {
            call(m, "setCurrentPlaylist", Playlist.class, seed());
            run(m, intent(m, "SAVE", "aged.json"), false, "PLAYLIST_SAVED", null);
            long now = System.currentTimeMillis();
            // Dated ten seconds back: a 60000 ms max age accepts it, a 5000 ms one reports STALE.
            dateFile(file, now - 10000);
            load(m, "aged.json", 60000, "PLAYLIST_LOADED", null);
            load(m, "aged.json", 5000, "PLAYLIST_NOT_LOADED", "STALE");
            // An hour in the future counts as stale even under a one-day max age, while a max age
            // of 0 loads it anyway.
            dateFile(file, now + 3600000);
            load(m, "aged.json", 86400000L, "PLAYLIST_NOT_LOADED", "STALE");
            load(m, "aged.json", 0, "PLAYLIST_LOADED", null);
        }
    }

    @Test
    public void missingInputsAndCancelsEndInTheirStatus() throws Exception {
        // Written once before the loop; every manager reads the same malformed file and must
        // report ERROR_LOADING rather than NOT_FOUND.
        new FileWriter(new File(app.getFilesDir(), "broken.json")).append("{not json").close();
        for (Class<?> m : MANAGERS) {
            load(m, "missing.json", 0, "PLAYLIST_NOT_LOADED", "NOT_FOUND");
            load(m, "broken.json", 0, "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
            // A null filename is answered through the ERROR broadcast instead of
            // PLAYLIST_NOT_LOADED.
            load(m, null, 0, "ERROR", "ERROR_LOADING");
            // With no current playlist, both EXPAND and SAVE have nothing to work on and fail with
            // their own status.
            call(m, "setCurrentPlaylist", Playlist.class, null);
            run(m, intent(m, "EXPAND", "x.json"), false, "ERROR", "ERROR_EXPANDING");
            run(m, intent(m, "SAVE", "x.json"), false, "ERROR", "ERROR_SAVING");

            Playlist seed = seed();
            call(m, "setCurrentPlaylist", Playlist.class, seed);
            // A null filename fails the save even when a playlist is present.
            run(m, intent(m, "SAVE", null), false, "ERROR", "ERROR_SAVING");
            run(m, intent(m, "SAVE", "c.json"), false, "PLAYLIST_SAVED", null);
            // The cancel sent ahead of LOAD and of EXPAND makes each end in its CANCELLED status.
            run(m, intent(m, "LOAD", "c.json"), true, "ERROR", "CANCELLED_LOADING");
            run(m, intent(m, "EXPAND", "c.json"), true, "ERROR", "CANCELLED_EXPANDING");
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // The newest broadcast is still the cancel status, so the cancelled EXPAND sent
            // nothing after it, although its intent asks to save after expanding.
            assertEquals("CANCELLED_EXPANDING", sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS"));
            // Identity check: neither cancelled request replaced the seed as the current playlist.
            assertTrue(seed == call(m, "getCurrentPlaylist", null, null));
        }
    }

    @Test
    public void statusChecksReadTheStoredStatus() throws Exception {
        for (Class<?> m : MANAGERS) {
            // Each case pairs a stored STATUS with the expected isLoading, isSaving and
            // isExpanding results: EXPANDING:111 means all three report true, SAVED:000 means none
            // does.
            for (String c : new String[] {"EXPANDING:111", "LOADING:100", "SAVING:010", "SAVED:000"}) {
                String status = c.split(":")[0], got = status + ":";
                // The preferences file is named after the manager's full class name with
                // underscores turned to dots; commit() writes synchronously so the checks see the
                // value.
                app.getSharedPreferences(m.getName().replace("_", "."), 0).edit().putString("STATUS", status).commit();
                for (String check : new String[] {"isLoading", "isSaving", "isExpanding"}) {
                    got += (Boolean) call(m, check, ContextWrapper.class, app) ? "1" : "0";
                }
                assertEquals(c, got);
            }
        }
    }

    @Test
    public void aCancelThatLandsMidExpandDropsTheList() throws Exception {
        // Port 0 lets the system pick a free loopback port; a backlog of 1 is enough for the
        // single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // One track of type playlist pointing at the local server makes build() fetch it over
        // HTTP, which blocks until the test answers.
        expander.setTracks(new String[] {"http://127.0.0.1:" + server.getLocalPort() + "/more.m3u"},
                new String[] {"More"}, new String[] {""}, new String[] {"playlist"});
        // Pre-filled with a non-null playlist so that null afterwards proves build() itself
        // returned null.
        final Playlist[] result = {seed()};
        Thread worker = new Thread() {
            public void run() {
                result[0] = expander.build();
            }
        };
        worker.start();
        // accept() returns once the worker has connected, so isRunning and cancel are checked
        // while the build is waiting on the fetch.
        Socket socket = server.accept();
        assertTrue(expander.isRunning());
        expander.cancel();
        // A valid response is still sent after cancelling, so the null result comes from the
        // cancel and not from a failed fetch.
        socket.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\nhttp://127.0.0.1/a.mp3\r\n".getBytes("UTF-8"));
        socket.close();
        // Bounded wait so a hung worker cannot block the test indefinitely.
        worker.join(10000);
        server.close();
        assertTrue(expander.isCancelled() && result[0] == null);
    }
}

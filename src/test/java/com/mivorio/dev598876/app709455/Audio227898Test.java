/*
 * Drives the Audio227898 screen end to end under Robolectric, always opened through its launcher
 * row. Clicks, menu items and context items exercise the screen, while pump runs the main looper
 * and executes started service intents by hand. service is set only by open(true), and a and
 * controller always point to the latest opened screen. Media durations come from ShadowMediaPlayer
 * entries registered before each test. The static current playlist is cleared after each test.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.media.*;
import android.os.*;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

/** Audio227898, opened from its launcher row: list and manager, playback, modes and share, track info, ringtones. */
@RunWith(RobolectricTestRunner.class)
public class Audio227898Test {
    private static final String LIVE = "http://radio.example.com:8000/nature";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private ActivityController<Audio227898> controller;
    private Audio227898 a;

    @Before
    public void media() {
        // Every file-descriptor source maps to the key "asset", so any asset played through a
        // descriptor gets the 5000 ms entry below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(5000, 0));
        // 8000 ms for the remote track, so the first and second tracks give different seek bar
        // maximums.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.example.com/audio/nature.mp3"), new MediaInfo(8000, 0));
        // AudioCacheService never binds, so every test runs without a cache connection.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
    }

    @After
    public void forgetList() {
        // The current playlist is static and would otherwise carry one test's list into the next.
        Audio227898_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the launcher's Audio227898 row and opens the screen it starts, with or without the playback service. */
    private void open(boolean playback) {
        Activity000 dashboard = Robolectric.buildActivity(Activity000.class).setup().get();
        if (playback) {
            service = Robolectric.buildService(AudioService.class).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        } else {
            // Without a playback connection, service stays null in this mode.
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioService.class));
        }
        // The row index is looked up in the same string array the launcher lists, so the tap finds
        // the row wherever it sits.
        int row = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Audio227898");
        shadowOf((ListView) dashboard.findViewById(android.R.id.list)).performItemClick(row);
        // The screen is built from the intent the tap produced, so it gets the launcher's extras.
        // setup runs it through create, start, resume and visible.
        controller = Robolectric.buildActivity(Audio227898.class, shadowOf(dashboard).getNextStartedActivity()).setup();
        a = controller.get();
        // Idling here delivers the initial list load, so the list is populated when open returns.
        pump(0);
    }

    /** Runs the main looper and the service intents sent; gives the last broadcast. */
    private String pump(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        // Loops until the started-service queue is empty, since handling one intent may start
        // another.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            String name = i.getComponent().getClassName();
            // A name ending in Manager is treated as the playlist manager and anything else as
            // SetRingtoneService. The equals check below still skips names that match neither.
            Class<? extends IntentService> c = name.endsWith("Manager") ? Audio227898_PlaylistManager.class : SetRingtoneService.class;
            if (name.equals(AudioService.class.getName())) {
                // Delivered straight to the existing service instance with start id 1, instead of
                // to a newly built service.
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(c.getName())) {
                Robolectric.buildIntentService(c, i).create().handleIntent();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // getBroadcastIntents holds every broadcast since the test began, so this is the latest
        // overall, not necessarily one sent during this pump. It is null when nothing was ever
        // broadcast.
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        pump(0);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String title(int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // A manual layout with a tall height gives the RecyclerView room to bind holders for the
        // first rows before one is looked up.
        list.layout(0, 0, 480, 2000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.row_title)).getText().toString();
    }

    /** Picks a row's context menu entry: group 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info. */
    private void choose(int group, int position) {
        // The row position travels as the item id and the action as the group id.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        a.onContextItemSelected(item);
    }

    private String menu(int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        Intent sent = shadowOf(a).getNextStartedActivity();
        // An action that starts an activity yields that activity's EXTRA_TEXT. Otherwise this is
        // the latest toast, which may be left over from an earlier step.
        return sent != null ? sent.getStringExtra(Intent.EXTRA_TEXT) : ShadowToast.getTextOfLatestToast();
    }

    /** Rewrites the saved list (org.json writes "/" as "\/"). */
    private File edit(String from, String to) throws Exception {
        File saved = new File(a.getFilesDir(), "Audio227898_playlist.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8"), escaped = from.replace("/", "\\/");
        // The escaped form is replaced when the file holds it, else the plain text, so both URLs
        // and titles match. The replacement is written unescaped, which JSON also reads. edit(x,
        // x) leaves the file unchanged.
        Files.write(saved.toPath(), json.replace(json.contains(escaped) ? escaped : from, to).getBytes("UTF-8"));
        return saved;
    }

    @Test
    public void expandsSavesReloadsAndRefreshesItsList() throws Exception {
        open(false);
        String[] titles = {"Forest Tone", "Nature Walk", "Nature Radio", "Birdsong", "Creek"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], title(i));
        }
        // Refresh expands again under the spinner.
        Menu options = shadowOf(a).getOptionsMenu();
        a.onOptionsItemSelected(options.findItem(R.id.refresh));
        // The action view expands at once and collapses only after pump has run the manager's
        // request and its result has arrived.
        assertTrue(MenuItemCompat.isActionViewExpanded(options.findItem(R.id.refresh)));
        pump(0);
        assertFalse(MenuItemCompat.isActionViewExpanded(options.findItem(R.id.refresh)));

        // The expanded list was saved; leaving saves it again, and the next open loads that file.
        assertTrue(edit("Creek", "Creek").delete());
        controller.pause().stop();
        assertTrue(pump(0).endsWith("PLAYLIST_SAVED"));
        // Changing the saved title proves the next open reads the file instead of rebuilding the
        // list.
        edit("Creek", "Creek at Dawn");
        open(false);
        assertEquals("Creek at Dawn", title(4));
    }

    @Test
    public void playsThroughTheService() {
        open(true);
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);
        assertTrue(service.isPlaying());
        assertEquals("Forest Tone", text(R.id.track_title));
        assertEquals(5000, seekBar.getMax());
        pump(2500);
        // 2500 ms truncates to two whole seconds, so 0:02 and not 0:03.
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(service.isPlaying());
        // Calls the seek bar listener directly with fromUser true, as a drag would.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        pump(0);
        assertEquals(4000, service.getPosition());

        click(R.id.next);
        assertEquals("Nature Walk", text(R.id.track_title));
        assertEquals(8000, seekBar.getMax());

        // A fresh launch while the service plays this list leaves that track playing, even when the
        // saved list reaches the screen before the service connects.
        Audio227898_PlaylistManager manager = Robolectric.buildIntentService(Audio227898_PlaylistManager.class).create().get();
        // The second screen is only created and started here, so its resume comes after its saved
        // list has been delivered by hand below.
        ActivityController<Audio227898> again = Robolectric.buildActivity(Audio227898.class, a.getIntent()).create().start();
        manager.onHandleIntent(shadowOf(app).getNextStartedService());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The receiver gets the manager's latest broadcast before the second screen has connected
        // to the service, the order the comment above describes.
        again.get().new PlaylistManagerReceiver().onReceive(again.get(), sent.get(sent.size() - 1));
        again.postCreate(null).resume().visible();
        pump(0);
        assertTrue(service.isPlaying());
        assertEquals("Nature Walk", service.getCurrentItem().title);
        // click still acts on a, the first screen, which drives the same shared service.
        click(R.id.prev);
        assertEquals("Forest Tone", service.getCurrentItem().title);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump(0);
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleRepeatAndShare() {
        // Without the playback service, the mode toggles are checked through toasts, the options
        // menu and the stored preference.
        open(false);
        click(R.id.indicator_shuffle);
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(a.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        Menu options = shadowOf(a).getOptionsMenu();
        // onPrepareOptionsMenu runs again so the checked states reflect the new modes.
        a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.mivorio.dev598876.app709455.AudioActivity", 0).getString("REPEAT_MODE", null));

        assertEquals(a.getString(R.string.no_current_track), menu(R.id.goto_current_track));
        assertEquals("Listening to " + a.getString(R.string.app_name), menu(R.id.share));
        // Group 4 is share, and row 1 is Nature Walk, whose share text carries its title and URL.
        choose(4, 1);
        assertEquals("Listening to Nature Walk https://www.example.com/audio/nature.mp3",
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Asks for a row's track info; gives the shown dialog's visible texts by id, after closing it. */
    private Map<Integer, String> trackInfo(int position) throws InterruptedException {
        choose(6, position);
        // The lookup finishes off the main thread, so this polls the showingTrackInfo flag up to
        // 500 times at 10 ms intervals, about five seconds, pumping between tries.
        for (int i = 0; i < 500 && !a.showingTrackInfo; i++) {
            Thread.sleep(10);
            pump(0);
        }
        Dialog d = ShadowDialog.getLatestDialog();
        Map<Integer, String> shown = new HashMap<>();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.shoutcast_text, R.id.description_text}) {
            TextView v = d.findViewById(id);
            // Hidden views map to null, so a caller can tell an absent field from an empty one.
            shown.put(id, v.getVisibility() == View.VISIBLE ? v.getText().toString() : null);
        }
        d.cancel();
        pump(0);
        // Robolectric's showDialog prepares only a newly created dialog; Android prepares it on each show.
        a.removeDialog(2);
        return shown;
    }

    @Test
    public void trackInfoForLiveAssetAndMissingTracks() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when the stream URL is
        // rewritten.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // A status page with bitrate 96 and a comma-free title, wrapped in markup that parse
            // strips.
            byte[] body = "<html><body>3,1,9,50,2,96,Birds - Dawn</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Every descriptor-backed source maps to "asset", so any asset that opens reports the
        // artist Forest.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Forest");
        try {
            // The saved list points its live stream at this test's server and Birdsong at a missing asset.
            open(false);
            // The first open only produces the saved file, and the second open reads the rewritten
            // one.
            edit(LIVE, "http://127.0.0.1:" + server.getAddress().getPort() + "/nature");
            edit("audio/tone_a.wav", "audio/missing.wav");
            open(false);

            String nl = System.getProperty("line.separator");
            // Row 2 is the live stream, whose title text joins the row name and the page's song
            // title with a blank line between.
            Map<Integer, String> live = trackInfo(2);
            assertEquals("Nature Radio" + nl + nl + "Birds - Dawn", live.get(R.id.title_text));
            assertTrue(live.get(R.id.shoutcast_text).endsWith(a.getString(R.string.metadata_bitrate, 96)));
            Map<Integer, String> asset = trackInfo(0);
            assertEquals("Forest|A soft tone that ships with the app", asset.get(R.id.artist_text) + "|" + asset.get(R.id.description_text));
            // Row 3 now names a missing asset, so only its row title is shown and no artist.
            Map<Integer, String> missing = trackInfo(3);
            assertEquals("Birdsong", missing.get(R.id.title_text));
            assertNull(missing.get(R.id.artist_text));

            // With no track picked the progress dialog closes with a toast.
            a.showDialog(3);
            pump(0);
            assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

            // Recreated while an asset lookup is pending and the list still loads, the screen looks it up again.
            a.pendingTrackItem = new AudioItem("audio/tone_a.wav", "Forest Tone", "", AudioItem.Type.ASSET);
            app.getSharedPreferences(Audio227898.class.getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
            // recreate replaces the activity, so a is fetched again from the controller.
            controller.recreate();
            a = controller.get();
            a.showDialog(3);
            for (int i = 0; i < 500 && !a.showingTrackInfo; i++) {
                Thread.sleep(10);
                pump(0);
            }
            assertEquals("Forest", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop(0);
        }
    }

    @Test
    public void setsRingtoneNotificationAndAlarm() {
        // The ringtone path runs here with mounted storage and the write permission granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(false);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int k = 0; k < 3; k++) {
            // Groups 1 to 3 line up with types[k]. Each pass must end with the RINGTONE_SET
            // broadcast and a default URI for that type.
            choose(k + 1, 0);
            assertEquals("com.mivorio.dev598876.app709455.SetRingtoneService.RINGTONE_SET", pump(0));
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, types[k]));
        }
        // Row 2 is the live stream, which is refused with a toast.
        choose(1, 2);
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    }
}

/*
 * Checks AudioService's playback rules under Robolectric's ShadowMediaPlayer, together with
 * SoundboardService and the STATE_CHANGED receiver. Every bundled asset file maps to the single
 * data source "asset", which plays for 5 s; URL plays for 8 s, and SLOW plays for 8 s after a 1 s
 * preparation. list sets a playlist on the service, send delivers an action intent with a track
 * index and runs the main looper, and assertPlays checks the state, the index and whether the
 * player is really running. Tests go from one state to the next, so the order of steps inside each
 * test matters.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import com.mivorio.dev598876.app709455.AudioService.PlayerState;
import com.mivorio.dev598876.app709455.Playlist.RepeatMode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's rules, SoundboardService by intent, and the STATE_CHANGED receiver. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * A remote track that is known to ShadowMediaPlayer and prepares at once.
     */
    private static final String URL = "https://www.example.com/audio/sample.mp3";
    /**
     * A remote track with a 1000 ms preparation delay, so the service stays in Preparing for that
     * long.
     */
    private static final String SLOW = "https://www.example.com/audio/slow.mp3";
    private static final String A = "audio/tone_a.wav";
    /**
     * Not final: the soundboard test swaps in SoundboardService's own action prefix.
     */
    private String actions = "com.mivorio.dev598876.app709455.audio.action.";
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /**
     * Lets tests decide whether the next audio focus request is granted and reach the focus
     * listener.
     */
    private final ShadowAudioManager audio = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class));

    @Before
    public void media() {
        // Every asset file descriptor becomes the same data source, so one MediaInfo covers all
        // bundled files.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo takes a duration and a preparation delay in milliseconds: here 5000 and 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(5000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new MediaInfo(8000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SLOW), new MediaInfo(8000, 1000));
        start(AudioService.class);
    }

    private void start(Class<? extends AudioService> type) {
        controller = Robolectric.buildService(type).create();
        service = controller.get();
    }

    private void list(RepeatMode repeat, String... files) {
        List<AudioItem> items = new ArrayList<AudioItem>();
        for (String file : files) {
            // Titles follow list position (T0, T1, ...), and the item type depends only on an
            // "http" prefix.
            items.add(new AudioItem(file, "T" + items.size(), "", file.startsWith("http") ? AudioItem.Type.REMOTE : AudioItem.Type.ASSET));
        }
        Playlist playlist = new Playlist("id", "name", items);
        playlist.repeatMode = repeat;
        service.setPlaylist(playlist);
    }

    private void send(String action, int trackIndex) {
        // Every action carries TRACK_INDEX; actions sent without an index use -1.
        controller.withIntent(new Intent(actions + action).putExtra("com.mivorio.dev598876.app709455.extra.TRACK_INDEX", trackIndex)).startCommand(0, 1);
        // Runs the work the command posted, such as preparation callbacks and broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(String action) {
        send(action, -1);
    }

    private static String notice(int id) {
        Notification n = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(id);
        // null means no notification is currently shown under that id.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    private static void idleFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertPlays(PlayerState state, int index, boolean started) {
        assertEquals(state, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        // State and player can disagree, for example when focus was refused, so the player is
        // checked on its own.
        assertEquals(started, service.player != null && service.player.isPlaying());
    }

    @Test
    public void actionsInEachState() {
        list(RepeatMode.OFF, A, URL, "audio/tone_b.wav");
        send("PAUSE");
        send("STOP");
        // PAUSE and STOP with nothing started leave the service stopped, with no current track.
        assertPlays(PlayerState.Stopped, -1, false);

        send("PLAY", 1);
        // The remote track plays, shows its title in notification 3 and runs in the foreground
        // under that id.
        assertPlays(PlayerState.Playing, 1, true);
        assertTrue(service.isStreaming());
        assertEquals("T1", notice(3));
        assertEquals(3, shadowOf(service).getLastForegroundNotificationId());
        idleFor(2000);
        send("PLAY", 1);
        // Playing the track that is already current goes on from the reached position instead of
        // starting over.
        assertTrue(service.getPosition() >= 2000);

        send("PAUSE");
        send("PAUSE_IF_PLAYING");
        // PAUSE_IF_PLAYING on a paused track changes nothing.
        assertPlays(PlayerState.Paused, 1, false);
        send("PLAY_IF_PAUSED");
        assertPlays(PlayerState.Playing, 1, true);
        send("PAUSE");
        send("PAUSE");
        // PAUSE toggles: a second PAUSE resumes playback.
        assertPlays(PlayerState.Playing, 1, true);

        send("SKIP");
        assertFalse(service.isStreaming());
        // With repeat off, a SKIP from the last track stays on track 2 and keeps it playing.
        send("SKIP");
        assertPlays(PlayerState.Playing, 2, true);
        send("REWIND");
        send("REWIND");
        // Each REWIND steps back one track, from 2 to 1 to 0.
        assertPlays(PlayerState.Playing, 0, true);

        send("STOP");
        send("PLAY_IF_PAUSED");
        // PLAY_IF_PAUSED does nothing while stopped; the index stays at the last track.
        assertPlays(PlayerState.Stopped, 0, false);
        assertEquals("", service.getNowPlayingText());
        // Stopping removes the playback notification.
        assertNull(notice(3));

        // Pausing while preparing keeps the prepared track paused.
        list(RepeatMode.OFF, SLOW);
        send("PLAY", 0);
        assertEquals(PlayerState.Preparing, service.getState());
        send("PAUSE");
        idleFor(1000);
        // Once preparation ends after 1000 ms, the track is ready but stays paused.
        assertPlays(PlayerState.Paused, 0, false);
        assertTrue(service.isPrepared());

        // A track that cannot be opened stops with an ERROR broadcast and an error notification.
        list(RepeatMode.OFF, "audio/missing.wav");
        send("PLAY", 0);
        assertPlays(PlayerState.Stopped, 0, false);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        String message = RuntimeEnvironment.getApplication().getString(R.string.audio_error_playing, "T0");
        assertEquals(message, sent.get(sent.size() - 1).getStringExtra("com.mivorio.dev598876.app709455.extra.ERROR_MESSAGE"));
        // The same formatted message goes into the last broadcast's ERROR_MESSAGE and into
        // notification 4.
        assertEquals(message, notice(4));
    }

    @Test
    public void refusedFocusHoldsThePlayerUntilARefreshGetsIt() {
        list(RepeatMode.OFF, A);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", 0);
        // With focus refused the state is already Playing but the player is not started.
        assertPlays(PlayerState.Playing, 0, false);
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY", 0);
        // A later PLAY with focus granted starts the held player.
        assertPlays(PlayerState.Playing, 0, true);

        // A transient loss holds the player and the gain resumes it; a lasting loss pauses.
        AudioManager.OnAudioFocusChangeListener listener = audio.getLastAudioFocusRequest().listener;
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertPlays(PlayerState.Playing, 0, false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlays(PlayerState.Playing, 0, true);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPlays(PlayerState.Paused, 0, false);
    }

    @Test
    public void trackEndFollowsTheRepeatMode() {
        list(RepeatMode.ONE_TRACK, A, A);
        send("PLAY", 0);
        AudioService.ManagedMediaPlayer first = service.player;
        // 5100 ms passes the 5000 ms track end with a margin.
        idleFor(5100);
        assertPlays(PlayerState.Playing, 0, true);
        // ONE_TRACK replays the same index with a new player object.
        assertFalse(first == service.player);

        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send("PLAY", 1);
        idleFor(5100);
        // ALL_TRACKS wraps from the last track back to 0.
        assertPlays(PlayerState.Playing, 0, true);

        service.setRepeatMode(RepeatMode.OFF);
        send("PLAY", 1);
        idleFor(5100);
        // With repeat off, the end of the last track stops the service and keeps its index.
        assertPlays(PlayerState.Stopped, 1, false);
    }

    @Test
    public void soundboardServiceRunsItsActions() {
        // Replaces the AudioService built in media with a SoundboardService.
        start(SoundboardService.class);
        actions = "com.mivorio.dev598876.app709455.soundboard.action.";
        // The URL action takes the track from the intent's data Uri, not from a playlist.
        controller.withIntent(new Intent(actions + "URL", Uri.parse(URL))).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertPlays(PlayerState.Playing, 0, true);
        // SoundboardService posts under notification id 1, with the URL and "(playing)".
        assertEquals(URL + " (playing)", notice(1));

        idleFor(3000);
        send("PLAY");
        // Here PLAY starts the track over, after 3 s had already played.
        assertTrue(service.getPosition() < 1000);
        send("PAUSE");
        assertPlays(PlayerState.Paused, 0, false);
        send("PLAY_IF_PAUSED");
        assertPlays(PlayerState.Playing, 0, true);
        send("PAUSE_IF_PLAYING");
        send("SKIP");
        send("REWIND");
        // SKIP and REWIND on the single track leave it paused at index 0.
        assertPlays(PlayerState.Paused, 0, false);
        send("STOP");
        assertPlays(PlayerState.Stopped, 0, false);
    }

    @Test
    public void stateReceiverStoresTheItemOfTheFirstPauseAfterACaptureRequest() {
        list(RepeatMode.OFF, A, URL);
        // A static flag that asks the receiver to store the item of the next pause.
        InterstitialHelperBase.capturePending = true;
        send("PLAY", 0);
        // Starting playback alone does not answer the request.
        assertTrue(InterstitialHelperBase.capturePending);
        send("PAUSE");
        send("PLAY", 1);
        send("PAUSE");
        assertFalse(InterstitialHelperBase.capturePending);
        // The first pause stored T0 and cleared the flag, so the later pause of T1 left it as it
        // was.
        assertEquals("T0", InterstitialHelperBase.currentItem.title);
    }
}

/*
 * Drives two playback screens opened from dashboard rows against one AudioService created per
 * test. open registers that service's binder, makes AudioCacheService unbindable, clicks a row,
 * builds the started screen and delivers the intents it started. pump routes playlist-manager
 * intents to a fresh Audio227901_PlaylistManager and playback intents to the service's
 * onStartCommand, running the main looper between them. playsAndControls is one shared script
 * whose later steps depend on the state left by earlier ones: track position, current track, stop
 * and error.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

/** The screens' playback controls, from the launcher, against a running AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private AudioService service;
    private Application app;

    @Before
    public void media() {
        // Every bundled asset is a 5 s track; remote files last 8 s; the live streams fail after 1 s.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset"), new MediaInfo(5000, 0));
        for (String file : new String[] {"sample", "library", "remote_b"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://www.example.com/audio/" + file + ".mp3"), new MediaInfo(8000, 0));
        }
        // A live stream has no known duration and raises a media error 1000 ms after it starts.
        MediaInfo live = new MediaInfo(-1, 0);
        live.scheduleErrorAtOffset(1000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/live"), live);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://radio.example.com:8000/library"), live);
    }

    private Activity open(int row, Class<? extends Activity> screen) {
        Activity000 dashboard = Robolectric.buildActivity(Activity000.class).setup().get();
        app = dashboard.getApplication();
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        // Binding the cache service fails, so the screens play without it.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        shadowOf((ListView) dashboard.findViewById(android.R.id.list)).performItemClick(row);
        // The screen is built from the intent the row started, so it gets that intent's extras.
        Activity a = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup().get();
        // Delivers the playlist and play intents the screen started while being set up.
        pump();
        return a;
    }

    /** Delivers the started service intents (playlist manager, playback) and runs the main looper. */
    private void pump() {
        // Runs first so that work posted before any intent was started is handled too.
        shadowOf(Looper.getMainLooper()).idle();
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            // Each playlist-manager intent gets a new IntentService instance, handled
            // synchronously.
            if (i.getComponent().getClassName().endsWith("Audio227901_PlaylistManager")) {
                Robolectric.buildIntentService(Audio227901_PlaylistManager.class, i).create().handleIntent();
            } else if (i.getComponent().getClassName().equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
            // Handling an intent can start more services, which the loop picks up before it ends.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Launches the screen afresh; a saved list reaches it before the service connects, as it may on a device. */
    private void reopen(Activity a) {
        Audio227901_PlaylistManager manager = Robolectric.buildIntentService(Audio227901_PlaylistManager.class).create().get();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(a.getClass(), a.getIntent()).create().start();
        if (c.get() instanceof Audio227901) {
            // Handles the playlist request the new screen started, then hands it the broadcast
            // that was sent last, before postCreate and resume connect the service.
            manager.onHandleIntent(shadowOf(app).getNextStartedService());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            ((Audio227901) c.get()).new PlaylistManagerReceiver().onReceive(c.get(), sent.get(sent.size() - 1));
        }
        // The service connects only from here on, after the screen already holds the saved list.
        c.postCreate(null).resume().visible();
        pump();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        pump();
    }

    private void tapRow(Activity a, int row) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // Measuring and laying out at 480 by 2000 creates the view holders; without it
        // findViewHolderForAdapterPosition would give null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        pump();
    }

    private void wait(int millis) {
        // Advances the main looper's clock, which moves the shadow player's position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private void playsAndControls(Activity a, String[] titles) {
        SeekBar seekBar = (SeekBar) a.findViewById(R.id.seekbar);

        // The first track starts on opening: title, pause button, seek bar range, moving time.
        assertTrue(service.isPlaying());
        assertEquals(titles[0], text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
        assertTrue(seekBar.isEnabled());
        // The seek bar's maximum is the track duration in milliseconds, 5000 for an asset.
        assertEquals(5000, seekBar.getMax());
        wait(2500);
        // After 2500 ms the elapsed time shows whole seconds only.
        assertEquals("0:02", text(a, R.id.time_current));

        // Pause blinks the elapsed time; play resumes.
        click(a, R.id.pause);
        // Pausing is checked on the service as well as on the buttons.
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Half a second into the pause the elapsed time is hidden, which is the blink.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.time_current).getVisibility());
        click(a, R.id.play);
        assertTrue(service.isPlaying());

        // Dragging the seek bar seeks.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        // The change is marked as coming from the user, so the screen seeks the service to 4000
        // ms.
        pump();
        assertEquals(4000, service.getPosition());

        // Next and prev change the track in the service.
        click(a, R.id.next);
        // Runs the work posted by the track change before the checks below.
        wait(0);
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(a, R.id.track_title));
        // The second track is remote, so the seek bar's range grows to 8000.
        assertEquals(8000, seekBar.getMax());
        click(a, R.id.prev);
        wait(0);
        assertEquals(titles[0], service.getCurrentItem().title);

        // At its end a track moves on.
        wait(5000);
        // Prev started the first track from its start, so 5000 ms later it ends and playback moves
        // on to the second.
        assertEquals(titles[1], service.getCurrentItem().title);

        // A fresh launch while the service plays this list leaves that track playing.
        reopen(a);
        assertTrue(service.isPlaying());
        // Reopening does not restart the list; the second track is still playing.
        assertEquals(titles[1], service.getCurrentItem().title);

        // The menu's stop item stops playback and resets the controls.
        tapRow(a, 0);
        // Tapping the first row plays its track again before the stop.
        assertTrue(service.isPlaying());
        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        pump();
        assertTrue(service.isStopped());
        assertEquals("", text(a, R.id.track_title));
        assertEquals(0, seekBar.getProgress());
        // Stop clears the title and puts the seek bar and time back to zero.
        assertEquals("0:00", text(a, R.id.time_current));

        // A media error reaches the title.
        tapRow(a, 2);
        // The third row is a live stream whose error comes at 1000 ms, so 1500 ms is past it.
        wait(1500);
        assertTrue(service.isStopped());
        // The error message names the failed track in the title view.
        assertEquals(a.getString(R.string.audio_error_playing, titles[2]), text(a, R.id.track_title));
    }

    @Test
    public void soundsScreenPlaysThroughTheService() {
        // Titles of the first three tracks of the first dashboard row, in list order.
        playsAndControls(open(0, Audio227899.class), new String[] {"Morning Tone", "Sample Song", "Example Radio"});
    }

    @Test
    public void libraryScreenPlaysThroughTheService() {
        // This screen has five tracks; the script uses only the first three.
        playsAndControls(open(1, Audio227901.class),
                new String[] {"Evening Tone", "Library Song", "Library Radio", "Night Tone", "Remote Sample"});
    }
}

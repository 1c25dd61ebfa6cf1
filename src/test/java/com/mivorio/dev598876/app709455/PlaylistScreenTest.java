/*
 * Exercises the two playlist screens opened from the Activity000 launcher list, Audio227899 from
 * row 0 and Audio227901 from row 1, under Robolectric. open() starts a screen from the launcher
 * with the playback and cache services made unbindable, then runManagers() executes queued
 * Audio227901_PlaylistManager requests and idles the main looper so the screen receives their
 * broadcasts. The remaining helpers lay the RecyclerView out at fixed sizes to read rows, scroll
 * position and context menus, and listControls checks one list end to end: titles, sharing, prev
 * and next, the long-press menu, the shuffle and repeat indicators and the options menu. The tests
 * then check that the scroll position survives reopening and that a screen whose manager reports
 * LOADING refuses navigation.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {
    /** Opens launcher row `row` with no playback or cache service connecting; runs the manager intents it sends. */
    private ActivityController<? extends Activity> open(int row, Class<? extends Activity> screen) {
        // setup() takes the launcher through create, start and resume so its list is filled before
        // the click.
        Activity000 dashboard = Robolectric.buildActivity(Activity000.class).setup().get();
        // Unbindable services make bind attempts fail, so no playback or cache service connects
        // during the test.
        shadowOf(dashboard.getApplication()).declareComponentUnbindable(new ComponentName(dashboard, AudioService.class));
        shadowOf(dashboard.getApplication()).declareComponentUnbindable(new ComponentName(dashboard, AudioCacheService.class));
        // The click makes the launcher start the screen; its started intent is reused to build
        // that screen so it gets the same extras.
        shadowOf((ListView) dashboard.findViewById(android.R.id.list)).performItemClick(row);
        ActivityController<? extends Activity> c = Robolectric.buildActivity(screen, shadowOf(dashboard).getNextStartedActivity()).setup();
        // Must run after setup, once the screen has queued its manager requests; until then the
        // screen has no playlist.
        runManagers(c.get());
        return c;
    }

    private void runManagers(Activity a) {
        // Drains every started service intent; only Audio227901_PlaylistManager requests are
        // executed, the rest are just dequeued.
        for (Intent i; (i = shadowOf(a.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().endsWith("Audio227901_PlaylistManager")) {
                Robolectric.buildIntentService(Audio227901_PlaylistManager.class, i).create().handleIntent();
                // Idling delivers the manager's broadcasts to the screen before the next request
                // runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    private static RecyclerView.ViewHolder row(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // View holders exist only after layout, so a tall 480 by 2000 layout binds every row
        // before one is looked up; a row outside the laid-out area would give null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position);
    }

    /** Scrolls row `position` (if >= 0) to the top of a short list; returns its first full row. */
    private static int firstRow(Activity a, int position) {
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        if (position >= 0) layout.scrollToPositionWithOffset(position, 0);
        list.measure(0, 0);
        // A 200-pixel height makes the list shorter than its rows, so the first fully visible
        // position reflects the scroll offset instead of always being 0; a negative position
        // leaves the current scroll untouched.
        list.layout(0, 0, 480, 200);
        return layout.findFirstCompletelyVisibleItemPosition();
    }

    /** Row `position`'s context menu entries after a long press. */
    private static String contextMenu(Activity a, int position) {
        row(a, position).itemView.performLongClick();
        // The long press must show an AlertDialog whose list holds the menu entries; each is
        // joined with a trailing semicolon.
        ListAdapter items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        String s = "";
        for (int i = 0; i < items.getCount(); i++) s += items.getItem(i) + ";";
        return s;
    }

    /** While its manager loads, a screen has no playlist. */
    private void noPlaylist(int row, Class<? extends Activity> screen) {
        // Storing LOADING in the preferences read by the screen's manager, before opening, makes
        // the screen treat its playlist as still loading, so prev and next show the no-playlist
        // toast.
        RuntimeEnvironment.getApplication().getSharedPreferences(screen.getName() + ".PlaylistManager", 0).edit().putString("STATUS", "LOADING").commit();
        Activity a = open(row, screen).get();
        click(a, R.id.prev, R.string.error_no_playlist);
        // Resetting the toast makes the second check prove that next showed its own toast rather
        // than the one left by prev.
        ShadowToast.reset();
        click(a, R.id.next, R.string.error_no_playlist);
    }

    private static String menu(Activity a, int id) {
        a.onOptionsItemSelected(new RoboMenuItem(id));
        Intent sent = shadowOf(a).getNextStartedActivity();
        // Options that start an activity are read from its EXTRA_TEXT; options that start nothing
        // are read from the latest toast.
        return sent != null ? sent.getStringExtra(Intent.EXTRA_TEXT) : ShadowToast.getTextOfLatestToast();
    }

    private static void click(Activity a, int id, int toast) {
        a.findViewById(id).performClick();
        assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    private void listControls(Activity a, String... titles) {
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) row(a, i).itemView.findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(titles.length, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Nothing has been played yet, so the share text names only the app.
        assertEquals("Listening to " + a.getString(R.string.app_name), menu(a, R.id.share));

        // The list starts before its first track, as PlaylistTest shows, so next, next, prev goes
        // to rows 0, 1 and back to 0, which is then marked activated.
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.next).performClick();
        a.findViewById(R.id.prev).performClick();
        assertTrue(row(a, 0).itemView.isActivated());
        AudioItem first = ((PlaylistAdapter) ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter()).getItem(0);
        // Album and year set on the current item appear in parentheses in the share text.
        first.album = "Live";
        first.year = "1999";
        assertEquals("Listening to " + titles[0] + " (Live, 1999)", menu(a, R.id.share));
        // Item id 1 in group 4 picks the share entry of row 1's context menu; its text carries
        // that track's remote file.
        RoboMenuItem rowShare = new RoboMenuItem(1);
        rowShare.setGroupId(4);
        a.onContextItemSelected(rowShare);
        // Three titles means the sounds screen, whose second track's file differs from the library
        // screen's.
        assertEquals("Listening to " + titles[1] + " https://www.example.com/audio/" + (titles.length == 3 ? "sample.mp3" : "library.mp3"),
                shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        String entries = "Track info;Set as ringtone;Set as notification sound;Set as alarm sound;Share;";
        assertEquals(entries, contextMenu(a, 1));
        // With no phone radio the ringtone entry is dropped from the context menu.
        shadowOf(a.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(entries.replace("Set as ringtone;", ""), contextMenu(a, 1));

        // Shuffle toggles on and off, while repeat cycles through one track, all tracks and off;
        // each tap is checked by its toast.
        click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_on);
        click(a, R.id.indicator_repeat, R.string.repeating_current_song);
        click(a, R.id.indicator_repeat, R.string.repeating_all_songs);
        click(a, R.id.indicator_repeat, R.string.repeat_is_off);
        click(a, R.id.indicator_shuffle, R.string.audio_shuffle_is_off);
        // Choices from the options menu must show as checked after onPrepareOptionsMenu, and the
        // repeat mode is persisted in AudioActivity's preferences.
        menu(a, R.id.repeat_mode_all);
        menu(a, R.id.shuffle_mode_on);
        Menu options = shadowOf(a).getOptionsMenu();
        a.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked() && options.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals("ALL_TRACKS", a.getSharedPreferences("com.mivorio.dev598876.app709455.AudioActivity", 0).getString("REPEAT_MODE", null));
        // This menu action starts no activity and answers with the no-current-track toast.
        assertEquals(a.getString(R.string.no_current_track), menu(a, R.id.goto_current_track));
    }

    @Test
    public void soundsScreenShowsAndDrivesItsList() {
        ActivityController<? extends Activity> c = open(0, Audio227899.class);
        listControls(c.get(), "Morning Tone", "Sample Song", "Example Radio");
        // Scrolls to row 1 so the pause below has a position to store.
        assertEquals(1, firstRow(c.get(), 1));
        // After pausing, a fresh open of the same screen comes back scrolled to row 1.
        c.pause();
        assertEquals(1, firstRow(open(0, Audio227899.class).get(), -1));
        noPlaylist(0, Audio227899.class);
    }

    @Test
    public void libraryScreenExpandsSavesReloadsAndRefreshesItsList() {
        ActivityController<? extends Activity> c = open(1, Audio227901.class);
        Activity a = c.get();
        File saved = new File(a.getFilesDir(), "Audio227901_playlist.json");
        // The expansion run on opening leaves the saved file behind.
        assertTrue(saved.exists());
        listControls(a, "Evening Tone", "Library Song", "Library Radio", "Night Tone", "Remote Sample");

        // Refresh expands again under the spinner; an expand error stops it.
        Menu options = shadowOf(a).getOptionsMenu();
        assertFalse(MenuItemCompat.isActionViewExpanded(options.findItem(R.id.refresh)));
        // Refresh expands its action view as a spinner while the request is pending.
        a.onOptionsItemSelected(options.findItem(R.id.refresh));
        assertTrue(MenuItemCompat.isActionViewExpanded(options.findItem(R.id.refresh)));
        // Clearing the manager's playlist makes the queued refresh expand fail, and the error
        // broadcast collapses the spinner again.
        Audio227901_PlaylistManager.setCurrentPlaylist(null);
        runManagers(a);
        assertFalse(MenuItemCompat.isActionViewExpanded(options.findItem(R.id.refresh)));

        // Leaving saves the list; an open within a day loads it instead of expanding.
        saved.delete();
        // The file was just deleted, so its reappearance proves leaving the screen wrote it; row 3
        // is scrolled to the top first so the position is stored too.
        assertEquals(3, firstRow(a, 3));
        // pause then stop queue a save request, which runManagers carries out.
        c.pause().stop();
        runManagers(a);
        assertTrue(saved.exists());
        // Reopening within a day loads the file just saved instead of expanding, keeping scroll
        // position 3, all five rows and row 0 as the activated one.
        Activity again = open(1, Audio227901.class).get();
        assertEquals(3, firstRow(again, -1));
        assertEquals("Remote Sample", ((TextView) row(again, 4).itemView.findViewById(R.id.row_title)).getText().toString());
        assertTrue(row(again, 0).itemView.isActivated());
        noPlaylist(1, Audio227901.class);
    }
}

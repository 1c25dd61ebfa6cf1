/*
 * Checks the launcher dashboard and the navigation between it and the screens it lists. Before
 * each test an AudioService is created and its binder is registered for bindService, so screens
 * that bind to playback connect to it. One test opens a screen from a dashboard row and checks the
 * store row, which starts no activity of its own. The other checks the up button of a listed
 * screen.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    private AudioService service;

    @Before
    public void bindPlaybackService() {
        // The screens bind the playback service; Android hands them its binder.
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bindService call for AudioService now returns this instance's binder.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, AudioService.class), service.onBind(null));
    }

    @Test
    public void launcherListsSectionsAndItsRowsOpenThem() {
        Activity000 dashboard = Robolectric.buildActivity(Activity000.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Radio & Tones", list.getAdapter().getItem(0));
        assertEquals("Sound Library", list.getAdapter().getItem(1));
        assertEquals("Rate this app", list.getAdapter().getItem(2));
        assertEquals("Nature Sounds", list.getAdapter().getItem(3));
        // The dashboard is the top screen, so its toolbar shows no up arrow.
        assertEquals(0, dashboard.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        shadowOf(list).performItemClick(0);
        Intent started = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(Audio227899.class.getName(), started.getComponent().getClassName());
        Audio227899 screen = Robolectric.buildActivity(Audio227899.class, started).setup().get();
        // The screen's title is the text of the row that opened it.
        assertEquals("Radio & Tones", screen.getSupportActionBar().getTitle());

        // The store row is no activity: Market175391 runs, and with no store on this device it says so.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(list).performItemClick(2);
        // No activity started, because no store or browser handler is installed.
        assertNull(shadowOf(dashboard).getNextStartedActivity());
        assertEquals("Unable to open the store page", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upLeadsFromAListedScreenBackToTheDashboard() {
        Audio227901 screen = Robolectric.buildActivity(Audio227901.class).setup().get();
        // The dashboard lists the screen, so the toolbar offers up.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Activity000.class.getName(), up.getComponent().getClassName());
        // Up returns to the existing dashboard: CLEAR_TOP is set and this screen finishes.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}

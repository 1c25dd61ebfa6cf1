/*
 * Robolectric tests that boot the application named in the manifest and check what its startup
 * leaves behind. They cover the static references in MivorioApplication, FlurryAgent and
 * EventManager, and Glide's decode format, read by reflection. They also host a preferences
 * fragment in an AppCompatActivity themed with the app theme.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** App start through the manifest's application, its Glide module and the preferences fragment. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void manifestApplicationStartsBusSingletonsAnalyticsAndAds() {
        Application app = RuntimeEnvironment.getApplication();
        // RuntimeEnvironment.getApplication() is the instance built from the manifest, so this
        // also proves the manifest names MivorioApplication.
        assertTrue(app instanceof MivorioApplication);
        assertSame(app, MivorioApplication.appContext);
        // The analytics stand-in got the listener, the builder's settings and the key.
        assertTrue(FlurryAgent.listener instanceof FlurryEventListener);
        // Each of these static fields holds a value the application's startup passed in, so each
        // assertion pins one builder setting.
        assertEquals("5.0.10", FlurryAgent.versionName);
        assertFalse(FlurryAgent.logEnabled);
        assertEquals(2, FlurryAgent.logLevel);
        assertSame(app, FlurryAgent.context);
        assertEquals("YOUR_FLURRY_API_KEY", FlurryAgent.apiKey);
        // EventManager is created after AdLoader.load(), so onCreate ran to its end.
        assertNotNull(EventManager.Holder.INSTANCE);
    }

    @Test
    public void glideForThisAppDecodesArgb8888() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private field of Glide and is read through reflection. Renaming it
        // makes getDeclaredField throw NoSuchFieldException.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void preferencesFragmentOpensInActivityOfAppTheme() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set before setup(), so it is already in force when onCreate builds the
        // window.
        controller.get().setTheme(R.style.AppTheme);
        AppCompatActivity activity = controller.setup().get();
        MivorioPreferencesFragment fragment = new MivorioPreferencesFragment();
        // commitNow runs the transaction synchronously, so the fragment is resumed and has its
        // list view when the assertions run.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(fragment.isResumed());
        assertNotNull(fragment.getListView());
    }
}

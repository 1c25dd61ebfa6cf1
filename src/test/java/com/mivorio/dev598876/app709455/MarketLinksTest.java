/*
 * Checks how Market175391 picks a store link through MarketLinks, depending on which app can open
 * each URL and on the build's "market" metadata. checkActivities makes a start fail unless
 * installHandler registered a handler for that exact URL. row taps the dashboard's store row, and
 * run starts Market175391 directly with another sublink resource. Both return the URL of the
 * activity that was started, or null. setting writes the package's meta-data to choose the Amazon
 * or alternate branch.
 */
package com.mivorio.dev598876.app709455;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/** Market175391's store branches through MarketLinks, from the launcher's dashboard row. */
@RunWith(RobolectricTestRunner.class)
public class MarketLinksTest {
    private static final String PKG = "com.mivorio.dev598876.app709455";
    /**
     * Built per test instance, so each test gets a fresh dashboard.
     */
    private final Activity000 activity = Robolectric.setupActivity(Activity000.class);

    @Before
    public void startFailsWhereNoAppOpensTheIntent() {
        // Without this, every start would look successful and the fallback branches would never
        // run.
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    @Test
    public void playStoreAppThenWebPageThenToast() {
        // No app opens either URL: the toast.
        assertNull(row());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());

        // A browser only: the Play web page for each kind of sublink.
        installHandler("http://play.google.com/store/apps/details?id=" + PKG);
        // With only a browser able to open it, the web details page is started.
        assertEquals("http://play.google.com/store/apps/details?id=" + PKG, row());
        installHandler("http://play.google.com/store/apps/developer?id=Mivorio");
        // Each sublink kind keeps its own URL shape: developer links and search use http, while
        // "dev?id=" uses https.
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio", run("developer?id=Mivorio"));
        installHandler("https://play.google.com/store/apps/dev?id=123");
        assertEquals("https://play.google.com/store/apps/dev?id=123", run("dev?id=123"));
        installHandler("http://play.google.com/store/search?q=mivorio");
        assertEquals("http://play.google.com/store/search?q=mivorio", run("search?q=mivorio"));

        // A store app: the market:// URL.
        installHandler("market://details?id=" + PKG);
        assertEquals("market://details?id=" + PKG, row());
    }

    @Test
    public void amazonBuildOpensAmznUrlOrToastsWithoutPackage() {
        setting("market", "amazon");
        installHandler("http://www.amazon.com/gp/mas/dl/" + PKG);
        // The Amazon build falls back to the web URL with the package name appended.
        assertEquals("http://www.amazon.com/gp/mas/dl/" + PKG, row());
        installHandler("amzn://apps/" + PKG);
        assertEquals("amzn://apps/" + PKG, row());

        ShadowToast.reset();
        run("developer?id=Mivorio");
        // A sublink without a package id opens nothing here and shows the toast.
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void alternateBuildOpensItsStoreOrNothingWhenItHasNoUrl() {
        setting("market", "alternate");
        assertNull(row());
        // With no alternate URL set, nothing starts and no toast is shown.
        assertEquals(0, ShadowToast.shownToastCount());

        setting("alternate_market_url", "https://store.example.com/app/");
        installHandler("https://store.example.com/app/" + PKG);
        // The alternate store URL gets the package name appended.
        assertEquals("https://store.example.com/app/" + PKG, row());
    }

    @Test
    public void extractPackageNameReadsTheIdOfDetailsSublinks() {
        assertEquals(PKG, MarketLinks.extractPackageName("details?id=" + PKG));
        // The id is found among other parameters and ends at the next "&".
        assertEquals(PKG, MarketLinks.extractPackageName("details?hl=en&id=" + PKG + "&x=1"));
        assertEquals("", MarketLinks.extractPackageName("details?hl=en"));
        assertEquals("", MarketLinks.extractPackageName("developer?id=Mivorio"));
        // Anything that is not a details sublink with an id gives an empty string rather than
        // null.
        assertEquals("", MarketLinks.extractPackageName(""));
    }

    // Taps the dashboard's Market175391 row; returns the URL of the started activity.
    private String row() {
        // The position is looked up from the dashboard's class array, so the test follows the row
        // order.
        int position = Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf("Market175391");
        activity.getListView().performItemClick(null, position, position);
        return started();
    }

    // Runs Market175391 with another sublink resource; returns the URL of the started activity.
    private String run(final String sublink) {
        // A Resources object over the same assets whose only change is the sublink string.
        final Resources res = new Resources(activity.getAssets(), activity.getResources().getDisplayMetrics(),
                activity.getResources().getConfiguration()) {
            @Override
            public String getString(int id) {
                // Every other id falls through to the normal resources.
                return id == R.string.Market175391_sublink ? sublink : super.getString(id);
            }
        };
        // Wraps the activity so that starts still reach its shadow, while resource lookups get the
        // changed sublink.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                // Returns itself so that code which goes through the application context also sees
                // the changed resources.
                return this;
            }

            @Override
            public Resources getResources() {
                return res;
            }
        };
        new Market175391().runIntent(context);
        return started();
    }

    private String started() {
        // Takes the next started activity off the queue, so each call sees only the newest start.
        Intent started = shadowOf(activity).getNextStartedActivity();
        if (started == null)
            return null;
        // Every store start has to be a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    private void installHandler(String url) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "com.example.handler.View";
        // Only a VIEW intent with this exact URL resolves; any other URL still fails to start.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), info);
    }

    private void setting(String name, String value) {
        ApplicationInfo app = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(PKG).applicationInfo;
        // The package may have no meta-data yet; a Bundle is created before the first value is
        // stored.
        if (app.metaData == null)
            app.metaData = new Bundle();
        app.metaData.putString(name, value);
    }
}

/*
 * Screens subclass this and override hooks instead of onCreate steps. onCreate calls
 * setContentView(), wires the toolbar and up arrow from isToolbarEnabled, isParentReachable and
 * isDetailActivity, and then colours the status bar. onPostCreate reports the theme's toolbar
 * colours, and onStart logs a screen view under the analytics type and title. Up always returns to
 * the launch activity.
 */
package com.mivorio.dev598876.app709455;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: a subclass puts in its layout through the setContentView() hook; a
 * layout with a Toolbar of id toolbar gets it as the action bar, with the up arrow when the
 * dashboard that lists the screen can be reached. The toolbar's colours reach the subclass through
 * onToolbarSwatchReady.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    /**
     * Log tag for the screen-view lines written in onStart.
     */
    private static final String TAG = "MivorioActivity";

    /**
     * Tells whether the dashboard above a screen lists it, so that up navigation leads somewhere.
     */
    public static class AppChecker {
        // The style names the dashboard's look; every look lists the same sections.
        public boolean check(MivorioActivity activity, String style) {
            // The entries must be bare class names without the package, matched exactly; with the
            // base class's empty array this gives false.
            return Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getSimpleName());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before findViewById so that the toolbar is in the view tree; a subclass that
        // leaves the hook empty gets no toolbar.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                // Without this call, getSupportActionBar() returns only what the theme provides,
                // possibly null, and then the up arrow and titles are skipped.
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        // Both hooks return false here, so the arrow appears only in subclasses that override one
        // of them.
        if (actionBar != null && (isParentReachable() || isDetailActivity())) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Unless the screen colours the window itself, the status bar takes the theme's dark colour.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Color.BLACK is passed as the fallback for a theme without colorPrimaryDark; the
            // setter exists only from Lollipop, hence the version check.
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark, Color.BLACK));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate has returned, so its views exist when
        // onToolbarSwatchReady is called; the -1 fallback for colorPrimary is that hook's "none"
        // value.
        super.onPostCreate(savedInstanceState);

        // The screens have no artwork to take a swatch from, so the theme's colours are passed on.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary, -1), getToolbarTextColor());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so returning to a screen logs it again.
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " / " + getActivityTitleForAnalytics());
    }

    /**
     * Puts in the screen's layout; called by onCreate before the toolbar is set up.
     */
    protected void setContentView() {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar, the title goes to the activity itself, where
            // getActivityTitleForAnalytics reads it.
            setTitle(resId);
        }
    }

    /**
     * Called once the toolbar's colours are known: its background colour (-1 for none) and the
     * colour of its text and icons (-1 to read from the toolbar theme).
     */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    /**
     * Finishes the screen's options menu. Unless keepIconColors is set, the action icons take the
     * toolbar's text colour so that they read on the toolbar.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean keepIconColors) {
        // With no toolbar theme the icons keep their colours too.
        if (!keepIconColors && ThemeUtils.getResourceId(this, R.attr.toolbar_theme) != 0) {
            // One colour for all icons; it is -1 when getToolbarTextColor finds none.
            int color = getToolbarTextColor();
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives this icon its own drawable state so the tint does not reach
                    // other uses of the same resource; SRC_IN keeps the icon's shape and paints it
                    // in the one colour.
                    icon.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        // The framework never calls this overload; it runs only when called explicitly, and it
        // returns the base class's result.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up leads back to the dashboard (the launcher), above which nothing is kept.
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // getLaunchIntentForPackage can return null, and then the screen only finishes.
            if (intent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a running launcher instance and removes the
                // screens above it, rather than stacking a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected String getActivityTitleForAnalytics() {
        // String.valueOf turns a null title into "null" rather than failing.
        return String.valueOf(getTitle());
    }

    /**
     * The class names (in this package) of the sections that the dashboard above this screen lists.
     */
    public String[] getParentClassNamesArray() {
        // Empty by default, so AppChecker finds no match for a screen that doesn't override this.
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private int getToolbarTextColor() {
        int theme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        // Example: with no toolbar_theme (resource id 0) the result is -1; otherwise
        // textColorPrimary is read through a context themed with toolbar_theme, with -1 as the
        // fallback.
        return theme != 0 ? ThemeUtils.getColor(ThemeUtils.getThemedContext(this, theme), android.R.attr.textColorPrimary, -1) : -1;
    }
}

/*
 * Declares the app's launcher dashboard. It names the resource arrays that hold the section
 * classes and their titles, and it opens a tapped row by passing its list position to openSection.
 * It also gives its screen title string for analytics.
 */
package com.mivorio.dev598876.app709455;

import android.view.View;
import android.widget.AdapterView;

/**
 * The launcher: the dashboard of activity_000, listing the app's sections.
 */
public class Activity000 extends ActionBarListDashboardActivity {
    @Override
    protected int getClassNamesResId() {
        return R.array.activity_000_classes;
    }

    @Override
    protected int getTitlesResId() {
        return R.array.activity_000_titles;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openSection(position);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.activity_000_title);
    }
}

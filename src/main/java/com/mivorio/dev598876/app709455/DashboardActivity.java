/*
 * Builds its rows from two string arrays that subclasses name, and resolves a tapped row by
 * reflection. The class-name entry is joined to the app's package name, loaded as a class, and
 * then either started as an activity or made and run.
 */
package com.mivorio.dev598876.app709455;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A dashboard: a list of the app's sections, one row per class named in the sections array. A row
 * opens its section: an activity is started; any other class is made and its runIntent(Context)
 * is called (as Market175391 does its work).
 */
public abstract class DashboardActivity extends MivorioActivity {
    /**
     * Set in onCreate and null until then.
     */
    private ListView listView;

    /** The sections' class names, in this package. */
    protected abstract int getClassNamesResId();

    /** The rows' titles, in the order of the class names. */
    protected abstract int getTitlesResId();

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        listView = (ListView) findViewById(android.R.id.list);
        // Rows come from the titles array, while the class-names array is read only in
        // openSection, so both arrays must list the sections in the same order and any row
        // position must exist in both.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.dashboard_row,
                getResources().getStringArray(getTitlesResId())));
    }

    protected ListView getListView() {
        return listView;
    }

    /**
     * Opens the section at position in the sections array. An unknown class opens nothing.
     */
    protected void openSection(int position) {
        // The array is read again on each call. A position past its end throws
        // ArrayIndexOutOfBoundsException, which the catch below does not take.
        String className = getPackageName() + "." + getResources().getStringArray(getClassNamesResId())[position];
        try {
            Class<?> section = Class.forName(className);
            if (Activity.class.isAssignableFrom(section)) {
                startActivity(new Intent(this, section));
            } else {
                // Needs a public no-argument constructor and a public runIntent(Context) method;
                // an exception thrown inside runIntent arrives wrapped in
                // InvocationTargetException and is only printed below.
                Object runner = section.newInstance();
                section.getMethod("runIntent", android.content.Context.class).invoke(runner, this);
            }
        } catch (ReflectiveOperationException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }
}

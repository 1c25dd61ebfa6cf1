/*
 * Abstract dashboard activity that registers itself as its list view's item click listener during
 * creation, so subclasses only handle the clicks.
 */
package com.mivorio.dev598876.app709455;

import android.os.Bundle;
import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity
        implements AdapterView.OnItemClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getListView().setOnItemClickListener(this);
    }
}

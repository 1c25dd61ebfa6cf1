/*
 * Abstract activity base whose subclasses must implement list item click handling.
 */
package com.mivorio.dev598876.app709455;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity
        implements AdapterView.OnItemClickListener {
}

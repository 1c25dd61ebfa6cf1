package com.mivorio.dev598876.app709455;

import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    /**
     * Empty override: a() does nothing in this fragment.
     */
    @Override
    public final void a() {
    }
}

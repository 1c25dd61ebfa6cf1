package com.mivorio.dev598876.app709455;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad layer, which is not served here. It loads no ads: the screens' ad
 * containers stay empty.
 */
public class AdLoader {
    // Called once at app start.
    public static void load() {
    }

    // Called by a screen with its contentAdLayout.
    public static void loadAd(Activity activity, LinearLayout adContainer) {
    }

    // Called when a screen restarts.
    public static void onActivityRestart() {
    }
}

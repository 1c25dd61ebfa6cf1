/*
 * Reads the player type from the default shared preferences; a missing key, or a stored name that
 * matches no constant, gives STREAM.
 */
package com.mivorio.dev598876.app709455;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The player type chosen in the settings, STREAM unless one is stored.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}

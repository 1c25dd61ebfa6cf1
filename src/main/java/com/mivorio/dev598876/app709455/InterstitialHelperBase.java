/*
 * Tracks the player's current item on request: when capturePending is set, the next Paused state
 * broadcast stores its item in currentItem and clears the flag. The receiver, flag and item are
 * static, so every user of this class shares this state.
 */
package com.mivorio.dev598876.app709455;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class InterstitialHelperBase {

    static AudioServiceReceiver audioReceiver;

    static boolean capturePending = false;

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.mivorio.dev598876.app709455.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.mivorio.dev598876.app709455.extra.STATE");
                    // valueOf throws if the extra is missing or names no PlayerState constant.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);

                    switch(state) {
                        case Paused:
                            // See if we have a pending capture item
                            if (capturePending) {
                                currentItem = intent.getParcelableExtra("com.mivorio.dev598876.app709455.extra.CURRENT_ITEM");
                                // Clearing the flag here limits capture to one pause per request.
                                capturePending = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    static AudioItem currentItem = null;

}

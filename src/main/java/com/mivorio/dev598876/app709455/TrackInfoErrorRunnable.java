/*
 * Removes the track info progress dialog from the given Audio227901, then shows a long toast with
 * the unable_to_get_track_info string.
 */
package com.mivorio.dev598876.app709455;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio227901 outer;

    TrackInfoErrorRunnable(Audio227901 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(Audio227901.DIALOG_TRACK_INFO_PROGRESS);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

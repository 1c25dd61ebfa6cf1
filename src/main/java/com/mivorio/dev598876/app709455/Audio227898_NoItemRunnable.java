/*
 * Failure path for a track info request that shows no track info dialog. Unlike the failure
 * runnable, it leaves the pending item and the task untouched.
 */
package com.mivorio.dev598876.app709455;

import android.widget.Toast;

final class Audio227898_NoItemRunnable implements Runnable {
    final Audio227898 outer;

    Audio227898_NoItemRunnable(Audio227898 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        // Closes the progress dialog and reports the failure with a long toast.
        outer.removeDialog(Audio227898.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

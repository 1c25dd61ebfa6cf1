package com.mivorio.dev598876.app709455;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio227901 outer;

    TrackInfoErrorRunnable(Audio227901 outer2) {
        this.outer = outer2;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}

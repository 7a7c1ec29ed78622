/*
 * Runnable that closes dialog 3 on Audio359560 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

final class UnableToGetTrackInfoToast implements Runnable {
    final Audio359560 outer;

    UnableToGetTrackInfoToast(Audio359560 audio359560) {
        outer = audio359560;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();            
    }
}

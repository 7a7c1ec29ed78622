package com.dalrinor.bossanova.musikrelaksasi;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio359536 audio;

    TrackInfoErrorTask(Audio359536 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a toast instead of opening the info dialog.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470$16 implements MetadataFetchTask.OnTrackListener {

    final Audio359470             activity;
    final AudioItem               item;

    Audio359470$16(Audio359470 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDataReady(AudioTrack audioTrack) {
        activity.showTrackInfo(item, audioTrack);
    }

    /**
     * Other error codes are ignored.
     */
    @Override
    public final void onFileError(String content, int errorCode) {
        // only these error codes keep the returned content
        switch (errorCode) {
            case -3:
            case -1:
                // Keeps the content for the activity to use later; it replaces the previous value.
                activity.lastBadHtml = content;
                break;
        }
    }

}

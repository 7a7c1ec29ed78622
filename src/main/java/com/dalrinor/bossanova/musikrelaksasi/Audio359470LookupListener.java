/*
 * Passes a LoadTask lookup result for one AudioItem to Audio359470: a found track is shown, and
 * content is kept for some errors.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359470LookupListener implements LoadTask.LookupListener {

    final Audio359470             activity;
    final AudioItem               item;

    Audio359470LookupListener(Audio359470 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackMetadata audioTrack) {
        activity.showTrackInfo(item, audioTrack);
    }

    @Override
    public final void onLookupError(String content, int errorCode) {
        // only these error codes keep the returned content
        switch (errorCode) {
            case -3:
            case -1:
                // Any other error code is ignored, leaving lastBadHtml unchanged.
                activity.lastBadHtml = content;
                break;
        }
    }

}

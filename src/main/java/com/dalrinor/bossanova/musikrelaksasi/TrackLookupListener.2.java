package com.dalrinor.bossanova.musikrelaksasi;

final class TrackLookupListener implements TrackLookup.OnTrackListener {
    final Audio359560 outer;
    private final AudioItem item;

    TrackLookupListener(Audio359560 audio359560, AudioItem item) {
        outer = audio359560;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(AudioTrack result) {
        // Null is passed on unchanged; showTrackInfo receives the result either way.
        if (result == null) {
            outer.showTrackInfo(item, null);
        } else {
            outer.showTrackInfo(item, result);
        }
    }

    @Override
    public final void onResponse(String html, int statusCode) {
        // Keep the response of a failed lookup
        if (statusCode == -1 || statusCode == -3) {
            outer.lastBadHtml = html;
        }
    }
}

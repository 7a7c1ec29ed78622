/*
 * Lookup callback for item: a found track goes to audio.showTrackInfo, and on error codes -1 and
 * -3 the returned html is kept in audio.lastBadHtml, while other codes are ignored.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class TrackLookupListener implements LoadTask.LookupListener {
    final Audio359536 audio;
    final AudioItem item;

    TrackLookupListener(Audio359536 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackFound(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onLookupError(String html, int statusCode) {
        switch (statusCode) {
            case -1:
            case -3:
                audio.lastBadHtml = html;
                break;
        }
    }
}

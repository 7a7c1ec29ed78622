package com.dalrinor.bossanova.musikrelaksasi;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track file, as AssetInfoTask and RemoteInfoTask read them. A tag the file
 * lacks is null.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /**
     * The retriever's data source must already be set; the caller releases it.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}

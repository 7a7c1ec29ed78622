/*
 * Used when richer track info is not available: it removes dialog 3, clears the pending task and
 * item, and fills the activity's track info fields with only the item's own title and description,
 * with artist, album, year and shoutcast set to empty strings. It then resets the scroll and shows
 * dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359583TrackInfoFallback implements Runnable {
   final Audio359583 activity;
   final AudioItem item;

   Audio359583TrackInfoFallback(Audio359583 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Audio359583.clearPendingTask(this.activity);
      Audio359583.clearPendingItem(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio359583.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}

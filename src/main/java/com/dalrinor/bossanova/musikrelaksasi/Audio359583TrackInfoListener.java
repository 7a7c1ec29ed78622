/*
 * Receives track info for one AudioItem. It removes dialog 3, clears the pending task, copies the
 * item's title and description and the artist, album and year from the info into the activity,
 * resets the scroll, clears the pending item and shows dialog 2.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359583TrackInfoListener implements TrackInfoListener {
   final Audio359583 activity;
   final AudioItem item;

   Audio359583TrackInfoListener(Audio359583 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.activity.removeDialog(3);
      Audio359583.clearPendingTask(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null info still shows the dialog, with artist, album and year set to empty strings so no
      // values from an earlier track remain.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio359583.resetTrackInfoScroll(this.activity);
      this.activity.showingTrackInfo = true;
      Audio359583.clearPendingItem(this.activity);
      this.activity.showDialog(2);
   }
}

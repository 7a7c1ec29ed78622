/*
 * Forwards the outcome of a track lookup to the Audio359583 activity: a found track is shown
 * through showTrackInfo, and the HTML of a failed lookup is stored in lastBadHtml only when the
 * code is -1 or -3.
 */
package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359583LookupListener implements LoadTask.LookupListener {
   final Audio359583 activity;
   final AudioItem item;

   Audio359583LookupListener(Audio359583 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackFound(TrackMetadata metadata) {
      Audio359583.showTrackInfo(this.activity, this.item, metadata);
   }

   @Override
   public final void onLookupError(String html, int code) {
      if (code != -3 && code != -1) {
         return;
      }
      this.activity.lastBadHtml = html;
   }
}

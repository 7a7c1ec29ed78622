package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359407$17
  implements TrackInfoListener
{
  final Audio359407 outer;
  final AudioItem item;
  
  Audio359407$17(Audio359407 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo ti)
  {
    // The dialog with id 3 is dismissed before the info dialog with id 2 is shown.
    this.outer.removeDialog(3);
    Audio359407.hideTrackInfoLoading(this.outer);
    
    this.outer.infoTitle = this.item.title;
    if (ti != null)
    {
      this.outer.infoArtist = ti.artist;
      this.outer.infoAlbum = ti.album;
      this.outer.infoYear = ti.year;
    }
    else
    {
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoYear = "";
    }
    this.outer.infoShoutcast = "";
    this.outer.infoDescription = this.item.description;
    
    Audio359407.refreshTrackInfoViews(this.outer);
    this.outer.showingTrackInfo = true;
    // Views are reset after being refreshed and after showingTrackInfo is set.
    Audio359407.resetTrackInfoViews(this.outer);
    this.outer.showDialog(2);
  }
}

package com.dalrinor.bossanova.musikrelaksasi;

final class Audio359407$16
  implements MetadataLookup.Callback
{
  final Audio359407 outer;
  final AudioItem item;
  
  Audio359407$16(Audio359407 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackMetadata(TrackMetadata trackMetadata)
  {
    Audio359407.showTrackInfo(this.outer, this.item, trackMetadata);
  }
  
  @Override
  public final void onLookupFailed(String html, int result)
  {
    switch (result)
    {
    case -3: 
    case -1: 
      this.outer.lastBadHtml = html;
      break;
    }
  }
}

package com.drarivex.saahosongs;

/**
 * Only the failures NO_STATUS_PAGE and NOT_A_STATUS_PAGE keep the url in lastBadUrl. Any other
 * failure is ignored here.
 */
final class RemoteTrackInfoCallback
  implements RemoteTrackInfoTask.Callback
{
  final Audio550878 activity;
  final AudioItem item;

  RemoteTrackInfoCallback(Audio550878 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onFailure(String url, int code)
  {
    if ((code == RemoteTrackInfoTask.NO_STATUS_PAGE) || (code == RemoteTrackInfoTask.NOT_A_STATUS_PAGE)) {
      this.activity.lastBadUrl = url;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}

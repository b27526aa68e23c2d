package com.drarivex.saahosongs;

/**
 * Only failure codes -3 and -1 keep the response in lastHtml. Any other failure is ignored here.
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
  public final void onFailure(String response, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.activity.lastHtml = response;
    }
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}

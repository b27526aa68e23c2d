/*
 * Reports a failed track info read: it drops the activity's dialog 3 and shows a long toast, so it
 * must run on the main thread.
 */
package com.drarivex.saahosongs;

import android.widget.Toast;

final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio550878 activity;

  TrackInfoErrorRunnable(Audio550878 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Closes dialog 3 before showing a long toast.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

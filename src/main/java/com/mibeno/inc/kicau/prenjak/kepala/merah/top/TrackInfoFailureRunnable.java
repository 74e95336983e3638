package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
  final Audio211722 activity;

  TrackInfoFailureRunnable(Audio211722 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Dialog 3 is removed first so the message is not hidden
    // behind it.
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}

/*
 * A Runnable that closes dialog 3 on the activity and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Audio211719 activity;
    
    TrackInfoErrorToast(Audio211719 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}

/*
 * A Runnable that fills the activity's track-info fields from the AudioItem alone, leaving artist,
 * album, year and shoutcast empty, then formats them and opens dialog 2.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class FallbackTrackInfoTask implements Runnable {
    final Audio211719 activity;
    final AudioItem item;
    
    FallbackTrackInfoTask(Audio211719 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is closed and the scroll reset before the fields change, and showingTrackInfo
        // is set before the dialog opens.
        this.activity.removeDialog(3);
        this.activity.cancelFallbackTrackInfoTask();
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

/*
 * A Runnable that opens dialog 2 on the activity with only the AudioItem's title and description,
 * blanking the artist, album, year and shoutcast fields.
 */
package com.mibeno.inc.kicau.prenjak.kepala.merah.top;

final class Audio211719FallbackTrackInfoTask implements Runnable {
    final Audio211719 activity;
    final AudioItem item;
    
    Audio211719FallbackTrackInfoTask(Audio211719 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.cancelFallbackTrackInfoTask();
        this.activity.resetTrackInfoScroll();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        // Every field is assigned before formatTrackInfo, and showingTrackInfo is set before
        // showDialog(2) opens the dialog.
        this.activity.formatTrackInfo();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

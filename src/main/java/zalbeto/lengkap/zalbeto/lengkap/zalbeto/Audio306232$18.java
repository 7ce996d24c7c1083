/*
 * Runnable fallback that ends a track-info request without fetched data: it clears the pending
 * task and item, fills the activity's fields with the item's title and description, blanks artist,
 * album, year and shoutcast, and still opens dialog 2 with the scroll reset.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio306232$18 implements Runnable {
    private final Audio306232 activity;
    private final AudioItem audioItem;

    Audio306232$18(Audio306232 audio306232, AudioItem audioItem) {
        this.activity = audio306232;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.gettingTrackInfoItem = null;
        this.activity.hideRefreshAction();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}

/*
 * Runnable that opens dialog 2 showing only the item's title and description, with artist, album,
 * year and shoutcast left empty. It ends in the same state as the track-info callback given null,
 * except that the refresh animation stops before the fields are set.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31623$17 implements Runnable {
    final Podcast31623 this$0;
    final AudioItem val$item;

    Podcast31623$17(Podcast31623 podcast31623, AudioItem audioitem) {
        this$0 = podcast31623;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.pendingInfoItem = null;
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}

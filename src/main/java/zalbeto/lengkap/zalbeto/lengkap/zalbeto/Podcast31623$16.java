package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31623$16 implements TrackInfoCallback {
    final Podcast31623 this$0;
    final AudioItem val$item;

    Podcast31623$16(Podcast31623 podcast31623, AudioItem audioitem) {
        this$0 = podcast31623;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfoReady(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Podcast31623.access$4700(this$0);
        this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Podcast31623.access$4400(this$0);
        this$0.showingTrackInfo = true;
        Podcast31623.access$4900(this$0);
        this$0.showDialog(2);
    }
}

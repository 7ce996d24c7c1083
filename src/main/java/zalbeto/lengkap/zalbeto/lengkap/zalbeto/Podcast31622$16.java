package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Once a track-info lookup finishes, it removes dialog 3, clears the owner's pending task and
 * item, fills the owner's track-info fields from the lookup result and the item, hides the refresh
 * action, and shows dialog 2.
 */
final class Podcast31622$16 implements TrackInfoCallback {
    final Podcast31622 owner;
	final AudioItem item;

	Podcast31622$16(Podcast31622 podcast31622, AudioItem audioItem) {
        owner = podcast31622;
        item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.currentTask = null;
        owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The info view starts at the top each time.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.hideRefreshAction();
        owner.showDialog(2);
	}
}

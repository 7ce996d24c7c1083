/*
 * Receives track info for one item, closes dialog 3 and clears the owner's pending task and item.
 * It then fills the owner's track-info fields from the item and the info, and opens dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304473$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.trackInfoTitle = this.item.title;
		// Null info blanks artist, album and year so values from an earlier track do not remain.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The Shoutcast field is always blanked on this path, whatever the info contains.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.hideRefreshAction();
		// All fields are set before showDialog(2) is called, so the dialog has this item's values
		// when it opens.
		this.owner.showDialog(2);
	}
	
	Audio304473$17(final Audio304473 audio304473, final AudioItem item) {
		super();
		this.owner = audio304473;
		this.item = item;
	}
	
	private final Audio304473 owner;
	private final AudioItem item;
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Closes dialog 3, fills the owner's track fields from the item and the info, then opens dialog 2.
 */
final class Audio304473$17 implements TrackInfoCallback {
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Audio304473.access$5200(this.owner);
		this.owner.trackTitle = this.item.title;
		// Null info blanks artist, album and genre so values from an earlier track do not remain.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackGenre = trackInfo.genre;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio304473.access$4900(this.owner);
		// Set only after every track field is filled.
		this.owner.trackInfoReady = true;
		Audio304473.access$5400(this.owner);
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

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Runs the same steps as the track-info path with no info. Only title and description come from the item;
 * every other field is blank.
 */
final class Audio304473$18 implements Runnable {
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.trackInfoTask = null;
		this.owner.pendingTrackItem = null;
		this.owner.hideRefreshAction();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
	
	Audio304473$18(final Audio304473 audio304473, final AudioItem item) {
		super();
		this.owner = audio304473;
		this.item = item;
	}
	
	private final Audio304473 owner;
	private final AudioItem item;
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Runs the same steps as the track-info path with no info. Only title and path come from the item;
 * every other field is blank.
 */
final class Audio304473$18 implements Runnable {
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audio304473.access$5200(this.owner);
		Audio304473.access$5400(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackComment = "";
		this.owner.trackPath = this.item.path;
		Audio304473.access$4900(this.owner);
		this.owner.trackInfoReady = true;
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

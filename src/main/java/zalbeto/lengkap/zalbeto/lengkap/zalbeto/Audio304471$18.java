package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304471$18 implements Runnable {

	Audio304471$18(final Audio304471 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/** @see java.lang.Runnable#run() */
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio304471.access$5200(this.audio);
		Audio304471.access$5400(this.audio);
		this.audio.trackTitle = item.title;
		this.audio.trackAlbum = "";
		this.audio.trackArtist = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackDescription = item.description;
		Audio304471.access$4900(this.audio);
		this.audio.trackInfoLoaded = true;
		this.audio.showDialog(2);
	}

	private final Audio304471 audio;
	private final AudioItem item;

}

/*
 * Fallback that shows dialog 2 for an AudioItem using only its title and description. It clears
 * album, artist, year and shoutcast text, along with the task and pending-item state.
 */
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
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackItem = null;
		// Here the refresh action is hidden before the fields are set; both paths end by setting
		// showingTrackInfo and then showing dialog 2.
		this.audio.hideRefreshAction();
		this.audio.trackInfoTitle = item.title;
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = item.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
	}

	private final Audio304471 audio;
	private final AudioItem item;

}

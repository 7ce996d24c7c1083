/*
 * Applies a track-info lookup result to an Audio304471 and then shows dialog 2. Album, artist and
 * year come from the TrackInfo, or are empty when it is null; title and description come from the
 * AudioItem.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304471$17 implements TrackInfoCallback {

	Audio304471$17(final Audio304471 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo ti) {


		// Dialog 3 is removed and the task and pending item are cleared before any result field is
		// set.
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null;
		this.audio.pendingTrackItem = null;

		this.audio.trackInfoTitle = item.title;
		if (ti != null) {
            this.audio.trackInfoAlbum = ti.album;
            this.audio.trackInfoArtist = ti.artist;
            this.audio.trackInfoYear = ti.year;
        } else {
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoYear = "";
        }
		
		
		
		// Shoutcast text is cleared whether or not a TrackInfo arrived.
		this.audio.trackInfoShoutcast = "";
		
		
		
		this.audio.trackInfoDescription = item.description;
		
		
		
		// Scroll position is reset so the dialog opens at the top.
		this.audio.trackInfoScrollY = 0;
		
		
		
		
		// Set after the fields and before the refresh action is hidden and dialog 2 shown, keeping
		// the same order as the fallback path.
		this.audio.showingTrackInfo = true;
		
		
		
		this.audio.hideRefreshAction();
		
		
		
		
		this.audio.showDialog(2);
	}
	
	private final Audio304471 audio;
	private final AudioItem item;

}

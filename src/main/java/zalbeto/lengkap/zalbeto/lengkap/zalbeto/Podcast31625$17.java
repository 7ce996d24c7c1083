/*
 * Runnable that opens the track information page from the item alone, after clearing the pending
 * lookup task and item and stopping the refresh animation; artist, album, year and shoutcast are
 * blanked.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31625$17 implements Runnable {
	final Podcast31625 podcast; final AudioItem item;
	Podcast31625$17(Podcast31625 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		podcast.removeDialog(3);

		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;

		podcast.stopRefreshAnimation();

		/*
		 * Only the title and description of the item are known
		 */
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		// Reset the scroll offset so the page opens at its top.
		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
	}
}

/*
 * Callback that takes the fetched track details for one item and opens the track information page.
 * It clears the podcast's pending lookup task and item and fills its track fields from the item's
 * title and description and from any artist, album and year in the result. It then stops the
 * refresh animation and shows dialog 2.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31625$16 implements zalbeto.lengkap.zalbeto.lengkap.zalbeto.TrackInfoCallback {
	final Podcast31625 podcast; final AudioItem item;
	Podcast31625$16(Podcast31625 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(final TrackInfo i) {
		podcast.removeDialog(3);

		podcast.trackInfoTask = null;
		podcast.trackInfoItem = null;

		podcast.trackInfoTitle = item.title;

		/*
		 * Fill in the track information and open the track information
		 * page
		 */
		if (i != null) {
			podcast.trackInfoArtist = i.artist;
			podcast.trackInfoAlbum = i.album;
			podcast.trackInfoYear = i.year;
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;

		podcast.trackInfoScrollY = 0;

		podcast.showingTrackInfo = true;

		podcast.stopRefreshAnimation();
		podcast.showDialog(2);
	}
}

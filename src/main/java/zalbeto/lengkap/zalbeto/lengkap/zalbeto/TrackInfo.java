package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.media.MediaMetadataRetriever;

/**
 * The tags of a track, as a MediaMetadataRetriever reads them; null where the track has none.
 */
public class TrackInfo {

	public final String artist;

	public final String album;

	public final String year;

	TrackInfo(MediaMetadataRetriever retriever) {
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
	}
}

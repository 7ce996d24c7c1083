package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * Receives a track's tags on the main thread, or null when they could not be read.
 */
interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}

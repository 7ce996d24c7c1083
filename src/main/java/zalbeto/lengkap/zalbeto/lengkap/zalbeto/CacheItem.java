package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;

/**
 * One entry of the cache: the state of an audio URL, its file and its saved playback position.
 * @see CacheList
 */
public class CacheItem {
	public boolean downloaded;
	public CacheState state = CacheState.NONE;
	public String path = "";

	/** Playback position in ms; -1 when none is stored. */
	public int progress = -1;

	public static CacheItem createEmpty() {
		return new CacheItem();
	}

	public enum CacheState {
		NONE(R.string.status_none),
		QUEUED(R.string.status_queued),
		DOWNLOADING(R.string.status_downloading),
		DOWNLOADED(R.string.status_downloaded),
		CANCELLED(R.string.status_cancelled),
		ERROR(R.string.status_error),
		READY(R.string.status_ready),
		PLAYING(R.string.status_playing),
		STREAMING(R.string.status_streaming),
		PAUSED(R.string.status_paused),
		STOPPED(R.string.status_stopped);

		private final int textId;

		CacheState(int textId) {
			this.textId = textId;
		}

		public String getStatusText(Context context) {
			return context.getString(textId);
		}
	}
}

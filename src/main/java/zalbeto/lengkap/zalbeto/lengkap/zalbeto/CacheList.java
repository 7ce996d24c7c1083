package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.CacheItem.CacheState;

/**
 * The cache of downloaded audio files, keyed by the audio URL ("link"): the state, file path,
 * downloaded flag and saved playback position of each.
 * @see AudioCacheMap
 * @see AudioCacheService
 */
public interface CacheList {

	/**
	 * Told of every status set on an item.
	 */
	public interface Listener {
		void onStatusChanged(String link, CacheState state);
	}

	/** @return the folder that holds the downloaded files */
	String getCacheDirPath();

	/** @return the entry of the link, or an empty one */
	CacheItem getItem(String link);

	/** Stores the playback position (ms) of the link. */
	void setProgress(String link, int progress);

	/** Stores the playback position (ms) and the state of the link together. */
	void setItemProgress(String link, int progress, CacheState state);

	void setPath(String link, String path);

	void setStatus(String link, CacheState state);

	/** Sets whether the file of the link is downloaded. */
	void setFlag(String link, boolean cached);

	void setListener(Listener l);

	boolean contains(String link);

	/** @return whether the file of the link is downloaded */
	boolean isCached(String link);

	/** @return the stored playback position, or -1 when none is stored */
	int getProgress(String link);

	/** @return the state of the link, {@link CacheState#NONE} when unknown */
	CacheState getStatus(String link);

	/** @return the file path of the link, "" when unknown */
	String getFilePath(String link);

	/** @return the path the file of the link is written to while it downloads, "" when unknown */
	String getTempPath(String link);

	/** @return a new path inside {@link #getCacheDirPath()} for the file of the link */
	String makeFilePath(String link);
}

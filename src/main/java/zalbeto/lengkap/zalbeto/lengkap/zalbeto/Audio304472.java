/*
 * Fills in Audio306230's per-section hooks with this section's resources, calls to the static
 * Audio304472_PlaylistManager, and new callback objects made on each request.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * The "Audio Six" section: Audio306230's screen with this section's title, tracks, playlist
 * manager and track-info callbacks.
 */
public class Audio304472 extends Audio306230 {

	@Override
	protected int getTitleResId() {
		return R.string.Audio304472_activity_title;
	}

	@Override
	protected int[] getTrackArrays() {
		// A new array on each call, always in the order files, titles, descriptions, types.
		return new int[] { R.array.Audio304472_track_files, R.array.Audio304472_track_titles,
				R.array.Audio304472_track_descriptions, R.array.Audio304472_track_types };
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio304472_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio304472_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected boolean isPlaylistExpanding() {
		// The three state checks pass this screen to the manager and return its answer unchanged.
		return Audio304472_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistLoading() {
		return Audio304472_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isPlaylistSaving() {
		return Audio304472_PlaylistManager.isSaving(this);
	}

	@Override
	protected Downloader.DownloadCallback newDownloadCallback(AudioItem item) {
		// Each factory builds a new object bound to this screen, and to the item where one is
		// passed, on every call; none is cached or reused.
		return new Audio304472$16(this, item);
	}

	@Override
	protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio304472$17(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio304472$18(this, item);
	}

	@Override
	protected Runnable newTrackInfoError() {
		return new Audio304472$19(this);
	}
}

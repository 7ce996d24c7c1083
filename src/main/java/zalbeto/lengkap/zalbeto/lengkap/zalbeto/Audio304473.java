/*
 * Fills in Audio306230's per-section hooks with this section's resources, calls to the static
 * Audio304473_PlaylistManager, and new callback objects made on each request.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * The "Audio Seven" section: Audio306230's screen with this section's title, tracks, playlist
 * manager and track-info callbacks.
 */
public class Audio304473 extends Audio306230 {

	@Override
	protected int getTitleResId() {
		return R.string.Audio304473_activity_title;
	}

	@Override
	protected int[] getTrackArrays() {
		// A new array on each call, always in the order files, titles, descriptions, types.
		return new int[] { R.array.Audio304473_track_files, R.array.Audio304473_track_titles,
				R.array.Audio304473_track_descriptions, R.array.Audio304473_track_types };
	}

	@Override
	protected Playlist getManagerPlaylist() {
		// Unlike the other sections, this manager is reached through getPlaylist and setPlaylist
		// rather than getCurrentPlaylist and setCurrentPlaylist.
		return Audio304473_PlaylistManager.getPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio304473_PlaylistManager.setPlaylist(playlist);
	}

	@Override
	protected boolean isPlaylistExpanding() {
		return Audio304473_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isPlaylistLoading() {
		// Loading and saving are asked through isLoadingOrExpanding and isSavingOrExpanding, each
		// given this screen, and the answer is returned unchanged.
		return Audio304473_PlaylistManager.isLoadingOrExpanding(this);
	}

	@Override
	protected boolean isPlaylistSaving() {
		return Audio304473_PlaylistManager.isSavingOrExpanding(this);
	}

	@Override
	protected Downloader.DownloadCallback newDownloadCallback(AudioItem item) {
		// Each factory builds a new object bound to this screen, and to the item where one is
		// passed, on every call.
		return new Audio304473$16(this, item);
	}

	@Override
	protected TrackInfoCallback newTrackInfoCallback(AudioItem item) {
		return new Audio304473$17(this, item);
	}

	@Override
	protected Runnable newTrackInfoFallback(AudioItem item) {
		return new Audio304473$18(this, item);
	}

	@Override
	protected Runnable newTrackInfoError() {
		return new Audio304473$19(this);
	}
}

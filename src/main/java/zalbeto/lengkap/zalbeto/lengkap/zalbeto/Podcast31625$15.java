package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31625$15 implements zalbeto.lengkap.zalbeto.lengkap.zalbeto.Callbacks.DownloadCallback {
	final Podcast31625 podcast; final AudioItem item;
	Podcast31625$15(Podcast31625 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onStatusChanged(String path, int status) {
		// Only statuses -3 and -1 record the path. Every other status leaves downloadPath
		// unchanged.
		switch (status) {
		case -3:
		case -1:
			podcast.downloadPath = path;
			break;
		default:
			break;
		}
	}
	@Override
	public final void onResult(DownloadResult r) {
		Podcast31625.access$2600(podcast, item, r);
	}
}

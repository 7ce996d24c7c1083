package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31625$15 implements Downloader.DownloadCallback {
	final Podcast31625 podcast; final AudioItem item;
	Podcast31625$15(Podcast31625 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onStatus(String path, int status) {
		// Only statuses -3 and -1 record the path. Every other status leaves lastBadHtml
		// unchanged.
		switch (status) {
		case -3:
		case -1:
			podcast.lastBadHtml = path;
			break;
		default:
			break;
		}
	}
	@Override
	public final void onDownloaded(DownloadResult r) {
		podcast.showTrackInfo(item, r);
	}
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31622$15 implements Downloader.DownloadCallback {
    final Podcast31622 owner;
	final AudioItem item;

	Podcast31622$15(Podcast31622 podcast31622, AudioItem audioItem) {
        owner = podcast31622;
        item = audioItem;
	}

	@Override
	public final void onStatus(String baseUrl, int availability) {
		switch (availability) {
		case -3:
		case -1:
			owner.lastBadHtml = baseUrl;
			break;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
}

/*
 * A download callback for one audio item: it records the uri in the owner's lastBadHtml for status
 * codes -3 and -1, and passes a finished download to the owner's showTrackInfo.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Podcast31622$15 implements Downloader.DownloadCallback {
    final Podcast31622 owner;
	final AudioItem item;

	Podcast31622$15(Podcast31622 podcast31622, AudioItem audioItem) {
        owner = podcast31622;
        item = audioItem;
	}

	@Override
	public final void onStatus(String uri, int code) {
		// Any other status code is ignored.
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = uri;
			break;
		}
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		owner.showTrackInfo(item, result);
	}
}

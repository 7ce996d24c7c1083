/*
 * Download callback tied to one Audio304471 and one AudioItem. It records certain failing URIs on
 * the screen and passes finished results to showTrackInfo.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304471$16 implements Downloader.DownloadCallback {

	Audio304471$16(final Audio304471 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStatus(final String uri, final int status) {
		// Only statuses -3 and -1 keep the URI in lastBadHtml; all others are
		// ignored.
		switch (status) {
			case -3:
			case -1:
				this.audio.lastBadHtml = uri;
				break;
			default:
				break;
		}
	}
	
	@Override
	public final void onDownloaded(final DownloadResult result) {
		// The captured item is passed along with the result, so the info shown matches the item
		// the download was started for.
		this.audio.showTrackInfo(this.item, result);
	}
	
	private final Audio304471 audio;
	private final AudioItem item;

}

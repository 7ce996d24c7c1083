/*
 * Download callback bound to one audio item. Status codes -3 and -1 store the URI in the owner's
 * lastBadHtml, and a finished download is handed, together with the item, to the owner's
 * showTrackInfo.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

final class Audio304473$16 implements Downloader.DownloadCallback {
	@Override
	public final void onStatus(final String uri, final int status) {
		switch (status) {
			// Status -3 and -1 both record the stream's URI in lastBadHtml; other codes are ignored.
			case -3 :
			case -1 : {
				this.owner.lastBadHtml = uri;
				break;
			}
			default : {
				break;
			}
		}
	}
	
	@Override
	public final void onDownloaded(final DownloadResult downloadResult) {
		// Passes the item captured at construction, so the result is shown for the item that
		// started this download.
		this.owner.showTrackInfo(this.item, downloadResult);
	}
	
	Audio304473$16(final Audio304473 audio304473, final AudioItem item) {
		super();
		this.owner = audio304473;
		this.item = item;
	}
	
	private final AudioItem item;
	private final Audio304473 owner;
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import java.io.IOException;
import java.net.URL;

/**
 * Reads a live stream's status from its server's status page, /7.html on the stream's host, and
 * hands it to the callback from the background thread; where that fails, it first reports why
 * with onStatus and then hands over DownloadResult.empty().
 */
final class ShoutcastInfoTask extends InfoTask<String> {

	private final Downloader.DownloadCallback callback;

	ShoutcastInfoTask(Downloader.DownloadCallback callback) {
		super(null);
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... streamUris) {
		DownloadResult result;
		try {
			result = DownloadResult.parse(Downloader.download(new URL(new URL(streamUris[0]), "/7.html").toString()));
			if (result == null) {
				callback.onStatus(streamUris[0], Downloader.STATUS_NOT_A_STATUS_PAGE);
			}
		} catch (IOException e) {
			result = null;
			callback.onStatus(streamUris[0], Downloader.STATUS_UNREACHABLE);
		}
		if (!isCancelled()) {
			callback.onDownloaded(result != null ? result : DownloadResult.empty());
		}
		return null;
	}
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches a small text page over HTTP: a stream server's status page, or a playlist file that
 * lists streams. A status fetch reports back through DownloadCallback.
 */
final class Downloader {

	/** onStatus code: the page could not be fetched. */
	static final int STATUS_UNREACHABLE = -1;

	/** onStatus code: the page came, but holds no stream status. */
	static final int STATUS_NOT_A_STATUS_PAGE = -3;

	interface DownloadCallback {
		/**
		 * Called with the stream's URI when its status page fails, with one of the STATUS codes.
		 */
		void onStatus(String uri, int code);

		/**
		 * Called once a fetch ends, with DownloadResult.empty() when it failed.
		 */
		void onDownloaded(DownloadResult result);
	}

	private Downloader() {
	}

	static String download(String url) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		// Stream servers send their status page to browsers only.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			return readText(connection.getInputStream());
		} finally {
			connection.disconnect();
		}
	}

	static String readText(InputStream in) {
		try (Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}
}

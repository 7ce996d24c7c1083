package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

/**
 * A live stream's status, as its server's status page gives it: "current listeners, status, peak
 * listeners, max listeners, unique listeners, bitrate, song title".
 */
public class DownloadResult {

	private static final DownloadResult EMPTY = new DownloadResult();

	/**
	 * Non-zero while the stream is on the air.
	 */
	public int status;

	public int currentListeners;

	public int uniqueListeners;

	public int peakListeners;

	public int maxListeners;

	/**
	 * In kbit/s.
	 */
	public int bitrate;

	private String streamTitle = "";

	/**
	 * The one result that stands for no status.
	 */
	public static DownloadResult empty() {
		return EMPTY;
	}

	/**
	 * Reads the comma-separated figures of a status page such as "<body>3,1,9,100,5,128,A Song</body>",
	 * or returns null for a page without them.
	 */
	static DownloadResult parse(String page) {
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		final DownloadResult result = new DownloadResult();
		try {
			result.currentListeners = Integer.parseInt(fields[0].trim());
			result.status = Integer.parseInt(fields[1].trim());
			result.peakListeners = Integer.parseInt(fields[2].trim());
			result.maxListeners = Integer.parseInt(fields[3].trim());
			result.uniqueListeners = Integer.parseInt(fields[4].trim());
			result.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return null;
		}
		result.streamTitle = fields[6].trim();
		return result;
	}

	public String getStreamTitle() {
		return streamTitle;
	}
}

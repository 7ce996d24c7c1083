package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import java.util.Locale;

/**
 * Formats a playback time.
 */
final class TimeFormatter {

	private TimeFormatter() {
	}

	/**
	 * "m:ss", or "h:mm:ss" from an hour on; 0 and less is "0:00".
	 */
	static String format(int millis) {
		final int seconds = Math.max(millis, 0) / 1000;
		if (seconds >= 3600) {
			return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats a playback time, and the size of a download in progress.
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

	/**
	 * Fills a format of two strings with the bytes done and the total, as sizes such as "1.2 MB".
	 */
	static String formatProgress(Context context, long bytes, long totalBytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes),
				Formatter.formatShortFileSize(context, totalBytes));
	}

	/**
	 * Fills a format of one string with the bytes done, as a size.
	 */
	static String formatProgress(Context context, long bytes, String format) {
		return String.format(format, Formatter.formatShortFileSize(context, bytes));
	}

	/**
	 * A byte count in kilobytes, to fit a progress bar's int.
	 */
	static int toScaledSize(long bytes) {
		return (int) (bytes / 1024);
	}
}

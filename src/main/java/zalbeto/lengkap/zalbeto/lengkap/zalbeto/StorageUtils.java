package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.os.Environment;

/**
 * The state of the external storage, where the cache keeps its downloads.
 */
public final class StorageUtils {
	private StorageUtils() {
	}

	/** @return whether files on the external storage can be read */
	public static boolean isMounted() {
		final String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/** @return whether files on the external storage can be written and deleted */
	public static boolean isAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}

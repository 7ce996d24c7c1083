package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and tells the callback, on the main thread, whether it did.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean result);
	}

	private final Callback callback;

	public FileDeleter(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean result) {
		callback.onResult(result);
	}
}

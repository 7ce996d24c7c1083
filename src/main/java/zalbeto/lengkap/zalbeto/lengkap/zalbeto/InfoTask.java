package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background fetch of one track's info, which the screen keeps so that it can cancel it. By
 * default it reads the track's tags with a MediaMetadataRetriever pointed at the track by
 * setDataSource, and hands them to the callback on the main thread, or null where that fails.
 */
abstract class InfoTask<Source> extends AsyncTask<Source, Void, TrackInfo> {

	private final TrackInfoCallback callback;

	InfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	void setDataSource(MediaMetadataRetriever retriever, Source source) throws IOException {
	}

	@Override
	protected TrackInfo doInBackground(Source... sources) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			try {
				setDataSource(retriever, sources[0]);
				return new TrackInfo(retriever);
			} finally {
				retriever.release();
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (callback != null) {
			callback.onTrackInfo(info);
		}
	}
}

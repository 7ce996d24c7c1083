package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Downloads a URL (extra FROM_URI) over HTTP to a file (extra TO_PATH), one download at a time,
 * and broadcasts DOWNLOADING, PROGRESS (byte counts), then DOWNLOADED, CANCELLED or ERROR. The
 * action "FileDownloader.action.CANCEL" stops the download of FROM_URI at once.
 * @see AudioCacheService#download
 */
public class FileDownloader extends Service {

	/** The downloads started and not yet ended, by URL. */
	private final HashMap<String, Download> downloads = new HashMap<String, Download>();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String link = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
		
		if ("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.action.CANCEL".equals(intent.getAction()))
		{
			final Download download = downloads.get(link);
			
			if (download != null)
				download.stop();
		}
		else if (link != null && !downloads.containsKey(link))
		{
			final Download download = new Download(intent);
			downloads.put(link, download);
			download.execute();
		}
		
		if (downloads.isEmpty())
			stopSelf();
		
		return START_NOT_STICKY;
	}

	final Intent broadcast(String what, String link) {
		Intent broadcast = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.FileDownloader.broadcast." + what);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI", link);
		return broadcast;
	}

	/**
	 * One download. It writes to TO_PATH + ".part" and renames that to TO_PATH when complete, so
	 * TO_PATH never holds a partial file. Its result is the broadcast to send when it ends.
	 */
	final class Download extends AsyncTask<Void, Void, Intent> {
		private final Intent request;
		private final String link;
		private volatile HttpURLConnection connection;

		Download(Intent request) {
			this.request = request;
			this.link = request.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FROM_URI");
		}

		/** Cancels the download; closing the connection ends a read that is waiting for data. */
		void stop() {
			cancel(false);
			
			final HttpURLConnection current = connection;
			if (current != null)
				current.disconnect();
		}

		private Intent error(String message) {
			final Intent error = broadcast("ERROR", link);
			error.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ERROR_MESSAGE", message);
			return error;
		}

		@Override
		protected Intent doInBackground(Void... params) {
			final String path = request.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH");
			final File file = new File(path);
			final File part = new File(path + ".part");
			
			Intent downloading = broadcast("DOWNLOADING", link);
			downloading.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", path);
			sendBroadcast(downloading);
			
			Intent downloaded = broadcast("DOWNLOADED", link);
			downloaded.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TO_PATH", path);
			downloaded.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY",
					request.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUTOPLAY", false));
			
			if (!request.getBooleanExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.OVERWRITE", false) && file.exists())
				return downloaded;
			
			try {
				connection = (HttpURLConnection) new URL(link).openConnection();
				
				final String accept = request.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.ACCEPT_HEADER");
				if (accept != null)
					connection.setRequestProperty("Accept", accept);
				
				final int code = connection.getResponseCode();
				if (code / 100 != 2)
					return error(code + " " + connection.getResponseMessage());
				
				final String type = connection.getContentType();
				final ArrayList<String> unacceptable = request.getStringArrayListExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.UNACCEPTABLE_MIME_TYPES");
				if (type != null && unacceptable != null
				&&  unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
				{
					return error(getString(R.string.error_unacceptable_content_type, type));
				}
				
				final long total = connection.getContentLength();
				long done = 0;
				long reported = 0;
				
				final InputStream in = connection.getInputStream();
				final OutputStream out = new FileOutputStream(part);
				try {
					final byte[] buffer = new byte[16384];
					int count;
					
					while (!isCancelled() && (count = in.read(buffer)) != -1)
					{
						out.write(buffer, 0, count);
						done += count;
						
						// At most two progress broadcasts a second, and one more at the end.
						if (System.currentTimeMillis() - reported >= 500)
						{
							reported = System.currentTimeMillis();
							sendProgress(done, total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				
				if (isCancelled())
				{
					part.delete();
					return null;
				}
				sendProgress(done, total);
				return (part.renameTo(file) ? downloaded : error(null));
			} catch (IOException e) {
				part.delete();
				return (isCancelled() ? null : error(e.toString()));
			} finally {
				if (connection != null)
					connection.disconnect();
			}
		}

		private void sendProgress(long done, long total) {
			Intent progress = broadcast("PROGRESS", link);
			progress.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.PROGRESS_BYTES", done);
			progress.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.TOTAL_BYTES", total);
			sendBroadcast(progress);
		}

		@Override
		protected void onPostExecute(Intent result) {
			sendBroadcast(result);
			ended();
		}

		/**
		 * A download stopped before its end reports CANCELLED; one that had already ended reports
		 * its result.
		 */
		@Override
		protected void onCancelled(Intent result) {
			sendBroadcast(result != null ? result : broadcast("CANCELLED", link));
			ended();
		}

		private void ended() {
			downloads.remove(link);
			
			if (downloads.isEmpty())
				stopSelf();
		}
	}
}

/*
 * Runs on the IntentService's worker thread: takes the cache extra, writes it with
 * AudioCacheMap.writeTo, then broadcasts the outcome together with the filename.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the cache (extra AUDIO_CACHE) to the app's private file named by extra FILENAME, then
 * broadcasts "AudioCacheSaver.broadcast.SAVED" or ERROR with that name.
 * @see AudioCacheLoader
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
		// Rebuilt by AudioCacheMap.CREATOR from its bytes, so this is a separate map from the
		// sender's.
		final AudioCacheMap cache = intent.getParcelableExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUDIO_CACHE");
		String result;
		
		try {
			// MODE_PRIVATE replaces any earlier file with this name.
			final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
			try {
				cache.writeTo(out);
				result = "SAVED";
			} finally {
				// An IOException from close also lands in the catch, so result becomes ERROR even
				// after SAVED was set.
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		
		// The action ends in broadcast.SAVED or broadcast.ERROR.
		Intent broadcast = new Intent("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", filename);
		sendBroadcast(broadcast);
	}
}

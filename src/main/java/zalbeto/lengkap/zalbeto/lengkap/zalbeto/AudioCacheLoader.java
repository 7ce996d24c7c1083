package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache from the app's private file named by extra FILENAME and broadcasts
 * "AudioCacheLoader.broadcast.LOADED" with it (extra AUDIO_CACHE), or ERROR. A file not written
 * yet loads as an empty cache.
 * @see AudioCacheSaver
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME");
		
		Intent broadcast = new Intent();
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.FILENAME", filename);
		
		try {
			AudioCacheMap cache = new AudioCacheMap();
			
			if (getFileStreamPath(filename).exists())
			{
				final DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
				try {
					cache = AudioCacheMap.readFrom(in);
				} finally {
					in.close();
				}
			}
			broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.LOADED");
			broadcast.putExtra("zalbeto.lengkap.zalbeto.lengkap.zalbeto.extra.AUDIO_CACHE", cache);
		} catch (IOException e) {
			broadcast.setAction("zalbeto.lengkap.zalbeto.lengkap.zalbeto.AudioCacheLoader.broadcast.ERROR");
		}
		sendBroadcast(broadcast);
	}
}

/*
 * Handles one intent at a time on the IntentService worker thread: it reads the track, its asset
 * folder and the sound type from extras, copies the bytes into the public folder for that type,
 * inserts a media store row flagged for that type alone and makes the new row's URI the default.
 * The result name is appended to PREFIX to form the broadcast action, so listeners see PREFIX +
 * "RINGTONE_SET" or PREFIX + "ERROR".
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it to the shared
 * folder for that kind of sound, registers the copy with the media store and sets it through
 * RingtoneManager. It broadcasts RINGTONE_SET when done, or ERROR.
 */
public class SetRingtoneService extends IntentService {

	/**
	 * Shared by the extra keys and the broadcast actions.
	 */
	private static final String PREFIX = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		// Without the extra the type is TYPE_RINGTONE; any type other than alarm or notification
		// also lands in the ringtones folder.
		final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String result = "RINGTONE_SET";
		try {
			final File directory = Environment.getExternalStoragePublicDirectory(
					type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
							: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
									: Environment.DIRECTORY_RINGTONES);
			directory.mkdirs();
			// Named after the track URI's last path segment, so a track at .../shows/ep1.mp3
			// becomes ep1.mp3 in that folder, overwriting an earlier copy of that name.
			final File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
			try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(file)) {
				final byte[] buffer = new byte[8192];
				for (int count; (count = in.read(buffer)) != -1;) {
					out.write(buffer, 0, count);
				}
			}

			final ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.Media.IS_MUSIC, false);
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			// A null row counts as a failure, so the default is not set and ERROR is sent.
			if (uri == null) {
				throw new IOException("The media store did not take " + file);
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// Sent once per intent, whatever the outcome.
		sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
	}

	/**
	 * The track's bytes: from the assets folder, a URL or a file.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.getAssetPath(folder));
		}
		return item.isDownloadable() ? new URL(item.uri).openStream() : new FileInputStream(item.uri);
	}
}

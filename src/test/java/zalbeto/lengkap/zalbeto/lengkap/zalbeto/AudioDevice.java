package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the audio section under Robolectric: serves stubs/ on the loopback
 * port that the section's live station URL names, gives every track a minute of media, reads the
 * tags the tests give the assets, keeps a media store, hands the player service to bindService,
 * and runs the services that the screen starts, as the system would.
 */
final class AudioDevice implements AutoCloseable {

	final Application app = RuntimeEnvironment.getApplication();

	final AudioService player = Robolectric.buildService(AudioService.class).create().get();

	/** Pages served instead of the files in stubs/, by path. */
	final Map<String, String> pages = new HashMap<String, String>();

	private final HttpServer server;

	AudioDevice() throws IOException {
		final String[] files = app.getResources().getStringArray(R.array.Audio306230_track_files);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Uri.parse(files[files.length - 1]).getPort()), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			final File file = new File("stubs", path);
			final byte[] body = pages.containsKey(path) ? pages.get(path).getBytes("UTF-8")
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (body != null) {
					out.write(body);
				}
			}
		});
		server.start();

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An asset's file descriptor is known by the asset's place in the app's package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));
	}

	/** Gives an asset of the audio section the tags that the device reads from it. */
	void tag(String asset, int key, String value) throws IOException {
		final long offset = app.getAssets().openFd("Audio306230/" + asset).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), key, value);
	}

	/** Runs the services started so far, and those that they start in turn. */
	void runServices() {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			final String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else if (name.equals(Audio306230_PlaylistManager.class.getName())) {
				Robolectric.buildIntentService(Audio306230_PlaylistManager.class, intent).create().get()
						.onHandleIntent(intent);
			} else if (name.equals(SetRingtoneService.class.getName())) {
				Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
			}
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** The device's media store: takes in any track and tells that it is audio. */
	public static class MediaStoreProvider extends ContentProvider {
		private long lastId;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, ++lastId);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}
}

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the audio and podcast sections under Robolectric: serves stubs/ on
 * the loopback port that the section's live station URL names, gives every track a minute of
 * media, reads the tags the tests give the assets, keeps a media store, hands the player and cache
 * services to bindService, and runs the services that the screens start, as the system would.
 */
final class AudioDevice implements AutoCloseable {

	static final String P = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.";

	final Application app = RuntimeEnvironment.getApplication();

	final AudioService player = Robolectric.buildService(AudioService.class).create().get();

	final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

	/** Pages served instead of the files in stubs/, by path. */
	final Map<String, String> pages = new HashMap<String, String>();

	/** The paths asked of the server, in order. */
	final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	/** The paths served a byte a second, until the client goes. */
	final Set<String> slow = Collections.synchronizedSet(new HashSet<String>());

	private FileDownloader downloader;

	private final HttpServer server;

	AudioDevice() throws IOException {
		final String[] files = app.getResources().getStringArray(R.array.Audio306230_track_files);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Uri.parse(files[files.length - 1]).getPort()), 0);
		server.createContext("/", exchange -> {
			final String path = exchange.getRequestURI().getPath();
			requests.add(path);
			final File file = new File("stubs", path);
			final byte[] body = pages.containsKey(path) ? pages.get(path).getBytes("UTF-8")
					: file.isFile() ? Files.readAllBytes(file.toPath()) : null;
			if (slow.contains(path)) {
				// no keep-alive, so a client that goes closes the connection at once
				exchange.getResponseHeaders().set("Connection", "close");
			}
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				int sent = 0;
				for (; body != null && slow.contains(path) && sent < body.length; sent++) {
					out.write(body[sent]);
					out.flush();
					Thread.sleep(1000);
				}
				if (body != null) {
					out.write(body, sent, body.length - sent);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An asset's file descriptor is known by the asset's place in the app's package.
		DataSource.setFileDescriptorTransform((descriptor, offset) -> "asset@" + offset);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.onBind(null));
		final Intent startCache = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(startCache,
				new ComponentName(app, AudioCacheService.class), cache.onBind(startCache));
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Gives an asset of an audio section (its path under assets/) the tags that the device reads from it. */
	void tag(String asset, int key, String value) throws IOException {
		final long offset = app.getAssets().openFd(asset).getStartOffset();
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset@" + offset), key, value);
	}

	/** Runs the services started so far, and those that they start in turn. */
	void runServices() {
		ShadowLooper.idleMainLooper();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
			final String name = intent.getComponent().getClassName();
			if (name.equals(AudioService.class.getName())) {
				player.onStartCommand(intent, 0, 1);
			} else if (name.equals(AudioCacheService.class.getName())) {
				cache.onStartCommand(intent, 0, 1);
			} else if (name.equals(FileDownloader.class.getName())) {
				if (downloader == null) {
					downloader = Robolectric.buildService(FileDownloader.class).create().get();
				}
				downloader.onStartCommand(intent, 0, 1);
			} else {
				Robolectric.buildIntentService(intentService(name), intent).create().handleIntent();
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends IntentService> intentService(String name) {
		try {
			return (Class<? extends IntentService>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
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

package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * Plays the device's part for the screens under Robolectric: serves stubs/ on the loopback port
 * that the podcast feed's URL names, gives ShadowMediaPlayer the stub audio (at its URL and as a
 * download), binds the app's player and cache services, and runs each service the app starts and
 * each background task until the app waits for nothing.
 */
final class StubDevice {
    static final String P = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.";

    final Application app = RuntimeEnvironment.getApplication();
    /** The paths asked of the server, in order. */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** The paths the server sends a byte a second, until the client goes. */
    final Set<String> slow = Collections.synchronizedSet(new HashSet<String>());
    final AudioService player = Robolectric.buildService(AudioService.class).create().get();
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
    private final List<Thread> workers = Collections.synchronizedList(new ArrayList<Thread>());
    private final HttpServer server;
    private FileDownloader downloader;

    StubDevice() throws IOException, InterruptedException {
        String feed = app.getResources().getStringArray(R.array.Podcast31620_track_files)[0];
        server = HttpServer.create();
        for (int tries = 60; ; tries--) {
            try {
                server.bind(new InetSocketAddress("127.0.0.1", Uri.parse(feed).getPort()), 0);
                break;
            } catch (BindException e) {
                // another run on this machine serves the port for now
                if (tries == 0) throw e;
                Thread.sleep(1000);
            }
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            workers.add(worker);
            worker.start();
        });
        bind(player, "audio.action.START", "audio.action.PLAY");
        bind(cache, "AudioCache.action.START");
        for (String name : new File("stubs").list()) {
            ShadowMediaPlayer.MediaInfo media = new ShadowMediaPlayer.MediaInfo(3000, 0);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), media);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(AudioCacheMap.EMPTY.makeFilePath(url(name))), media);
        }
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void close() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        File file = new File("stubs", path);
        try (OutputStream body = exchange.getResponseBody()) {
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/xml");
            if (slow.contains(path)) {
                // no keep-alive, so a client that goes closes the connection at once
                exchange.getResponseHeaders().set("Connection", "close");
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            int sent = 0;
            for (; slow.contains(path) && sent < bytes.length; sent++) {
                body.write(bytes[sent]);
                body.flush();
                Thread.sleep(1000);
            }
            body.write(bytes, sent, bytes.length - sent);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private void bind(Service service, String... actions) {
        ComponentName name = new ComponentName(app, service.getClass());
        for (String action : actions) {
            Intent intent = new Intent(P + action, null, app, service.getClass());
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /** Runs the started services and delivers what is posted, leaving background work running. */
    void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs what the app started, and waits for its background work, until nothing is left. */
    void settle() throws InterruptedException {
        deliver();
        while (!workers.isEmpty()) {
            Thread worker = workers.remove(0);
            worker.join(10000);
            deliver();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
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
            try {
                Class<? extends IntentService> type = (Class<? extends IntentService>) Class.forName(name);
                Robolectric.buildIntentService(type, intent).create().handleIntent();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }
}

/*
 * Drives AudioCacheService under Robolectric against a local HTTP server that serves a complete
 * episode, an HTML page and a slow trickle. Background tasks are forced onto real threads that
 * finishWork joins before idling the main looper, so what those tasks post and broadcast arrives
 * at a known point. The services the cache service starts do not run by themselves: each test
 * pulls the next started intent and runs it, FileDownloader through startDownloader and the loader
 * and saver through handleNext. The order of those calls must match the order in which the service
 * starts them.
 */
package zalbeto.lengkap.zalbeto.lengkap.zalbeto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import zalbeto.lengkap.zalbeto.lengkap.zalbeto.CacheItem.CacheState;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "zalbeto.lengkap.zalbeto.lengkap.zalbeto.";
    /**
     * Filled in setUp with a repeating pattern, so the byte-for-byte check compares content and
     * order, not just length.
     */
    private static final byte[] EPISODE = new byte[100000];

    private final List<Thread> workers = new ArrayList<>();
    /**
     * Released once the slow endpoint has flushed its first kilobyte, which shows the download is
     * under way.
     */
    private final CountDownLatch trickling = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        for (int i = 0; i < EPISODE.length; i++) EPISODE[i] = (byte) (i % 251);
        // Port 0 lets the system pick a free port; url reads the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/episode.mp3", exchange -> serve(exchange, "audio/mpeg", EPISODE));
        server.createContext("/page.html", exchange -> serve(exchange, "text/html; charset=utf-8", "<html/>".getBytes()));
        server.createContext("/slow.mp3", exchange -> {
            // 1 KB every 20 ms: a megabyte would take 20 s.
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces the full megabyte so the client keeps reading; the catch ends the handler
            // quietly when a cancelled download closes the connection.
            exchange.sendResponseHeaders(200, 1024 * 1024);
            try (OutputStream body = exchange.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    body.write(new byte[1024]);
                    body.flush();
                    trickling.countDown();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks (FileDownloader, FileDeleter) run on threads that finishWork() waits for.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread worker = new Thread(task);
            workers.add(worker);
            worker.start();
        });
        app = RuntimeEnvironment.getApplication();
        service = bind();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void serve(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    /** Binds the cache service as the screens do and takes it from its binder. */
    private AudioCacheService bind() {
        Intent start = new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class);
        controller = Robolectric.buildService(AudioCacheService.class, start).create();
        // The controller holds the service strongly, so the binder's weak reference still yields
        // it here.
        return (AudioCacheService) ((ServiceBinder) controller.get().onBind(start)).serviceReference.get();
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Runs the FileDownloader intent the service started. */
    private ServiceController<FileDownloader> startDownloader() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Start id 1 is the downloader's first command; cancelStopsTheDownloadAtOnce sends its
        // second, with id 2, to the same instance.
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    /** Runs the next started service, which must be of the given type. */
    private <T extends IntentService> void handleNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        // Fails the test when the service started something else, which keeps the expected start
        // order checked.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        Robolectric.buildIntentService(type, intent).create().handleIntent();
    }

    /** Waits for the background work to end, then delivers what it posted and broadcast. */
    private void finishWork() throws InterruptedException {
        for (Thread worker : workers) {
            // Up to 5 s per task; a task still alive then fails the test instead of hanging it.
            worker.join(5000);
            assertFalse("background work still running", worker.isAlive());
        }
        // Cleared so the next call waits only for tasks started after this one.
        workers.clear();
        // Runs what the finished tasks posted to the main thread and delivers the broadcasts
        // queued so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String download(String path) throws InterruptedException {
        String url = url(path);
        // The service must accept the request before there is a downloader intent to run.
        assertTrue(service.download(url, false, false));
        startDownloader();
        finishWork();
        return url;
    }

    private Intent last(String action) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Scans from the newest, so among many PROGRESS broadcasts the last one, carrying 100000
        // of 100000 bytes for EPISODE, is returned.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) return sent.get(i);
        }
        throw new AssertionError("no broadcast " + action);
    }

    @Test
    public void downloadLandsInTheCacheWithItsProgress() throws Exception {
        String url = download("/episode.mp3");

        assertEquals(CacheState.DOWNLOADED, service.getStatus(url));
        assertTrue(service.isCached(url));
        assertArrayEquals(EPISODE, Files.readAllBytes(new File(service.getFilePath(url)).toPath()));
        assertEquals(url, last(P + "AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.FROM_URI"));
        Intent progress = last(P + "FileDownloader.broadcast.PROGRESS");
        assertEquals(EPISODE.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(EPISODE.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
    }

    @Test
    public void cancelStopsTheDownloadAtOnce() throws Exception {
        String url = url("/slow.mp3");
        service.download(url, false, false);
        ServiceController<FileDownloader> downloader = startDownloader();
        // Waits until bytes are flowing, then idles the looper so the service has seen the
        // download start before it is cancelled.
        assertTrue(trickling.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheState.DOWNLOADING, service.getStatus(url));

        service.cancelDownload(url);
        // The cancel request reaches the running downloader as a second command on the same
        // instance; if the transfer went on, the 20 s trickle would outlast finishWork's 5 s wait
        // and fail the test.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        finishWork();

        assertEquals(CacheState.CANCELLED, service.getStatus(url));
        // Neither the finished file nor the partial temp file may remain.
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(new File(service.getTempPath(url)).exists());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String url = download("/episode.mp3");
        File file = new File(service.getFilePath(url));

        // Deletion runs as a background task, so the file is checked only after finishWork.
        assertTrue(service.deleteDownload(url));
        finishWork();

        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        assertEquals(url, last(P + "AudioCache.broadcast.DELETED").getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void htmlPageIsRefused() throws Exception {
        String url = download("/page.html");

        assertEquals(CacheState.ERROR, service.getStatus(url));
        assertFalse(new File(service.getFilePath(url)).exists());
        assertTrue(last(P + "AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    }

    @Test
    public void savedCacheIsThereAfterTheServiceRestarts() throws Exception {
        // Switching to a named cache starts a loader, run here before anything is added.
        service.switchCache("Podcast31620_cache.dat");
        handleNext(AudioCacheLoader.class);
        String url = download("/episode.mp3");
        service.setProgress(url, 4321);

        // Destroying the service starts a saver; running it writes the state that a new instance
        // loads after switching to the same cache.
        controller.destroy();
        handleNext(AudioCacheSaver.class);
        AudioCacheService restarted = bind();
        restarted.switchCache("Podcast31620_cache.dat");
        handleNext(AudioCacheLoader.class);

        assertTrue(restarted.isCached(url));
        // The playback position set before the restart comes back unchanged.
        assertEquals(4321, restarted.getProgress(url));
        assertTrue(new File(restarted.getFilePath(url)).exists());
    }

    @Test
    public void switchCacheKeepsEachSectionsItemsApart() {
        String url = url("/episode.mp3");
        service.switchCache("Podcast31620_cache.dat");
        handleNext(AudioCacheLoader.class);
        service.setProgress(url, 1000);

        // Leaving a cache starts a saver and then a loader for the new one, in that order.
        service.switchCache("Audio306230_cache.dat");
        handleNext(AudioCacheSaver.class);
        handleNext(AudioCacheLoader.class);
        // The new cache does not hold the URL recorded in the other one.
        assertFalse(service.contains(url));

        service.switchCache("Podcast31620_cache.dat");
        handleNext(AudioCacheSaver.class);
        handleNext(AudioCacheLoader.class);
        // Returning loads the first cache again, position 1000 included.
        assertEquals(1000, service.getProgress(url));
    }
}

package com.brabevik.arijitsinghbest2020;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.brabevik.arijitsinghbest2020.AudioCache.action.";
    private static final String EXTRA = "com.brabevik.arijitsinghbest2020.extra.";
    private static final byte[] SONG = new byte[20000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final List<ServiceController<? extends Service>> started = new ArrayList<>();
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        IntentFilter f = new IntentFilter();
        for (String b : new String[]{AudioCacheService.BROADCAST_STATUS_CHANGE, AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_LOADED, AudioCacheService.BROADCAST_SAVED,
                AudioCacheService.BROADCAST_ALREADY_IN_CACHE, AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR}) {
            f.addAction(b);
        }
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, f);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();

        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> reply(exchange, "audio/mpeg", SONG, SONG.length));
        server.createContext("/page.html", exchange -> reply(exchange, "text/html; charset=utf-8", SONG, SONG.length));
        server.createContext("/slow.mp3", exchange -> reply(exchange, "audio/mpeg", SONG, 100));
        server.start();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test: its receivers go with it
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Sends head bytes, and the rest once slowRelease is counted down.
     */
    private void reply(HttpExchange exchange, String type, byte[] body, int head) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, head);
            out.flush();
            if (head < body.length) {
                slowRelease.await();
                out.write(body, head, body.length - head);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Does the host's part: starts each service that was asked for, and runs the main looper
     * until done.
     */
    @SuppressWarnings("unchecked")
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Intent next = shadowOf(app).getNextStartedService();
            if (next != null) {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
                started.add(Robolectric.buildService(cls, next).create().startCommand(0, 1));
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private Intent await(String action) throws Exception {
        await(() -> last(action) != null);
        return last(action);
    }

    private Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    private PendingIntent autoplay() {
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    private boolean autoplaySent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    private static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void boundClientReachesTheService() {
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(new Intent(ACTION + "START"), 0, 1));
        @SuppressWarnings("unchecked")
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();

        bound.setStatus("k", CacheItem.CacheStatus.QUEUED);
        shadowOf(Looper.getMainLooper()).idle();

        Intent change = last(AudioCacheService.BROADCAST_STATUS_CHANGE);
        assertEquals("k", change.getStringExtra(EXTRA + "FILE"));
        assertEquals("QUEUED", change.getStringExtra(EXTRA + "STATUS"));
        assertTrue(bound.isTracked("k"));
        assertEquals(CacheItem.CacheStatus.QUEUED, bound.getItem("k").status);
    }

    @Test
    public void downloadFetchesPinsAndAutoplays() throws Exception {
        String uri = url("/song.mp3");
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()), 0, 1);

        Intent done = await(AudioCacheService.BROADCAST_DOWNLOADED);

        assertNotNull(last(AudioCacheService.BROADCAST_DOWNLOADING));
        assertArrayEquals(SONG, Files.readAllBytes(new File(done.getStringExtra(EXTRA + "TO_PATH")).toPath()));
        assertTrue(service.getItem(uri).pinned);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(uri).status);
        assertTrue(service.isCached(uri));
        assertTrue(autoplaySent());
        assertTrue(shadowOf(service).isForegroundStopped());

        broadcasts.clear();
        assertTrue(service.download(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(done.getStringExtra(EXTRA + "TO_PATH"), last(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedOrFailedOrStoppedDownloadsAreNotCached() throws Exception {
        for (String path : new String[]{"/page.html", "/missing.mp3"}) {
            broadcasts.clear();
            service.enqueue(url(path));
            await(AudioCacheService.BROADCAST_ERROR);
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url(path)).status);
            assertFalse(service.isCached(url(path)));
        }

        String slow = url("/slow.mp3");
        service.enqueue(slow);
        await(() -> service.getItem(slow).status == CacheItem.CacheStatus.DOWNLOADING);
        started.get(started.size() - 1).destroy();
        slowRelease.countDown();
        await(() -> service.getItem(slow).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(new File(service.getPath(slow)).exists());
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        File dir = new File(service.getCacheDirectory());
        dir.mkdirs();
        File file = new File(dir, "a.mp3");
        Files.write(file.toPath(), SONG);
        String uri = "http://example.invalid/a.mp3";
        service.cacheMap.setPath(uri, file.getPath());
        service.setPinned(uri, true);

        service.onStartCommand(new Intent(ACTION + "DELETE").putExtra(EXTRA + "FROM_URI", uri), 0, 1);

        assertEquals(file.getPath(), await(AudioCacheService.BROADCAST_DELETED).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.getItem(uri).pinned);
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(uri).status);

        // a folder that is not empty can't be deleted as a file
        File full = new File(dir, "b.mp3");
        new File(full, "inside").mkdirs();
        service.cacheMap.setPath("b", full.getPath());
        service.setPinned("b", true);
        assertTrue(service.deleteCache("b"));
        Intent error = await(AudioCacheService.BROADCAST_ERROR);
        assertEquals(app.getString(R.string.unable_to_delete_file, full.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }

    @Test
    public void saveWritesTheMapUnlessUnchanged() throws Exception {
        service.setStatus("u", CacheItem.CacheStatus.READY);

        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4.cache"), 0, 1);

        assertEquals("c4.cache", await(AudioCacheService.BROADCAST_SAVED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(AudioCacheMap.read(app.openFileInput("c4.cache")).isTracked("u"));
        assertNotNull(shadowOf(started.get(0).get()).getLastForegroundNotification());

        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "c4.cache")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchLoadsTheFileAndMakesItCurrent() throws Exception {
        AudioCacheMap saved = new AudioCacheMap(8, null);
        saved.setPinned("old", true);
        write(app, "c5.cache", saved);

        service.switchCache("c5.cache", true);
        service.setStatus("new", CacheItem.CacheStatus.READY);

        assertEquals("c5.cache", await(AudioCacheService.BROADCAST_LOADED).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.getItem("old").pinned);
        assertTrue(service.isTracked("new"));

        service.switchCache("missing.cache", false);
        await(AudioCacheService.BROADCAST_ERROR);
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setStatus("b", CacheItem.CacheStatus.READY);
        write(app, "c6.cache", other);
        service.setStatus("a", CacheItem.CacheStatus.READY);

        app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "c6.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));

        await(AudioCacheService.BROADCAST_LOADED);
        assertTrue(service.isTracked("a"));
        assertTrue(service.isTracked("b"));
        assertTrue(AudioCacheService.wasNotFound(app, "c6.cache"));
        await(() -> !app.getFileStreamPath("c6.cache").exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        String key = "http://example.invalid/c7.mp3";
        LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.brabevik.arijitsinghbest2020.FileDownloader.broadcast.DOWNLOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "c7.cache")
                        .putExtra(EXTRA + "FROM_URI", key)
                        .putExtra(EXTRA + "TO_PATH", "/music/c7.mp3")
                        .putExtra(EXTRA + "AUTOPLAY", true)
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay()));

        assertEquals(key, await(AudioCacheService.BROADCAST_DOWNLOADED).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap map = AudioCacheMap.read(app.openFileInput("c7.cache"));
        assertTrue(map.isCached(key));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.get(key).status);
        assertTrue(autoplaySent());
        assertFalse(service.isTracked(key));
    }

    @Test
    public void fullMapDropsTheOldestUnpinnedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File dir = Files.createTempDirectory("cache").toFile();
        File a = new File(dir, "a");
        File b = new File(dir, "b");
        a.createNewFile();
        b.createNewFile();
        map.setPath("a", a.getPath());
        map.setPinned("a", true);
        map.setPath("b", b.getPath());

        map.setPath("c", "");

        assertEquals("[b true]", deleted.toString());
        assertFalse(b.exists());
        assertTrue(a.exists());
        assertFalse(map.isTracked("b"));
        assertTrue(map.isTracked("a"));
        assertTrue(map.isTracked("c"));
    }
}

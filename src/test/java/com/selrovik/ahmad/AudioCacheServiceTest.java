/*
 * Robolectric tests for AudioCacheService and the helper services it starts: FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater. A local HttpServer answers every path.
 * Paths ending .html get an HTML body, paths starting /missing get a 404, and every other path
 * gets SOUND as audio/mpeg. The server records each path together with its Accept header. Tests
 * call onStartCommand directly, use Host.runNext to run whichever helper service was started next,
 * and use Host.idle to deliver the local broadcasts that Host.listen records in order.
 */
package com.selrovik.ahmad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.selrovik.ahmad.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes the service uses for its action, broadcast and extra names; the tests append the
     * suffix, such as "DELETE" or "TO_PATH".
     */
    private static final String ACTION = "com.example.app.AudioCache.action.";
    private static final String BROADCAST = "com.example.app.AudioCache.broadcast.";
    private static final String EXTRA = "com.example.app.extra.";
    /**
     * The body served for audio paths; the download test compares the cached file byte for byte
     * with it.
     */
    private static final byte[] SOUND = "not really an mp3".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;
    private String base;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // Android points java.io.tmpdir at the app's cache directory.
        System.setProperty("java.io.tmpdir", folder.getRoot().getPath());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : SOUND;
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A /missing path is answered with 404, whatever its suffix.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        // create() without a start, so each test sends its own commands through onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Registered before any step runs, so every status, download, deletion, error, save and
        // load broadcast is captured in delivery order.
        broadcasts = Host.listen(BROADCAST + "STATUS_CHANGE", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE",
                BROADCAST + "DELETED", BROADCAST + "ERROR", BROADCAST + "SAVED", BROADCAST + "LOADED");
    }

    @After
    public void tearDown() {
        controller.destroy();
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Sends one string extra under EXTRA + extra with start id 1; a null value sends the extra
     * with no string in it.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent(ACTION + action);
        intent.putExtra(EXTRA + extra, value);
        service.onStartCommand(intent, 0, 1);
    }

    /** Makes filename the current cache; its load finds no file yet. */
    private void open(String filename) {
        service.openCache(filename, false);
        Host.runNext();
    }

    /**
     * Keeps the final match rather than the first, unlike Host.find. It returns null when no
     * broadcast of that action arrived.
     */
    private Intent last(String broadcast) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            if ((BROADCAST + broadcast).equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    @Test
    public void boundClientReadsAndSetsItemsAndHearsEachStatusChange() {
        // onBind returns a LocalBinder whose service is the AudioCacheService itself, so the bound
        // manager is the same object.
        AudioCacheManager manager = ((LocalBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertSame(service, manager);
        final List<ItemStatus> heard = new ArrayList<>();
        service.setStatusListener((file, status) -> heard.add(status));

        // Three calls but only two status changes: setItemSize leaves the status alone. So the
        // listener hears QUEUED and DOWNLOADING, and two STATUS_CHANGE broadcasts arrive, the
        // second carrying FILE "u".
        service.setItemStatus("u", ItemStatus.QUEUED);
        service.setItemSizeAndStatus("u", 42, ItemStatus.DOWNLOADING);
        service.setItemSize("u", 43);
        Host.idle();

        assertTrue(manager.hasItem("u"));
        assertFalse(manager.hasItem("v"));
        assertEquals(43, manager.getItem("u").size);
        assertEquals(ItemStatus.DOWNLOADING, manager.getItem("u").status);
        // An unknown url yields an item with url "" instead of null.
        assertEquals("", manager.getItem("v").url);
        assertEquals(List.of(ItemStatus.QUEUED, ItemStatus.DOWNLOADING), heard);
        assertEquals(2, broadcasts.size());
        assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("u", broadcasts.get(1).getStringExtra(EXTRA + "FILE"));
        // A flag without a file name is not cached.
        service.setItemFlag("u", true);
        assertFalse(manager.isCached("u"));
        assertEquals("", manager.getFilePath("u"));
    }

    @Test
    public void deleteRemovesTheCachedFileOnlyForACachedUrl() throws Exception {
        // "u" has a cached file. "plain" is only a READY item with no file.
        File file = Host.cachedFile(service.cacheMap, "u");
        service.setItemStatus("plain", ItemStatus.READY);
        Host.idle();
        broadcasts.clear();

        // Deleting an item without a file, or an empty url, sends no broadcast and leaves the item
        // in the map.
        start("DELETE", "FROM_URI", "plain");
        start("DELETE", "FROM_URI", "");
        Host.idle();
        assertTrue(broadcasts.isEmpty());
        assertTrue(service.hasItem("plain"));

        // A cached url loses its file and its cached state, and DELETED reports the path it
        // removed.
        start("DELETE", "FROM_URI", "u");
        Host.idle();
        assertFalse(file.exists());
        assertFalse(service.isCached("u"));
        assertEquals(file.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

        // A deletion still running when the service is destroyed ends in the map it started from.
        AudioCacheMap map = service.cacheMap;
        file = Host.cachedFile(map, "w");
        start("DELETE", "FROM_URI", "w");
        controller.destroy();
        Host.idle();
        assertFalse(file.exists());
        assertFalse(map.isCached("w"));
        assertEquals("w", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void pastTheCapacityTheOldestFileIsDeleted() throws Exception {
        File file = Host.cachedFile(service.cacheMap, "oldest");
        // "oldest" plus the default capacity's worth of READY items is one item over capacity, so
        // the first inserted item, "oldest", is evicted with its file.
        for (int i = 0; i < AudioCacheService.getDefaultCapacity(); i++) {
            service.setItemStatus("u" + i, ItemStatus.READY);
        }
        Host.idle();
        assertFalse(file.exists());
        assertFalse(service.hasItem("oldest"));
        assertEquals("oldest", last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void downloadCachesTheFileAutoplaysAndSavesTheMap() throws Exception {
        // Opening songs.cache makes it current, so the save that follows the download names that
        // file.
        open("songs.cache");
        String url = base + "/bell.mp3";
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), 0);
        Intent download = new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(download, 0, 1);
        // Runs the FileDownloader that the DOWNLOAD command started against the local server.
        Host.runNext();

        String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        // The expected path is the cache directory plus the file name the map assigned to url, and
        // it lies under the temporary folder.
        assertEquals(new File(service.getCacheDirectory(), service.getFileName(url)).getPath(), path);
        assertTrue(path.startsWith(folder.getRoot().getPath()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(url));
        assertEquals("/bell.mp3 audio/*", requests.get(0));
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // The last pending download saves the changed map.
        Host.runNext();
        assertEquals("songs.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(app.getFileStreamPath("songs.cache").exists());

        // A second DOWNLOAD for a cached url answers ALREADY_IN_CACHE with the same path, starts
        // no service and leaves the foreground state stopped.
        start("DOWNLOAD", "FROM_URI", url);
        Host.idle();
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void missingOrHtmlAnswersEndInError() {
        // A 404 and a text/html answer both end in ERROR, set the item status to ERROR and leave
        // no file at the item's path.
        for (String path : new String[] {"/missing.mp3", "/page.html"}) {
            broadcasts.clear();
            start("DOWNLOAD", "FROM_URI", base + path);
            Host.runNext();
            assertNotNull(path, last("ERROR"));
            assertNull(last("DOWNLOADED"));
            assertEquals(ItemStatus.ERROR, service.getItem(base + path).status);
            assertFalse(new File(service.getFilePath(base + path)).exists());
        }
    }

    @Test
    public void savedCacheLoadsBackInANewProcess() throws Exception {
        open("saved.cache");
        File file = Host.cachedFile(service.cacheMap, "u");
        service.setItemSizeAndStatus("u", 7, ItemStatus.DOWNLOADED);
        // A null FILENAME saves the current cache, which the SAVED broadcast reports as
        // saved.cache.
        start("SAVE_CACHE", "FILENAME", null);
        Host.runNext();
        assertEquals("saved.cache", last("SAVED").getStringExtra(EXTRA + "FILENAME"));

        // A new process holds no map.
        AudioCacheService.registerMap("saved.cache", null);
        controller.destroy();
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        assertFalse(service.hasItem("u"));
        // Loading restores the file path, size 7 and DOWNLOADED status saved for "u".
        service.openCache("saved.cache", false);
        Host.runNext();
        assertEquals("saved.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("u"));
        assertEquals(file.getPath(), service.getFilePath("u"));
        assertEquals(7, service.getItem("u").size);
        assertEquals(ItemStatus.DOWNLOADED, service.getItem("u").status);
    }

    @Test
    public void loadOfAMissingCacheEndsInError() {
        // absent.cache was never saved, so the load broadcasts ERROR and never LOADED.
        start("LOAD_CACHE", "FILENAME", "absent.cache");
        Host.runNext();
        assertNotNull(last("ERROR"));
        assertNull(last("LOADED"));
    }

    @Test
    public void aCacheThatIsNotCurrentLoadsAgainOnRequest() {
        // kept.cache is saved and then replaced as current by now.cache. Each of two LOAD_CACHE
        // requests for it must start an AudioCacheLoader, so a repeated request for a cache that
        // is not current is not skipped.
        open("kept.cache");
        start("SAVE_CACHE", "FILENAME", null);
        Host.runNext();
        open("now.cache");
        for (int i = 0; i < 2; i++) {
            start("LOAD_CACHE", "FILENAME", "kept.cache");
            assertEquals(AudioCacheLoader.class.getName(), Host.runNext().getComponent().getClassName());
        }
    }

    @Test
    public void mergeAndDeleteAddsAnotherCacheToTheCurrentOne() {
        open("other.cache");
        service.setItemStatus("from-other", ItemStatus.READY);
        start("SAVE_CACHE", "FILENAME", null);
        Host.runNext();
        open("main.cache");
        service.setItemStatus("from-main", ItemStatus.READY);

        // Sent straight to AudioCacheLoader. After LOADED, the current map holds both caches'
        // items and stays registered under main.cache, while other.cache is unregistered and its
        // file deleted.
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other.cache")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        Host.runNext();
        assertEquals("other.cache", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasItem("from-other"));
        assertTrue(service.hasItem("from-main"));
        assertSame(service.cacheMap, AudioCacheService.findMap("main.cache"));
        assertNull(AudioCacheService.findMap("other.cache"));
        assertFalse(app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsMarkedInItsOwnFile() throws Exception {
        open("first.cache");
        String url = base + "/horn.mp3";
        start("DOWNLOAD", "FROM_URI", url);
        // The started download intent is taken from the queue so that it can be replayed after the
        // current cache has changed.
        Intent download = shadowOf(app).getNextStartedService();
        open("second.cache");
        // Run while second.cache is current: the download neither broadcasts DOWNLOADED nor adds
        // the url to the current map.
        app.startService(download);
        Host.runNext();
        assertNull(last("DOWNLOADED"));
        assertFalse(service.hasItem(url));

        // The download's next step is an AudioCacheUpdater, which marks the url in first.cache's
        // saved file and then broadcasts DOWNLOADED.
        Intent update = Host.runNext();
        assertEquals(AudioCacheUpdater.class.getName(), update.getComponent().getClassName());
        assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        // A fresh map of capacity 10 loaded from first.cache shows the url cached and its file
        // present on disk.
        AudioCacheMap first = new AudioCacheMap(10, null);
        AudioCacheLoader.load(app, "first.cache", first);
        assertTrue(first.isCached(url));
        assertTrue(new File(first.getFilePath(url)).exists());
    }
}

/*
 * Drives AudioCacheService end to end under Robolectric. Audio is served by an HttpServer on a
 * loopback port. Each test sends action intents to the service, lets the host run the services it
 * starts, and then checks the broadcasts recorded for the actions listed in setUp, the items'
 * states, and the private files written.
 */
package com.belnoRex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = CacheController.PREFIX;
    private static final String BROADCAST = P + ".AudioCache.broadcast.";
    private static final String EXTRA = P + ".extra.";

    private ServiceHost host;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        // The published maps live in a static field, which outlives a single test, so it is
        // cleared before each test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        host = new ServiceHost(BROADCAST + "DOWNLOADED", BROADCAST + "ERROR", BROADCAST + "DELETED",
                BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "LOADED",
                BROADCAST + "ALREADY_IN_CACHE");
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("audio of " + path).getBytes("UTF-8");
            // GET /one.mp3 returns 200, audio/mpeg and the body "audio of /one.mp3". Paths ending
            // in missing.mp3 return 404, and paths ending in .html are sent as text/html.
            int code = path.endsWith("missing.mp3") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void tearDown() {
        host.destroyAll();
        server.stop(0);
    }

    private Intent action(String action) {
        // An explicit intent to AudioCacheService whose action is the prefix plus
        // ".AudioCache.action." and a name such as START.
        return new Intent(P + ".AudioCache.action." + action, null, host.app, AudioCacheService.class);
    }

    private AudioCacheService start(String action, String extra, String value) {
        Intent intent = action(action);
        if (extra != null) {
            intent.putExtra(EXTRA + extra, value);
        }
        return host.start(intent);
    }

    private AudioCacheService download(String uri) {
        return host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Reads a saved file apart from the service, to check what was written. A missing file throws
     * FileNotFoundException.
     */
    private static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        try (InputStream in = context.openFileInput(filename)) {
            map.read(in);
        }
        return map;
    }

    private static String content(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void startOpensTheCacheFileAndLoadsIt() {
        AudioCacheService service = start("START", "FILENAME", "songs");
        assertEquals("songs", service.currentFilename);
        assertNotNull(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotificationChannel("audio_cache"));
        // START hands loading to AudioCacheLoader with the same filename.
        Intent load = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheLoader.class.getName(), load.getComponent().getClassName());
        assertEquals("songs", load.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadsAreCachedSavedAndLoadedBack() throws Exception {
        start("START", "FILENAME", "songs");
        // The autoplay intent is checked below as the first broadcast the app sent once the
        // downloads finished.
        PendingIntent autoplay = PendingIntent.getBroadcast(host.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "one.mp3")
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        download(base + "two.mp3");
        host.run();

        for (String name : new String[] {"one.mp3", "two.mp3"}) {
            CacheItem item = service.getItem(base + name);
            assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
            assertTrue(item.inCache);
            // The file at each item's path holds exactly the body the server sent for that URI.
            assertEquals("audio of /" + name, content(item.path));
        }
        assertEquals(2, host.received(BROADCAST + "DOWNLOADED").size());
        assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertEquals("songs", host.received(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // The map saved under "songs" already marks the second download as cached.
        assertTrue(readMap(host.app, "songs").isInCache(base + "two.mp3"));

        // Asking again for a cached URI only reports ALREADY_IN_CACHE; the item returns to READY
        // and the service leaves the foreground.
        download(base + "one.mp3");
        host.run();
        assertEquals(1, host.received(BROADCAST + "ALREADY_IN_CACHE").size());
        assertEquals(CacheItem.CacheStatus.READY, service.getItem(base + "one.mp3").status);
        assertTrue(shadowOf(service).isForegroundStopped());
        // With OVERWRITE, the extra reaches the next service started, so the cached item is
        // fetched again.
        host.start(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "one.mp3").putExtra(EXTRA + "OVERWRITE", true));
        assertTrue(shadowOf(host.app).peekNextStartedService().getBooleanExtra(EXTRA + "OVERWRITE", false));
        host.run();

        String path = service.getItemPath(base + "two.mp3");
        host.destroy(AudioCacheService.class);
        host.run();
        // Clearing the published map means the restarted service's items can only come from the
        // saved file, which the single LOADED broadcast confirms.
        AudioCacheService.putCacheMap("songs", null);
        AudioCacheService restarted = start("START", "FILENAME", "songs");
        host.run();
        assertEquals(1, host.received(BROADCAST + "LOADED").size());
        assertTrue(restarted.isInCache(base + "one.mp3"));
        assertEquals(path, restarted.getItemPath(base + "two.mp3"));
    }

    @Test
    public void failedDownloadsEndInErrorWithAMessageAndNoFile() {
        AudioCacheService service = start("START", "FILENAME", "songs");
        download(base + "missing.mp3");
        download(base + "page.html");
        host.run();
        // Only ERROR broadcasts that carry ERROR_MESSAGE are counted.
        List<Intent> errors = new ArrayList<>();
        for (Intent error : host.received(BROADCAST + "ERROR")) {
            if (error.hasExtra(EXTRA + "ERROR_MESSAGE")) {
                errors.add(error);
            }
        }
        assertEquals(2, errors.size());
        // Errors arrive in request order, and FILE holds the source URI: the 404 comes first, then
        // the page refused for its text/html content type.
        assertEquals(base + "missing.mp3", errors.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        for (String name : new String[] {"missing.mp3", "page.html"}) {
            assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(base + name).status);
            // A failed download leaves no file at the item's path.
            assertFalse(new File(service.getItemPath(base + name)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrReportsThePath() throws Exception {
        AudioCacheService service = start("START", null, null);
        File file = new File(host.app.getFilesDir(), "a.mp3");
        assertTrue(file.createNewFile());
        // A directory with an entry inside cannot be deleted, so the delete of "b" fails.
        File busy = new File(host.app.getFilesDir(), "busy");
        assertTrue(new File(busy, "inside").mkdirs());
        service.cache.setItemPath("a", file.getPath());
        service.cache.setItemPath("b", busy.getPath());
        service.setItemFlag("a", true);
        service.setItemFlag("b", true);

        start("DELETE", "FROM_URI", "a");
        start("DELETE", "FROM_URI", "b");
        // The two deletes finish in the background, so the test waits until two results have
        // arrived in total.
        host.await(() -> host.received(BROADCAST + "DELETED").size() + host.received(BROADCAST + "ERROR").size() == 2);
        assertFalse(file.exists());
        assertFalse(service.isInCache("a"));
        assertEquals(CacheItem.CacheStatus.READY, service.getItem("a").status);
        assertEquals("a", host.received(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
        Intent error = host.received(BROADCAST + "ERROR").get(0);
        assertEquals("b", error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains(busy.getPath()));
        // A failed delete leaves the item marked as cached, and the error message names the path.
        assertTrue(service.isInCache("b"));
    }

    @Test
    public void boundCallerSetsStatusesThatAreBroadcastAndHeard() {
        // A bound caller reaches the service through the ServiceBinder returned by onBind.
        @SuppressWarnings("unchecked")
        AudioCacheService service = ((ServiceBinder<AudioCacheService>) host.start(action("START"))
                .onBind(action("START"))).getService();
        List<String> heard = new ArrayList<>();
        service.setStatusListener((fromUri, status) -> heard.add(fromUri + " " + status));
        service.setStatus("a", CacheItem.CacheStatus.QUEUED);
        service.setProgressWithStatus("a", 40, CacheItem.CacheStatus.DOWNLOADING);
        host.run();
        assertEquals(List.of("a QUEUED", "a DOWNLOADING"), heard);
        // Index 1 is the second change, DOWNLOADING. Its progress of 40 is stored before the
        // status, as setProgressWithStatus does.
        Intent change = host.received(BROADCAST + "STATUS_CHANGE").get(1);
        assertEquals("DOWNLOADING", change.getStringExtra(EXTRA + "STATUS"));
        assertEquals("a", change.getStringExtra(EXTRA + "FILE"));
        assertEquals(40, service.getItem("a").progress);
        assertTrue(service.hasItem("a"));
        assertFalse(service.isInCache("a"));
        assertFalse(service.hasItem("b"));
    }

    @Test
    public void setItemSetsTheStatusByName() {
        AudioCacheService service = start("START", null, null);
        // STATUS is given by enum constant name; "CANCELLED" becomes CacheStatus.CANCELLED.
        host.start(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", "a").putExtra(EXTRA + "STATUS", "CANCELLED"));
        assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem("a").status);
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedItemAndItsFileGo() throws IOException {
        AudioCacheService service = start("START", null, null);
        File first = new File(host.app.getFilesDir(), "first.mp3");
        File second = new File(host.app.getFilesDir(), "second.mp3");
        assertTrue(first.createNewFile() && second.createNewFile());
        service.cache.setItemPath("0", first.getPath());
        service.cache.setItemPath("1", second.getPath());
        // With capacity N, keys "0" to N-1 fill the map exactly, so nothing has been dropped yet.
        for (int i = 2; i < AudioCacheService.getCacheCapacity(); i++) {
            service.setStatus(String.valueOf(i), CacheItem.CacheStatus.READY);
        }
        // Reading "0" makes it the most recently used key in the access-ordered map, which leaves
        // "1" as the eldest.
        service.getItem("0");
        // The N+1th key pushes the size past capacity, so "1" is dropped and its file deleted,
        // while "0" and its file stay.
        service.setStatus("new", CacheItem.CacheStatus.QUEUED);
        host.run();
        assertTrue(service.hasItem("0") && first.exists());
        assertFalse(service.hasItem("1") || second.exists());
        assertEquals("1", host.received(BROADCAST + "DELETED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void loadWaitsForTheRunningSave() throws IOException {
        AudioCacheService service = start("START", null, null);
        service.setStatus("a", CacheItem.CacheStatus.READY);
        start("SAVE_CACHE", "FILENAME", "saved");
        // A load of a file that is still being saved is held back: only the saver is started, and
        // no second service is queued.
        start("LOAD_CACHE", "FILENAME", "saved");
        Intent save = shadowOf(host.app).getNextStartedService();
        assertEquals(AudioCacheSaver.class.getName(), save.getComponent().getClassName());
        assertEquals(null, shadowOf(host.app).peekNextStartedService());
        host.start(save);
        host.run();
        assertEquals("saved", host.received(BROADCAST + "SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        AudioCacheMap loaded = AudioCacheService.getCacheMap("saved");
        // After SAVED, the deferred load publishes its own map for "saved", separate from the
        // service's map but holding "a".
        assertTrue(loaded != service.cache && loaded.hasItem("a"));
        start("LOAD_CACHE", "FILENAME", "saved");
        // With no save running, a further load starts a service at once.
        assertNotNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void loadOfAMissingFileIsAnError() {
        // Loading a file that does not exist gives exactly one ERROR broadcast.
        start("LOAD_CACHE", "FILENAME", "absent");
        host.run();
        assertEquals(1, host.received(BROADCAST + "ERROR").size());
    }

    @Test
    public void mergeTakesInAnotherFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
        other.setStatus("old", CacheItem.CacheStatus.DOWNLOADED);
        try (OutputStream out = host.app.openFileOutput("other", Context.MODE_PRIVATE)) {
            other.write(out);
        }
        AudioCacheService service = start("START", "FILENAME", "songs");
        host.run();
        service.setStatus("new", CacheItem.CacheStatus.QUEUED);
        // The loader is started directly with MERGE_AND_DELETE, and the test waits until the file
        // "other" is gone.
        host.start(new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "other")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true));
        host.await(() -> !host.app.getFileStreamPath("other").exists());
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem("old").status);
        assertTrue(service.hasItem("new"));
        assertTrue(AudioCacheService.getCacheMap("songs").hasItem("old"));
        // After the merge, the service's map and the map published as "songs" both hold the merged
        // item next to the existing one, and the preference notfound_other is set.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other", false));
        assertEquals("other", host.received(BROADCAST + "LOADED").get(0).getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void downloadUnderAnotherCacheFileIsFinishedIntoThatFile() throws IOException {
        start("START", "FILENAME", "first");
        download(base + "one.mp3");
        // Switching to "second" before the download of one.mp3 runs means the download finishes
        // under a file that is no longer current.
        AudioCacheService service = start("START", "FILENAME", "second");
        host.run();
        assertEquals("second", service.currentFilename);
        assertFalse(service.hasItem(base + "one.mp3"));
        AudioCacheMap first = readMap(host.app, "first");
        // The finished download is written into "first", not into the current map.
        assertTrue(first.isInCache(base + "one.mp3"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, first.getItem(base + "one.mp3").status);
        assertEquals(base + "one.mp3", host.received(BROADCAST + "DOWNLOADED").get(0).getStringExtra(EXTRA + "FROM_URI"));
    }
}

/*
 * Tests AudioCacheService end to end under Robolectric. AudioCacheServiceExample acts as the host
 * that starts helper services and runs the main looper, and a JDK HttpServer on the loopback
 * address serves the songs. Each test gets a fresh server and host in setUp; tearDown releases any
 * held response and stops the server. Assertions check the broadcasts the host recorded, the items
 * the bound service reports, files on disk, and the count of HTTP requests served.
 */
package com.obrimex.songs.ikhits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Random bytes from seed 1, so every run serves the same 150000-byte song, long enough to span
     * more than two progress steps.
     */
    private final byte[] song = new byte[150000];
    /**
     * Counts requests that reach the server, which shows when a download was answered from the
     * cache or refused before connecting.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Opened when the request for slow.mp3 arrives; slowReleased then holds that response until
     * the test lets it go, for at most ten seconds.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    private final CountDownLatch slowReleased = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheServiceExample host;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        new Random(1).nextBytes(song);
        // Port 0 lets the system pick a free port, which uri() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.incrementAndGet();
                String path = exchange.getRequestURI().getPath();
                byte[] body = "<html>Not here</html>".getBytes("UTF-8");
                int code = 404;
                if (path.equals("/slow.mp3")) {
                    slowArrived.countDown();
                    try {
                        slowReleased.await(10, TimeUnit.SECONDS);
                    }
                    catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
                // page.html gets 200 with text/html, paths starting with /missing keep the 404
                // HTML page, and every other path gets 200 audio/mpeg with the song, slow.mp3
                // included once released.
                if (path.equals("/page.html")) {
                    code = 200;
                    exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                }
                else if (!path.startsWith("/missing")) {
                    code = 200;
                    body = song;
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                }
                // The body length is sent, so the downloader sees a known content length.
                exchange.sendResponseHeaders(code, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        host = new AudioCacheServiceExample();
        service = host.start();
    }

    @After
    public void tearDown() {
        // Releases slow.mp3's handler in case a test never did, then stops the server.
        slowReleased.countDown();
        server.stop(0);
    }

    private String uri(String name) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Matches the last segment of the action among the broadcasts the host recorded.
     */
    private List<Intent> broadcasts(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : host.broadcasts) {
            if (AudioCacheServiceExample.shortName(intent.getAction()).equals(name)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Foreground means a notification was posted and not removed since.
     */
    private boolean inForeground(Service service) {
        ShadowService shadow = shadowOf(service);
        return shadow.getLastForegroundNotification() != null && !shadow.isForegroundStopped();
    }

    /**
     * Writes the song into the cache folder, creating the folder if needed.
     */
    private File songFile(String name) throws IOException {
        File file = new File(service.getCachePath(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), song);
        return file;
    }

    @Test
    public void boundClientChangesItemsAndEachStatusChangeIsBroadcast() throws Exception {
        String uri = uri("a.mp3");
        service.setStatus(uri, CacheItem.Status.QUEUED);
        service.setProgressAndStatus(uri, 40, CacheItem.Status.DOWNLOADING);
        // Same status again sends no broadcast, so three status sets give two STATUS_CHANGE
        // broadcasts.
        service.setStatus(uri, CacheItem.Status.DOWNLOADING);
        service.setDownloaded(uri, true);
        host.runHost();

        CacheItem item = service.getItem(uri);
        assertEquals(CacheItem.Status.DOWNLOADING, item.status);
        assertEquals(40, item.progress);
        assertTrue(item.downloaded);
        // setDownloaded sets no path, so the item is downloaded yet not cached.
        assertFalse(service.isCached(uri));
        List<Intent> changes = broadcasts("STATUS_CHANGE");
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(AudioCacheService.EXTRA_STATUS));
        // An unknown URI reads as a fresh item with status READY.
        assertEquals(CacheItem.Status.READY, service.getItem(uri("other.mp3")).status);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String uri = uri("a.mp3");
        File file = songFile("a.mp3");
        service.cache.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        host.step("delete:" + uri);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).status);
        Intent deleted = broadcasts("DELETED").get(0);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));

        // The path now names a folder that holds b.mp3; a non-empty folder cannot be deleted, so
        // the deletion reports failure.
        File folder = songFile("b.mp3").getParentFile();
        service.cache.setPath(uri, folder.getPath());
        service.setDownloaded(uri, true);
        // True here means a deletion was started; its failure arrives later as ERROR, after
        // runHost lets the background deletion finish.
        assertTrue(service.deleteCachedFile(uri));
        host.runHost();
        Intent error = broadcasts("ERROR").get(0);
        assertEquals(service.getString(R.string.unable_to_delete_file, folder.getPath()),
                error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains(folder.getPath()));
        // A failed deletion leaves the item downloaded.
        assertTrue(service.isDownloaded(uri));
        // A URI with no item starts no deletion.
        assertFalse(service.deleteCachedFile(uri("unknown.mp3")));
    }

    @Test
    public void fullCacheDropsTheLeastRecentlyUsedItemAndItsFile() throws Exception {
        // Capacity 2: items 1 and 2 get paths, getItem(1) makes 1 most recent, so adding 3 evicts
        // 2 and deletes 2.mp3 while 1.mp3 stays.
        AudioCacheService.putCache("small.cache", new AudioCacheMap(2, null));
        service.switchCache("small.cache", false);
        File first = songFile("1.mp3");
        File second = songFile("2.mp3");
        service.cache.setPath(uri("1.mp3"), first.getPath());
        service.cache.setPath(uri("2.mp3"), second.getPath());
        service.getItem(uri("1.mp3"));
        service.setStatus(uri("3.mp3"), CacheItem.Status.QUEUED);
        host.runHost();

        assertFalse(second.exists());
        assertTrue(first.exists());
        assertFalse(service.isCached(uri("2.mp3")));
        assertTrue(service.isCached(uri("1.mp3")));
        Intent deleted = broadcasts("DELETED").get(0);
        assertEquals(uri("2.mp3"), deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(second.getPath(), deleted.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
    }

    @Test
    public void downloadKeepsTheSongOnceAndPlaysIt() throws Exception {
        String uri = uri("a.mp3");
        // a.mp3 already exists in the folder, so the new download is expected at a-1.mp3.
        songFile("a.mp3");
        // The service is expected to send this PendingIntent when a download with autoplay
        // finishes.
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent(host.app, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_DOWNLOAD)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        host.runHost();

        String path = service.getCachedPath(uri);
        assertEquals(new File(service.getCachePath(), "a-1.mp3").getPath(), path);
        assertArrayEquals(song, Files.readAllBytes(new File(path).toPath()));
        assertFalse(new File(path + ".part").exists());
        assertTrue(service.isDownloaded(uri));
        Intent downloaded = broadcasts("DOWNLOADED").get(0);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(path, downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The download ran in the foreground under this notification id and left the foreground
        // when done.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(inForeground(service));

        // Repeating the URI answers ALREADY_IN_CACHE and an empty URI starts nothing, so the
        // request count stays 1.
        host.step("download:" + uri);
        host.step("download:");
        assertEquals(1, requests.get());
        assertEquals(path, broadcasts("ALREADY_IN_CACHE").get(0).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(inForeground(service));
    }

    @Test
    public void refusedDownloadsEndInErrorWithNoFile() throws Exception {
        for (String name : new String[]{"page.html", "missing.mp3"}) {
            // Cleared on each pass, so the ERROR read after the loop is missing.mp3's.
            host.broadcasts.clear();
            // page.html comes back 200 with text/html and missing.mp3 with 404; both are expected
            // to end in ERROR with no file.
            host.step("download:" + uri(name));

            assertEquals(CacheItem.Status.ERROR, service.getItem(uri(name)).status);
            assertFalse(new File(service.getCachedPath(uri(name))).exists());
            assertTrue(broadcasts("ERROR").get(0).getStringExtra(AudioCacheService.EXTRA_FILE).length() > 0);
            assertFalse(inForeground(service));
        }
        assertTrue(broadcasts("ERROR").get(0).getStringExtra(AudioCacheService.EXTRA_FILE).contains("404"));
    }

    @Test
    public void downloaderKeepsExistingFilesAndCancelsWhenStopped() throws Exception {
        File existing = songFile("a.mp3");
        // Shrinks the file to one byte so that any overwrite would show.
        Files.write(existing.toPath(), new byte[]{1});
        File slow = new File(service.getCachePath(), "slow.mp3");
        // There is no overwrite extra, so the downloader refuses before making a request.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra(AudioCacheService.EXTRA_FROM_URI, uri("a.mp3"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, existing.getPath()));
        host.runHost();
        assertEquals(1, existing.length());
        assertEquals(0, requests.get());

        final List<String> results = new ArrayList<>();
        IntentFilter cancelled = new IntentFilter("com.obrimex.songs.ikhits.FileDownloader.broadcast.CANCELLED");
        cancelled.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, cancelled);
        // Built directly, so the host neither starts nor destroys it; its two requests queue on
        // its single worker thread.
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class).create();
        downloader.withIntent(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, uri("slow.mp3"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, slow.getPath())).startCommand(0, 1);
        downloader.withIntent(new Intent().putExtra(AudioCacheService.EXTRA_FROM_URI, uri("b.mp3"))
                .putExtra(AudioCacheService.EXTRA_TO_PATH, slow.getPath() + "2")).startCommand(0, 2);
        // Waits until the first request is blocked in the server, destroys the service, which sets
        // cancelled, and only then releases the response.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        downloader.destroy();
        slowReleased.countDown();
        // The main looper must run for local broadcasts to arrive. The first request ends
        // CANCELLED after its next read; the queued one ends CANCELLED without handle being
        // called.
        for (int i = 0; i < 500 && results.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(2, results.size());
        // Neither the target nor its .part file remains.
        assertFalse(slow.exists());
        assertFalse(new File(slow.getPath() + ".part").exists());
    }

    @Test
    public void switchLoadsTheSavedItemsMergedWithThoseAddedMeanwhile() throws Exception {
        host.step("switch:songs.cache");
        // There is no saved file yet, so switching to songs.cache yields one ERROR and no item.
        assertEquals(1, broadcasts("ERROR").size());
        assertEquals("", service.getCachedPath(uri("a.mp3")));
        host.step("download:" + uri("a.mp3"));
        String path = service.getCachedPath(uri("a.mp3"));
        host.stop();
        // Drops the registered map, so the next host has to read songs.cache from its file.
        AudioCacheService.putCache("songs.cache", null);

        host = new AudioCacheServiceExample();
        service = host.start();
        service.switchCache("songs.cache", false);
        // Set before the host runs the load, so b's item is added while songs.cache is loading and
        // must survive the merge.
        service.setStatus(uri("b.mp3"), CacheItem.Status.QUEUED);
        host.runHost();
        assertEquals("songs.cache", broadcasts("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isDownloaded(uri("a.mp3")));
        assertEquals(path, service.getCachedPath(uri("a.mp3")));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri("b.mp3")).status);
    }

    @Test
    public void saveWritesWhenAskedOrChangedAndALoadWaitsForIt() throws Exception {
        File saved = host.app.getFileStreamPath("saved.cache");
        host.step("switch:saved.cache");
        // Nothing changed since the switch, so a save with ONLY_IF_CHANGED writes no file.
        host.app.startService(new Intent(host.app, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_SAVE_CACHE)
                .putExtra(AudioCacheService.EXTRA_ONLY_IF_CHANGED, true));
        host.runHost();
        assertFalse(saved.exists());
        // A plain save writes the file and reports its name.
        host.step("save");
        assertTrue(saved.exists());
        assertEquals("saved.cache", broadcasts("SAVED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        host.broadcasts.clear();
        service.saveCache("saved.cache");
        service.switchCache("other.cache", false);
        // Only the save's helper has been asked to start; the load for other.cache waits for it,
        // so the broadcasts come SAVED, then ERROR for the missing file.
        assertEquals(1, shadowOf(host.app).getAllStartedServices().size());
        host.runHost();
        assertEquals("SAVED", AudioCacheServiceExample.shortName(host.broadcasts.get(0).getAction()));
        assertEquals("ERROR", AudioCacheServiceExample.shortName(host.broadcasts.get(1).getAction()));

        Thread.sleep(5);
        // A change after the switch, so stopping the service writes other.cache.
        service.setStatus(uri("a.mp3"), CacheItem.Status.QUEUED);
        host.stop();
        assertTrue(host.app.getFileStreamPath("other.cache").exists());
    }

    @Test
    public void mergeFoldsTheCurrentItemsIntoAnotherFileAndDeletesIt() throws Exception {
        host.step("switch:old.cache");
        service.setDownloaded(uri("a.mp3"), true);
        host.step("save");
        host.step("switch:new.cache");
        service.setStatus(uri("b.mp3"), CacheItem.Status.QUEUED);
        // The loader with MERGE_AND_DELETE reads old.cache; its items join new.cache's current
        // map, and old.cache leaves both the registry and the disk.
        host.step("merge:old.cache");

        assertEquals("old.cache", broadcasts("LOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(service.isDownloaded(uri("a.mp3")));
        assertEquals(CacheItem.Status.QUEUED, service.getItem(uri("b.mp3")).status);
        assertSame(service.cache, AudioCacheService.getCache("new.cache"));
        assertNull(AudioCacheService.getCache("old.cache"));
        assertFalse(host.app.getFileStreamPath("old.cache").exists());
        host.broadcasts.clear();
        host.step("load:old.cache");
        // The merged file is gone, so a later load of it fails.
        assertEquals(1, broadcasts("ERROR").size());
        assertTrue(broadcasts("LOADED").isEmpty());
    }

    @Test
    public void downloadFinishedAfterASwitchIsRecordedInItsOwnFile() throws Exception {
        host.step("switch:A.cache");
        service.download(uri("a.mp3"));
        // The switch comes before the host runs the download, so the download completes while
        // B.cache is current.
        service.switchCache("B.cache", false);
        host.runHost();

        assertEquals(uri("a.mp3"), broadcasts("DOWNLOADED").get(0).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // B.cache's map does not get the download.
        assertFalse(service.isDownloaded(uri("a.mp3")));
        assertFalse(inForeground(service));
        // Dropping A's map makes the load read A.cache from disk, where the download must have
        // been recorded.
        AudioCacheService.putCache("A.cache", null);
        host.step("load:A.cache");
        assertTrue(AudioCacheService.getCache("A.cache").isDownloaded(uri("a.mp3")));
    }

    @Test
    public void exampleRunsTheStepsOfAClientApp() throws Exception {
        // A new host with its own AudioCacheService; broadcasts() now reads this host's list.
        host = new AudioCacheServiceExample();
        host.run("switch:songs.cache,download:" + uri("a.mp3") + ",download:" + uri("b.mp3")
                + ",delete:" + uri("b.mp3") + ",save,download:");
        // Both downloads finished and only b was deleted, so a stays downloaded and songs.cache is
        // on disk.
        assertEquals(2, broadcasts("DOWNLOADED").size());
        assertEquals(1, broadcasts("DELETED").size());
        assertFalse(broadcasts("SAVED").isEmpty());
        assertTrue(host.service.isDownloaded(uri("a.mp3")));
        assertTrue(host.app.getFileStreamPath("songs.cache").exists());
    }
}

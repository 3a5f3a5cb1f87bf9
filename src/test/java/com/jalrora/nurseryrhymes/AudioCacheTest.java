/*
 * Robolectric tests of the offline audio cache. Each test records every local cache broadcast into
 * a list, then drives AudioCacheService directly, by start intents, or by context-menu groups
 * picked on the Audio374960 and Audio374825 screens. It then waits with Host.await for counted
 * broadcasts, item statuses, foreground state or files on disk. Cache files are written and read
 * through AudioCacheSaver and AudioCacheLoader, so tests can prepare and inspect them. A local
 * HttpServer, started on first use, serves an HTML page the cache must refuse and a slow audio
 * download that is held back by the release latch.
 */
package com.jalrora.nurseryrhymes;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The offline audio cache: AudioCacheService with its downloader, loader and saver, driven by start intents and by
 * the screens' context groups, against the stand-in server and, for refused and slow downloads, a server of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Prefix of every action, broadcast and extra name; intent and count build the full names from
     * it.
     */
    private static final String P = "com.jalrora.nurseryrhymes.";
    private static final String ROW_BOAT = "http://localhost:8765/audio/row_boat.wav";
    private static final String BINGO = "http://localhost:8765/audio/bingo.wav";
    /**
     * SHARED is the file the service saves its own map to. SCREEN_FILE is a per-screen file that
     * the service merges into its map and then deletes.
     */
    private static final String SHARED = "audio_cache.dat";
    private static final String SCREEN_FILE = "Audio374960_cache.dat";
    /** The REMOTE row of Audio374960. */
    private static final int ROW = 2;

    /**
     * Copy-on-write lets count iterate the list while the receiver adds a broadcast, without a
     * ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    /**
     * Keeps the /slow handler in its trickle loop until counted down. tearDown always counts it
     * down so that handler threads finish.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private Application app;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
        app = RuntimeEnvironment.getApplication();
        cache = Host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // Every cache broadcast name is registered, so count can match any of them. The DEFAULT
        // category is added to the filter as well.
        for (String name : new String[]{"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED",
                "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releasing first lets a /slow handler that is still trickling finish its response before
        // the server stops.
        release.countDown();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void downloadCachesTheFileOnce() throws Exception {
        // The first DOWNLOAD fetches the file and stores it once, announced by one DOWNLOADING and
        // then DOWNLOADED.
        start("DOWNLOAD", ROW_BOAT);
        assertTrue(Host.await(() -> count("DOWNLOADED", ROW_BOAT) == 1, 20000));
        CacheItem item = cache.getCacheItem(ROW_BOAT);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertTrue(item.offline);
        File file = new File(cache.getFilePath(ROW_BOAT));
        assertEquals(new File(app.getFilesDir(), "audio"), file.getParentFile());
        // The cached copy must match the server's file byte for byte and sit in the audio folder
        // under the app's files directory.
        assertArrayEquals(Files.readAllBytes(new File(Host.REMOTE_FILES, "row_boat.wav").toPath()),
                Files.readAllBytes(file.toPath()));
        assertEquals(1, count("DOWNLOADING", ROW_BOAT));

        // A second request for the same URI is answered with ALREADY_IN_CACHE. Settling and then
        // still counting one DOWNLOADING proves no second fetch began.
        start("DOWNLOAD", ROW_BOAT);
        assertTrue(Host.await(() -> count("ALREADY_IN_CACHE", ROW_BOAT) == 1, 10000));
        Host.settle();
        assertEquals(1, count("DOWNLOADING", ROW_BOAT));
    }

    @Test
    public void refusedOrCancelledDownloadEnds() throws Exception {
        String page = url("/page");
        // /page answers 200 with text/html, which the cache must refuse as audio: ERROR is sent,
        // the status is ERROR and no file is left.
        start("DOWNLOAD", page);
        assertTrue(Host.await(() -> count("ERROR", page) == 1, 20000));
        assertEquals(CacheItem.Status.ERROR, status(page));
        assertFalse(new File(cache.getFilePath(page)).exists());

        String slow = url("/slow");
        cache.download(slow);
        assertTrue(Host.await(() -> status(slow) == CacheItem.Status.DOWNLOADING, 20000));
        // The cancel arrives while the slow download is in DOWNLOADING. Afterwards neither the
        // target file nor its .part file may remain.
        cache.cancelDownload(slow);
        assertTrue(Host.await(() -> status(slow) == CacheItem.Status.CANCELLED, 20000));
        String path = cache.getFilePath(slow);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void downloadAskedBeforeTheScreenBindsIsKept() throws Exception {
        // A screen's DOWNLOAD intent, taken in while its bind to the cache is still under way.
        start("DOWNLOAD", ROW_BOAT);
        // Delivering the started intent before launch makes the DOWNLOAD arrive ahead of the
        // screen's bind. The wait needs both the file cached and the service out of the
        // foreground.
        Host.deliverStartedServices();
        launch();
        assertTrue(Host.await(() -> cache.isInCache(ROW_BOAT) && !inForeground(), 20000));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheRecord() throws Exception {
        cache.download(ROW_BOAT);
        assertTrue(Host.await(() -> status(ROW_BOAT) == CacheItem.Status.DOWNLOADED, 20000));
        String path = cache.getFilePath(ROW_BOAT);

        // DELETE removes the file and returns the record to READY, so isInCache turns false.
        start("DELETE", ROW_BOAT);
        assertTrue(Host.await(() -> count("DELETED", ROW_BOAT) == 1, 10000));
        assertFalse(new File(path).exists());
        assertEquals(CacheItem.Status.READY, status(ROW_BOAT));
        assertFalse(cache.isInCache(ROW_BOAT));
    }

    @Test
    public void savedCacheIsLoadedBack() throws Exception {
        // Setting the current file gives SAVE_CACHE a target. settle lets that switch finish
        // before the record is changed.
        cache.setCurrentFile(SHARED);
        Host.settle();
        // STOPPED with position 1234 are the values that must survive a save and a reload.
        cache.setItemStatus(BINGO, CacheItem.Status.STOPPED);
        cache.setItemProgress(BINGO, 1234);
        start("SAVE_CACHE", null);
        assertTrue(Host.await(() -> count("SAVED", null) == 1, 10000));
        assertTrue(app.getFileStreamPath(SHARED).exists());

        // The service is created anew, as in a new process: its map is empty until LOAD_CACHE reads the file.
        cache.onDestroy();
        // Dropping the registered map for SHARED between onDestroy and onCreate makes the new
        // service start empty. isDownloaded being false confirms this before LOAD_CACHE runs.
        AudioCacheService.registerCacheMap(SHARED, null);
        cache.onCreate();
        assertFalse(cache.isDownloaded(BINGO));
        start("LOAD_CACHE", null);
        assertTrue(Host.await(() -> count("LOADED", null) == 1, 10000));
        assertEquals(CacheItem.Status.STOPPED, status(BINGO));
        assertEquals(1234, cache.getCacheItem(BINGO).position);
    }

    @Test
    public void screenCacheFileIsMergedOnceThenDeleted() throws Exception {
        // A screen file holding Bingo at position 777 exists before the screen starts, and
        // launching the screen makes the service merge that file and delete it.
        writeScreenFile(777);
        launch();
        assertTrue(Host.await(() -> !app.getFileStreamPath(SCREEN_FILE).exists(), 10000));
        assertEquals(777, cache.getCacheItem(BINGO).position);
        // ONLY_IF_CHANGED still writes here because the merge changed the map, and the shared file
        // read back holds 777.
        app.startService(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(Host.await(() -> count("SAVED", null) == 1, 10000));
        assertEquals(777, AudioCacheLoader.load(app, SHARED).getItem(BINGO).position);

        // A later start of the screen asks for the merge again; the file, written anew, is left alone.
        writeScreenFile(555);
        // Calling loadAndMerge directly stands for the later start's request. The merged position
        // must stay 777 rather than take 555 from the rewritten file.
        cache.loadAndMerge(SCREEN_FILE);
        Host.settle();
        assertTrue(app.getFileStreamPath(SCREEN_FILE).exists());
        assertEquals(777, cache.getCacheItem(BINGO).position);
    }

    @Test
    public void screenGroupsReachTheCache() throws Exception {
        Audio374960 screen = launch().get();
        // 12 queues the download behind a slow one, and 13 cancels it before it starts.
        String slow = url("/slow");
        // The slow download occupies the downloader first, so group 12 can only queue ROW_BOAT
        // behind it.
        cache.download(slow);
        assertTrue(Host.await(() -> status(slow) == CacheItem.Status.DOWNLOADING, 20000));
        select(screen, 12, ROW);
        assertEquals(CacheItem.Status.QUEUED, status(ROW_BOAT));
        select(screen, 13, ROW);
        // Releasing the slow download lets the downloader reach the queued entry, which must come
        // out CANCELLED rather than downloaded.
        release.countDown();
        assertTrue(Host.await(() -> status(ROW_BOAT) == CacheItem.Status.CANCELLED, 20000));

        // 11 downloads and then plays the row.
        AudioService player = Host.service(AudioService.class);
        select(screen, 11, ROW);
        // Both conditions must hold in the same poll: the file is cached and the player is
        // playing. The player's current item must be the remote URI, not a local path.
        assertTrue(Host.await(() -> cache.isInCache(ROW_BOAT) && player.getState() == AudioService.PlaybackState.Playing,
                20000));
        assertEquals(ROW_BOAT, player.getCurrentItem().uri);

        // 18 rewinds the stored position, 19 deletes the download.
        cache.setItemProgress(ROW_BOAT, 900);
        select(screen, 18, ROW);
        assertEquals(0, cache.getCacheItem(ROW_BOAT).position);
        String path = cache.getFilePath(ROW_BOAT);
        select(screen, 19, ROW);
        assertTrue(Host.await(() -> !new File(path).exists() && !cache.isInCache(ROW_BOAT), 10000));

        // Audio374825 has no downloadable row; its 18 rewinds the stored position all the same.
        Audio374825 other = Host.launch(Audio374825.class, null).get();
        // On Audio374825 the record is keyed by the asset name baa_baa.wav, and row 1 is picked
        // for group 18.
        cache.setItemProgress("baa_baa.wav", 900);
        select(other, 18, 1);
        assertEquals(0, cache.getCacheItem("baa_baa.wav").position);
    }

    @Test
    public void syncMarksThePlayingRowAndClearsLostFiles() throws Exception {
        ActivityController<Audio374960> controller = launch();
        Audio374960 screen = controller.get();
        // Group 12 downloads the remote row. Its file is then deleted without the cache knowing,
        // so only the sync can notice that it is gone.
        select(screen, 12, ROW);
        assertTrue(Host.await(() -> cache.isInCache(ROW_BOAT), 20000));
        assertTrue(new File(cache.getFilePath(ROW_BOAT)).delete());
        AudioService player = Host.service(AudioService.class);
        // Group 14 on row 0 starts playback. The playing URI is read from the player for the later
        // check.
        select(screen, 14, 0);
        assertTrue(Host.await(() -> player.getState() == AudioService.PlaybackState.Playing, 10000));
        String playing = player.getCurrentItem().uri;

        // The screen syncs when it is shown again and the cache service connects.
        controller.pause().stop().restart().resume();
        assertTrue(Host.await(() -> status(playing) == CacheItem.Status.PLAYING && !cache.isInCache(ROW_BOAT),
                10000));
    }

    @Test
    public void mergeKeepsTheCurrentRecordAndDeletesTheReplacedFile() throws Exception {
        // Both files are real copies of bingo.wav, so the merge has a file to delete. The shared
        // map points ROW_BOAT at current.wav, while the screen map points it at replaced.wav and
        // adds Bingo as STOPPED.
        File current = audioFile("current.wav");
        File replaced = audioFile("replaced.wav");
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setFilePath(ROW_BOAT, current.getPath());
        shared.setFlag(ROW_BOAT, true);
        shared.setStatus(ROW_BOAT, CacheItem.Status.DOWNLOADED);
        AudioCacheSaver.save(app, SHARED, shared);
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setFilePath(ROW_BOAT, replaced.getPath());
        screenMap.setFlag(ROW_BOAT, true);
        screenMap.setStatus(ROW_BOAT, CacheItem.Status.DOWNLOADED);
        screenMap.setStatus(BINGO, CacheItem.Status.STOPPED);
        AudioCacheSaver.save(app, SCREEN_FILE, screenMap);

        // Launching the screen triggers the merge. The shared record wins for ROW_BOAT, the
        // screen's file is deleted with a DELETED broadcast, and the screen's Bingo record is
        // taken over.
        launch();
        assertTrue(Host.await(() -> count("DELETED", ROW_BOAT) == 1, 10000));
        assertFalse(replaced.exists());
        assertTrue(current.exists());
        assertEquals(current.getPath(), cache.getFilePath(ROW_BOAT));
        assertTrue(cache.isInCache(ROW_BOAT));
        assertEquals(CacheItem.Status.STOPPED, status(BINGO));
    }

    @Test
    public void downloadsAreCountedDownToTheSave() throws Exception {
        // Three downloads are asked for, two of them the same slow URI. The duplicate must not
        // count as a second running download.
        cache.setCurrentFile(SHARED);
        String slow = url("/slow");
        cache.download(ROW_BOAT);
        cache.download(slow);
        cache.download(slow);
        assertTrue(Host.await(() -> status(ROW_BOAT) == CacheItem.Status.DOWNLOADED, 20000));
        Host.settle();
        // The slow download is still counted, once: the service stays in the foreground and nothing is saved yet.
        assertTrue(inForeground());
        assertEquals(0, count("SAVED", null));

        // Once the slow download finishes, the count reaches zero. The service then saves once and
        // leaves the foreground, and the saved file holds both items.
        release.countDown();
        assertTrue(Host.await(() -> count("SAVED", null) == 1, 20000));
        assertFalse(inForeground());
        AudioCacheMap saved = AudioCacheLoader.load(app, SHARED);
        assertTrue(saved.isInCache(ROW_BOAT) && saved.isInCache(slow));

        // An answer from the cache starts nothing, so it leaves no download counted.
        Thread.sleep(5);
        cache.download(ROW_BOAT);
        assertTrue(Host.await(() -> count("ALREADY_IN_CACHE", ROW_BOAT) == 1, 10000));
        assertFalse(inForeground());

        // A change of the record alone is saved by the next save asked for only if something changed.
        app.startService(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(Host.await(() -> count("SAVED", null) == 2, 10000));
        // The record saved for ROW_BOAT now reads READY. A further ONLY_IF_CHANGED save with
        // nothing changed sends no SAVED, so the count stays at 2.
        assertEquals(CacheItem.Status.READY, AudioCacheLoader.load(app, SHARED).getStatus(ROW_BOAT));
        Thread.sleep(5);
        app.startService(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        Host.settle();
        assertEquals(2, count("SAVED", null));
    }

    @Test
    public void downloadEndingAfterTheFileChangedIsCountedDown() throws Exception {
        cache.setCurrentFile(SHARED);
        String slow = url("/slow");
        cache.download(slow);
        assertTrue(Host.await(() -> status(slow) == CacheItem.Status.DOWNLOADING, 20000));
        // The download is cancelled and the current file is switched before the download ends. The
        // service must still leave the foreground, so the download is counted down even though the
        // file changed.
        cache.cancelDownload(slow);
        cache.setCurrentFile(SCREEN_FILE);
        assertTrue(Host.await(() -> !inForeground(), 20000));

        // A query suffix gives a second URI, with a fresh record, served by the same slow handler.
        String other = slow + "?2";
        cache.download(other);
        assertTrue(Host.await(() -> status(other) == CacheItem.Status.DOWNLOADING, 20000));
        // Switching back to SHARED mid-download and then releasing must again end with the service
        // out of the foreground.
        cache.setCurrentFile(SHARED);
        release.countDown();
        assertTrue(Host.await(() -> !inForeground(), 20000));
    }

    @Test
    public void changeMadeWhileSavingIsSavedNextTime() throws Exception {
        cache.setCurrentFile(SHARED);
        Host.settle();
        start("SAVE_CACHE", null);
        // Delivering the started intent begins the save now. The loop below polls up to 500 times
        // at 10 ms for the file to appear.
        Host.deliverStartedServices();
        // The saver writes on its own thread; its SAVED waits on the main looper, which runs only in await.
        for (int i = 0; i < 500 && !app.getFileStreamPath(SHARED).exists(); i++) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        // Bingo changes while the first save's SAVED is still pending, so that save may miss the
        // change. The second ONLY_IF_CHANGED save must treat it as unsaved and write STOPPED.
        cache.setItemStatus(BINGO, CacheItem.Status.STOPPED);
        assertTrue(Host.await(() -> count("SAVED", null) == 1, 10000));
        app.startService(intent("SAVE_CACHE", null).putExtra(P + "extra.ONLY_IF_CHANGED", true));
        assertTrue(Host.await(() -> count("SAVED", null) == 2, 10000));
        assertEquals(CacheItem.Status.STOPPED, AudioCacheLoader.load(app, SHARED).getStatus(BINGO));
    }

    /** Starts the cache service with an action, as the screens' fallbacks do. */
    private void start(String action, String fromUri) {
        app.startService(intent(action, fromUri));
    }

    private Intent intent(String action, String fromUri) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // FROM_URI is added only when a URI is given. SAVE_CACHE and LOAD_CACHE pass null and
        // carry no such extra.
        return fromUri != null ? intent.putExtra(P + "extra.FROM_URI", fromUri) : intent;
    }

    /** Starts Audio374960 and waits for its list, which its manager loads. */
    private static ActivityController<Audio374960> launch() {
        ActivityController<Audio374960> controller = Host.launch(Audio374960.class, null);
        // The list counts as loaded once AudioService holds a playlist, polled for up to 20
        // seconds.
        assertTrue(Host.await(() -> Host.service(AudioService.class).getPlaylist() != null, 20000));
        return controller;
    }

    /** Picks a context group for a row, as the screen's row menu would. */
    private static void select(Activity screen, int group, int row) {
        // The item id is the row index, and the group id picks the action. settle runs whatever
        // the selection posted.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        Host.settle();
    }

    /** The cache broadcasts of a name so far, for one URI (FROM_URI, or FILE for errors) or for any. */
    private int count(String name, String uri) {
        int count = 0;
        for (Intent intent : broadcasts) {
            // An intent without FROM_URI is matched on FILE instead. With uri null, the key is not
            // checked at all.
            String key = intent.hasExtra(P + "extra.FROM_URI") ? intent.getStringExtra(P + "extra.FROM_URI")
                    : intent.getStringExtra(P + "extra.FILE");
            if (intent.getAction().equals(P + "AudioCache.broadcast." + name) && (uri == null || uri.equals(key))) {
                count++;
            }
        }
        return count;
    }

    private CacheItem.Status status(String uri) {
        return cache.getCacheItem(uri).status;
    }

    private boolean inForeground() {
        // The service is in the foreground only if it has posted a foreground notification and has
        // not stopped foreground since.
        return shadowOf(cache).getLastForegroundNotification() != null && !shadowOf(cache).isForegroundStopped();
    }

    private void writeScreenFile(int position) throws IOException {
        // Writes a screen cache file holding one record, Bingo STOPPED at the given position,
        // through the same saver whose files the service reads back.
        AudioCacheMap map = new AudioCacheMap(null);
        map.setStatus(BINGO, CacheItem.Status.STOPPED);
        map.setProgress(BINGO, position);
        AudioCacheSaver.save(app, SCREEN_FILE, map);
    }

    private File audioFile(String name) throws IOException {
        // The file goes in the audio folder under the app's files directory, where the cache keeps
        // its downloads, so a merge may delete it.
        File file = new File(app.getFilesDir(), "audio/" + name);
        file.getParentFile().mkdirs();
        Files.copy(new File(Host.REMOTE_FILES, "bingo.wav").toPath(), file.toPath());
        return file;
    }

    /** The test's own server: /page is an HTML portal page, /slow an audio file that trickles until released. */
    private String url(String path) throws IOException {
        if (server == null) {
            // Port 0 picks a free port, which is read back into the returned URL. The server is
            // created only on the first call, and tearDown stops it.
            server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
            server.createContext("/page", exchange -> {
                byte[] page = "<html>Sign in first</html>".getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            server.createContext("/slow", exchange -> {
                exchange.getResponseHeaders().set("Content-Type", "audio/wav");
                // The handler announces 100000 bytes, then sends 10 bytes every 20 ms until
                // released or until 50000 bytes are out, and sends the rest at once. For example,
                // if release comes after 30 rounds, 300 bytes have gone and 99700 follow in one
                // write.
                exchange.sendResponseHeaders(200, 100000);
                OutputStream out = exchange.getResponseBody();
                try {
                    int sent = 0;
                    while (!release.await(20, TimeUnit.MILLISECONDS) && sent < 50000) {
                        out.write(new byte[10]);
                        out.flush();
                        sent += 10;
                    }
                    out.write(new byte[100000 - sent]);
                } catch (IOException | InterruptedException e) {
                    // The client went away.
                }
                exchange.close();
            });
            // A cached pool lets the slow handler block one thread while other requests are still
            // served.
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        return "http://localhost:" + server.getAddress().getPort() + path;
    }
}

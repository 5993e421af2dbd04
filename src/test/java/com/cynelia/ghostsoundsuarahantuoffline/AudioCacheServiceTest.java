/*
 * Exercises AudioCacheService through its binder and its start commands against a local HTTP
 * server, while recording every cache broadcast, the download progress broadcasts and the download
 * notification. setUp binds the created service, so cache holds the AudioCacheControl its onBind
 * hands out. Each test then queues work and uses StartedServices to run the services the cache
 * starts. drain runs what is pending and gives the names of the services it ran. next hands back a
 * started intent without running it, and run runs that intent later. This is how a cancel or a
 * file switch is placed in the middle of a job. The server answers by path, so a test picks a
 * failure or a paused transfer through the URI alone.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.drain;
import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.idle;
import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.next;
import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.run;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's action, broadcast and extra names; command and events build
     * the full names from it.
     */
    private static final String P = "com.cynelia.ghostsoundsuarahantuoffline.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast the recorder gets, in arrival order; events filters it by action.
     */
    private final List<Intent> events = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            events.add(intent);
        }
    };
    /**
     * Handshake with the server for paths starting /slow: slowRequested opens once the first half
     * has been flushed, and the handler then waits on slowRelease before sending the rest.
     */
    private final CountDownLatch slowRequested = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    /**
     * What the server sends for every path; volatile because the server's own thread reads it
     * while a test may replace it.
     */
    private volatile byte[] body = {'R', 'I', 'F', 'F', 36, 0, 0, 0, 'W', 'A', 'V', 'E'};
    /**
     * Accept header of the latest request; it stays null until the server is hit, which the cancel
     * test uses to show that no request was made.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheControl cache;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // Paths ending .html are served as text/html so the download can be refused for its
            // type; all other paths claim audio/wav.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
            byte[] data = body;
            boolean slow = path.startsWith("/slow");
            // A /slow response declares twice the body length but sends one copy until released,
            // so its download stays open mid-transfer; for example the twelve-byte body is
            // declared as 24 bytes. /broken paths get status 500 with the same body.
            exchange.sendResponseHeaders(path.startsWith("/broken") ? 500 : 200, slow ? 2 * data.length : data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
                if (slow) {
                    out.flush();
                    slowRequested.countDown();
                    slowRelease.await();
                    out.write(data);
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        // FileDeleteTask's work runs at once; its answer waits for the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        IntentFilter filter = new IntentFilter();
        for (String event : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR")) {
            filter.addAction(P + "AudioCache.broadcast." + event);
        }
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // The service is created but not started; command calls onStartCommand on it directly.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        Intent bind = new Intent(app, AudioCacheService.class);
        // Makes bindService hand back the binder from the service's own onBind, so the connection
        // receives the instance the controller holds.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), controller.get().onBind(bind));
        app.bindService(bind, new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((ServiceBinder<AudioCacheControl>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected comes through the main looper, so cache is set only after this idle.
        idle();
        shadowOf(app).clearStartedServices(); // the bind is recorded as a start
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Frees any server handler still blocked in a /slow transfer before the server stops.
        slowRelease.countDown();
        server.stop(0);
    }

    /**
     * Sends an AudioCache action as a start command, with extras given as name and value pairs.
     * Boolean values go in as booleans and every other value is cast to String, so an odd count or
     * a value of another type throws. Example: command("SAVE_CACHE", "ONLY_IF_CHANGED", true) puts
     * a boolean extra named P + "extra.ONLY_IF_CHANGED".
     */
    private void command(String action, Object... extras) {
        Intent intent = new Intent(P + "AudioCache.action." + action);
        for (int i = 0; i < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) {
                intent.putExtra(P + "extra." + extras[i], (Boolean) extras[i + 1]);
            } else {
                intent.putExtra(P + "extra." + extras[i], (String) extras[i + 1]);
            }
        }
        // Flags 0 and startId 1 are used on every call; idle then delivers what the command posted
        // to the main looper, such as its broadcasts.
        controller.get().onStartCommand(intent, 0, 1);
        idle();
    }

    private void download(String uri, boolean overwrite) {
        command("DOWNLOAD", "FROM_URI", uri, "OVERWRITE", overwrite);
    }

    /**
     * The notification posted under the download notification id, or null once it has been
     * cancelled or was never posted.
     */
    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    /**
     * String values of one extra across the recorded broadcasts of one cache action, in arrival
     * order; a broadcast without that extra adds null.
     */
    private List<String> events(String event, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : events) {
            if (intent.getAction().equals(P + "AudioCache.broadcast." + event)) {
                values.add(intent.getStringExtra(P + "extra." + extra));
            }
        }
        return values;
    }

    private CacheItem.CacheStatus status(String uri) {
        return cache.getItem(uri).status;
    }

    @Test
    public void downloadFetchesOnceThenAnswersFromTheCacheUnlessOverwriting() throws Exception {
        String uri = base + "/ghost.wav";
        download(uri, false);
        // The notification is already up once the download is queued, before FileDownloader has
        // run.
        assertNotNull(notification());
        assertEquals(asList("FileDownloader"), drain());

        String path = cache.getItemPath(uri);
        assertTrue(path.startsWith(new File(app.getFilesDir(), "audio_cache").getPath()));
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
        assertEquals("audio/*", accept);
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events("STATUS_CHANGE", "STATUS"));
        assertEquals(asList(path), events("DOWNLOADED", "TO_PATH"));
        Intent progress = events.stream().filter(i -> i.getAction().endsWith("PROGRESS")).findFirst().get();
        // Both counts equal the body length, 12 here, because the server declared exactly that
        // length.
        assertEquals(body.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(body.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        assertNull(notification());

        // A repeat without overwrite starts no service and answers ALREADY_IN_CACHE with the same
        // path.
        download(uri, false);
        assertEquals(emptyList(), drain());
        assertEquals(asList(path), events("ALREADY_IN_CACHE", "TO_PATH"));
        assertNull(notification());

        body = new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0};
        // With overwrite set, the same path gets the new, shorter body.
        download(uri, true);
        drain();
        assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void downloadOfABundledSoundReadsItThroughTheContentResolver() throws Exception {
        String uri = "android.resource://com.cynelia.ghostsoundsuarahantuoffline/raw/ghost_sound_1";
        cache.enqueueDownload(uri);
        drain();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, status(uri));
        // The expected bytes are read from the source tree by a relative path, so the test has to
        // run from the module directory.
        assertArrayEquals(Files.readAllBytes(new File("src/main/res/raw/ghost_sound_1.wav").toPath()),
                Files.readAllBytes(new File(cache.getItemPath(uri)).toPath()));
    }

    @Test
    public void downloadOfflineStartsNothing() throws Exception {
        // With no active network the device looks offline, and the download is refused before any
        // service or notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        download(base + "/ghost.wav", false);
        assertEquals(emptyList(), drain());
        assertNull(notification());
    }

    @Test
    public void serverErrorAndUnacceptableTypeEndInError() throws Exception {
        String broken = base + "/broken.wav";
        String page = base + "/page.html";
        // Both are queued before a single drain, so their ERROR messages arrive in this order: the
        // 500 first, then the refused type.
        cache.enqueueDownload(broken);
        cache.enqueueDownload(page);
        drain();

        assertEquals(CacheItem.CacheStatus.ERROR, status(broken));
        assertEquals(CacheItem.CacheStatus.ERROR, status(page));
        assertFalse(new File(cache.getItemPath(page)).exists());
        List<String> messages = events("ERROR", "FILE");
        assertTrue(messages.toString(), messages.get(0).contains("500") && messages.get(1).contains("text/html"));
        assertNull(notification());
    }

    @Test
    public void cancelStopsAQueuedAndARunningDownload() throws Exception {
        String queued = base + "/ghost.wav";
        cache.enqueueDownload(queued);
        // The download's intent is held back while the intent started by cancelDownload runs
        // first. When the held download finally runs, it finds the item cancelled and never
        // reaches the server, as accept staying null shows.
        Intent queuedDownload = next();
        cache.cancelDownload(queued);
        run(next());
        run(queuedDownload);
        assertEquals(CacheItem.CacheStatus.CANCELLED, status(queued));
        assertNull(accept);

        String slow = base + "/slow.wav";
        cache.enqueueDownload(slow);
        Intent download = next();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, download).create().get();
        // onHandleIntent runs on its own thread, as an IntentService worker would, so the test can
        // act while the transfer is blocked.
        Thread running = new Thread(() -> downloader.onHandleIntent(download));
        running.start();
        assertTrue(slowRequested.await(10, TimeUnit.SECONDS));
        // The cancel is handled while the transfer is paused, and only then is the server let go,
        // so the downloader stops after reading part of the file.
        cache.cancelDownload(slow);
        run(next());
        slowRelease.countDown();
        running.join(10000);
        // Delivers what the worker thread posted to the main looper, including the status
        // broadcasts.
        idle();

        assertEquals(CacheItem.CacheStatus.CANCELLED, status(slow));
        assertFalse(new File(cache.getItemPath(slow)).exists());
        assertNull(notification());
    }

    @Test
    public void deleteRemovesACachedFileAndRefusesAnItemNotCached() throws Exception {
        String uri = base + "/ghost.wav";
        download(uri, false);
        drain();
        String path = cache.getItemPath(uri);

        // With the delete task's work run at once (see setUp), the file is gone as soon as command
        // has idled the main looper.
        command("DELETE", "FROM_URI", uri);
        assertFalse(new File(path).exists());
        assertEquals(asList(path), events("DELETED", "TO_PATH"));
        assertFalse(cache.isItemDownloaded(uri));

        // deleteItem on a URI that was never cached returns false and broadcasts nothing, so the
        // DELETED count stays at one.
        assertFalse(cache.deleteItem(base + "/other.wav"));
        assertEquals(1, events("DELETED", "TO_PATH").size());
    }

    @Test
    public void cacheFilesAreSavedSwitchedAndLoaded() throws Exception {
        String uri = base + "/ghost.wav";
        cache.switchFile("files-one");
        assertEquals(asList("AudioCacheLoader"), drain());
        cache.enqueueDownload(uri);
        // Once the download completes, the cache starts AudioCacheSaver after FileDownloader.
        assertEquals(asList("FileDownloader", "AudioCacheSaver"), drain());

        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // Nothing has changed since that save, so ONLY_IF_CHANGED starts no saver.
        assertEquals(emptyList(), drain());
        // The service compares wall-clock times: the change must come in a later millisecond than the save.
        Thread.sleep(2);
        controller.get().setItemStatus(uri, CacheItem.CacheStatus.READY);
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // A change made while that save runs is left for the next save.
        Thread.sleep(2);
        controller.get().setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
        assertEquals(asList("AudioCacheSaver"), drain());
        command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
        // The change made during the last save is still unsaved, so this save starts a saver
        // again.
        assertEquals(asList("AudioCacheSaver"), drain());

        cache.switchFile("files-two");
        // The switch saves the file being left and then loads files-two, where the item is not
        // downloaded.
        assertEquals(asList("AudioCacheSaver", "AudioCacheLoader"), drain());
        assertFalse(cache.isItemDownloaded(uri));
        // With null registered for files-one, the item found after switching back is the one
        // AudioCacheLoader reads from the saved file.
        AudioCacheService.registerCacheMap("files-one", null);
        cache.switchFile("files-one");
        assertEquals(asList("AudioCacheSaver", "AudioCacheLoader"), drain());
        assertTrue(cache.isItemDownloaded(uri));

        controller.get().setItemFlag(uri, false);
        // After setItemFlag changes the item in memory, LOAD_CACHE reads the file again and the
        // item reports downloaded.
        command("LOAD_CACHE");
        assertEquals(asList("AudioCacheLoader"), drain());
        assertTrue(cache.isItemDownloaded(uri));
    }

    @Test
    public void mergeAndDeleteFoldsAnotherFileInOnce() throws Exception {
        String uri = base + "/ghost.wav";
        cache.switchFile("merge-other");
        cache.enqueueDownload(uri);
        drain();
        cache.switchFile("merge-current");
        drain();
        assertFalse(cache.isItemDownloaded(uri));

        // Merging loads merge-other into the current file and then deletes merge-other from app
        // storage.
        cache.mergeAndDelete("merge-other");
        assertEquals(asList("AudioCacheLoader"), drain());
        assertTrue(cache.isItemDownloaded(uri));
        assertFalse(app.getFileStreamPath("merge-other").exists());
        cache.mergeAndDelete("merge-other");
        cache.mergeAndDelete("merge-missing");
        // A repeat for the deleted file and a first call for a file that never existed together
        // start a single loader; a second call for merge-missing then starts none.
        assertEquals(asList("AudioCacheLoader"), drain());
        cache.mergeAndDelete("merge-missing");
        assertEquals(emptyList(), drain());
    }

    /** Starts a download for the cache file first, switches to another and returns the download. */
    private Intent downloadAcrossSwitch(String first, String uri, PendingIntent play) throws Exception {
        cache.switchFile(first);
        drain();
        // The arguments are the URI, no overwrite, whether to autoplay and the intent to send.
        // next takes the started download, which is returned unrun after the switch.
        cache.startDownload(uri, false, play != null, play);
        Intent download = next();
        cache.switchFile(first + "-second");
        drain();
        return download;
    }

    @Test
    public void downloadOfAnotherCacheFileIsWrittenThroughTheUpdater() throws Exception {
        String uri = base + "/ghost.wav";
        run(downloadAcrossSwitch("updated", uri, null));
        // Run after the switch, the download is written to the file it started under, through
        // AudioCacheUpdater, the first service drain reports.
        assertEquals("AudioCacheUpdater", drain().get(0));

        // Read back from storage, the updated file holds the item while the current file lacks it,
        // and the DOWNLOADED broadcast gives the path from the updated file.
        AudioCacheMap first = AudioCacheMap.load(app, "updated");
        assertTrue(first.isDownloaded(uri));
        assertFalse(cache.isItemDownloaded(uri));
        assertEquals(asList(first.getPath(uri)), events("DOWNLOADED", "TO_PATH"));
        assertNull(notification());

        // One that fails after the switch still gives back its count.
        run(downloadAcrossSwitch("failed", base + "/broken.wav", null));
        assertNull(notification());
    }

    @Test
    public void autoplayIntentIsSentOnceWhenItsDownloadCompletes() throws Exception {
        String uri = base + "/ghost.wav";
        // Robolectric records the test.PLAY broadcast among the app's broadcast intents when this
        // PendingIntent is sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        Intent download = downloadAcrossSwitch("autoplay", uri, play);
        // setItemFlag with true is called on the current file for the same URI before the held
        // download runs; the PLAY broadcast must still go out exactly once.
        controller.get().setItemFlag(uri, true);
        run(download);
        drain();

        int sent = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            sent += "test.PLAY".equals(intent.getAction()) ? 1 : 0;
        }
        assertEquals(1, sent);
    }
}

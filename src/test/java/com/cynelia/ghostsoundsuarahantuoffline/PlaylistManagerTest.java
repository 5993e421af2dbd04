/*
 * Runs the jobs of the playlist manager services and checks three results: the broadcasts they
 * send, the status they store in shared preferences and the current playlist they leave. Each
 * parameter row names one manager class by screen, together with that class's own names for its
 * static getters. Tests reach those statics by reflection through call, so one test body serves
 * every class. A job runs by building the service with Robolectric and invoking its onHandleIntent
 * directly. For the cancel test this happens on a worker thread that reads a named pipe.
 * broadcasts then idles the main looper and returns what the receiver recorded.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs of the eight playlist services, each run through the service as Android runs it:
 * LOAD, EXPAND (+ save after), SAVE and CANCEL, with the broadcasts and the stored status.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * X prefixes the manager's extra names. DAY is one day in milliseconds, 86,400,000, and is
     * used as a max age.
     */
    private static final String P = "com.cynelia.ghostsoundsuarahantuoffline.";
    private static final String X = P + "PlaylistManager.extra.";
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** Screen, then each manager's own names for: action prefix, current playlist, status readers. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each row gives the screen number, then the names in names order: prefix getter, the
        // property behind get and set of the current playlist, status reader, loading reader and
        // saving reader. Example: for 533205 the current playlist is reached through
        // getSharedPlaylist and setSharedPlaylist.
        return Arrays.asList(new Object[][] {
            {"533196", "getActionPrefix", "CurrentPlaylist", "getStatus", "isLoading", "isSaving"},
            {"533205", "getActionPrefix", "SharedPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"533212", "getPrefsPrefix", "CurrentPlaylist", "readStatus", "isLoading", "isSaving"},
            {"533215", "getActionPrefix", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"533216", "getActionPrefix", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
            {"533217", "getActionPrefix", "CurrentPlaylist", "getStatus", "isLoading", "isBusy"},
            {"533219", "getActionPrefix", "CurrentPlaylist", "getStatus", "isLoading", "isSavingOrExpanding"},
            {"533220", "getPackagePrefix", "CurrentPlaylist", "readStatus", "isLoadingOrExpanding", "isSavingOrExpanding"},
        });
    }

    private final String screen;
    /**
     * Manager names from the parameter row, indexed 0 to 4 as prefix, current, status, loading and
     * saving.
     */
    private final String[] names;
    private Class<?> manager;
    private Application app;
    private final List<String> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast is recorded as suffix:STATUS:FILENAME:PLAYLIST_ID, where the suffix
            // is what follows prefix() + "broadcast." and a missing extra prints as null. Example:
            // a save of my.pl records PLAYLIST_SAVED:null:my.pl:null.
            received.add(intent.getAction().substring(prefix().length() + "broadcast.".length())
                    + ":" + intent.getStringExtra(X + "STATUS") + ":" + intent.getStringExtra(X + "FILENAME")
                    + ":" + intent.getStringExtra(X + "PLAYLIST_ID"));
        }
    };

    public PlaylistManagerTest(String screen, String prefix, String current, String status,
            String loading, String saving) {
        this.screen = screen;
        this.names = new String[] {prefix, current, status, loading, saving};
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // For example, screen 533196 gives Audio533196_PlaylistManager.
        manager = Class.forName(P + "Audio" + screen + "_PlaylistManager");
        // The statics are cleared so each test starts with no current playlist and no playlist in
        // AudioService.
        setCurrent(null);
        AudioService.playlist = null;
        AudioService.sourcePlaylist = null;
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            // Broadcast actions hang off each manager's own prefix, so the filter is built per
            // parameter row.
            filter.addAction(prefix() + "broadcast." + b);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Test
    public void saveJobWritesTheCurrentPlaylistAndLoadJobBringsItBack() throws Exception {
        assertEquals(PlaylistStatus.UNKNOWN, status());
        Playlist saved = withTrack();
        setCurrent(saved);
        // The save broadcast carries the filename but no status and no playlist id.
        assertEquals(Arrays.asList("PLAYLIST_SAVED:null:my.pl:null"), run(intent("SAVE", "my.pl")));
        assertEquals(PlaylistStatus.SAVED, status());

        setCurrent(null);
        // The loaded broadcast carries hdr, the playlist id read back from the file.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null:my.pl:hdr"), run(load("my.pl")));
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist loaded = current();
        assertEquals(describe(saved), describe(loaded));
        // Loading also hands this same object to AudioService.playlist.
        assertSame(loaded, AudioService.playlist);
    }

    @Test
    public void expandJobBuildsTheScreensArraysIntoTheCurrentPlaylistAndSavesIt() throws Exception {
        Playlist header = header();
        setCurrent(header);
        // With SAVE_AFTER_EXPANDING, the expanded broadcast, which has no filename, is followed by
        // the save of my.pl.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null:null:hdr", "PLAYLIST_SAVED:null:my.pl:null"),
                run(expand("my.pl")));
        assertEquals(PlaylistStatus.SAVED, status());
        assertSame(header, AudioService.sourcePlaylist);
        // The expected text is the header's fields followed by one entry per element of the
        // screen's arrays, in the format describe gives.
        String expected = "hdr|Header|About|Someone|Ghosts|art" + tracksFromArrays();
        assertEquals(expected, describe(current()));

        setCurrent(null);
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null:my.pl:hdr"), run(load("my.pl")));
        assertEquals(expected, describe(current()));
    }

    @Test
    public void loadWithoutAFreshReadableFileBroadcastsNotLoadedWithTheReason() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:NOT_FOUND:none.pl:null"), run(load("none.pl")));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        setCurrent(header());
        run(intent("SAVE", "old.pl"));
        setCurrent(null);
        // Overwrites the first eight bytes of the saved file with a time two days back; the test
        // relies on the file beginning with its save time as a long.
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old.pl"), "rw")) {
            file.writeLong(System.currentTimeMillis() - 2 * DAY);
        }
        Intent maxAge = load("old.pl").putExtra(X + "MAX_AGE_MILLISECS", DAY);
        // Under a max age of one day, the two-day-old file is STALE and nothing is loaded.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE:old.pl:null"), run(maxAge));
        assertEquals(PlaylistStatus.STALE, status());
        assertNull(current());
        // createLoadIntent's max age of 0 takes the same file at any age.
        assertEquals(Arrays.asList("PLAYLIST_LOADED:null:old.pl:hdr"), run(load("old.pl")));

        setCurrent(null);
        Files.write(app.getFileStreamPath("bad.pl").toPath(), new byte[] {1, 2, 3});
        // Three bytes that are not a playlist give ERROR_LOADING and leave no current playlist.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING:bad.pl:null"), run(load("bad.pl")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
        assertNull(current());
    }

    @Test
    public void anEmptyFilenameFailsLoadAndSaveAndTurnsOffSavingAfterExpanding() throws Exception {
        // An empty filename gives the ERROR broadcast rather than NOT_LOADED, and it shows as
        // nothing between the colons.
        assertEquals(Arrays.asList("ERROR:ERROR_LOADING::null"), run(load("")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        setCurrent(header());
        // The expand itself still succeeds, but the save that SAVE_AFTER_EXPANDING asks for does
        // not follow, so the status stays EXPANDED.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED:null:null:hdr"), run(expand("")));
        assertEquals(PlaylistStatus.EXPANDED, status());

        assertEquals(Arrays.asList("ERROR:ERROR_SAVING::null"), run(intent("SAVE", "")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void expandAndSaveWithNoCurrentPlaylistFail() throws Exception {
        // The failed expand reports no filename even though the intent carries my.pl, while the
        // failed save does report it.
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING:null:null"), run(expand("my.pl")));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(Arrays.asList("ERROR:ERROR_SAVING:my.pl:null"), run(intent("SAVE", "my.pl")));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
        assertFalse(app.getFileStreamPath("my.pl").exists());
    }

    @Test
    public void cancelReachesARunningLoad() throws Exception {
        byte[] saved = savedFile();
        Playlist before = current();
        Intent job = load("pipe.pl");
        Service service = service(job);
        // The cancel is sent with startId 2 while the load holds the pipe open with no bytes yet;
        // the whole saved file follows after it.
        piped(service, job, saved, () -> service.onStartCommand(intent("CANCEL", null), 0, 2));
        assertEquals(Arrays.asList("ERROR:CANCELLED_LOADING:pipe.pl:null"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());
        assertSame(before, current());
    }

    @Test
    public void expandAfterCancelEndsCancelled() throws Exception {
        Playlist header = header();
        setCurrent(header);
        Intent job = expand("my.pl");
        Service service = service(job);
        // The cancel reaches the service before the job is handled at all, so the expand ends
        // cancelled: the current playlist is untouched and my.pl is not written.
        service.onStartCommand(intent("CANCEL", null), 0, 1);
        handle(service, job);
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING:null:hdr"), broadcasts());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertSame(header, current());
        assertFalse(app.getFileStreamPath("my.pl").exists());
    }

    @Test
    public void statusReadersFollowEachStepOfTheJobs() throws Exception {
        List<String> seen = new ArrayList<>();
        // Runs on every change to the manager's preferences and records the stored status with the
        // loading reader, the saving reader and isExpanding as they read at that moment.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(status()
                + " " + call(names[3], app) + " " + call(names[4], app) + " " + call("isExpanding", app));
        // For example, screen 533196 uses preferences named
        // com.cynelia.ghostsoundsuarahantuoffline.Audio533196.PlaylistManager.
        SharedPreferences prefs = app.getSharedPreferences(P + "Audio" + screen + ".PlaylistManager", 0);
        prefs.registerOnSharedPreferenceChangeListener(listener);
        setCurrent(header());
        run(expand("my.pl"));
        run(load("my.pl"));
        prefs.unregisterOnSharedPreferenceChangeListener(listener);
        // There is one entry per stored step: four for the expand with its save, two for the load.
        // Every manager must give the same list; for example, during EXPANDING all three readers
        // are true, and during SAVING only the saving reader is.
        assertEquals(Arrays.asList("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false true false", "SAVED false false false",
                "LOADING true false false", "FRESH false false false"), seen);
    }

    // ---- the Android side: services, intents, broadcasts ----

    private List<String> run(Intent job) throws Exception {
        // A fresh service per job, with onCreate run, handles the intent on the test thread.
        handle(service(job), job);
        return broadcasts();
    }

    private List<String> broadcasts() {
        // LocalBroadcastManager delivers through the main looper, so idling it first moves queued
        // broadcasts into received.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>(received);
        // Clearing makes each call return only the broadcasts since the previous call.
        received.clear();
        return out;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private Service service(Intent intent) {
        // The raw Class cast lets a Class<?> go to buildService; create runs onCreate.
        return (Service) Robolectric.buildService((Class) manager, intent).create().get();
    }

    private void handle(Service service, Intent intent) throws Exception {
        // onHandleIntent is protected, so it is called by reflection, and the job's own exception
        // is rethrown in place of the reflection wrapper.
        Method onHandleIntent = manager.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        try {
            onHandleIntent.invoke(service, intent);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    /**
     * Runs the load job on a worker thread, as IntentService does, with its file a named pipe. Once
     * the job holds the pipe open (so it is running), {@code during} runs; then the pipe is fed.
     */
    private void piped(Service service, Intent job, byte[] feed, Runnable during) throws Exception {
        // The pipe takes the job's FILENAME path in the app's files directory; mkfifo must be on
        // the path and exit with 0.
        File pipe = app.getFileStreamPath(job.getStringExtra(X + "FILENAME"));
        pipe.getParentFile().mkdirs();
        assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor());
        Exception[] failure = new Exception[1];
        Thread worker = new Thread(() -> {
            try {
                handle(service, job);
            } catch (Exception e) {
                failure[0] = e;
            } finally {
                // Opening read-write never blocks: it frees the test if the job never opened the pipe.
                try {
                    new RandomAccessFile(pipe, "rw").close();
                } catch (Exception ignored) {
                }
            }
        });
        worker.start();
        // Opening a pipe for writing blocks until a reader opens it, so once this returns the job
        // has the file open.
        try (FileOutputStream out = new FileOutputStream(pipe)) {
            during.run();
            out.write(feed); // one write: the job reads it whole
        }
        worker.join();
        // A failure of the job on the worker thread is rethrown here on the test thread.
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    private Intent intent(String action, String filename) {
        // An explicit intent for the manager class, with the action under its own prefix; FILENAME
        // is added only when one is given.
        Intent intent = new Intent(prefix() + "action." + action, null, app, manager);
        return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
    }

    private Intent load(String filename) {
        // Uses the manager's own createLoadIntent so that a load intent is built the way the app
        // builds it.
        return (Intent) call("createLoadIntent", app, filename);
    }

    private Intent expand(String filename) {
        // Asks for a save after expanding and passes the resource ids of the screen's four arrays.
        Intent intent = intent("EXPAND", filename).putExtra(X + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
            intent.putExtra(X + array + "_RES_ID", array(array));
        }
        return intent;
    }

    private int array(String name) {
        return app.getResources().getIdentifier("audio" + screen + "_" + name.toLowerCase(Locale.ROOT),
                "array", app.getPackageName());
    }

    // ---- the manager's statics, by its own names ----

    private Object call(String name, Object... args) {
        // Invokes the first declared method with that name as a static, passing args as they are;
        // if no method has that name, the test fails.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                try {
                    return method.invoke(null, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(name, e);
                }
            }
        }
        throw new AssertionError("no " + name);
    }

    private String prefix() {
        return (String) call(names[0]);
    }

    private Playlist current() {
        return (Playlist) call("get" + names[1]);
    }

    private void setCurrent(Playlist playlist) {
        call("set" + names[1], playlist);
    }

    private PlaylistStatus status() {
        return (PlaylistStatus) call(names[2], app);
    }

    // ---- playlists ----

    private static Playlist header() {
        Playlist playlist = new Playlist("hdr", "Header");
        playlist.description = "About";
        playlist.author = "Someone";
        playlist.category = "Ghosts";
        playlist.artwork = "art";
        return playlist;
    }

    private static Playlist withTrack() {
        Playlist playlist = header();
        playlist.tracks.add(new AudioItem("Title", "path", "Description", "audio/wav"));
        return playlist;
    }

    /** The bytes of a playlist with one track, saved by the SAVE job; it stays the current one. */
    private byte[] savedFile() throws Exception {
        setCurrent(withTrack());
        run(intent("SAVE", "source.pl"));
        return Files.readAllBytes(app.getFileStreamPath("source.pl").toPath());
    }

    private String tracksFromArrays() {
        String[][] arrays = new String[4][];
        // The arrays are read in the order title, file, description, type, matching the track
        // fields describe prints.
        String[] names = {"TITLES", "FILES", "DESCRIPTIONS", "TRACK_TYPES"};
        for (int i = 0; i < 4; i++) {
            arrays[i] = app.getResources().getStringArray(array(names[i]));
        }
        StringBuilder out = new StringBuilder();
        // The number of titles sets the number of tracks, and each track adds ";
        // title|file|description|type".
        for (int t = 0; t < arrays[0].length; t++) {
            out.append("; ").append(arrays[0][t]).append('|').append(arrays[1][t]).append('|')
                    .append(arrays[2][t]).append('|').append(arrays[3][t]);
        }
        return out.toString();
    }

    /**
     * Joins the playlist's fields and then each track into one string, so that assertEquals
     * compares two playlists by their content.
     */
    private static String describe(Playlist p) {
        StringBuilder out = new StringBuilder(p.id + "|" + p.name + "|" + p.description + "|"
                + p.author + "|" + p.category + "|" + p.artwork);
        for (AudioItem item : p.tracks) {
            out.append("; ").append(item.title).append('|').append(item.path).append('|')
                    .append(item.description).append('|').append(item.type);
        }
        return out.toString();
    }
}

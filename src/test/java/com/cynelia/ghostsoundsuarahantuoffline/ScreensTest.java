/*
 * Runs the same Robolectric tests over eight AudioActivity subclasses, one parameterized run per
 * class, checking the list each screen shows, the track info dialog, downloads and the header's
 * measured size. Before each test, reflection clears the static playlists held by the screen's
 * "_PlaylistManager" class, and after it, every teardown action queued in destroy runs. Each
 * start() and each waitFor round hands the intents started meanwhile to StartedServices, which
 * runs them through their services and idles the main looper. Downloads are served by a local
 * HttpServer, with bindService answered by a cache service created in the test.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.drain;
import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.idle;
import static com.cynelia.ghostsoundsuarahantuoffline.StartedServices.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Each of the eight screens: its playlist, a tapped track's info, a download, and its header view.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each row holds the class's simple name, which labels the run through "{0}", and then the
     * class itself, in the constructor's parameter order.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (Class<?> screen : Arrays.asList(Audio533196.class, Audio533205.class, Audio533212.class, Audio533215.class,
                Audio533216.class, Audio533217.class, Audio533219.class, Audio533220.class)) {
            screens.add(new Object[] {screen.getSimpleName(), screen});
        }
        return screens;
    }

    private final Class<? extends AudioActivity> screenClass;
    private final String name;
    private final Application app = RuntimeEnvironment.getApplication();

    public ScreensTest(String name, Class<? extends AudioActivity> screenClass) {
        // Lowercased, it prefixes the playlist file and the titles resource, so Audio533196 looks
        // for "audio533196.playlist" and the "audio533196_titles" array.
        this.name = name.toLowerCase();
        this.screenClass = screenClass;
    }

    @Before
    public void resetCurrentPlaylist() throws Exception {
        for (Method method : Class.forName(screenClass.getName() + "_PlaylistManager").getDeclaredMethods()) {
            if (method.getName().matches("set(Current|Shared)Playlist")) {
                // The cast makes invoke pass one null argument. A bare null would be read as a
                // null argument array, which is zero arguments for a one-parameter method.
                method.invoke(null, (Object) null);
            }
        }
    }

    // Destroyed after each test: LocalBroadcastManager's instance outlives the test, and so would
    // the receivers of the screens and of the bound cache service.
    private final List<Runnable> destroy = new ArrayList<>();
    /**
     * Simple names of the services that the latest start() ran. The first test counts them.
     */
    private List<String> ran;

    @After
    public void destroy() {
        destroy.forEach(Runnable::run);
    }

    private AudioActivity start() throws Exception {
        // setup() takes the activity through create, start and resume. drain then runs the
        // services started meanwhile, so the returned screen already lists its tracks.
        ActivityController<? extends AudioActivity> controller = Robolectric.buildActivity(screenClass).setup();
        destroy.add(controller::destroy);
        ran = drain();
        return controller.get();
    }

    private List<String> listed(AudioActivity screen) {
        ListView list = screen.findViewById(R.id.track_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            titles.add(((AudioItem) list.getItemAtPosition(i)).title);
        }
        return titles;
    }

    /**
     * The clicked view is null and the position doubles as the row id.
     */
    private void tap(AudioActivity screen, int position) {
        ((ListView) screen.findViewById(R.id.track_list)).performItemClick(null, position, position);
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls every 10 ms for at most 10 s and fails once the deadline passes. Each round drains
        // started services and the looper, so work posted back to the main thread gets delivered.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            drain();
        }
    }

    private static boolean infoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The info dialog is told apart from the dialog a tap shows first by its info_title view.
        return (dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.info_title) != null);
    }

    private static String info(int id) {
        // Assumes infoShown() holds. Otherwise the dialog or the view is null and this throws.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void savePlaylist(AudioItem... tracks) throws Exception {
        Playlist playlist = new Playlist(name, "Test");
        playlist.tracks.addAll(Arrays.asList(tracks));
        // Saved under the file name the first test shows a screen writes and then loads, so
        // start() lists these tracks.
        new Playlist.PlaylistLoader(playlist).save(app, name + ".playlist");
    }

    /** Serves /sound.wav on 127.0.0.1 and binds the cache service the downloads go through. */
    private String serve() throws Exception {
        // Port 0 takes a free port, which is read back for the returned URL. Paths with no
        // context, such as /missing.wav, get HttpServer's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sound.wav", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length matches the four bytes written, which is the saved file length
            // the tests expect.
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] {'R', 'I', 'F', 'F'});
            exchange.close();
        });
        server.start();
        destroy.add(() -> server.stop(0));
        ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
        destroy.add(cache::destroy);
        // Robolectric's bindService hands back this binder for the cache service's component, so
        // downloads reach the instance created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(null));
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Clicks Download and waits for the toast that says the track was saved; returns the file. */
    private File downloadSaved(View download, String title) throws Exception {
        download.performClick();
        // Taking the bind request off the started-service queue keeps the drains in waitFor from
        // passing it to StartedServices.run.
        assertEquals("bindService's record", AudioCacheService.class.getName(), next().getComponent().getClassName());
        // Filled with an empty second argument, this is the toast text up to where that argument
        // goes. Everything after it is read as the saved file's path.
        String saved = app.getString(R.string.download_saved, title, "");
        // String.valueOf turns a missing toast's null text into "null", so the wait keeps polling
        // instead of throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
        return new File(ShadowToast.getTextOfLatestToast().substring(saved.length()));
    }

    @Test
    public void listsItsExpandedPlaylistThenItsLoadedOne() throws Exception {
        List<String> titles = Arrays.asList(app.getResources().getStringArray(
                app.getResources().getIdentifier(name + "_titles", "array", app.getPackageName())));
        AudioActivity first = start();
        assertEquals(titles, listed(first));
        // The first start runs two services and writes the playlist file.
        assertEquals("LOAD, EXPAND", 2, ran.size());
        assertTrue(new File(app.getFilesDir(), name + ".playlist").exists());

        // With the static playlists cleared, the second start has to read the saved file, and only
        // one service runs.
        resetCurrentPlaylist();
        assertEquals(titles, listed(start()));
        assertEquals("only the LOAD", 1, ran.size());
    }

    @Test
    public void tapShowsTheTrackTagsInDialog2() throws Exception {
        AudioActivity screen = start();
        AudioItem item = (AudioItem) ((ListView) screen.findViewById(R.id.track_list)).getItemAtPosition(0);
        // The tags are keyed to the DataSource of the track's path, so the shadow retriever
        // returns them for that path.
        DataSource source = DataSource.toDataSource(app, Uri.parse(item.path));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album B");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        tap(screen, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The tap first shows a dialog without the info views. The info dialog only appears once
        // later work is delivered.
        assertFalse(infoShown());
        waitFor(ScreensTest::infoShown);
        assertEquals(item.title, info(R.id.info_title));
        assertEquals("Artist A", info(R.id.info_artist));
        assertEquals("Album B", info(R.id.info_album));
        // The test accepts either the genre or the year in this view.
        assertTrue(Arrays.asList("Genre C", "1999").contains(info(R.id.info_genre_year)));
        assertTrue(Arrays.asList(item.path, item.description).contains(info(R.id.info_path)));
        assertEquals(View.GONE, screen.findViewById(R.id.track_info_progress).getVisibility());
        assertTrue(screen.findViewById(R.id.download_button).isEnabled());
    }

    @Test
    public void unreadableTrackFallsBackAndTrackWithoutFileIsAnError() throws Exception {
        String unreadable = serve() + "/sound.wav";
        savePlaylist(new AudioItem("Unreadable", unreadable, "No tags", "audio/wav"),
                new AudioItem("No file", null, "Nothing", "audio/wav"));
        // Reading tags from this URL throws, so the screen takes its fallback for the first track.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(app, Uri.parse(unreadable)),
                new IllegalArgumentException());
        AudioActivity screen = start();
        View download = screen.findViewById(R.id.download_button);

        tap(screen, 0);
        waitFor(ScreensTest::infoShown);
        assertEquals("Unreadable", info(R.id.info_title));
        assertEquals("", info(R.id.info_artist));
        // The fallback calls the refresh before it sets the flag; the posted refresh reads it after.
        idle();
        assertTrue(download.isEnabled());
        // The download still works when tags can't be read: the served file is 4 bytes.
        assertEquals(4, downloadSaved(download, "Unreadable").length());

        ShadowDialog.getLatestDialog().dismiss();
        // The track with a null path gives the error toast and no info dialog.
        tap(screen, 1);
        idle();
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertFalse(infoShown());
    }

    @Test
    public void downloadEndsInTheResultMessage() throws Exception {
        String base = serve();
        savePlaylist(new AudioItem("Served", base + "/sound.wav", "", "audio/wav"),
                new AudioItem("Missing", base + "/missing.wav", "", "audio/wav"));
        AudioActivity screen = start();
        View download = screen.findViewById(R.id.download_button);

        tap(screen, 0);
        // Waits on the button rather than on the dialog, since the download needs only that state.
        waitFor(download::isEnabled);
        assertEquals(4, downloadSaved(download, "Served").length());

        ShadowDialog.getLatestDialog().dismiss();
        tap(screen, 1);
        // The tap's refresh is posted: Download may still show the first track's state until it runs.
        waitFor(ScreensTest::infoShown);
        assertTrue(download.isEnabled());
        download.performClick();
        // Prefix of the failure toast, built the same way as the saved message's prefix.
        String failed = app.getString(R.string.download_failed, "Missing", "");
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(failed));
        // The message the download callback kept: the downloader's, with the HTTP status.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("404"));
    }

    @Test
    public void headerMeasuresToItsDrawableCappedByItsReference() throws Exception {
        AudioActivity screen = start();
        View root = screen.findViewById(R.id.screen);
        AspectRatioImageView header = screen.findViewById(R.id.header_image);
        // The cap uses the reference's last measured size, so it holds from the header's next measure.
        header.requestLayout();
        // A second of looper time lets the requested layout run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The drawable's ratio is 2:1, so width over height stays near 2 after the cap.
        assertEquals(2.0, (double) header.getMeasuredWidth() / header.getMeasuredHeight(), 0.05);
        // The height is capped at 0.3 of the root's height, with 1 pixel of rounding. For example,
        // in a 480×600 root the cap is 180, so the width becomes 360, which the next check expects
        // to be narrower than the root.
        assertTrue(header.getMeasuredHeight() <= root.getHeight() * 0.3 + 1);
        assertTrue(header.getMeasuredWidth() < root.getWidth());

        // A reference id that no ancestor has leaves the sizes unchanged: full width, drawable's ratio.
        AspectRatioImageView free = new AspectRatioImageView(screen, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height").addAttribute(R.attr.heightRatio, "0.3")
                .addAttribute(R.attr.referenceView, "@id/download_button").build());
        // The same 2:1 drawable, so the uncapped height should be half the width.
        free.setImageResource(R.drawable.placeholder_art);
        ((ViewGroup) root).addView(free, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // Lays out the added view.
        idle();
        assertEquals(root.getWidth(), free.getMeasuredWidth());
        // Half the root's width, within a pixel of rounding.
        assertEquals(root.getWidth() / 2, free.getMeasuredHeight(), 1);
    }
}

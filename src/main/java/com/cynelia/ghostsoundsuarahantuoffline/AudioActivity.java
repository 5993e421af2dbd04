package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen the eight Audio53xxxx share. It loads the screen's playlist through its playlist
 * manager (or, when there is no file yet, expands it from the screen's string-arrays and saves it),
 * lists the tracks, reads the tags of a tapped track for dialog 2 (dialog 3 shows meanwhile) and
 * downloads the selected track. Each subclass holds the track fields its callback classes fill and
 * hands them on through the methods here.
 */
public abstract class AudioActivity extends Activity {

    /**
     * Prefix of the extras sent to the playlist manager and of the STATUS extra read from its
     * broadcasts.
     */
    private static final String EXTRA_PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.PlaylistManager.extra.";

    private final Class<?> managerClass;
    private final String playlistFile;
    private final String cacheFile;
    private final String playlistId;
    private final int nameId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    private ArrayAdapter<AudioItem> adapter;
    private ProgressBar progress;
    private Button downloadButton;
    private AudioItem selectedItem;
    private Thread trackInfoRequest;
    /**
     * Six fields in dialog 2 order: title, artist, album, genre or year, comment, path or
     * description. They are kept here so a dialog 2 created later still shows the last values.
     */
    private String[] trackFields = {"", "", "", "", "", ""};
    private View trackInfoView;
    private TrackDownloader downloader;

    /**
     * LOADED and EXPANDED both show currentPlaylist(). NOT_LOADED expands only when STATUS is
     * NOT_FOUND; any other status leaves the list as it is.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                    expandPlaylist();
                }
            } else {
                showPlaylist(currentPlaylist());
            }
        }
    };

    /**
     * The name gives the file names and the playlist id; for example "a" gives "a.playlist" and
     * "a.cache".
     */
    AudioActivity(Class<?> managerClass, String name, int nameId, int filesId, int titlesId,
            int descriptionsId, int trackTypesId) {
        this.managerClass = managerClass;
        this.playlistFile = name + ".playlist";
        this.cacheFile = name + ".cache";
        this.playlistId = name;
        this.nameId = nameId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    /** The playlist manager's load intent for the given file. */
    abstract Intent createLoadIntent(String filename);

    /** The prefix of the playlist manager's actions and broadcasts. */
    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setHeaderPlaylist(Playlist playlist);

    /** Clears the screen's ready flag and reads the track's info through the screen's callbacks. */
    abstract void selectTrack(AudioItem item);

    /** Downloads the track through the screen's download callback. */
    abstract void downloadTrack(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_screen);
        setTitle(nameId);

        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.track_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Kept for the Download button, which acts on the last tapped track.
                selectedItem = adapter.getItem(position);
                selectTrack(selectedItem);
            }
        });
        progress = findViewById(R.id.track_info_progress);
        downloadButton = findViewById(R.id.download_button);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                downloadTrack(selectedItem);
            }
        });
        downloader = new TrackDownloader(this, cacheFile);

        // Registered before the load is started, so the manager's reply cannot come before the
        // receiver is listening.
        IntentFilter filter = new IntentFilter(actionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(actionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(createLoadIntent(playlistFile));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        downloader.release();
        // With the field cleared, a result still on its way fails the identity check and is
        // dropped.
        trackInfoRequest = null;
        super.onDestroy();
    }

    /**
     * No playlist file yet: the manager expands a header playlist from the screen's arrays and
     * saves it.
     */
    private void expandPlaylist() {
        setHeaderPlaylist(new Playlist(playlistId, getString(nameId)));
        Intent intent = new Intent(actionPrefix() + "action.EXPAND", null, this, managerClass);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFile);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", filesId);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", titlesId);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", trackTypesId);
        // The expanded playlist is written to the file, so a later start can load it.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    private void showPlaylist(Playlist playlist) {
        // Replaces the whole list; this runs again on every LOADED or EXPANDED broadcast.
        setTitle(playlist.name);
        adapter.clear();
        adapter.addAll(playlist.tracks);
    }

    /**
     * Shows dialog 3 and reads the track's tags on another thread; the callback gets them, the
     * fallback runs when the file cannot be read, and the error when the track has no file.
     */
    final void readTrackInfo(AudioItem item, TrackInfoCallback callback, Runnable fallback, Runnable error) {
        // Shown even on the error path, which removes it again at once.
        showDialog(3);
        // With no path, no thread is started and the error runs right away on the calling thread.
        if ((item.path == null) || (item.path.length() == 0)) {
            error.run();
            return;
        }
        progress.setVisibility(View.VISIBLE);
        trackInfoRequest = new Thread() {
            @Override
            public void run() {
                TrackInfo info = null;
                // Any IOException or RuntimeException from reading the file leaves info null, so
                // the fallback runs instead of the callback.
                try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                    retriever.setDataSource(AudioActivity.this, Uri.parse(item.path));
                    info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE),
                            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
                } catch (IOException | RuntimeException e) {
                    info = null;
                }
                final TrackInfo result = info;
                // Captured so the UI side can tell whether this thread is still the current
                // request.
                final Thread request = this;
                // The callbacks touch views, so they are delivered on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A request that was ended or replaced by a later tap is dropped.
                        if (trackInfoRequest != request) {
                            return;
                        }
                        if (result != null) {
                            callback.onTrackInfo(result);
                        } else {
                            fallback.run();
                        }
                    }
                });
            }
        };
        trackInfoRequest.start();
    }

    /** Ends the running track-info request and hides its progress. */
    final void endTrackInfoRequest() {
        // The running thread is not stopped; only its result is dropped when it arrives.
        trackInfoRequest = null;
        progress.setVisibility(View.GONE);
    }

    /** Puts the track's fields into dialog 2. */
    final void showTrackFields(String title, String artist, String album, String genreOrYear,
            String comment, String pathOrDescription) {
        // Stored even when dialog 2 does not exist yet, because onCreateDialog reads them.
        trackFields = new String[] {title, artist, album, genreOrYear, comment, pathOrDescription};
        // Null until dialog 2 has been created once. After that, the live dialog is updated in
        // place.
        if (trackInfoView != null) {
            int[] ids = {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre_year,
                    R.id.info_comment, R.id.info_path};
            for (int i = 0; i < ids.length; i++) {
                ((TextView) trackInfoView.findViewById(ids[i])).setText(trackFields[i]);
            }
        }
    }

    /** The screen's flag: whether the selected track's options are ready. */
    abstract boolean trackReady();

    /**
     * The Download control is enabled only when the selected track's options are ready. The refresh
     * is posted, so it reads the flag once the running callback is done, whether that callback sets
     * the flag before or after it calls this.
     */
    final void refreshDownloadControl() {
        downloadButton.post(new Runnable() {
            @Override
            public void run() {
                downloadButton.setEnabled(trackReady());
            }
        });
    }

    final void download(AudioItem item, TrackDownloader.DownloadCallback callback) {
        downloader.download(item.path, callback);
    }

    /** Tells the user where the track was saved, or the message kept for its failure. */
    final void showDownloadResult(AudioItem item, DownloadResult result, String keptMessage) {
        // A null result.path means the download failed.
        String text = (result.path != null)
                ? getString(R.string.download_saved, item.title, result.path)
                : getString(R.string.download_failed, item.title, keptMessage);
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.loading_track_info));
            return dialog;
        } else if (id == 2) {
            // Called only the first time dialog 2 is shown after a removeDialog; later showDialog
            // calls reuse it, and showTrackFields updates this view.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            String[] fields = trackFields;
            showTrackFields(fields[0], fields[1], fields[2], fields[3], fields[4], fields[5]);
            return new AlertDialog.Builder(this).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        // Ids other than 2 and 3 go to the platform.
        return super.onCreateDialog(id);
    }
}

/*
 * Runs downloads one after another on the IntentService worker thread, each request carrying a
 * source URI, a target path, a TIMESTAMP and extras to echo back. Cancellation goes through the
 * static cancelRequests map: onStartCommand records a CANCEL's time on the main thread as soon as
 * it arrives. The worker compares that time with the request's TIMESTAMP before starting and after
 * each buffer read. The copy goes into a sibling ".part" file that replaces the target only after
 * the copy ends, so a cancel or error during the copy leaves an earlier file at the target
 * untouched. Each event goes out through reply, so it carries FROM_URI and AUDIO_CACHE_FILENAME.
 */
package com.cynelia.ghostsoundsuarahantuoffline;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time: http(s) with the ACCEPT_HEADER, other URIs
 * through the ContentResolver. Answers DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each
 * with FROM_URI and AUDIO_CACHE_FILENAME. The CANCEL action stops a download of FROM_URI started
 * before its TIMESTAMP, whether it is running or still queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = "com.cynelia.ghostsoundsuarahantuoffline.FileDownloader.broadcast.";

    private static final String EXTRA_FROM_URI = "com.cynelia.ghostsoundsuarahantuoffline.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.cynelia.ghostsoundsuarahantuoffline.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.cynelia.ghostsoundsuarahantuoffline.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.cynelia.ghostsoundsuarahantuoffline.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.cynelia.ghostsoundsuarahantuoffline.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_TIMESTAMP = "com.cynelia.ghostsoundsuarahantuoffline.extra.TIMESTAMP";
    private static final String EXTRA_OVERWRITE = "com.cynelia.ghostsoundsuarahantuoffline.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.cynelia.ghostsoundsuarahantuoffline.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.cynelia.ghostsoundsuarahantuoffline.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.cynelia.ghostsoundsuarahantuoffline.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.cynelia.ghostsoundsuarahantuoffline.extra.ERROR_MESSAGE";

    /**
     * The TIMESTAMP of the last CANCEL for each URI.
     */
    private static final Map<String, Long> cancelRequests = new ConcurrentHashMap<>();

    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here, not in onHandleIntent, because intents wait in a queue behind
        // the running download; handling it here lets the cancel reach the running download.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            if (fromUri != null) {
                // A CANCEL without TIMESTAMP uses the current time, so it stops every request for
                // that URI stamped up to now. The entry stays until a request it stops removes it.
                cancelRequests.put(fromUri, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The super call still queues the CANCEL intent, and onHandleIntent drops it because it
        // has an action.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A cancel applies to requests stamped at or before it. Example: a request stamped 1000 and a
     * cancel at 1200 give true, while a later request stamped 1500 for the same URI runs.
     */
    private static boolean isCancelled(String fromUri, long timestamp) {
        Long cancelTime = cancelRequests.get(fromUri);
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(Intent request, String event) {
        Intent reply = new Intent(BROADCAST_PREFIX + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        reply.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        return reply;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Download requests carry no action, so CANCEL and any other action end here without a
        // reply.
        if (intent == null || intent.getAction() != null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        // With no TIMESTAMP the request is stamped 0, so any recorded cancel for its URI stops it.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        File file = new File(toPath);
        if (isCancelled(fromUri, timestamp)) {
            // The entry is removed once it has stopped a request, so it stops no further ones.
            cancelRequests.remove(fromUri);
            broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
            return;
        }
        // When the target exists and overwrite is off, the network is skipped and the request goes
        // straight to DOWNLOADED with the existing file.
        if (intent.getBooleanExtra(EXTRA_OVERWRITE, false) || !file.exists()) {
            broadcastManager.sendBroadcast(reply(intent, "DOWNLOADING").putExtra(EXTRA_TO_PATH, toPath));
            try {
                // The part file sits in the target's directory, so the final renameTo stays within
                // one file system.
                if (!download(intent, fromUri, new File(toPath + ".part"), file, timestamp)) {
                    cancelRequests.remove(fromUri);
                    broadcastManager.sendBroadcast(reply(intent, "CANCELLED"));
                    return;
                }
            } catch (IOException e) {
                // Falls back to toString so the ERROR reply never carries a null message.
                String message = e.getMessage() != null ? e.getMessage() : e.toString();
                broadcastManager.sendBroadcast(reply(intent, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, message));
                return;
            }
        }

        // Reached after a completed copy or when an existing file was kept.
        Intent downloaded = reply(intent, "DOWNLOADED").putExtra(EXTRA_TO_PATH, toPath)
                .putExtra(EXTRA_AUTOPLAY, intent.getBooleanExtra(EXTRA_AUTOPLAY, false));
        Parcelable playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (playIntent != null) {
            downloaded.putExtra(EXTRA_AUTOPLAY_INTENT, playIntent);
        }
        broadcastManager.sendBroadcast(downloaded);
    }

    /**
     * Copies the URI into the part file, then puts it in the place of the file. Returns false when
     * cancelled.
     */
    private boolean download(Intent intent, String fromUri, File part, File file, long timestamp) throws IOException {
        HttpURLConnection connection = null;
        try {
            InputStream input;
            // -1 means unknown length. It stays -1 for non-HTTP URIs and when the server sends no
            // Content-Length.
            long totalBytes = -1;
            Uri uri = Uri.parse(fromUri);
            if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // getResponseCode sends the request, and any code other than 200, including 206 or
                // 204, is treated as an error.
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
                // Only the media type is compared, lowercased and without parameters. Example:
                // "Audio/MPEG; charset=x" is looked up as "audio/mpeg", so list entries must be in
                // that form.
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                    throw new IOException("Unacceptable content type " + type);
                }
                totalBytes = connection.getContentLengthLong();
                input = connection.getInputStream();
            } else {
                // Non-HTTP URIs such as content or file URIs go through the ContentResolver, and a
                // null stream counts as not found.
                input = getContentResolver().openInputStream(uri);
                if (input == null) {
                    throw new FileNotFoundException(fromUri);
                }
            }

            boolean cancelled = false;
            // Try-with-resources closes both streams even when the loop breaks on a cancel.
            try (InputStream in = input; OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reportTime = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel takes effect within one buffer of at
                    // most 8192 bytes.
                    cancelled = isCancelled(fromUri, timestamp);
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // reportTime starts at 0, so the first chunk is always reported, and after
                    // that at most one PROGRESS goes out every 500 ms. The final bytes may
                    // therefore go unreported before DOWNLOADED.
                    if (now - reportTime >= 500) {
                        reportTime = now;
                        broadcastManager.sendBroadcast(reply(intent, "PROGRESS")
                                .putExtra(EXTRA_PROGRESS_BYTES, bytes)
                                .putExtra(EXTRA_TOTAL_BYTES, totalBytes)
                                .putExtra(EXTRA_TO_PATH, file.getPath()));
                    }
                }
            }
            if (cancelled) {
                return false;
            }
            // The old file is deleted first so the rename has a free target. If either step fails,
            // the download counts as an error.
            if ((file.exists() && !file.delete()) || !part.renameTo(file)) {
                throw new IOException("Unable to write " + file.getPath());
            }
            return true;
        } finally {
            // The finally block runs on success, cancel and error alike. After a successful rename
            // the part file no longer exists, so deleting it does nothing.
            if (connection != null) {
                connection.disconnect();
            }
            //noinspection ResultOfMethodCallIgnored
            part.delete();
        }
    }
}

/*
 * Start intents queue up and are handled in arrival order on the IntentService worker thread, but
 * onStartCommand sees each one first on the main thread, so a CANCEL marks its URI in the static
 * cancelledUris set before its own turn comes. The worker checks that set before a request starts
 * and before each buffer is written. It streams the body into a .part file beside the target and
 * renames it into place only after the whole body has arrived.
 */
package com.BrimeVio.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports DOWNLOADING, PROGRESS,
 * DOWNLOADED, CANCELLED or ERROR as local broadcasts that carry the request's extras. CANCEL stops
 * the download of its URI, running or queued.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.BrimeVio.music.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the event name, for example ending in DOWNLOADED.
     */
    private static final String BROADCAST_PREFIX = "com.BrimeVio.music.FileDownloader.broadcast.";
    /**
     * Every extra key is this prefix plus a name such as FROM_URI, TO_PATH or ERROR_MESSAGE.
     */
    private static final String EXTRA_PREFIX = "com.BrimeVio.music.extra.";

    /**
     * URIs whose downloads are to stop. A CANCEL adds its URI at once; the URI is dropped when the
     * worker reaches the CANCEL itself, after every download queued before it.
     */
    private static final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Acting here rather than in the queue lets a cancel reach a download that is already
        // running.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if (fromUri != null) {
                cancelledUris.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelledUris.remove(fromUri);
            return;
        }
        // A request without a URI, or one cancelled while it waited, is reported CANCELLED without
        // opening a connection.
        if (fromUri == null || cancelledUris.contains(fromUri)) {
            broadcast(intent, "CANCELLED");
            return;
        }
        File target = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Writing under a separate name keeps a partial body from ever appearing at the target
        // path.
        File part = new File(target.getPath() + ".part");
        broadcast(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status other than 200 becomes an IOException, so the catch reports it as ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Drops parameters and case, so 'Audio/MPEG; charset=x' is looked up as 'audio/mpeg';
            // a missing type becomes an empty string.
            type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Refused content type " + type + " for " + fromUri);
            }
            // This is -1 when the length is unknown; then done never equals total and progress
            // goes out only every 64 KiB.
            long total = connection.getContentLengthLong();
            File folder = target.getParentFile();
            if (folder != null) {
                folder.mkdirs();
            }
            long done = 0L;
            long lastReport = 0L;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Returning here still closes both streams and, through finally, the
                    // connection.
                    if (cancelledUris.contains(fromUri)) {
                        part.delete();
                        broadcast(intent, "CANCELLED");
                        return;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    // With full 16384-byte reads of a 100000-byte body, reports go out at 65536
                    // and at 100000 bytes.
                    if (done - lastReport >= 65536L || done == total) {
                        lastReport = done;
                        Intent progress = newBroadcast(intent, "PROGRESS");
                        progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }
            // A failed rename is handled like any I/O error, so the catch deletes the .part file.
            if (!part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            part.delete();
            Intent error = newBroadcast(intent, "ERROR");
            error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", e.getMessage());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent newBroadcast(Intent request, String what) {
        Intent intent = new Intent(BROADCAST_PREFIX + what);
        // Every category of a local broadcast must be in a receiver's filter, so that filter must
        // include CATEGORY_DEFAULT to get it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries all the request's extras, so receivers can tell which FROM_URI and TO_PATH an
        // event is about.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(newBroadcast(request, what));
    }
}

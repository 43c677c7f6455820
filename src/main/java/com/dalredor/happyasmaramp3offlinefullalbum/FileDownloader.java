/*
 * Downloads one URL to one file per queued intent on the IntentService worker thread, and reports
 * each step as a local broadcast. onStartCommand runs on the main thread and records CANCEL
 * requests in cancelTimes before the intent is queued, so a download already running on the worker
 * sees the cancel between chunks. onHandleIntent opens the connection, refuses non-200 replies and
 * listed MIME types, then streams 64 KiB chunks with a PROGRESS broadcast after each. Every
 * broadcast copies all the extras of the request, so a receiver can tell which download it
 * concerns.
 */
package com.dalredor.happyasmaramp3offlinefullalbum;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time, and answers with local
 * broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR) that carry all the extras of
 * the intent that asked for the download.
 */
public class FileDownloader extends IntentService {

    /**
     * Every action, broadcast and extra name starts with this, so receivers and senders must build
     * the same strings.
     */
    private static final String PREFIX = "com.dalredor.happyasmaramp3offlinefullalbum.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    /**
     * The event name is appended to this, for example BROADCAST + "ERROR".
     */
    private static final String BROADCAST = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    /**
     * Carries the time the request was made; isCancelled compares it with the time of the last
     * cancel.
     */
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";

    /**
     * The time of the last CANCEL of each URI. Set on the main thread in onStartCommand, ahead of
     * the intent queue, so it stops the download under way; a download asked for later is not
     * stopped by it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * Set in onCreate; local broadcasts reach only receivers in this process.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // Names the worker thread that runs onHandleIntent.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // A cancel without a timestamp uses the current time, so it stops every download of
            // that URI asked for up to now.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }
        // The CANCEL intent is queued like any other and then ignored by onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // CANCEL was handled in onStartCommand.
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        // Built before the try so the catch block can delete a partial file.
        final File toFile = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
        HttpURLConnection connection = null;
        try {
            // A download cancelled while it was still queued ends without opening a connection.
            if (isCancelled(intent)) {
                broadcast("CANCELLED", intent);
                return;
            }
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                // For example "HTTP 404 Not Found"; no file has been opened at this point.
                error(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // A missing content type becomes the text "null"; "text/html; charset=utf-8" becomes
            // "text/html".
            final String type = String.valueOf(connection.getContentType()).split(";")[0].trim();
            final List<String> refused = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                error(intent, "Unacceptable content type " + type);
                return;
            }
            broadcast("DOWNLOADING", intent);
            // -1 when the server sends no length, as with a chunked reply; it is passed on as
            // TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            // Both streams are closed before the cancel check below deletes the file.
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked before each write, so a cancel takes effect within one buffer of
                    // data.
                    if (isCancelled(intent)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // A copy is used so the progress extras are never added to the request intent
                    // itself.
                    broadcast("PROGRESS", new Intent(intent)
                            .putExtra(PREFIX + "extra.PROGRESS_BYTES", progress)
                            .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                }
            }
            // A cancel that arrives after the last chunk still discards the complete file.
            if (isCancelled(intent)) {
                toFile.delete();
                broadcast("CANCELLED", intent);
            } else {
                broadcast("DOWNLOADED", intent);
            }
        } catch (IOException e) {
            // Any I/O failure, including a refused connection, removes what was written; the
            // message is the exception's class and text.
            toFile.delete();
            error(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * True when a CANCEL of the intent's URI came at or after the time the download was asked for.
     */
    private boolean isCancelled(Intent intent) {
        final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp counts as 0, so any recorded cancel stops it. With a
        // request at 1000 and a cancel at 1500 it is cancelled; a new request of the same URI at
        // 2000 is not.
        return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_TIMESTAMP, 0L);
    }

    private void error(Intent intent, String message) {
        // Adds ERROR_MESSAGE to a copy so the request's extras travel with it.
        broadcast("ERROR", new Intent(intent).putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
    }

    private void broadcast(String name, Intent src) {
        Intent intent = new Intent(BROADCAST + name);
        // Receivers must list CATEGORY_DEFAULT in their filters to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the source, such as FROM_URI and TO_PATH.
        intent.putExtras(src);
        broadcaster.sendBroadcast(intent);
    }
}

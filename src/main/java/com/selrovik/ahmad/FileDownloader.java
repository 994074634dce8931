/*
 * Downloads one file per intent over HttpURLConnection on the IntentService worker thread and
 * reports each stage as a local broadcast that repeats the start intent's extras, so receivers can
 * tell downloads apart by their own keys. onHandleIntent checks the target file, the response code
 * and the content type before copy streams the body. The volatile cancelled flag, set when the
 * service is destroyed, ends copy early. The static broadcast helper is also how the cache loader,
 * saver and updater send their results.
 */
package com.selrovik.ahmad;

import android.app.IntentService;
import android.content.Context;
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
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one intent at a time on the worker thread. Each
 * broadcast carries the extras of the intent that started the download: DOWNLOADING, PROGRESS
 * (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE), or CANCELLED when the
 * service is stopped before the download ends.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST_DOWNLOADING = "com.example.app.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = "com.example.app.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = "com.example.app.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = "com.example.app.FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = "com.example.app.FileDownloader.broadcast.ERROR";
    private static final String EXTRA_FROM_URI = "com.example.app.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.example.app.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.example.app.extra.ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = "com.example.app.extra.OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.example.app.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.example.app.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.example.app.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.example.app.extra.ERROR_MESSAGE";
    /** Progress goes out at most this often, so the notification is not flooded. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** Set on the main thread in onDestroy and read by the download loop. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /** Sends action with the extras of the intent that started the work. */
    static void broadcast(Context context, String action, Intent work) {
        // A receiver's filter must list CATEGORY_DEFAULT too, since every category of the intent
        // has to match.
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the work intent's extras are copied, not its action, so the new action stands.
        intent.putExtras(work);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Only copy reads this; a download already past its loop still ends as DOWNLOADED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no work and gets no broadcast.
        if (intent == null) {
            return;
        }
        File file = new File(intent.getStringExtra(EXTRA_TO_PATH));
        // DOWNLOADING goes out before the file check, so a refused download reports DOWNLOADING
        // and then ERROR.
        broadcast(this, BROADCAST_DOWNLOADING, intent);
        // Without OVERWRITE, which defaults to false, an existing file is kept and reported as an
        // error.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            broadcastError(intent, "File exists: " + file.getPath());
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_FROM_URI)).openConnection();
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so the Accept header has to be set before it; any
            // code other than 200 ends with ERROR.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is compared as "text/html".
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.ROOT);
            // With no Content-Type header, String.valueOf gives "null", which matches only if the
            // list holds "null".
            List<String> unacceptable = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                broadcastError(intent, "Unacceptable type: " + type);
                return;
            }
            if (copy(connection, file, intent)) {
                broadcast(this, BROADCAST_DOWNLOADED, intent);
            } else {
                // A cancelled copy leaves a partial file, which is removed before CANCELLED goes
                // out.
                file.delete();
                broadcast(this, BROADCAST_CANCELLED, intent);
            }
        } catch (IOException e) {
            // Any IOException, from connecting through writing, also removes whatever was written.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Copies the answer's body into file; false when cancelled on the way. */
    private boolean copy(HttpURLConnection connection, File file, Intent intent) throws IOException {
        // This is -1 when the server sends no length, and it goes out unchanged as TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            // read returns -1 only at end of stream, which ends the loop.
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                // Checked before each write, so a cancel stops the copy after at most one more
                // read.
                if (cancelled) {
                    return false;
                }
                out.write(buffer, 0, read);
                done += read;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports; with chunks at
                // 1000, 1200 and 1600 ms, reports go out at 1000 and 1600.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    // A copy, so the progress extras stay off the start intent that later
                    // broadcasts repeat.
                    Intent progress = new Intent(intent);
                    progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                    progress.putExtra(EXTRA_TOTAL_BYTES, total);
                    broadcast(this, BROADCAST_PROGRESS, progress);
                }
            }
        }
        // Catches a cancel that arrived after the last chunk was written.
        return !cancelled;
    }

    private void broadcastError(Intent intent, String message) {
        // Also a copy, so ERROR_MESSAGE stays off the caller's intent.
        Intent error = new Intent(intent);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(this, BROADCAST_ERROR, error);
    }
}

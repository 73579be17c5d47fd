/*
 * Fetches one URL per request on the IntentService worker thread and streams it into a local file,
 * reporting each stage as a local broadcast. DOWNLOADING comes first, then PROGRESS after every
 * chunk written, and finally DOWNLOADED, CANCELLED or ERROR. Status codes of 400 and above, and
 * content types listed in UNACCEPTABLE_MIME_TYPES, are refused before any byte is written. The
 * cancelled flag set by onDestroy is checked between chunks. A refused, failed or cancelled
 * download deletes its target file.
 */
package com.belnoRex;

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

/**
 * Downloads FROM_URI to TO_PATH over HTTP. Every broadcast carries the request's extras, so
 * FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to the cache.
 */
public class FileDownloader extends IntentService
{
    private static final String BROADCAST_PREFIX = CacheController.PREFIX + ".FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = CacheController.PREFIX + ".extra.";

    /**
     * Set when the service is destroyed: a running download stops and ends in CANCELLED.
     */
    private volatile boolean cancelled;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onDestroy()
    {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String fromUri = request.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // Sent before connecting, so the receiver hears of the start even when the connection then
        // fails.
        broadcast("DOWNLOADING", request);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", request.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            if (code >= 400) {
                // Returning here still runs the finally block, so the connection is disconnected.
                broadcastError(request, getString(R.string.server_error, code, connection.getResponseMessage()));
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared, trimmed and lowercased; for example "Text/HTML;
            // charset=UTF-8" becomes "text/html". List entries therefore match only when they are
            // lowercase.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                broadcastError(request, getString(R.string.unacceptable_content_type, contentType));
                return;
            }
            // This is -1 when the server sends no length, and every PROGRESS broadcast then
            // carries TOTAL_BYTES -1.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            byte[] buffer = new byte[64 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                // Ends when read returns -1 or once cancelled is seen. Cancellation is noticed
                // only between reads, so a blocked read delays it.
                for (int n = in.read(buffer); n >= 0 && !cancelled; n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    Intent progress = result("PROGRESS", request);
                    // The count is cumulative: reads of 65536 and then 1000 bytes give 65536 and
                    // then 66536.
                    progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progressBytes);
                    progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
            // The streams are already closed by try-with-resources, so the partial file can be
            // deleted here.
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", request);
            } else {
                broadcast("DOWNLOADED", request);
            }
        } catch (IOException ex) {
            // This also catches a malformed URL and a target file that cannot be opened; the
            // message is the exception's toString.
            broadcastError(request, ex.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent result(String action, Intent request)
    {
        Intent intent = new Intent(BROADCAST_PREFIX + action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request)
    {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    /**
     * An error leaves no file at TO_PATH.
     */
    private void broadcastError(Intent request, String message)
    {
        // Deleted before the broadcast, so a receiver never finds a partial file at TO_PATH.
        // Deleting a path that does not exist just returns false.
        new File(request.getStringExtra(EXTRA_PREFIX + "TO_PATH")).delete();
        Intent error = result("ERROR", request);
        error.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}

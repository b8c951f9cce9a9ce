/*
 * Runs each queued download request: it checks the extras, treats an existing target as done
 * unless OVERWRITE is set, checks connectivity, rejects non-2xx HTTP replies and listed MIME
 * types, then streams the body into a .part file beside the target and renames it into place. The
 * cancelled flag, set when the service is destroyed, stops the copy loop between reads.
 */
package os.useful.trance.nou;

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
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH, one request at a time, and reports through local broadcasts:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each broadcast carries the extras
 * the request was started with.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "os.useful.trance.nou.extra.";
    private static final String BROADCAST = "os.useful.trance.nou.FileDownloader.broadcast.";
    /**
     * Progress is sent each time at least 64 KiB more has arrived; with full 8192-byte reads that
     * is at 65536, 131072 and so on.
     */
    private static final long PROGRESS_STEP = 64 * 1024;

    /**
     * Written from onDestroy and read by the worker loop, hence volatile; it is never cleared.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA + "FROM_URI");
        String path = intent.getStringExtra(EXTRA + "TO_PATH");
        // A missing source or target ends in ERROR before any DOWNLOADING broadcast.
        if ((uri == null) || uri.isEmpty() || (path == null) || path.isEmpty()) {
            sendError(intent, "Nothing to download");
            return;
        }
        File file = new File(path);
        // Without OVERWRITE an existing target counts as done, answering DOWNLOADED without
        // touching the network.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            send(intent, "DOWNLOADED");
            return;
        }
        if (!ConnectivityChecker.isAvailable()) {
            sendError(intent, "No network connection");
            return;
        }
        send(intent, "DOWNLOADING");
        // Data goes to the .part file first, so an error or cancellation during the transfer
        // leaves any existing target as it was.
        File partFile = new File(path + ".part");
        try {
            URLConnection connection = new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode connects; a 404, for example, reports "HTTP 404" followed by the
                // server's message.
                int code = http.getResponseCode();
                if ((code < 200) || (code >= 300)) {
                    http.disconnect();
                    sendError(intent, "HTTP " + code + " " + http.getResponseMessage());
                    return;
                }
            }
            String mimeType = connection.getContentType();
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((mimeType != null) && (unacceptable != null)) {
                // Parameters are dropped and the type lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg"; list entries must be lowercase to match.
                mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptable.contains(mimeType)) {
                    // The stream is closed to release the connection before giving up.
                    connection.getInputStream().close();
                    sendError(intent, "Unacceptable MIME type: " + mimeType);
                    return;
                }
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is sent as the
            // total in progress broadcasts until the final one.
            long total = connection.getContentLength();
            long bytes = 0;
            long reported = 0;
            File directory = file.getParentFile();
            if (directory != null) {
                directory.mkdirs();
            }
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int count;
                // Cancellation is checked only between reads, so a read that blocks delays it.
                while (!cancelled && ((count = in.read(buffer)) >= 0)) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes - reported >= PROGRESS_STEP) {
                        sendProgress(intent, bytes, total);
                        reported = bytes;
                    }
                }
            }
            if (cancelled) {
                partFile.delete();
                send(intent, "CANCELLED");
                return;
            }
            // The final progress always goes out; with an unknown length the total becomes the
            // byte count, so it reads as complete.
            sendProgress(intent, bytes, (total > 0) ? total : bytes);
            // The old target is deleted before the rename; if the rename then fails, the catch
            // removes the part file too and ERROR is sent.
            file.delete();
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to write " + path);
            }
            send(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Any I/O failure, a malformed uri included, removes the part file and reports the
            // exception text.
            partFile.delete();
            sendError(intent, e.toString());
        }
    }

    private Intent result(Intent request, String name) {
        Intent intent = new Intent(BROADCAST + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match each broadcast to the request it
        // belongs to.
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(request, name));
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = result(request, "PROGRESS");
        // Both counts are long extras; TOTAL_BYTES can be -1 while the length is unknown.
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendError(Intent request, String message) {
        Intent intent = result(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

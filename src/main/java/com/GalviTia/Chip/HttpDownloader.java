/*
 * connect sends the request and fails on any non-2xx reply. isUnacceptableContentType can then
 * screen the reply by media type. download streams the body into a ".part" file and reports
 * progress to a listener that may cancel. The connection is disconnected however download ends,
 * and the file at dest only appears through the final rename.
 */
package com.GalviTia.Chip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/** Plain HttpURLConnection requests: open one, check its content type, save its body to a file. */
public final class HttpDownloader {

    /** Progress is reported (and a cancel noticed) each time this many more bytes have arrived. */
    private static final int REPORT_BYTES = 64 * 1024;

    public interface ProgressListener {
        void addTotalBytes(long bytes);

        /** Returns true to cancel the download. */
        boolean onProgress(long bytesSoFar);
    }

    private HttpDownloader() {
    }

    /** Opens the address and reads the reply's status; a reply outside 2xx throws with its status. */
    public static HttpURLConnection connect(String uri, String acceptHeader, String userAgent, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
        if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
        // getResponseCode sends the request, so timeouts and network errors surface here as
        // IOException.
        final int code = connection.getResponseCode();
        // Example: a 404 gives 4 and throws "HTTP 404" followed by the server's reason text; a 204
        // passes.
        if (code / 100 != 2) {
            final String message = "HTTP " + code + " " + connection.getResponseMessage();
            connection.disconnect();
            throw new IOException(message);
        }
        return connection;
    }

    /** True when the reply's media type (parameters ignored) is one of the given ones. */
    public static boolean isUnacceptableContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        final String contentType = connection.getContentType();
        // A reply without a content type matches none.
        if (contentType == null) return false;
        // Example: "audio/mpeg; charset=x" is compared as "audio/mpeg", case ignored.
        final String mediaType = contentType.split(";")[0].trim();
        for (String type : contentTypes) {
            if (type.equalsIgnoreCase(mediaType)) return true;
        }
        return false;
    }

    /**
     * Saves the body to dest. It is written to dest + ".part" and renamed when complete, so a
     * cancelled or failed download leaves no file at dest. Returns early when the listener cancels.
     */
    public static void download(HttpURLConnection connection, File dest, ProgressListener listener) throws IOException {
        final File partFile = new File(dest.getPath() + ".part");
        boolean complete = false;
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
            final long length = connection.getContentLength();
            // An unknown length (-1) adds nothing to the total.
            if (length > 0) listener.addTotalBytes(length);
            final byte[] buffer = new byte[8192];
            long bytesSoFar = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                bytesSoFar += count;
                // Reads may be short, so a report comes at the first count at least 65536 bytes
                // past the last report.
                if (bytesSoFar - reported >= REPORT_BYTES) {
                    reported = bytesSoFar;
                    // A cancel returns from inside the try, and the finally still disconnects and
                    // deletes the ".part" file.
                    if (listener.onProgress(bytesSoFar)) return;
                }
            }
            // A last report covers the bytes since the previous one, so the listener sees the
            // final count and can still cancel.
            if (reported != bytesSoFar && listener.onProgress(bytesSoFar)) return;
            complete = true;
        } finally {
            connection.disconnect();
            // try-with-resources has already closed the streams here, so the ".part" file can be
            // deleted.
            if (!complete) partFile.delete();
        }
        // An existing dest is deleted first because renameTo may not replace it; if either step
        // fails, the ".part" file is removed too.
        if ((dest.exists() && !dest.delete()) || !partFile.renameTo(dest)) {
            partFile.delete();
            throw new IOException("Unable to write " + dest.getPath());
        }
    }
}

/*
 * Downloads one URI per start intent to a file or directory and reports each stage as a broadcast:
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main
 * thread and acts on a CANCEL at once by setting the cancel flags, while onHandleIntent runs each
 * queued intent on the worker thread. onHandleIntent reads the extras and calls downloadFile,
 * which holds a Wi-Fi lock and streams through HttpDownloader with a fresh ProgressReporter. The
 * reporter's flag is returned from every progress callback, and the service flag decides the final
 * broadcast.
 */
package com.GalviTia.Chip;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * The volatile fields carry the cancel state between the worker thread and the main thread.
 */
public class FileDownloader extends IntentService {
    /**
     * URI of the intent being handled; the main thread compares a CANCEL's FROM_URI against it.
     */
    private volatile String currentUri;
    /**
     * Set by a matching CANCEL or by onDestroy; onHandleIntent reads it after downloadFile returns
     * to choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * Replaced for each download so the cancel paths on the main thread can reach the reporter of
     * the transfer now running.
     */
    volatile ProgressReporter reporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Turns HttpDownloader progress callbacks into PROGRESS broadcasts for one URI.
     */
    private final class ProgressReporter implements HttpDownloader.ProgressListener {
        /**
         * Sum of every addTotalBytes call, so calls with 1000 and then 500 report a total of 1500.
         */
        private long totalBytes;
        private String uri;
        volatile boolean cancelled;

        ProgressReporter(String uri) {
            this.uri = uri;
        }

        @Override
        public final void addTotalBytes(long bytes) {
            totalBytes += bytes;
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After cancelling, progress broadcasts stop and true is handed back to HttpDownloader
            // on each callback.
            if (!cancelled)
                broadcastProgress(uri, progressBytes, totalBytes);
            return cancelled;
        }
    }

    /**
     * Returns the destination file, or null when a required argument is null or an IOException
     * occurred; an ERROR broadcast precedes the null in the IOException case.
     */
    private File downloadFile(String uri, String toPath, String acceptHeader, Collection<String> unacceptableContentTypes, boolean overwrite) {
        if (uri == null || toPath == null)
            return null;

        File dest = new File(toPath);
        // For a directory target, a file name guessed from the URI is appended. If no name can be
        // guessed, the IllegalArgumentException is not caught here.
        if (dest.isDirectory()) {
            final String filename = URLUtil.guessFileName(uri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            dest = new File(dest, filename);
        }

        // An existing file is returned with no broadcast and no network use, and onHandleIntent
        // then reports it as DOWNLOADED.
        if (!overwrite && dest.exists())
            return dest;

        final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        final WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Without reference counting, the single release in the finally block frees the
                // lock however it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download continues without the lock.
                    e.printStackTrace();
                }
            }

            // Sent before connecting, with the resolved path, so a directory target already shows
            // the guessed file name.
            broadcastDownloading(uri, dest.getAbsolutePath());

            reporter = new ProgressReporter(uri);
            if (uri == null)
                throw new IllegalArgumentException("spec cannot be null");
            HttpURLConnection urlConnection = HttpDownloader.connect(uri, acceptHeader, null, 30000, 60000);
            // When no connection is returned, nothing is written, yet dest is still returned as a
            // success.
            if (urlConnection != null) {
                // A rejected content type takes the catch path: an ERROR broadcast and a null result.
                if (unacceptableContentTypes != null && HttpDownloader.isUnacceptableContentType(urlConnection, unacceptableContentTypes))
                    throw new FileNotFoundException("Unacceptable content-type.");

                HttpDownloader.download(urlConnection, dest, reporter);
            }

        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(uri, e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early return in the catch, so the lock is never
            // left held.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        return dest;
    }

    /**
     * Each broadcast carries FROM_URI so listeners can tell concurrent requests' reports apart.
     */
    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        intent.putExtra("com.GalviTia.Chip.extra.TO_PATH", toPath);
        sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        intent.putExtra("com.GalviTia.Chip.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.GalviTia.Chip.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    /**
     * AUTOPLAY is copied from the starting intent, defaulting to false.
     */
    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        intent.putExtra("com.GalviTia.Chip.extra.TO_PATH", toPath);
        intent.putExtra("com.GalviTia.Chip.extra.AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.GalviTia.Chip.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.GalviTia.Chip.extra.FROM_URI", fromUri);
        intent.putExtra("com.GalviTia.Chip.extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Stopping the service also stops an in-flight transfer's progress reports, and the worker
        // then broadcasts CANCELLED.
        cancelled = true;
        if (reporter != null)
            reporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand and is no download.
        if ("com.GalviTia.Chip.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Assigned before validation so the ERROR broadcast below can still carry the URI, even
        // when only the path is missing.
        currentUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.GalviTia.Chip.extra.TO_PATH");
        final String acceptHeader = intent.getStringExtra("com.GalviTia.Chip.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra("com.GalviTia.Chip.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwriting is the default when the extra is absent.
        final boolean overwrite = intent.getBooleanExtra("com.GalviTia.Chip.extra.OVERWRITE", true);

        if (currentUri == null || toPath == null) {
            broadcastError(currentUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File dest = downloadFile(currentUri, toPath, acceptHeader, unacceptableContentTypes, overwrite);
        // Cancellation is checked first, so a download that finished just after a CANCEL still
        // reports CANCELLED; a null dest means downloadFile already broadcast ERROR.
        if (cancelled) {
            broadcastCancelled(currentUri);
        } else if (dest != null) {
            boolean autoplay = intent.getBooleanExtra("com.GalviTia.Chip.extra.AUTOPLAY", false);
            broadcastDownloaded(currentUri, dest.getAbsolutePath(), autoplay);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.GalviTia.Chip.FileDownloader.action.CANCEL")) {
                    final String cancelFromUri = intent.getStringExtra("com.GalviTia.Chip.extra.FROM_URI");
                    // no URI cancels whatever is running; otherwise only a matching download is cancelled
                    if (cancelFromUri == null || cancelFromUri.length() > 0 && cancelFromUri.equals(currentUri)) {
                        cancelled = true;
                        if (reporter != null)
                            reporter.cancelled = true;
                        broadcastCancelled(currentUri);
                        // Stopping the service runs onDestroy, which sets the same flags again.
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, CANCEL included, is still passed on to the IntentService queue, where
        // onHandleIntent skips a CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}

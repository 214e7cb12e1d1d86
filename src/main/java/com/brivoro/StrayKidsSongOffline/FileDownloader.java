/*
 * Downloads one URL to a file for each queued intent on the IntentService worker thread, and
 * reports each stage as a local broadcast carrying the request's extras plus FROM_URI and
 * stage-specific extras. onHandleIntent reads the request, download resolves the target file,
 * holds a Wi-Fi lock and passes a ProgressBroadcaster to Downloader.downloadToFile, and the result
 * becomes a DOWNLOADED, CANCELLED or ERROR broadcast. Cancel intents are acted on in
 * onStartCommand on the main thread, which sets the volatile cancelled flags read by the worker
 * and the progress callback. currentFromUri and timestamp record the running request so a cancel
 * can be matched against it.
 */
package com.brivoro.StrayKidsSongOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader
        extends IntentService
{
    /**
     * Progress callback for one download: the downloader supplies the total size, asks how many
     * bytes should pass between updates, and reports progress; each report becomes a PROGRESS
     * broadcast until cancelled is set.
     */
    final class ProgressBroadcaster
            implements Downloader.DownloadCallback
    {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        /**
         * Written from the main thread by onStartCommand or onDestroy while the worker thread
         * calls onProgress, hence volatile.
         */
        volatile boolean cancelled;

        ProgressBroadcaster(String fromUri, Intent originalIntent)
        {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final void setTotalBytes(long totalBytes)
        {
            this.totalBytes = totalBytes;
        }

        /**
         * Worked numbers: a 100 MB total (104,857,600 bytes) gives 5% = 5,242,880 bytes, above the
         * 2,097,152-byte floor, so about 5 MB; a 10 MB total gives 524,288, so the floor wins; an
         * unknown total of 0 also gives 2 MB.
         */
        @Override
        public final int getUpdateThreshold()
        {
            // update every 5% of the total, but at least every 2MB
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        /**
         * Returns the cancel flag to the caller; once it is set, no further PROGRESS broadcasts
         * are sent.
         */
        @Override
        public final boolean onProgress(long progressBytes)
        {
            if (!cancelled)
                broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            return cancelled;
        }
    }

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast method can use
     * it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after download returns to
     * choose CANCELLED over DOWNLOADED.
     */
    private volatile boolean cancelled;
    /**
     * The running request's FROM_URI and TIMESTAMP, written by the worker in onHandleIntent and
     * read by onStartCommand to decide whether a cancel targets it.
     */
    private volatile String currentFromUri;
    private volatile long timestamp;
    /**
     * Replaced for each download so cancel handlers reach the callback of the one in progress;
     * null until the first download starts.
     */
    ProgressBroadcaster progressListener;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    /**
     * Returns the written or existing file, or null when url or path is missing or an IOException
     * occurred, after an ERROR broadcast.
     */
    private File download(String url, String outputPathname, String httpAccept,
                          Collection<String> unsupportedMimeTypes, boolean overwrite,
                          Intent originalIntent)
    {
        if (url == null || outputPathname == null)
            return null;
        File outputFile = new File(outputPathname);
        // When the target is a directory, the file name is guessed from the URL and the file is
        // placed inside it; a null guess aborts with an IllegalArgumentException.
        if (outputFile.isDirectory())
        {
            String filename = URLUtil.guessFileName(url, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outputFile = new File(outputFile, filename);
        }
        // With overwrite off, an existing file is returned untouched: no Wi-Fi lock, no
        // DOWNLOADING or PROGRESS broadcast, yet onHandleIntent still reports DOWNLOADED.
        if (!overwrite && outputFile.exists())
            return outputFile;
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // Not reference counted, so the single release in finally frees it; an unsupported
                // acquire is only logged and the download goes on without the lock.
                wifiLock.setReferenceCounted(false);
                try
                { wifiLock.acquire(); }
                catch (UnsupportedOperationException e)
                { e.printStackTrace(); }
            }
            String toPath = outputFile.getAbsolutePath();
            broadcastDownloading(url, toPath, originalIntent);
            // The listener gets its own copy of the request intent for its PROGRESS broadcasts.
            progressListener = new ProgressBroadcaster(url, new Intent(originalIntent));
            Downloader.downloadToFile(url, outputFile, httpAccept, unsupportedMimeTypes, progressListener);
            return outputFile;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            broadcastError(url, e.getMessage(), originalIntent);
            return null;
        }
        finally
        {
            // Runs on success and on any exception; the isHeld check skips releasing a lock whose
            // acquire failed.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Request extras are copied first, so the FROM_URI put afterwards overrides any value they
        // held; the other broadcast methods follow the same order.
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent just before the transfer, with TO_PATH as the resolved absolute path, which differs
     * from the requested path when that was a directory.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent)
    {
        Intent intent = new Intent();
        intent.setAction("com.brivoro.StrayKidsSongOffline.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI", fromUri);
        intent.putExtra("com.brivoro.StrayKidsSongOffline.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // Flags are raised before super so a download still running on the worker stops
        // broadcasting progress and is treated as cancelled.
        this.cancelled = true;
        if (progressListener != null)
            progressListener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A cancel was handled in onStartCommand and is no download request.
        if ("com.brivoro.StrayKidsSongOffline.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        this.currentFromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
        // A missing TIMESTAMP becomes 0, which lets any cancel for this URI match.
        this.timestamp = intent.getLongExtra("com.brivoro.StrayKidsSongOffline.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.TO_PATH");
        String httpAccept = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.ACCEPT_HEADER");
        ArrayList<String> unsupportedMimeTypes = intent.getStringArrayListExtra("com.brivoro.StrayKidsSongOffline.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE flag means an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.brivoro.StrayKidsSongOffline.extra.OVERWRITE", true);
        // Without a source or target nothing is downloaded; ERROR is sent with whatever FROM_URI
        // was given, possibly null.
        if (this.currentFromUri == null || toPath == null)
        {
            broadcastError(currentFromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = download(currentFromUri, toPath, httpAccept, unsupportedMimeTypes, overwrite, intent);
        // Cancellation is checked first, so a download that finished or failed after a cancel is
        // reported as CANCELLED, not DOWNLOADED.
        if (cancelled)
        {
            broadcastCancelled(currentFromUri, intent);
            return;
        }
        // A null file here comes from an IOException, for which download already sent ERROR.
        if (file != null)
            broadcastDownloaded(currentFromUri, file.getAbsolutePath(), intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                if (action.equals("com.brivoro.StrayKidsSongOffline.FileDownloader.action.CANCEL"))
                {
                    String fromUri = intent.getStringExtra("com.brivoro.StrayKidsSongOffline.extra.FROM_URI");
                    long cancelTimestamp = intent.getLongExtra("com.brivoro.StrayKidsSongOffline.extra.TIMESTAMP", 0L);
                    // A cancel matches when either timestamp is 0 or the cancel is not older than
                    // the running request; e.g. for a request stamped 1000, a cancel stamped 900
                    // is ignored while 1000 or 1200 matches.
                    boolean match = (cancelTimestamp == 0L || this.timestamp == 0L || cancelTimestamp >= this.timestamp);
                    // A null FROM_URI cancels whatever is running regardless of timestamp; an
                    // empty one never matches; otherwise it must equal the running URI.
                    if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.currentFromUri) && match))
                    {
                        this.cancelled = true;
                        if (progressListener != null)
                            progressListener.cancelled = true;
                        broadcastCancelled(this.currentFromUri, intent);
                        // Asks the service to stop, which leads to onDestroy.
                        stopSelf();
                    }
                }
            }
        }
        // The intent is still passed on, so the cancel intent is also queued; onHandleIntent
        // passes over it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Opens one HttpURLConnection and checks the status and content type before writing anything. It
 * then copies the body to the file in 8 KiB reads, calling the callback as it goes. The total
 * size, periodic progress and a final check all go through the callback, and a true answer stops
 * the copy. The file is kept only when the copy runs to the end and the final check also says to
 * go on.
 */
package com.brivoro.StrayKidsSongOffline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL over HTTP or HTTPS into a file, reporting progress to a callback that can stop
 * it. A download that fails or is stopped leaves no partial file.
 */
final class Downloader
{
    interface DownloadCallback
    {
        void setTotalBytes(long totalBytes);

        /**
         * Read again before every comparison, so the threshold can change during a download.
         */
        int getUpdateThreshold();

        /**
         * Returns true to stop the download.
         */
        boolean onProgress(long progressBytes);
    }

    private Downloader()
    {
    }

    /**
     * An answer that isn't 2xx, or whose content type is one of unsupportedMimeTypes, is an
     * IOException naming it. Progress is reported each time another getUpdateThreshold() bytes
     * have arrived, and once at the end.
     */
    static void downloadToFile(String url, File outputFile, String httpAccept,
                               Collection<String> unsupportedMimeTypes, DownloadCallback callback)
            throws IOException
    {
        // disconnect in the outer finally runs on every path, including the early throws for
        // status or content type.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            if (httpAccept != null)
                connection.setRequestProperty("Accept", httpAccept);
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300)
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + " for " + url);
            String contentType = connection.getContentType();
            if (contentType != null && unsupportedMimeTypes != null)
            {
                // Parameters after the first ';' are dropped and case is lowered, so "Audio/MPEG;
                // charset=x" becomes "audio/mpeg".
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unsupportedMimeTypes.contains(mimeType))
                    throw new IOException("Unsupported content type " + mimeType + " for " + url);
            }
            // getContentLength gives -1 when the server sends no length, and that value is passed
            // on as it is.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile))
            {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                long reportedBytes = 0;
                boolean stopped = false;
                // stopped is checked before the next read, so no more bytes are read once the
                // callback asks to stop.
                for (int n; !stopped && (n = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, n);
                    progressBytes += n;
                    // With a threshold of 20000 and full 8192-byte reads, reports fall at 24576
                    // and 49152 bytes.
                    if (progressBytes - reportedBytes >= callback.getUpdateThreshold())
                    {
                        reportedBytes = progressBytes;
                        stopped = callback.onProgress(progressBytes);
                    }
                }
                // The final report may repeat the last count, and a true answer here still
                // discards the finished file.
                complete = !stopped && !callback.onProgress(progressBytes);
            }
            finally
            {
                // The streams are already closed when this runs, so the file is not open as it is
                // deleted. Any exception reaches this delete, including one from opening the input
                // stream before the file is created.
                if (!complete)
                    outputFile.delete();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}

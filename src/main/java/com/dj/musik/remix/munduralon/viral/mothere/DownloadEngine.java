package com.dj.musik.remix.munduralon.viral.mothere;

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
 * Fetches a URL into a file over HttpURLConnection. The body goes to "name.part" first and is
 * renamed when complete, so a stopped or failed download leaves no file behind that looks whole.
 */
final class DownloadEngine {
    interface DownloadListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        // told after each chunk and at the end; returning true stops the download
        boolean onProgress(long progressBytes);
    }

    private DownloadEngine() {
    }

    /**
     * Throws IOException for an answer other than 2xx, for a content type in
     * unacceptableMimeTypes (compared without parameters), and for a failed transfer. A download
     * the listener stops returns without a file.
     */
    static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, DownloadListener listener) throws IOException {
        // The part file sits next to the target, so the rename stays on the same storage.
        File partFile = new File(toFile.getPath() + ".part");
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Set only after the rename. The outer finally deletes the part file on any other exit,
        // including a listener stop.
        boolean complete = false;
        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int code = connection.getResponseCode();
            if (code < 200 || code > 299) throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // For example "Text/HTML; charset=UTF-8" becomes "text/html", so entries in
                // unacceptableMimeTypes must be lowercase and without parameters.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
            }
            // -1 when the server sends no length. It is passed on as is.
            listener.setTotalBytes(connection.getContentLength());
            File dir = partFile.getParentFile();
            // A failed mkdirs shows up as the FileOutputStream exception below.
            if (dir != null) dir.mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                int chunkSize = listener.getChunkSize();
                byte[] buffer = new byte[8192];
                long bytes = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // Reported about once per chunkSize bytes. With 65536 and full 8192-byte reads
                    // that is every 8th read. A chunkSize of 0 or less reports every read.
                    if (bytes - reported >= chunkSize) {
                        reported = bytes;
                        if (listener.onProgress(bytes)) return;
                    }
                }
                // Always a final report with the total. Stopping here still discards the whole
                // file.
                if (listener.onProgress(bytes)) return;
            } finally {
                out.close();
                in.close();
            }
            if (!partFile.renameTo(toFile)) throw new IOException("Unable to write " + toFile);
            complete = true;
        } finally {
            connection.disconnect();
            if (!complete) partFile.delete();
        }
    }
}

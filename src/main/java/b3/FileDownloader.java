/*
 * Downloads a URL into a file on a new thread and reports through DownloadCallback. The worker
 * calls onStart first. When overwrite is false and the file exists, it then reports success at
 * once. Otherwise it streams the HTTP body into a sibling ".part" file, reporting progress after
 * each chunk of up to 8192 bytes. Only a complete body is renamed over the destination. Every
 * callback runs on the worker thread, not on the caller's.
 */
package b3;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file on a worker thread, reporting start, progress and the end.
 */
public final class FileDownloader {
    public interface DownloadCallback {
        void onStart();

        void onProgress(long current, long total);

        void onFailure(String errorInfo);

        void onSuccess(File file);
    }

    private FileDownloader() {
    }

    /** With overwrite false an existing file is kept and reported at once. */
    public static void download(String url, File dest, boolean overwrite, DownloadCallback callback) {
        new Thread(() -> run(url, dest, overwrite, callback), "download").start();
    }

    private static void run(String url, File dest, boolean overwrite, DownloadCallback callback) {
        callback.onStart();
        // A file that is kept still gets onStart before onSuccess.
        if (!overwrite && dest.exists()) {
            callback.onSuccess(dest);
            return;
        }
        HttpURLConnection conn = null;
        File part = new File(dest.getPath() + ".part");
        try {
            File dir = dest.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(20000);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // This is -1 when the server sends no length, and onProgress then passes -1 as total.
            long total = conn.getContentLengthLong();
            long current = 0;
            try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    current += n;
                    callback.onProgress(current, total);
                }
            }
            // An existing destination is deleted before the rename. If either step fails, the
            // download is reported as failed and the part file is removed.
            if (dest.exists() && !dest.delete() || !part.renameTo(dest)) {
                throw new IOException("can't write " + dest);
            }
            callback.onSuccess(dest);
        } catch (IOException | RuntimeException e) {
            part.delete();
            callback.onFailure(String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

/*
 * Runs one GET download on an AsyncTask worker. doInBackground follows cross-protocol redirects
 * itself, streams the body into the temp file, checks its size and swaps the temp file in for the
 * target. onPostExecute or onCancelled then reports the result. Only the first execute() parameter
 * is used as the URL, and since an AsyncTask runs only once, each instance serves one download
 * into its fixed target.
 */
package com.alvara.jiahemachine.common;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one video to a given file, in the background, like DownloadAPK. The data goes to
 * "&lt;name&gt;.tmp" next to the target and is renamed only when complete, because a file that
 * exists with content counts as a finished download. The listener is called once, on the main
 * thread, with the target file, or null on failure.
 */
public class VideoDownloadUtil extends AsyncTask<String, Integer, File> {

    private static final String TAG = "VideoDownloadUtil";
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 60000;
    /**
     * After five manual redirects, a sixth redirect response is no longer followed and fails the
     * non-200 check.
     */
    private static final int MAX_REDIRECTS = 5;

    private final File mTargetFile;
    private final OnVideoDownloadListener mOnVideoDownloadListener;

    public interface OnVideoDownloadListener {
        void onFinish(File file);
    }

    public VideoDownloadUtil(File targetFile, OnVideoDownloadListener listener) {
        super();
        mTargetFile = targetFile;
        mOnVideoDownloadListener = listener;
    }

    @Override
    protected File doInBackground(String... params) {
        // A missing URL or target gives null, which onPostExecute passes on as a failure.
        if (params == null || params.length == 0 || params[0] == null || mTargetFile == null) {
            return null;
        }
        File parent = mTargetFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        // The temp file sits in the target's directory, so the final rename stays on one file
        // system.
        File tempFile = new File(parent, mTargetFile.getName() + ".tmp");

        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            URL url = new URL(params[0]);
            int redirects = 0;
            while (true) {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(CONNECT_TIMEOUT);
                conn.setReadTimeout(READ_TIMEOUT);
                // Same-protocol redirects are still followed automatically; only cross-protocol
                // ones reach the branch below.
                conn.setInstanceFollowRedirects(true);
                int code = conn.getResponseCode();
                // HttpURLConnection does not follow a redirect that changes http <-> https.
                if ((code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP
                        || code == HttpURLConnection.HTTP_SEE_OTHER || code == 307 || code == 308)
                        && redirects < MAX_REDIRECTS) {
                    String location = conn.getHeaderField("Location");
                    conn.disconnect();
                    conn = null;
                    if (location == null) {
                        throw new java.io.IOException("redirect without Location");
                    }
                    // Resolved against the current URL, so a relative Location such as "/v/a.mp4"
                    // keeps the host.
                    url = new URL(url, location);
                    redirects++;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new java.io.IOException("HTTP " + code + " for " + url);
                }
                break;
            }

            // getContentLength is -1 when the server sends no length or the length exceeds int
            // range; then only a non-empty body is required.
            long length = conn.getContentLength();
            in = new BufferedInputStream(conn.getInputStream());
            FileOutputStream fileOut = new FileOutputStream(tempFile);
            out = fileOut;
            byte[] buffer = new byte[8 * 1024];
            long total = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                // Checked once per read of up to 8 KiB, so cancel() stops the transfer quickly;
                // the thrown exception takes the failure path, which deletes the temp file.
                if (isCancelled()) {
                    throw new java.io.IOException("cancelled");
                }
                out.write(buffer, 0, count);
                total += count;
            }
            out.flush();
            // sync forces the data to storage before the rename, so a power cut cannot leave a
            // renamed but incomplete video.
            fileOut.getFD().sync();
            // Example: a declared length of 1000000 bytes with 999000 received fails here; with no
            // declared length, any non-zero total passes.
            if (total == 0 || (length > 0 && total != length)) {
                throw new java.io.IOException("incomplete download: " + total + " of " + length + " bytes");
            }
            complete = true;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + params[0] + " - " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // A close failure makes the download count as failed, because unwritten bytes
                    // may have been lost.
                    complete = false;
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (!complete) {
            tempFile.delete();
            return null;
        }
        // The old target is deleted first, because renameTo may not replace an existing file on
        // every file system.
        if (mTargetFile.exists()) {
            mTargetFile.delete();
        }
        if (!tempFile.renameTo(mTargetFile)) {
            Log.e(TAG, "cannot rename " + tempFile + " to " + mTargetFile);
            tempFile.delete();
            return null;
        }
        return mTargetFile;
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        if (mOnVideoDownloadListener != null) {
            mOnVideoDownloadListener.onFinish(file);
        }
    }

    @Override
    protected void onCancelled(File file) {
        super.onCancelled(file);
        if (mOnVideoDownloadListener != null) {
            mOnVideoDownloadListener.onFinish(null);
        }
    }
}

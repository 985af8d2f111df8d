/*
 * Downloads one video URL into the cache folder on a background thread and reports the outcome on
 * the UI thread. doInBackground gives null on success and a message on any error. onPostExecute
 * turns null into the file's absolute path and any message into "", deleting the partial file. A
 * cancelled task gets onCancelled in place of onPostExecute, so its listener is never called.
 */
package com.quaradex;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class VideoDownloadTask extends AsyncTask<String, Integer, String> {

    private static final String LOG_TAG = VideoDownloadTask.class.getSimpleName() + "_LOG";

    private final File cacheDirectory;
    private final OnVideoCachingCompleteListener listener;

    /**
     * Set only after a 200 response. If it stays null, the File built in onPostExecute throws, and
     * the listener gets "".
     */
    private String videoName;

    public VideoDownloadTask(File cacheDirectory, OnVideoCachingCompleteListener listener) {
        this.cacheDirectory = cacheDirectory;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            Log.i(LOG_TAG, "HttpURLConnection made");

            // A non-200 reply is returned as a message before any file is made.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }

            // This is -1 when the server gives no length, and then no progress is published.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();

            // The file is named the same way the controller looks for a cached copy, so a finished
            // download is found on the next request.
            this.videoName = FileUtils.getVideoNameFromUrl(sUrl[0]);

            if (!cacheDirectory.exists()) {
                Log.i(LOG_TAG, "cacheDirectory created: " + cacheDirectory.getAbsolutePath());
                cacheDirectory.mkdirs();
            }

            File outputFile = new File(cacheDirectory, videoName);
            Log.i(LOG_TAG, "file created: " + outputFile.getAbsolutePath());
            output = new FileOutputStream(outputFile);

            byte[] data = new byte[1024 * 4];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        try {
            File outputFile = new File(cacheDirectory, this.videoName);
            // An error after the 200 response: the partial file is deleted so that it is not taken
            // as cached later, and the listener gets "".
            if (result != null)
                outputFile.delete();
            // The listener gets the absolute path on success and "" on any error.
            this.listener.onComplete(result == null ? outputFile.getAbsolutePath() : "");
        } catch (Exception ex) {
            this.listener.onComplete("");
        }
    }

    /**
     * Called on the UI thread with an absolute path, or "" when the download failed.
     */
    public interface OnVideoCachingCompleteListener {
        void onComplete(String path);
    }
}

/*
 * Stores downloaded ad videos in one folder under the app's external downloads directory and trims
 * that folder by size. removeEldestFile sums the sizes of the folder's top-level entries. While
 * that total is over the limit, it deletes the entry with the oldest modification time and then
 * checks again. The folder is listed afresh on every pass.
 */
package com.quaradex;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

public final class FileUtils {

    private static final String CACHE_FOLDER_NAME = "RollicVideos";

    /**
     * The cache check and the download path are both built from this, so the code that measures
     * the folder and the code that writes into it use the same location.
     */
    public static File getCacheDirectory(Context context) {
        return new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), CACHE_FOLDER_NAME);
    }

    /**
     * Null or empty input gives "". Otherwise the name is the last path segment, so the query is
     * dropped: "a/b/c.mp4?v=2" gives "c.mp4". The cached copy is found by this name alone.
     */
    public static String getVideoNameFromUrl(String url) {
        if (TextUtils.isEmpty(url)) return "";

        Uri uri = Uri.parse(url);

        if (uri == null) return "";

        return uri.getLastPathSegment();
    }

    /**
     * Each call deletes one entry and then calls itself, so the folder shrinks oldest-first until
     * the total is at or under the limit. An empty or unlisted folder ends the recursion.
     */
    public static void removeEldestFile(Context context, int cacheLimitInMB) {
        Log.i("VideoDownloadTask", "Checking if we exceed the cache limit");
        boolean hasExceedCacheLimit = hasExceedCacheLimit(context, cacheLimitInMB);

        if (!hasExceedCacheLimit) {
            Log.i("VideoDownloadTask", "No we don't");
            return;
        }

        File[] allFiles = getCachedFiles(context);

        if (allFiles == null || allFiles.length == 0) {
            return;
        }

        // Sort the file by last modified time
        Arrays.sort(allFiles, new Comparator<File>() {
            @Override
            public int compare(File left, File right) {
                return Long.compare(left.lastModified(), right.lastModified());
            }
        });

        // Remove the first one, which is the eldest file
        File eldestFile = allFiles[0];
        Log.i("VideoDownloadTask", "deleting eldest file: " + eldestFile.getAbsolutePath());
        eldestFile.delete();

        // Recurse this method again to check if we have remove enough.
        removeEldestFile(context, cacheLimitInMB);
    }

    private static boolean hasExceedCacheLimit(Context context, int cacheLimitInMB) {
        long totalDirectoryLength = getTotalCacheFolderSize(context);
        // The 1024L makes the product a long: a 4096 MB limit is 4,294,967,296 bytes, which is
        // beyond the int range.
        return totalDirectoryLength > cacheLimitInMB * 1024L * 1024;
    }

    private static File[] getCachedFiles(Context context) {
        File cacheFolder = getCacheDirectory(context);
        // listFiles gives null when the folder is not there yet, for example before the first
        // download, and both callers treat that as an empty cache.
        return cacheFolder.listFiles();
    }

    private static long getTotalCacheFolderSize(Context context) {
        File[] allFiles = getCachedFiles(context);

        long totalLength = 0;

        if (allFiles == null || allFiles.length == 0) {
            return totalLength;
        }

        for (File file : allFiles) {
            totalLength += file.length();
        }

        return totalLength;
    }
}

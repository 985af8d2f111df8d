/*
 * Checks FileUtils.removeEldestFile against files written straight into the folder that
 * FileUtils.getCacheDirectory names. The helper cached sets each file's size and modification
 * time, so a test controls both the folder's total and the order by age, then reads which files
 * survive.
 */
package com.quaradex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Trimming the video cache to its limit. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Makes the cache folder first, so this also works for the first file; 400 kilobytes is
     * 409,600 zero bytes.
     */
    private File cached(String name, int kilobytes, long lastModified) throws Exception {
        File file = new File(FileUtils.getCacheDirectory(context), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[kilobytes * 1024]);
        file.setLastModified(lastModified);
        return file;
    }

    @Test
    public void removeEldestFileDeletesTheOldestFilesUntilTheFolderIsUnderTheLimit() throws Exception {
        // Names run against age, so an order by name would delete the wrong ones.
        File oldest = cached("d.mp4", 400, 1_000_000);
        File older = cached("c.mp4", 400, 2_000_000);
        File newer = cached("b.mp4", 400, 3_000_000);
        File newest = cached("a.mp4", 400, 4_000_000);
        // Four 400 KB files make 1600 KB against a 1 MB (1024 KB) limit. Deleting d leaves 1200
        // KB, still over; deleting c leaves 800 KB, under, so exactly two go.
        FileUtils.removeEldestFile(context, 1);
        assertFalse(oldest.exists());
        assertFalse(older.exists());
        assertTrue(newer.exists());
        assertTrue(newest.exists());
    }

    @Test
    public void removeEldestFileLeavesAMissingFolderOrOneWithinTheLimitAlone() throws Exception {
        // Run before any file exists, so the folder is missing and the call must neither fail nor
        // create it.
        FileUtils.removeEldestFile(context, 1);
        assertFalse(FileUtils.getCacheDirectory(context).exists());
        File atLimit = cached("a.mp4", 1024, 1_000_000);
        // 1024 KB is exactly 1 MB, so a folder equal to the limit keeps its file.
        FileUtils.removeEldestFile(context, 1);
        assertTrue(atLimit.exists());
        // 4096 MB is more bytes than an int holds.
        FileUtils.removeEldestFile(context, 4096);
        assertTrue(atLimit.exists());
        // None of the three calls added or removed a file.
        assertEquals(1, FileUtils.getCacheDirectory(context).list().length);
    }
}

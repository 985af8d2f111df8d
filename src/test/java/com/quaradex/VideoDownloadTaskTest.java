package com.quaradex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** Downloading a video into the cache folder, here from the stand-in's sample files that the example serves. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloadTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File ads = new File("stubs/ads");

    private String download(File cache, String file) throws Exception {
        // A one-slot array lets the callback lambda store the path that the test thread reads.
        String[] reported = {null};
        new VideoDownloadTask(cache, path -> reported[0] = path)
                .execute(UnityExample.server().url() + "/files/" + file);
        UnityExample.waitFor(() -> reported[0] != null);
        return reported[0];
    }

    @Test
    public void downloadsTheUrlIntoTheCacheFolderAndReportsItsPath() throws Exception {
        File cached = new File(FileUtils.getCacheDirectory(context), "sample-video.mp4");
        assertEquals(cached.getAbsolutePath(), download(cached.getParentFile(), "sample-video.mp4"));
        // Compared byte for byte with the file the server read from stubs/ads.
        assertArrayEquals(Files.readAllBytes(new File(ads, "sample-video.mp4").toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void reportsAnEmptyPathWhenTheDownloadFails() throws Exception {
        // The server's 404 must give an empty path and must not leave a partial file behind.
        assertEquals("", download(FileUtils.getCacheDirectory(context), "missing.mp4"));
        assertFalse(new File(FileUtils.getCacheDirectory(context), "missing.mp4").exists());

        // A 200, but the cache folder cannot be made under a plain file.
        File plainFile = new File(context.getCacheDir(), "not-a-folder");
        Files.write(plainFile.toPath(), new byte[0]);
        // The task must still report an empty path, not a path to a file it could not write.
        assertEquals("", download(new File(plainFile, "cache"), "sample-video.mp4"));
    }
}

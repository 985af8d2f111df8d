/*
 * Drives QuaraDexController on a Robolectric activity from UnityExample.startUnity, with MoPub's
 * requests going to the shared AdServer, whose request log the tests read. Each test gets a fresh
 * activity, controller and overlay. show asks for a card and waits for the overlay's first child.
 * Cards are read by child position: 0 is the VideoView, 1 the title, and 2 a group whose child 1
 * holds the call to action.
 */
package com.quaradex;

import static com.quaradex.UnityExample.server;
import static com.quaradex.UnityExample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

/** Attaching, showing, tapping, hiding and the lifecycle, through the real MoPub SDK and the stand-in ad server, as UnityExample joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class QuaraDexControllerTest {
    private ActivityController<Activity> player;
    private QuaraDexController controller;
    private FrameLayout overlay;

    @Before
    public void attach() throws Exception {
        player = UnityExample.startUnity();
        controller = QuaraDexController.create(player.get());
        overlay = UnityExample.overlay(player.get());
        // The server outlives each test, so earlier tests' requests would otherwise satisfy the
        // contains checks here.
        server.requests.clear();
    }

    /**
     * Returns null when no view appears within waitFor's 10 s limit, which is how a missing ad
     * shows up.
     */
    private RelativeLayout show(String adUnit) throws InterruptedException {
        controller.showCrossPromo(540, -300, 1080, 1920, adUnit, 50);
        return waitFor(() -> overlay.getChildCount() > 0) ? (RelativeLayout) overlay.getChildAt(0) : null;
    }

    private File cachedVideo() {
        return new File(FileUtils.getCacheDirectory(player.get()), "sample-video.mp4");
    }

    @Test
    public void createLaysAnEmptyFullScreenOverlayOverTheActivity() {
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, overlay.getLayoutParams().height);
        assertEquals(0, overlay.getChildCount());
    }

    @Test
    public void showSendsImpressionsDownloadsTheVideoAndPlacesTheCardOnTheRealScreen() throws Exception {
        RelativeLayout card = show("sample");
        // The impression goes out on a network thread, so the test waits for it instead of
        // checking at once.
        assertTrue(waitFor(() -> server.requests.contains("/track/impression?id=sample")));
        assertTrue(server.requests.contains("/files/sample-video.mp4"));
        assertTrue(cachedVideo().isFile());
        assertEquals(cachedVideo().getAbsolutePath(), shadowOf((VideoView) card.getChildAt(0)).getVideoPath());
        assertEquals("playing", UnityExample.state((VideoView) card.getChildAt(0)));
        assertEquals("Sample Game", ((TextView) card.getChildAt(1)).getText().toString());
        assertEquals("PLAY", ((TextView) ((ViewGroup) card.getChildAt(2)).getChildAt(1)).getText().toString());
        // 720 x 1280 px at 2 px a dp: x 540 of 1080 is 360, y -300 of 1920 is 200; the card is 160 x 190 dp.
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) card.getLayoutParams();
        assertEquals(360, at.leftMargin);
        assertEquals(200, at.topMargin);
        assertEquals(320, at.width);
        assertEquals(380, at.height);
    }

    @Test
    public void showTakesAVideoAlreadyInTheCacheWithoutDownloadingIt() throws Exception {
        cachedVideo().getParentFile().mkdirs();
        Files.write(cachedVideo().toPath(), new byte[]{1, 2, 3});
        RelativeLayout card = show("sample");
        assertEquals(cachedVideo().getAbsolutePath(), shadowOf((VideoView) card.getChildAt(0)).getVideoPath());
        // The video path is the same either way, so only the request log shows whether a download
        // happened.
        assertFalse(server.requests.contains("/files/sample-video.mp4"));
    }

    @Test
    public void showingCardsAgainStartsNoMoreImageLoadingThreads() throws Exception {
        show("sample");
        // Counted after the first card is up, so a second show must reuse the threads rather than
        // start new ones.
        long threads = volleyThreads();
        controller.hiedCrossPromo();
        show("sample");
        assertEquals(threads, volleyThreads());
    }

    /**
     * Volley's worker threads are classes in com.android.volley, so they are picked by class name
     * rather than thread name.
     */
    private static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().startsWith("com.android.volley.")).count();
    }

    @Test
    public void anAdUnitWithNoAdShowsNothing() throws Exception {
        assertEquals(null, show("no-such-unit"));
        assertTrue(server.requests.contains("/m/ad"));
    }

    @Test
    public void tappingTheCardSendsClickTrackersAndOpensTheClickDestination() throws Exception {
        // Robolectric records the started intent instead of opening anything, so the test can read
        // the ad's click URL from it.
        show("sample").performClick();
        Intent opened = shadowOf(player.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/sample-game"), opened.getData());
        assertTrue(waitFor(() -> server.requests.contains("/track/click?id=sample")));
    }

    @Test
    public void hideRemovesTheCardAndDropsAnAdThatArrivesAfterIt() throws Exception {
        show("sample");
        controller.hiedCrossPromo();
        assertEquals(0, overlay.getChildCount());

        // Hides before the ad's network work can finish, so the ad arrives after the hide.
        controller.showCrossPromo(540, -300, 1080, 1920, "sample", 50);
        controller.hiedCrossPromo();
        // The icon request proves the ad did load after the hide. The overlay must still stay
        // empty for the whole 10 s wait that follows.
        assertTrue(waitFor(() -> server.requests.contains("/files/sample-icon.png")));
        assertFalse(waitFor(() -> overlay.getChildCount() > 0));
    }

    @Test
    public void pausingAndResumingTheActivityPausesAndPlaysTheVideo() throws Exception {
        RelativeLayout card = show("sample");
        // Pausing through ActivityController runs the activity's pause callbacks, which must reach
        // the card's video.
        player.pause();
        assertEquals("paused", UnityExample.state((VideoView) card.getChildAt(0)));
        player.resume();
        assertEquals("playing", UnityExample.state((VideoView) card.getChildAt(0)));
    }
}

/*
 * Sets up the environment the other tests share and walks the whole flow once. startUnity builds
 * the activity, fills UnityPlayer.currentActivity, grants network permissions and initialises
 * MoPub with a request queue that redirects ad URLs to the one AdServer that server() makes.
 * waitFor advances Robolectric's main looper in step with real sleeps, so that work posted by
 * network threads gets to run. run calls these in order, then shows, taps, pauses, resumes and
 * hides the card, printing each result.
 */
package com.quaradex;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.network.Networking;
import com.mopub.network.PlayServicesUrlRewriter;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

/**
 * The start: does the Unity game's part under Robolectric. It stands up the game's activity,
 * points MoPub at the stand-in ad server, shows the cross-promo card, taps it, pauses and resumes
 * the activity and hides the card, printing what the screen shows at each step. Settings are -D
 * properties (see README.md).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {
    /**
     * Used both to configure the SDK and as the unit to show; it defaults to sample, the unit the
     * tests use.
     */
    static final String AD_UNIT = System.getProperty("ad.unit", "sample");
    /** One stand-in server a JVM, since MoPub's singletons outlive a test. */
    static AdServer server;

    static AdServer server() throws IOException {
        if (server == null) {
            // Port 0 lets the system pick a free port, which url() reports afterwards. The ads
            // folder is resolved against the working directory.
            server = new AdServer(new File(System.getProperty("ads", "stubs/ads")), Integer.getInteger("ad.port", 0));
        }
        return server;
    }

    /** Unity's player activity, with MoPub initialised against the stand-in as the game's MoPub plug-in would. */
    static ActivityController<Activity> startUnity() throws IOException, InterruptedException {
        ActivityController<Activity> player = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = player.get();
        UnityPlayer.currentActivity = activity;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        String adServerUrl = server().url();
        // Drops any request queue left by an earlier test, so the next call builds a new one with
        // this activity and the rewriting below.
        Networking.clearForTesting();
        PlayServicesUrlRewriter playServices = new PlayServicesUrlRewriter();
        Networking.getRequestQueue(activity, url -> playServices.rewriteUrl(url).replace("https://ads.mopub.com", adServerUrl));
        MoPub.initializeSdk(activity, new SdkConfiguration.Builder(AD_UNIT).build(), null);
        // Initialisation finishes asynchronously. The result of the wait is ignored, so a failed
        // start shows up later as a card that never appears.
        waitFor(MoPub::isSdkInitialized);
        return player;
    }

    /** The overlay that QuaraDexController.create lays over the activity's content. */
    static FrameLayout overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Relies on the overlay being the content view's last child, which holds only while
        // nothing is added after create.
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    /** Runs the main looper's clock along with real time while the network threads work; up to 10 s. */
    static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms give the 10 s limit. The condition is checked before each round, so
        // a condition already met returns at once.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            // Idling runs main-thread work whose delay has come due, while the sleep gives the
            // network threads real time to progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    static String state(VideoView video) {
        // The array follows ShadowVideoView's state numbering, so the shadow's number picks its
        // name.
        return new String[]{"stopped", "playing", "suspended", "paused", "resumed"}[((ShadowVideoView) shadowOf(video)).getCurrentVideoState()];
    }

    @Test
    public void run() throws Exception {
        ActivityController<Activity> player = startUnity();
        Activity activity = player.get();
        QuaraDexController controller = QuaraDexController.create(activity);
        FrameLayout overlay = overlay(activity);
        // Each -D property falls back to the values the controller tests use.
        controller.showCrossPromo(Float.parseFloat(System.getProperty("ad.x", "540")), Float.parseFloat(System.getProperty("ad.y", "-300")),
                Integer.getInteger("model.width", 1080), Integer.getInteger("model.height", 1920), AD_UNIT, Integer.getInteger("cache.mb", 50));
        if (!waitFor(() -> overlay.getChildCount() > 0)) {
            System.out.println("no card shown");
            return;
        }
        RelativeLayout card = (RelativeLayout) overlay.getChildAt(0);
        VideoView video = (VideoView) card.getChildAt(0);
        TextView cta = (TextView) ((ViewGroup) card.getChildAt(2)).getChildAt(1);
        FrameLayout.LayoutParams at = (FrameLayout.LayoutParams) card.getLayoutParams();
        System.out.println("card: title \"" + ((TextView) card.getChildAt(1)).getText() + "\", call to action \"" + cta.getText() + "\"");
        System.out.println("card: video " + shadowOf(video).getVideoPath() + " (" + state(video) + ")");
        System.out.println("card: at x " + at.leftMargin + ", y " + at.topMargin + ", " + at.width + " x " + at.height + " px on a "
                + activity.getResources().getDisplayMetrics().widthPixels + " x " + activity.getResources().getDisplayMetrics().heightPixels + " px screen");

        card.performClick();
        // Waits so the click tracker's request line is printed before the tap line; a miss does
        // not stop the run.
        waitFor(() -> server.requests.contains("/track/click?id=" + AD_UNIT));
        System.out.println("tap: opens " + shadowOf(activity).getNextStartedActivity().getData());
        player.pause();
        System.out.println("pause: video " + state(video));
        player.resume();
        System.out.println("resume: video " + state(video));
        controller.hiedCrossPromo();
        System.out.println("hide: overlay holds " + overlay.getChildCount() + " views");
    }
}

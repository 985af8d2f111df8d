/*
 * Shows a small video ad card over the Unity activity. The constructor adds a full-screen
 * FrameLayout to that activity, and each shown card becomes a child of it. showCrossPromo requests
 * a MoPub native ad on the UI thread. On load, it fires the ad's impression trackers and finds the
 * video named in the ad's "videourl" extra, using the cached file or trimming the cache and
 * downloading it. The card is then built from the video, the title and a call-to-action button,
 * and placed at a position scaled from the caller's model screen. A hide request sets a flag that
 * the next pending load or download consumes. The activity lifecycle callbacks pause and restart
 * the current video.
 */
package com.quaradex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.ViewCompat;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.Volley;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;
import com.mopub.network.TrackingRequest;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;

public class QuaraDexController implements Application.ActivityLifecycleCallbacks {
    
    private static final String LOG_TAG = "QuaraDexController";
    /**
     * Used to build every view and for the tracking requests and the click intent.
     */
    private Context ctx;
    /**
     * Set by a hide and read by the next onNativeLoad or download completion, which clears it and
     * skips showing the card.
     */
    private boolean isHideCalled;
    /**
     * Replaced by each setUpVideoPlayer call. The lifecycle callbacks act on whichever video view
     * was made last, even after a hide.
     */
    private VideoView videoView;
    private FrameLayout overlay;
    /**
     * The same id is given to every card container.
     */
    private int overlayId;
    private RequestQueue mQueue;

    private QuaraDexController(Context ctx) {
        this.ctx = ctx;
        // Registering on the Application delivers the lifecycle callbacks for every activity of
        // the app, not only the Unity one.
        UnityPlayer.currentActivity.getApplication().registerActivityLifecycleCallbacks(this);
        overlayId = ViewCompat.generateViewId();

        // Posted, so the overlay field stays null until this runnable has run on the UI thread.
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlay = new FrameLayout(ctx);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                UnityPlayer.currentActivity.addContentView(overlay, params);
            }
        });
    }

    public static QuaraDexController create(Context ctx) {
        return new QuaraDexController(ctx);
    }

    public void showCrossPromo(final float adThumbPositionX, final float adThumbPositionY, final int screenWidth, final int screenHeight, final String mopubUnitId, final int cacheLimitInMB) {
        // Clears a hide from earlier, so only a hide after this call can cancel this request. It
        // is cleared here and not in the posted runnable, which may run after that later hide.
        isHideCalled = false;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MoPubNative.MoPubNativeNetworkListener listener = new MoPubNative.MoPubNativeNetworkListener() {
                    @Override
                    public void onNativeLoad(NativeAd nativeAd) {
                        // A hide that came in while the request was loading cancels the card here
                        // and is consumed.
                        if (isHideCalled) {
                            isHideCalled = false;
                            return;
                        }

                        HashSet<String> clickTrackers = new HashSet<>();
                        try {
                            // getDeclaredField looks only at the ad's own concrete class. If
                            // either field is missing, no impressions are fired and clickTrackers
                            // stays an empty set.
                            Field impressionFields = nativeAd.getClass().getDeclaredField("mImpressionTrackers");
                            Field clickFields = nativeAd.getClass().getDeclaredField("mClickTrackers");
                            impressionFields.setAccessible(true);
                            clickFields.setAccessible(true);
                            HashSet<String> impressionTrackers = (HashSet<String>) impressionFields.get(nativeAd);
                            clickTrackers = (HashSet<String>) clickFields.get(nativeAd);

                            // Impressions are reported as soon as the ad loads, before any video
                            // is found or shown.
                            TrackingRequest.makeTrackingHttpRequest(impressionTrackers, ctx);

                        } catch (NoSuchFieldException | IllegalAccessException e) {
                            e.printStackTrace();
                        }

                        final StaticNativeAd staticNativeAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
                        final String videoUrl = (String) staticNativeAd.getExtra("videourl");
                        final String videoName = FileUtils.getVideoNameFromUrl(videoUrl);
                        File file = new File(FileUtils.getCacheDirectory(ctx), videoName);
                        // clickTrackers is reassigned inside the try, so it cannot be captured by
                        // the anonymous listener below, while this copy can.
                        final HashSet<String> finalClickTrackers = clickTrackers;
                        if (file.exists()) {
                            Log.i("VideoDownloadTask", videoName + " exists");
                            // ad video exists and can be used
                            ShapeDrawable shape = setUpVideoPlayer(file.getAbsolutePath());
                            TextView videoTitle = setUpTitle(staticNativeAd);
                            FrameLayout ctaButton = setUpCtaButton(staticNativeAd);
                            // setUpVideoPlayer must run before setUpOverlay, because it creates
                            // the videoView field that setUpOverlay adds to the card.
                            setUpOverlay(shape, videoTitle, ctaButton, (int) adThumbPositionX, adThumbPositionY, screenWidth, screenHeight, staticNativeAd, clickTrackers);
                        } else {
                            Log.i("VideoDownloadTask", videoName + " we don't have, downloading...");
                            // download the video, then show the overlay once it is cached
                            FileUtils.removeEldestFile(ctx, cacheLimitInMB);
                            File cacheDirectory = FileUtils.getCacheDirectory(ctx);
                            VideoDownloadTask downloadTask = new VideoDownloadTask(cacheDirectory, new VideoDownloadTask.OnVideoCachingCompleteListener() {
                                @Override
                                public void onComplete(String path) {
                                    if (isHideCalled) {
                                        isHideCalled = false;
                                        return;
                                    }

                                    // An empty path means the download failed.
                                    if (TextUtils.isEmpty(path)) {
                                        return;
                                    }

                                    ShapeDrawable shape = setUpVideoPlayer(path);
                                    TextView videoTitle = setUpTitle(staticNativeAd);
                                    FrameLayout ctaButton = setUpCtaButton(staticNativeAd);
                                    setUpOverlay(shape, videoTitle, ctaButton, (int) adThumbPositionX, adThumbPositionY, screenWidth, screenHeight, staticNativeAd, finalClickTrackers);
                                }
                            });
                            downloadTask.execute(videoUrl);
                        }
                    }

                    @Override
                    public void onNativeFail(NativeErrorCode errorCode) {
                        // Clears a hide that was aimed at this failed request, so it does not
                        // cancel the next one.
                        isHideCalled = false;
                    }
                };
                final MoPubNative mMoPubNative = new MoPubNative(ctx, mopubUnitId, listener);
                ViewBinder viewBinder = new ViewBinder.Builder(0).build();
                MoPubStaticNativeAdRenderer adRenderer = new MoPubStaticNativeAdRenderer(viewBinder);
                mMoPubNative.registerAdRenderer(adRenderer);

                mMoPubNative.makeRequest();
            }
        });
    }

    /**
     * Expects videoView to have been created by setUpVideoPlayer just before. The card is a 160 x
     * 190 dp RelativeLayout holding the video, the title and the button. It is placed by left and
     * top margins in the overlay and opens the ad's click URL when tapped.
     */
    private void setUpOverlay(final ShapeDrawable shapeDrawable, final TextView videoTitle, final FrameLayout ctaButton, final int adThumbPositionX, final float adThumbPositionY, final int modelScreenWidth, final int modelScreenHeight, final StaticNativeAd staticNativeAd, final HashSet<String> clickTrackers) {

        // scale the position from the model screen to the real screen
        DisplayMetrics metrics = new DisplayMetrics();
        UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // A negative Y is used by its size only.
        int y = (int) Math.abs(adThumbPositionY);
        int x = adThumbPositionX;
        // The position is multiplied before it is divided, and the division truncates: x = 540 on
        // a 1080-wide model screen shown on a 1440-pixel display gives 540 * 1440 / 1080 = 720.
        x = (x * screenWidth) / modelScreenWidth;
        y = (y * screenHeight) / modelScreenHeight;

        int marginPadding = QuaraDexController.convertDpToPixel(6, ctx);
        // init RelativeLayout
        RelativeLayout container = new RelativeLayout(UnityPlayer.currentActivity.getApplicationContext());
        container.addView(videoView);
        container.addView(videoTitle);
        container.addView(ctaButton);
        container.bringToFront();
        container.setBackground(shapeDrawable);
        container.setId(overlayId);
        // The bottom padding is 3 pixels less than the other sides.
        container.setPadding(marginPadding, marginPadding, marginPadding, marginPadding - 3);


        // Create layout parameters for the container
        FrameLayout.LayoutParams paramsRelative = new FrameLayout.LayoutParams(QuaraDexController.convertDpToPixel(160, ctx), QuaraDexController.convertDpToPixel(190, ctx));
        paramsRelative.leftMargin = x;
        paramsRelative.topMargin = y;

        // Set layout parameters (size and margins) for the container
        container.setLayoutParams(paramsRelative);

        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Click trackers fire on every tap, not only the first, and the URL opens in
                // whatever app handles ACTION_VIEW.
                TrackingRequest.makeTrackingHttpRequest(clickTrackers, ctx);
                ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(staticNativeAd.getClickDestinationUrl())));
            }
        });

        // The card is added only while the overlay holds at most one child. Otherwise the new card
        // is built and then dropped.
        if (overlay.getChildCount() <= 1)
            overlay.addView(container);
    }

    private TextView setUpTitle(StaticNativeAd staticNativeAd) {
        // Create a TextView
        TextView textView = new TextView(ctx);
        textView.setText(staticNativeAd.getTitle());
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);

        // Sits at the bottom left of the card, under the 150 dp video, and is 20 dp tall.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, QuaraDexController.convertDpToPixel(20, ctx));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textView.setLayoutParams(params);

        return textView;
    }

    private FrameLayout setUpCtaButton(StaticNativeAd staticNativeAd) {

        // Create a FrameLayout
        FrameLayout frameLayout = new FrameLayout(ctx);

        // Set layout parameters for the FrameLayout
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(QuaraDexController.convertDpToPixel(50, ctx), QuaraDexController.convertDpToPixel(20, ctx));
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        frameLayout.setLayoutParams(layoutParams);

        // Create a TextView
        TextView textView = new TextView(ctx);
        textView.setText(staticNativeAd.getCallToAction());
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(11);
        textView.setGravity(Gravity.CENTER);

        // Set layout parameters for the TextView
        FrameLayout.LayoutParams textParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // The negative top padding and the larger bottom padding together raise the text slightly
        // inside the button.
        textView.setPadding(0, -2, 0, 4);
        textView.setLayoutParams(textParams);

        // Create the RequestQueue once, as each one starts dispatcher threads that never stop
        if (mQueue == null)
            mQueue = Volley.newRequestQueue(ctx);

        // Create a LRU cache for ImageLoader
        ImageLoader mImageLoader = new ImageLoader(mQueue, new ImageLoader.ImageCache() {
            private final LruCache<String, Bitmap> mCache = new LruCache<>(10);

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                mCache.put(url, bitmap);
            }

            @Override
            public Bitmap getBitmap(String url) {
                return mCache.get(url);
            }
        });

        NetworkImageView networkImageView = new NetworkImageView(ctx);

        // Set the image URL
        String imageUrl = "https://assets.example/cross-promo-assets/crosspromo_play3.png";
        // The button image comes from one fixed URL, not from the ad.
        networkImageView.setImageUrl(imageUrl, mImageLoader);

        // Set layout parameters for the ImageView
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        networkImageView.setLayoutParams(imageParams);

        // Add ImageView and TextView to the FrameLayout
        frameLayout.addView(networkImageView);
        frameLayout.addView(textView);

        return frameLayout;
    }

    /**
     * Returns the white rounded background for the card. As a side effect, it replaces the
     * videoView field with a new 150 dp square player at the top of the card that starts on the
     * given path.
     */
    private ShapeDrawable setUpVideoPlayer(String url) {
        // 3 dp at 320 dpi is 6 pixels. The array holds an x and a y radius for each of the four
        // corners.
        int radius = convertDpToPixel(3, ctx);
        // Create a RoundRectShape with rounded corners
        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        RoundRectShape shape = new RoundRectShape(outerRadii, null, null);

        ShapeDrawable shapeDrawable = new ShapeDrawable(shape);

        // Set the background color of the shape
        shapeDrawable.getPaint().setColor(Color.WHITE);
        videoView = new VideoView(ctx);

        // Set layout parameters (size and alignment) for the VideoView
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(QuaraDexController.convertDpToPixel(150, ctx), QuaraDexController.convertDpToPixel(150, ctx));
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        videoView.setLayoutParams(params);

        videoView.setVideoPath(url);
        // Playback begins once the file is prepared. Until then, the white background stands in
        // for the video.
        videoView.start();
        videoView.setBackgroundColor(Color.WHITE);

        // Puts the video surface above the window, so it is not hidden behind the rest of the
        // card.
        videoView.setZOrderOnTop(true);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The background is made transparent so the video surface shows, and the card
                // plays muted and loops.
                videoView.setBackgroundColor(Color.TRANSPARENT);
                mp.setVolume(0, 0);
                mp.setLooping(true);
            }
        });

        return shapeDrawable;
    }

    /**
     * Sets the flag on the calling thread right away, while the views are removed later on the UI
     * thread. Any card already shown goes now, and the pending request is cancelled when its load
     * or download finishes.
     */
    public void hiedCrossPromo() {
        isHideCalled = true;
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                overlay.removeAllViews();
            }
        });
    }

    public static int convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline and truncates: 6 dp at 480 dpi gives 6 *
        // 3 = 18 pixels.
        return (int) (dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (videoView == null)
            return;
        // Restarts the last video whenever any activity of the app resumes.
        videoView.start();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (videoView == null)
            return;
        if (videoView.isPlaying())
            videoView.pause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}

package com.garrorel.animeradio;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garrorel.ads.AdsManager;
import com.garrorel.animeradio.base.R;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.RoundedBitmapFadeInDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * The application: sets up the image loader and its display options, and holds the ads manager.
 * getContext() is valid from attachBaseContext on, so the receivers that the system builds before
 * onCreate can use it too.
 */
public class MyApp extends Application {

    /**
     * Corner radius far above any icon's half size, so a square image is drawn as a circle.
     */
    private static final int CIRCLE_RADIUS = 1000;
    private static final int FADE_DURATION = 300;

    private static MyApp instance;

    public DisplayImageOptions defaultDisplayOptions;
    // Station icons: round, and with a ring in the accent colour when selected (playing)
    public DisplayImageOptions circleDisplayOptions;
    public DisplayImageOptions circleSelectedDisplayOptions;
    public DisplayImageOptions circleDisplayOptionsNoAnim;
    public DisplayImageOptions circleSelectedDisplayOptionsNoAnim;
    public CircleImageDisplayer circleImageDisplayer;
    public AdsManager adsManager;

    public static MyApp getContext() {
        return instance;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        int ringColor = getResources().getColor(R.color.colorAccent);
        int ringWidth = AppUtils.dpToPx(2);

        defaultDisplayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .build();
        circleDisplayOptions = circleOptions(new RoundedBitmapFadeInDisplayer(CIRCLE_RADIUS, FADE_DURATION));
        circleDisplayOptionsNoAnim = circleOptions(new RoundedBitmapDisplayer(CIRCLE_RADIUS));
        circleSelectedDisplayOptions = circleOptions(new CircleBitmapDisplayer(ringColor, ringWidth) {
            @Override
            public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
                super.display(bitmap, imageAware, loadedFrom);
                FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), FADE_DURATION);
            }
        });
        circleSelectedDisplayOptionsNoAnim = circleOptions(new CircleBitmapDisplayer(ringColor, ringWidth));
        circleImageDisplayer = new CircleImageDisplayer();

        // The memory cache also holds the generated icons, blurred images and artwork by their
        // own keys (AppUtils, ImageViewUtils, ArtworkLoader).
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultDisplayOptions)
                .build());

        adsManager = new AdsManager(this);
    }

    private DisplayImageOptions circleOptions(BitmapDisplayer displayer) {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .displayer(displayer)
                .build();
    }

    /**
     * Shows a bitmap that is already at hand the way the circle options show a loaded one.
     */
    public class CircleImageDisplayer {

        public void display(Bitmap bitmap, ImageView imageView, boolean selected, boolean animate) {
            DisplayImageOptions options;
            if (selected)
                options = animate ? circleSelectedDisplayOptions : circleSelectedDisplayOptionsNoAnim;
            else
                options = animate ? circleDisplayOptions : circleDisplayOptionsNoAnim;
            options.getDisplayer().display(bitmap, new ImageViewAware(imageView), LoadedFrom.MEMORY_CACHE);
        }
    }

}

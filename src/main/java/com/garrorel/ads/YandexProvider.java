/*
 * Wraps the Yandex Mobile Ads SDK as an AdsProvider and also refreshes its banner on a repeating
 * timer. init starts the SDK and schedules refreshBannerTask, which reloads whichever banner view
 * getBannerView created last. Unlike the AdMob wrapper, preLoadInterstitial stores the ad object
 * before loading finishes, so showInterstitial checks isLoaded as well as null. showInterstitial
 * then installs a listener that forwards display events and clears the field, so each ad is shown
 * only once.
 */
package com.garrorel.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.garrorel.base.utils.LogHelper;
import com.yandex.mobile.ads.banner.AdSize;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;

import java.util.Timer;
import java.util.TimerTask;

public class YandexProvider extends AdsProvider {

    private static final String TAG = "YandexProvider";

    private static final String testInterstitialId = "R-M-DEMO-interstitial";
    private static final String testBannerId = "R-M-DEMO-320x50";

    BannerAdView bannerAdView;
    InterstitialAd interstitialAd;
    /**
     * Bound to the main looper so that work from the Timer's own thread runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Refresh period in milliseconds: 30 * 1500 = 45000, so the banner reloads every 45 seconds.
     */
    private static final int REFRESH_RATE = 30 * 1500;

    public YandexProvider(Context context, String bannerId, String interstitialId) {
        super(context, bannerId, interstitialId);
        // Calling init here also starts the refresh timer, so every instance that is constructed
        // owns a running Timer.
        init();
    }

    public View getBannerView() {
        // Each call replaces the field with a new view; both showBanner and the refresh task use
        // only this latest view.
        bannerAdView = new BannerAdView(context);
        bannerAdView.setAdSize(AdSize.flexibleSize(1000, 80));
        bannerAdView.setAdUnitId(bannerId);
        return bannerAdView;
    }

    public String getName() {
        return "Yandex " + MobileAds.getLibraryVersion();
    }

    public void init() {
        MobileAds.initialize(context, new InitializationListener() {
            public void onInitializationCompleted() {
                LogHelper.i(TAG, "onInitializationCompleted", getName());
            }
        });
        // These calls pass fixed settings to the SDK: the debug error indicator is turned on, and
        // user consent is reported as false.
        MobileAds.enableDebugErrorIndicator(true);
        MobileAds.setUserConsent(false);
        // With a delay of zero, the first run fires immediately. If no banner view exists yet, the
        // task's null check skips that run, and later runs repeat every REFRESH_RATE.
        new Timer().scheduleAtFixedRate(refreshBannerTask, 0, REFRESH_RATE);
    }

    public void preLoadInterstitial(final OnLoadListener loadListener) {
        // Each call creates a new ad object and replaces any previous one, including a loaded ad
        // that was never shown.
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialId);
        // The listener is attached before loadAd so that success or failure reaches loadListener.
        // Display events are left empty here; the listener installed by showInterstitial handles
        // them.
        interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
            @Override
            public void onAdLoaded() {
                LogHelper.i(TAG, "onAdLoaded");
                loadListener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(AdRequestError adRequestError) {
                LogHelper.i(TAG, "onAdFailedToLoad", adRequestError.getDescription());
                loadListener.onError();
            }

            @Override
            public void onAdShown() {

            }

            @Override
            public void onAdDismissed() {

            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onLeftApplication() {

            }

            @Override
            public void onReturnedToApplication() {

            }

            @Override
            public void onImpression(ImpressionData impressionData) {

            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    public void showBanner(final OnLoadListener loadListener) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // Setting the listener on every call replaces the previous one, so each refresh or
        // fallback attempt reports only to its own loadListener.
        bannerAdView.setBannerAdEventListener(new BannerAdEventListener() {
            @Override
            public void onAdLoaded()
            {
                LogHelper.i(TAG, "onAdLoaded");
                loadListener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(AdRequestError error) {
                LogHelper.e(TAG, "onAdFailedToLoad", error.toString());
                loadListener.onError();
            }

            @Override
            public void onAdClicked() {
            }

            @Override
            public void onLeftApplication() {
            }

            @Override
            public void onReturnedToApplication() {
            }

            @Override
            public void onImpression(ImpressionData impressionData) {
            }
        });
        // Reloading the same view is how the timer refreshes the banner in place, without creating
        // a new view.
        bannerAdView.loadAd(adRequest);
    }

    /**
     * Runs on the Timer thread and hands each refresh to the main thread. It refreshes only while
     * the view is attached, so it stops once the container removes the view. Refresh results are
     * ignored, so a failure here never falls back to AppBrain.
     */
    TimerTask refreshBannerTask = new TimerTask() {
        @Override
        public void run() {
            handler.post(() -> {
            if (bannerAdView != null && bannerAdView.getParent() != null) {
                showBanner(new OnLoadListener() {
                    @Override
                    public void onLoaded() {
                    }

                    @Override
                    public void onError() {
                    }
                });
            }
            });
        }
    };

    @Override
    public boolean showInterstitial(Activity activity, OnInterstitialListener interstitialListener) {
        // The isLoaded check is needed because the field is set while the ad is still loading and
        // stays set if the load fails.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // Replacing the preload listener sends display events to the caller. A click is
            // reported as onDismiss as well as the dismissal itself.
            interstitialAd.setInterstitialAdEventListener(new InterstitialAdEventListener() {
                @Override
                public void onAdLoaded() {

                }

                @Override
                public void onAdFailedToLoad(AdRequestError error) {

                }

                @Override
                public void onAdDismissed() {
                    interstitialListener.onDismiss();
                }

                @Override
                public void onAdClicked() {
                    interstitialListener.onDismiss();
                }

                @Override
                public void onAdShown() {
                    interstitialListener.onShow();
                }

                @Override
                public void onImpression(ImpressionData impressionData) {

                }

                @Override
                public void onLeftApplication() {

                }

                @Override
                public void onReturnedToApplication() {

                }
            });
            interstitialAd.show();
            // Clearing the field after show means the same ad is never shown twice; returning true
            // only means that show was requested.
            interstitialAd = null;
            return true;
        }
        return false;
    }

}

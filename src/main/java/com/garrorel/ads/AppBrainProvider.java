package com.garrorel.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.appbrain.BannerListener;
import com.appbrain.InterstitialBuilder;
import com.appbrain.InterstitialListener;
import com.garrorel.base.utils.LogHelper;

/**
 * Ad provider backed by the AppBrain SDK, the last step of the AdsManager waterfall. AppBrain
 * needs no unit ids, so both ids stay null. Like the other providers, it initializes from its
 * constructor.
 */
public class AppBrainProvider extends AdsProvider {

    private static final String TAG = "AppBrainProvider";

    private AppBrainBanner bannerView;
    private InterstitialBuilder interstitialBuilder;

    public AppBrainProvider(Context context) {
        super(context, null, null);
        init();
    }

    /**
     * Each call creates a new view and replaces bannerView. showBanner() requests into the view
     * created last.
     */
    public View getBannerView() {
        bannerView = new AppBrainBanner(context);
        return bannerView;
    }

    public String getName() {
        return "AppBrain";
    }

    public void init() {
        AppBrain.init(context);
    }

    public void showBanner(final OnLoadListener loadListener) {
        bannerView.setBannerListener(new BannerListener() {
            @Override
            public void onAdRequestDone(boolean adAvailable) {
                if (adAvailable) {
                    LogHelper.i(TAG, "onAdRequestDone");
                    loadListener.onLoaded();
                }
                else {
                    LogHelper.e(TAG, "onAdRequestDone", "no ad");
                    loadListener.onError();
                }
            }

            @Override
            public void onClick() {
            }
        });
        bannerView.requestAd();
    }

    public void preLoadInterstitial(final OnLoadListener loadListener) {
        final InterstitialBuilder builder = InterstitialBuilder.create();
        // Like AdmobProvider, the builder is kept only once its ad has loaded, so
        // showInterstitial() returns false until then.
        builder.setListener(new InterstitialListener() {
            @Override
            public void onAdLoaded() {
                loadListener.onLoaded();
                AppBrainProvider.this.interstitialBuilder = builder;
            }

            @Override
            public void onAdFailedToLoad(InterstitialError error) {
                LogHelper.e(TAG, "onAdFailedToLoad", error);
                loadListener.onError();
                AppBrainProvider.this.interstitialBuilder = null;
            }

            @Override
            public void onPresented() {
            }

            @Override
            public void onClick() {
            }

            @Override
            public void onDismissed(boolean wasClicked) {
            }
        });
        builder.preload(context);
    }

    @Override
    public boolean showInterstitial(Activity activity, OnInterstitialListener interstitialListener) {
        if (interstitialBuilder != null) {
            // Replaces the preload listener, as YandexProvider does, so the show events reach the
            // caller.
            interstitialBuilder.setListener(new InterstitialListener() {
                @Override
                public void onAdLoaded() {
                }

                @Override
                public void onAdFailedToLoad(InterstitialError error) {
                }

                @Override
                public void onPresented() {
                    interstitialListener.onShow();
                }

                @Override
                public void onClick() {
                }

                @Override
                public void onDismissed(boolean wasClicked) {
                    interstitialListener.onDismiss();
                }
            });
            boolean shown = interstitialBuilder.show(activity);
            // Used once. The next show needs a new preLoadInterstitial().
            interstitialBuilder = null;
            return shown;
        }
        return false;
    }

}

/*
 * Wraps the Google Mobile Ads SDK as an AdsProvider that supplies a banner view and holds at most
 * one loaded interstitial. The constructor calls init, which starts the SDK. getBannerView must be
 * called before showBanner, because showBanner loads into the view that getBannerView last
 * created. preLoadInterstitial stores a loaded ad in a field, and showInterstitial uses that ad
 * once and then clears it, so another preload is needed before the next show.
 */
package com.garrorel.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.garrorel.base.utils.LogHelper;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdmobProvider extends AdsProvider {

    private static final String TAG = "AdmobProvider";

    private static final String testInterstitialId = "ca-app-pub-3940256099942544/1033173712";
    private static final String testBannerId = "ca-app-pub-3940256099942544/6300978111";

    private AdView adView;
    private InterstitialAd interstitialAd;

    public AdmobProvider(Context context, String bannerId, String interstitialId) {
        super(context, bannerId, interstitialId);
        // Calling init here means the SDK initialize call is made once for each instance, when the
        // instance is constructed.
        init();
    }

    public View getBannerView() {
        // Each call builds a new AdView and replaces the field, so showBanner only ever acts on
        // the view returned most recently.
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(bannerId);
        return adView;
    }

    public String getName() {
        return "AdMob " + MobileAds.getVersion();
    }

    public void init() {
        // Application.getProcessName and setDataDirectorySuffix exist only from API 28. The suffix
        // gives each process its own WebView data directory, and it must be set before any WebView
        // is created in the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Set the suffix to WebView
            WebView.setDataDirectorySuffix(Application.getProcessName());
        }

        MobileAds.initialize(context,
                new OnInitializationCompleteListener() {
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        LogHelper.i(TAG, "onInitializationComplete", getName());
                    }
                }
        );
    }

    public void showBanner(final OnLoadListener loadListener) {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The listener is attached before loadAd so that the result of the load reaches
        // loadListener. Calling onError on failure lets the caller fall back to another provider.
        adView.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                LogHelper.i(TAG, "onAdLoaded");
                loadListener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                LogHelper.e(TAG, "onAdFailedToLoad", adError.toString());
                loadListener.onError();
            }
        });
        adView.loadAd(adRequest);
    }

    public void preLoadInterstitial(final OnLoadListener loadListener) {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(context, interstitialId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loadListener.onLoaded();
                        // Storing the ad here is what lets the next showInterstitial call return
                        // true.
                        AdmobProvider.this.interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        loadListener.onError();
                        // Clearing the field on failure makes showInterstitial return false, so
                        // the manager moves on to the next provider.
                        AdmobProvider.this.interstitialAd = null;
                    }
                });
    }

    @Override
    public boolean showInterstitial(Activity activity, OnInterstitialListener interstitialListener) {
        if (interstitialAd != null) {
            // The callback is attached before show. A failure to show is reported as onDismiss, so
            // callers only ever receive onShow or onDismiss.
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialListener.onShow();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                    interstitialListener.onDismiss();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    interstitialListener.onDismiss();
                }

                @Override
                public void onAdImpression() {
                }
            });
            interstitialAd.show(activity);
            // Clearing the field right after show makes each ad single-use. The method returns
            // true once show has been requested, even if the ad later fails to display.
            interstitialAd = null;
            return true;
        }
        return false;
    }

}

package com.garrorel.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import com.google.android.gms.ads.f;
import com.google.android.gms.ads.g_2;
import com.google.android.gms.ads.i_2;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.a;
import com.google.android.gms.ads.l_2;
import com.google.android.gms.ads.m_2;
import com.google.android.gms.ads.o_2;
import com.garrorel.base.utils.LogHelper;

import k2.b;
import k2.c;

/**
 * Ad provider backed by the Google Mobile Ads library. The constructor calls init(), so the SDK
 * starts as soon as an instance is built.
 */
public class AdmobProvider extends AdsProvider {

    private static final String TAG = "AdmobProvider";

    private static final String testInterstitialId = "ca-app-pub-3940256099942544/1033173712";
    private static final String testBannerId = "ca-app-pub-3940256099942544/6300978111";

    private i_2 adView;
    private InterstitialAd interstitialAd;

    public AdmobProvider(Context context, String bannerId, String interstitialId) {
        super(context, bannerId, interstitialId);
        init();
    }

    /**
     * Each call creates a new view and replaces adView. showBanner() loads into whichever view was
     * created last, so this must run first or adView is still null.
     */
    public View getBannerView() {
        adView = new i_2(context);
        adView.setAdSize(g_2.o);
        adView.setAdUnitId(bannerId);
        return adView;
    }

    public String getName() {
        return "AdMob " + o_2.a();
    }

    public void init() {
        // From API 28, each process that uses WebView needs its own data directory. The suffix
        // must be set before any WebView is created in the process, which is why it runs before
        // SDK initialization.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // Set the suffix to WebView
            WebView.setDataDirectorySuffix(Application.getProcessName());
        }

        o_2.b(context,
                new c() {
                    @Override
                    public void onInitializationComplete(b initializationStatus) {
                        LogHelper.i(TAG, "onInitializationComplete", getName());
                    }
                }
        );
    }

    public void showBanner(final OnLoadListener loadListener) {
        f adRequest = new f.a().c();
        adView.setAdListener(new com.google.android.gms.ads.c() {
            @Override
            public void onAdLoaded() {
                LogHelper.i(TAG, "onAdLoaded");
                loadListener.onLoaded();
            }

            @Override
            public void onAdFailedToLoad(m_2 adError) {
                LogHelper.e(TAG, "onAdFailedToLoad", adError.toString());
                loadListener.onError();
            }
        });
        adView.b(adRequest);
    }

    public void preLoadInterstitial(final OnLoadListener loadListener) {
        f adRequest = new f.a().c();
        // The result arrives asynchronously. A failed load clears the stored ad, so
        // showInterstitial() returns false until a later load succeeds.
        InterstitialAd.a(context, interstitialId, adRequest,
                new a() {
                    @Override
                    public void onAdLoaded(InterstitialAd ad) {
                        loadListener.onLoaded();
                        AdmobProvider.this.interstitialAd = ad;
                    }

                    @Override
                    public void onAdFailedToLoad(m_2 loadAdError) {
                        loadListener.onError();
                        AdmobProvider.this.interstitialAd = null;
                    }
                });
    }

    @Override
    public boolean showInterstitial(Activity activity, OnInterstitialListener interstitialListener) {
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new l_2() {
                @Override
                public void onAdShowedFullScreenContent() {
                    interstitialListener.onShow();
                }

                @Override
                public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.a adError) {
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
            interstitialAd.c(activity);
            // An interstitial ad is used once. Clearing it here prevents a second show, and a new
            // preload is needed.
            interstitialAd = null;
            return true;
        }
        return false;
    }

}

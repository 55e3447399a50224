/*
 * Picks among three ad providers, in the order AdMob, Yandex, AppBrain, for both banners and
 * interstitials. Showing a banner and preloading an interstitial each start with AdMob, and on a
 * load error they recurse to the next provider; AppBrain is last, so its error ends the chain.
 * showInterstitial tries the providers in the same order, allows at most one display per minute,
 * and after a display preloads again from AdMob. Yandex ad unit ids can be overridden at runtime
 * and are saved to shared preferences.
 */
package com.garrorel.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;
import com.garrorel.base.utils.LogHelper;

public class AdsManager {

    private static final String TAG = "AdsManager";
    private static final String YANDEX_BANNER_ID = "yandex_banner_id";
    private static final String YANDEX_INTERSTITIAL_ID = "yandex_interstitial_id";
    /**
     * Minimum gap between interstitials, in milliseconds. If the last display was at 100000, a
     * call at 159999 returns false and a call at 160000 goes ahead.
     */
    private static final int MINIMAL_INTERSTITIAL_TIME = 60000;

    SharedPreferences prefs;
    AdsProvider admob;
    AdsProvider yandex;
    AdsProvider appBrain;
    /**
     * Zero means no interstitial has been shown yet, so the first call always passes the time
     * check, since the current epoch time is far above 60000.
     */
    long lastInterstitialTime = 0;

    public AdsManager(Context context) {
        prefs = Prefs.getPrefs(context);
        admob = new AdmobProvider(context, context.getString(R.string.admob_banner_id), context.getString(R.string.admob_interstitial_id));
        // Ids saved by setAlternativeId take priority; an empty or missing value falls back to the
        // id in the resources.
        String yandex_banner_id = prefs.getString(YANDEX_BANNER_ID, "");
        String yandex_interstitial_id = prefs.getString(YANDEX_INTERSTITIAL_ID, "");
        yandex = new YandexProvider(context,
                TextUtils.isEmpty(yandex_banner_id) ? context.getString(R.string.yandex_banner_id) : yandex_banner_id,
                TextUtils.isEmpty(yandex_interstitial_id) ? context.getString(R.string.yandex_interstitial_id) : yandex_interstitial_id);
        appBrain = new AppBrainProvider(context);
    }

    private void addView(ViewGroup layout, View view) {
        layout.addView(view);
    }

    private void removeView(ViewGroup layout, View view) {
        int count = layout.getChildCount();
        for (int i = 0; i < count; i++) {
            if (layout.getChildAt(i) == view) {
                layout.removeViewAt(i);
                break;
            }
        }
    }

    public void hideBanner(ViewGroup bannerContainer) {
        bannerContainer.removeAllViews();
    }

    public void setAlternativeId(String bannerId, String interstitialId) {
        // The new ids take effect the next time Yandex's getBannerView or preLoadInterstitial
        // runs; a view or ad that already exists keeps its old id. Saving them lets the
        // constructor restore them after a restart.
        yandex.bannerId = bannerId;
        yandex.interstitialId = interstitialId;
        prefs.edit().putString(YANDEX_BANNER_ID, bannerId).apply();
        prefs.edit().putString(YANDEX_INTERSTITIAL_ID, interstitialId).apply();
    }

    public void showBanner(final ViewGroup bannerContainer) {
        showBanner(bannerContainer, admob);
        preLoadInterstitial(admob);
    }

    public boolean showInterstitial(Activity activity, AdsProvider.OnInterstitialListener interstitialListener) {
        if (System.currentTimeMillis() - lastInterstitialTime < MINIMAL_INTERSTITIAL_TIME)
            return false;

        // Short-circuit evaluation stops at the first provider that has a ready ad, so at most one
        // interstitial is shown per call.
        if (admob.showInterstitial(activity, interstitialListener) ||
            yandex.showInterstitial(activity, interstitialListener) ||
            appBrain.showInterstitial(activity, interstitialListener)) {
            lastInterstitialTime = System.currentTimeMillis();
            // Showing the ad used up the cached one, so a new one is requested, starting again
            // from AdMob.
            preLoadInterstitial(admob);
            return true;
        }

        return false;
    }

    private void preLoadInterstitial(final AdsProvider provider) {
        provider.preLoadInterstitial(new AdsProvider.OnLoadListener() {
            @Override
            public void onLoaded() {
                LogHelper.i(TAG, "onPreLoadInterstitial", provider.getName());
            }

            @Override
            public void onError() {
                LogHelper.e(TAG, "onPreLoadInterstitial Error", provider.getName());
                // Falls back only on failure. AppBrain has no successor, so an AppBrain error ends
                // the chain.
                if (provider == admob)
                    preLoadInterstitial(yandex);
                if (provider == yandex)
                    preLoadInterstitial(appBrain);
            }
        });
    }

    public void showBanner(final ViewGroup bannerContainer, final AdsProvider provider) {
        LogHelper.i(TAG, "showBanner");
        // Clearing the container before each attempt means that on fallback the next provider's
        // view replaces the failed one instead of being added beside it.
        bannerContainer.setVisibility(View.VISIBLE);
        bannerContainer.removeAllViews();
        // getBannerView has to run before provider.showBanner, because each provider loads into
        // the view it created last.
        addView(bannerContainer, provider.getBannerView());
        provider.showBanner(new AdsProvider.OnLoadListener() {
            @Override
            public void onLoaded() {
                LogHelper.i(TAG, "onLoaded");
            }

            @Override
            public void onError() {
                LogHelper.e(TAG, "onError");
                if (provider == admob)
                    showBanner(bannerContainer, yandex);
                if (provider == yandex)
                    showBanner(bannerContainer, appBrain);
            }
        });
    }
}

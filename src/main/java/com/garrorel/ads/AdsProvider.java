/*
 * Defines the contract that each ad network wrapper implements, along with callbacks for load
 * results and for interstitial display. The id fields are protected, so code in the same package
 * can reach them, which lets the manager change them after construction.
 */
package com.garrorel.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public abstract class AdsProvider {

    protected String bannerId;
    protected String interstitialId;
    protected Context context;

    public interface OnLoadListener {
        void onLoaded();
        void onError();
    }

    public interface OnInterstitialListener {
        void onShow();
        void onDismiss();
    }

    public abstract String getName();

    public abstract View getBannerView();
    public abstract void init();
    public abstract void showBanner(OnLoadListener loadListener);
    public abstract void preLoadInterstitial(OnLoadListener loadListener);
    public abstract boolean showInterstitial(Activity activity, OnInterstitialListener interstitialListener);

    public AdsProvider(Context context, String bannerId, String interstitialId) {
        this.bannerId = bannerId;
        this.interstitialId = interstitialId;
        this.context = context;
    }
}

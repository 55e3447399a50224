// Stand-in for com.yandex.mobile.ads.common.MobileAds (Yandex Mobile Ads), which is not served here.
// Initialization reaches no server; it reports completion later on the main looper.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, final InitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationCompleted();
            }
        });
    }

    /**
     * 0.0.0: this is no release of the SDK.
     */
    public static String getLibraryVersion() {
        return "0.0.0";
    }

    public static void enableDebugErrorIndicator(boolean value) {
    }

    public static void setUserConsent(boolean value) {
    }
}

// Stand-in for com.appbrain.AppBrainBanner (AppBrain SDK), which is not served here. A plain view
// that shows nothing. No ad ever fills: each requestAd reports onAdRequestDone(false), later on
// the main looper, as the SDK does.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AppBrainBanner extends View {

    private BannerListener bannerListener;

    public AppBrainBanner(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    public void requestAd() {
        final BannerListener listener = bannerListener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onAdRequestDone(false);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(0, 0);
    }
}

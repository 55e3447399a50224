// Stand-in for com.appbrain.BannerListener (AppBrain SDK), which is not served here.
package com.appbrain;

public interface BannerListener {

    void onAdRequestDone(boolean adAvailable);

    void onClick();
}

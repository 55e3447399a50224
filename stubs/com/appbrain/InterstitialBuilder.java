// Stand-in for com.appbrain.InterstitialBuilder (AppBrain SDK), which is not served here. No ad
// ever fills: each preload reports onAdFailedToLoad(NO_FILL), later on the main looper, as the SDK
// does, and show() finds nothing to show.
package com.appbrain;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialBuilder {

    private InterstitialListener listener;

    private InterstitialBuilder() {
    }

    public static InterstitialBuilder create() {
        return new InterstitialBuilder();
    }

    public InterstitialBuilder setListener(InterstitialListener listener) {
        this.listener = listener;
        return this;
    }

    public InterstitialBuilder preload(Context context) {
        final InterstitialListener current = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (current != null)
                    current.onAdFailedToLoad(InterstitialListener.InterstitialError.NO_FILL);
            }
        });
        return this;
    }

    public boolean show(Context context) {
        return false;
    }
}

// Stand-in for com.appbrain.InterstitialListener (AppBrain SDK), which is not served here.
package com.appbrain;

public interface InterstitialListener {

    enum InterstitialError {
        NO_FILL
    }

    void onPresented();

    void onClick();

    void onDismissed(boolean wasClicked);

    void onAdLoaded();

    void onAdFailedToLoad(InterstitialError error);
}

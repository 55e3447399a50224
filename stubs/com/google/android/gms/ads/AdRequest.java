// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads), which is not served here.
// A request carries nothing: no ad is ever fetched.
package com.google.android.gms.ads;

public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for com.yandex.mobile.ads.common.AdRequest (Yandex Mobile Ads), which is not served here.
// A request carries nothing: no ad is ever fetched.
package com.yandex.mobile.ads.common;

public class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}

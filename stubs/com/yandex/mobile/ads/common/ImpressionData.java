// Stand-in for com.yandex.mobile.ads.common.ImpressionData (Yandex Mobile Ads), which is not served
// here.
package com.yandex.mobile.ads.common;

public interface ImpressionData {
}

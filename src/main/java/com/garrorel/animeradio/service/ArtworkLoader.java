/*
 * Finds cover artwork for a text keyword by running an image search over HTTP and pulling an
 * embedded base64 image out of the returned HTML. The public getImage checks the shared
 * ImageLoader memory cache first; on a miss it starts an asynchronous Ion request whose callback
 * parses the page with the private getImage, caches the bitmap and hands it to the caller on the
 * main thread. A static flag, set by any response, decides which user agent later requests send.
 */
package com.garrorel.animeradio.service;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;

import com.koushikdutta.ion.Ion;
import com.garrorel.animeradio.MyApp;
import com.garrorel.base.utils.LogHelper;
import com.garrorel.utils.AppUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.builder.LoadBuilder;

public class ArtworkLoader {

    static private final String CACHE_SUFFIX = "_artwork";
    private static final String TAG = "ArtworkLoader";
    /**
     * Computed once, when the class is first loaded, from the application context; it is the first
     * choice in getUserAgent.
     */
    private static final String userAgent = AppUtils.getDefaultUserAgentString(MyApp.getContext());
    private static final byte[][] userAgents = { "Mozilla/5.0 (Linux; Android 9.0; SM-G935F Build/JZO54K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/51.0.2704.81 Mobile Safari/537.36".getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.0.0; en-us; GT-I9100 Build/ICS.MID8065.20121222) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Safari/534.30".getBytes(),
            "Mozilla/5.0 (Linux; Android 9.0.0; Lenovo A6000 Build/HDLenovo A6000) AppleWebKit/537.36 (KHTML. like Gecko) Version/4.0 Chrome/39.0.0.0 Mobile Safari/537.36".getBytes(),
            "Mozilla/5.0 (Linux; Android 9.0.0; G8142 Build/47.1.A.12.205) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/68.0.3440.91 Mobile Safari/537.36".getBytes(),
            "mozilla/5.0 (linux; android 9.0; gt-s7275 build/jdq39) applewebkit/537.36 (khtml, like gecko) chrome/31.0.1650.59 mobile safari/537.36".getBytes(),
            "Mozilla/5.0 (Linux; Android 9.0; SM-G900F Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/30.0.0.0 Mobile Safari/537.36".getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.0.0; en-gb; SM-G900F Build/JDQ39) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30".getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.0.1; en-US; Optimus 2X Build/FRG83G) AppleWebKit/51.0 (KHTML, like Gecko) Version/4.0 Mobile Safari/51.0,".getBytes(),
            "Mozilla/5.0 (Linux; Android 9.1; SM-J700F Build/LMY48B) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/65.0.3325.109 Mobile Safari/537.36".getBytes(),
            "Mozilla/5.0 (Linux; U; Android 9.1.1; en-in; C1904 Build/15.4.A.1.9) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30".getBytes(),
            "Mozilla/5.0 (Linux; Android 9.1.2; Redmi Note 4 Build/MRA58K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/66.0.3359.158 Mobile Safari/537.36".getBytes(),
            "Mozilla/5.0 (Linux; Android 9.1.1; MI MAX 2 Build/NMF26F) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/67.0.3396.87 Mobile Safari/537.36".getBytes() };

    // Delivers loaded artwork on the main thread
    static Handler handler = new Handler(Looper.getMainLooper());

    private static boolean useCustomUserAgent = false; // switched on when a short page comes back for the default user agent

    /**
     * Returns a bitmap only on a cache hit, and then also calls the callback at once on the
     * caller's thread. On a miss it returns null and, if a callback was given, delivers the result
     * later; if the fetch or parsing fails, the callback is never called.
     */
    public static Bitmap getImage(final String keyword, final ArtworkLoadingCallback callback) {

        // Keywords under three characters, or containing "unknown" in any case, are rejected
        // before any cache lookup or request.
        if (keyword.length() < 3) {
            return null;
        }

        if (keyword.toLowerCase().contains("unknown")) {
            return null;
        }

        // The key is the raw keyword plus "_artwork", the same key used by the put in the response
        // callback, so a keyword found once is served from memory next time.
        final Bitmap cached = ImageLoader.getInstance().getMemoryCache().get(keyword + CACHE_SUFFIX);
        if (cached != null) {
            if (callback != null) {
                callback.onArtworkLoaded(keyword, cached);
            }
            return cached; // success
        }

        // Without a callback there is nowhere to deliver an asynchronous result, so no request is
        // made.
        if (callback == null) {
            return null;
        }

        // Underscores become spaces before URL encoding, so "Some_Song" is sent as "Some+Song".
        String realKeyword = keyword.replaceAll("_"," ");
        try {
            realKeyword = URLEncoder.encode(realKeyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        String queryUrl = "https://www.google.com/search?q=" + realKeyword + "&tbm=isch&safe=active&tbs=iar:s,ift:jpg";

        LogHelper.d(TAG, "Search for: " + keyword);
        LogHelper.d(TAG, queryUrl);
        LogHelper.d(TAG, userAgent);

        LoadBuilder builder = Ion.with(MyApp.getContext());
        builder.load(queryUrl);
        ((Builders.Any.B) builder)
                .setHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8")
                .setHeader("Accept-Encoding", "gzip, deflate, br")
                .userAgent(getUserAgent())
                .asString().setCallback((e, html) -> {
            if (html != null) {
                LogHelper.d(TAG, "HTML size: " + html.length());
                // Once any response under 100000 characters arrives, the static flag stays true
                // for the rest of the process, since nothing resets it.
                if (html.length() < 100000) {
                    useCustomUserAgent = true;
                }
                final Bitmap bitmap = getImage(html);
                if (bitmap != null) {
                    ImageLoader.getInstance().getMemoryCache().put(keyword + CACHE_SUFFIX, bitmap);
                    // The network callback is not assumed to run on the main thread, so delivery
                    // is posted to the main-looper handler.
                    handler.post(() -> callback.onArtworkLoaded(keyword, bitmap));
                }
            }
        });

        // The network path always returns null; the result can only arrive through the callback.
        return null;
    }

    private static String getUserAgent() {
        if (!useCustomUserAgent) {
            if (!TextUtils.isEmpty(userAgent)) {
                return userAgent;
            }
        }
        // Used when the flag is set or the default agent is empty; each call picks one of the
        // twelve entries uniformly at random.
        return new String(userAgents[new Random().nextInt(userAgents.length)]);
    }

    // Extracts the first large base64 encoded image from the search result page
    private static Bitmap getImage(final String html) {

        if (html == null) {
            return null;
        }

        String needleH = "setImgSrc('";
        String needleL = "setImgSrcDynamic('";

        int offset = html.indexOf(needleH);
        String marker;
        if (offset != -1) {
            marker = needleH;
        } else {
            offset = html.indexOf(needleL);
            marker = needleL;
        }

        // Returns null when neither marker occurs, and also when the chosen one sits at index 0.
        if (offset <= 0) {
            return null;
        }

        // Try 20 images
        for (int i = 0; i < 20; i++) {
            // Searches for the marker followed by the loop index, for example "setImgSrc('0" and
            // then "setImgSrc('1", taking the first occurrence of each in the page.
            int pos = html.indexOf(marker + i);

            // If no "base64" follows, indexOf gives -1 and the sum is 6, which the check below
            // treats as the end of the search.
            int startOffset = html.indexOf("base64", pos) + 7; // len("base64,")
            int endOffset = html.indexOf("');", startOffset);
            // No further marker, data or closing "');" ends the search.
            if (pos == -1 || startOffset < 7 || endOffset == -1) {
                break;
            }

            String base64 = html.substring(startOffset, endOffset);

            base64 = base64.replaceAll("\\\\", ""); // strip escaping backslashes

            LogHelper.d(TAG, "Image size " + base64.length());
            // Payloads of 8000 characters or fewer are skipped, and a decode failure is swallowed,
            // so in both cases the loop moves on to the next index; the first success is returned.
            if (base64.length() > 8000) {
                try {
                    byte[] image = Base64.decode(base64, Base64.DEFAULT);
                    return BitmapFactory.decodeByteArray(image, 0, image.length);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

}

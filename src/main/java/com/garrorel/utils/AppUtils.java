/*
 * Static helpers for the app's Android screens: battery-optimisation checks and prompts, clipboard
 * copying, dp conversion, the WebView user-agent string, store links and sharing, palette swatch
 * selection, and generated channel logos. Channel logos are created by IconGenerator and cached in
 * the image loader's memory cache, keyed by label text and size. Each method stands alone and
 * shares no state beyond the application context and that cache.
 */
package com.garrorel.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Constructor;

import androidx.palette.graphics.Palette;

public class AppUtils {

    public static void askIgnoreOptimization(Context context, int strResId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only on Android 6.0 and later does this show the message, with the app name filled
            // in, and open the battery-optimisation settings screen; on older versions it does
            // nothing.
            Toast.makeText(context, context.getString(strResId, context.getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            context.startActivity(intent);
        }
    }

    public static void copyToClipboard(Context context, String str) {
        // Uses the older android.text clipboard API, which stores plain text only.
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(str);
        Toast.makeText(context, str + " " + context.getString(R.string.copied), Toast.LENGTH_SHORT).show();
    }

    public static int dpToPx(int dp) {
        // Uses the system display density and truncates, so 10 dp at density 2.75 gives 27 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static String getDefaultUserAgentString(Context context) {
        try {
            // On API 17 and later the public static call is used; older versions fall through to
            // the reflective path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return NewApiWrapper.getDefaultUserAgent(context);
            }

            // Below API 17 this reaches WebSettings' hidden constructor through reflection; any
            // failure, including a missing constructor, drops to the WebView fallback in the catch
            // block.
            Constructor<WebSettings> constructor = WebSettings.class.getDeclaredConstructor(Context.class, WebView.class);
            constructor.setAccessible(true);
            try {
                WebSettings settings = constructor.newInstance(context, null);
                return settings.getUserAgentString();
            } finally {
                // Restores the constructor's accessibility whether or not instantiation succeeded.
                constructor.setAccessible(false);
            }
        } catch (Exception e) {
            // fall back to a WebView instance
            try {
                WebView webview = new WebView(context);
                WebSettings settings = webview.getSettings();
                return settings.getUserAgentString();
            } catch (Exception ex) {
                // An empty string is returned when both the reflective path and creating a WebView
                // fail.
                return "";
            }
        }
    }

    public static String getAppUrl() {
        return "https://play.google.com/store/apps/details?id=" + MyApp.getContext().getPackageName();
    }

    public static Bitmap getChannelLogo(RadioChannel subItem) {
        return getChannelLogo(subItem, 300);
    }

    public static Bitmap getChannelLogo(RadioChannel subItem, int size) {
        int textColor, bgColor;

        // Custom channels take their colours from the app theme; others parse their stored colour
        // strings, which throws if a string is not a colour that Color.parseColor accepts.
        if (subItem.isCustom){
            textColor = MyApp.getContext().getResources().getColor(R.color.colorAccent);
            bgColor = MyApp.getContext().getResources().getColor(R.color.colorControls);
        } else {
            textColor = Color.parseColor(subItem.textColor);
            bgColor = Color.parseColor(subItem.bgColor);
        }

        String itext;
        // An empty iconText falls back to the channel name for the logo label.
        if (subItem.iconText.length() > 0){
            itext = subItem.iconText;
        } else {
            itext = subItem.name;
        }
        // Key is label plus size, e.g. "Jazz" at 300 gives "Jazz300", so one label at different
        // sizes is cached separately.
        String cacheKey = itext+""+size;

        // Generates and caches the icon only on a cache miss; later calls with the same key reuse
        // the cached bitmap.
        Bitmap bmIcon = ImageLoader.getInstance().getMemoryCache().get(cacheKey);
        if (bmIcon == null){
            bmIcon = IconGenerator.generateIcon(itext, textColor, bgColor, size, subItem.id);
            ImageLoader.getInstance().getMemoryCache().put(cacheKey, bmIcon);
        }

        return bmIcon;
    }

    public static Palette.Swatch getDarkSwatch(Palette palette) {
        // Returns the first non-null swatch in the order muted, dark muted, dark vibrant, vibrant,
        // or null if the palette has none of these.
        if (palette.getMutedSwatch() != null) return palette.getMutedSwatch();
        if (palette.getDarkMutedSwatch() != null) return palette.getDarkMutedSwatch();
        if (palette.getDarkVibrantSwatch() != null) return palette.getDarkVibrantSwatch();
        if (palette.getVibrantSwatch() != null) return palette.getVibrantSwatch();
        return null;
    }

    public static Palette.Swatch getLightSwatch(Palette palette) {
        // Same pattern, preferring light muted, then light vibrant, vibrant and muted.
        if (palette.getLightMutedSwatch() != null) return palette.getLightMutedSwatch();
        if (palette.getLightVibrantSwatch() != null) return palette.getLightVibrantSwatch();
        if (palette.getVibrantSwatch() != null) return palette.getVibrantSwatch();
        if (palette.getMutedSwatch() != null) return palette.getMutedSwatch();
        return null;
    }

    public static boolean isBatteryOptimized(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        String packageName = context.getPackageName();
        // False below Android 6.0 or when no PowerManager is available; otherwise true while the
        // package is not exempt from battery optimisation.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && powerManager != null && !powerManager.isIgnoringBatteryOptimizations(packageName);
    }

    public static boolean openURL(Context context, String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    public static void rateApp(Context context) {
        openURL(context, getAppUrl());
    }

    public static void shareDialog(Context context, String appUrl) {
        final Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.share_with));
            intent.putExtra(Intent.EXTRA_TEXT, appUrl);
        intent.setType("text/plain");
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.share_with)));
    }

    /**
     * Keeps the API 17 call in its own class so it is only reached after the version check in
     * getDefaultUserAgentString.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    static class NewApiWrapper {

        static String getDefaultUserAgent(Context context) {
            return WebSettings.getDefaultUserAgent(context);
        }
    }

}

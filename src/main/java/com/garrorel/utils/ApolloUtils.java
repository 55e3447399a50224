package com.garrorel.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Toast;

/**
 * Static helpers for API-level checks, layout callbacks, task execution and small UI tasks.
 */
public final class ApolloUtils {

    /**
     * Compared against a brightness value on a 0–255 scale.
     */
    private static final int BRIGHTNESS_THRESHOLD = 130;

    public static final boolean hasO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static final boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static final boolean hasJellyBeanMR2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static final boolean hasJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static final boolean hasIceCreamSandwich() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }


    /**
     * Invokes the specific callback when a view has been measured and added to the
     * view tree
     *
     * @param view     - The view we want to be measured before accessing it's
     *                 properties
     * @param runnable - The callback that is invoked after layout is complete
     */
    @SuppressLint("NewApi")
    public static void doAfterLayout(final View view, final Runnable runnable) {
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // Unregister so the callback runs only once
                if (hasJellyBean()) {
                    // removeOnGlobalLayoutListener exists only from Jelly Bean; older releases
                    // have only the deprecated name.
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                runnable.run();
            }
        };
        view.getViewTreeObserver().addOnGlobalLayoutListener(listener);
    }

    /**
     * Simplified method to execute a {@link AsyncTask}, which can switch to
     * serial execution, if needed.
     *
     * @param task   The {@link AsyncTask} to execute.
     * @param serial True if should execute in serial mode, false otherwise.
     * @param params Any parameters to send to the task upon execution.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    public static <T> void execute(boolean serial, AsyncTask<T, ?, ?> task, T... params) {
        // Build.VERSION.SDK_INT itself is available only from API 4.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.DONUT) {
            throw new UnsupportedOperationException("This class can only be used on API 4 and newer.");
        }
        // From Honeycomb, execute() runs tasks one at a time on a shared thread, so parallel runs
        // need the thread-pool executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !serial) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            task.execute(params);
        }
    }

    /**
     * Detects if the device is in landscape mode
     *
     * @param context - Context to used to retrieve the current orientation
     * @return <code>true</code> if the orientation is landscape
     */
    public static final boolean isLandscape(final Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Detects if the device is considered online
     *
     * @param context - Context to used to retrieve the current network status
     * @return <code>true</code> if the network can be connected to.
     */
    public static final boolean isOnline(final Context context) {
        // A null context counts as offline.
        if (context == null) {
            return false;
        }
        final ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo wifiInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        boolean isOnline = wifiInfo != null ? wifiInfo.isConnectedOrConnecting() : false;

        // a later available network overrides the earlier result
        final NetworkInfo mobileInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        isOnline = mobileInfo != null ? mobileInfo.isConnectedOrConnecting() : isOnline;

        final NetworkInfo activeInfo = conManager.getActiveNetworkInfo();
        // When an active network is reported, its state decides the result regardless of the Wi-Fi
        // and mobile checks.
        isOnline = activeInfo != null ? activeInfo.isConnectedOrConnecting() : isOnline;
        return isOnline;
    }

    public static final boolean isTablet(final Context context) {
        // Both large and extra-large screen sizes count as tablets.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Method that removes the hardware acceleration support from a
     * {@link View} by switching it to a software layer.
     *
     * @param view The {@link View} to remove hardware acceleration support from.
     */
    public static void removeHardwareAccelerationSupport(final View view) {
        // Skips the call when the view already uses a software layer.
        if (view.getLayerType() != View.LAYER_TYPE_SOFTWARE) {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Shows the view's content description as a toast next to the view.
     *
     * @param v The view for the cheat sheet
     */
    public static void showCheatSheet(final View v) {
        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        v.getLocationOnScreen(screenPos);
        v.getWindowVisibleDisplayFrame(displayFrame);

        final Context context = v.getContext();
        final int width = v.getWidth();
        final int height = v.getHeight();
        // CENTER_HORIZONTAL gravity measures the x offset from the screen center, so the view's
        // midpoint is shifted by half the screen width.
        final int midx = screenPos[0] + width / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // 48 dp in pixels, e.g. 96 px at density 2.
        final int heightOffset = (int) (48 * context.getResources().getDisplayMetrics().density);
        final Toast cheatSheet = Toast.makeText(context, v.getContentDescription(), Toast.LENGTH_SHORT);

        // Show along the top
        if (screenPos[1] < heightOffset) {
            // Views within 48 dp of the top get the toast just below them, measured from the top
            // of the visible frame.
            cheatSheet.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2, screenPos[1]
                    - displayFrame.top + height);
        } else {
            // Show along the bottom center
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, midx - screenWidth / 2,
                    displayFrame.bottom - screenPos[1]);
        }
        cheatSheet.show();
    }

    public static final boolean isColorDark(int color) {
        // perceived brightness of the color
        final int brightness = (Color.red(color) * 30 + Color.green(color) * 59 + Color.blue(color) * 11) / 100;
        return brightness <= BRIGHTNESS_THRESHOLD;
    }
}

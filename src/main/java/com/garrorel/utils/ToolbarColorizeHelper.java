package com.garrorel.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageView;

import com.garrorel.animeradio.base.R;

import java.util.ArrayList;

/**
 * Helpers class for colorize toolbar items and overflow icons.
 */
public class ToolbarColorizeHelper {
    public static void colorizeToolbar(final Toolbar toolbarView, final int toolbarIconsColor, Activity activity) {

        // Below API 14 the toolbar is left as it is.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return;

        // MULTIPLY tints the icons' existing pixels toward the given color.
        final PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(toolbarIconsColor, PorterDuff.Mode.MULTIPLY);

        for(int i = 0; i < toolbarView.getChildCount(); i++) {
            final View v = toolbarView.getChildAt(i);
            ImageButton b;

            // Step 1 : Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                b = (ImageButton) v;
                b.getDrawable().setColorFilter(colorFilter);
            }

            // Step 2: Changing the color of any ActionMenuViews - icons that are not back button, nor text, nor overflow menu icon.
            if (v instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {

                    final View innerView = ((ActionMenuView) v).getChildAt(j);

                    // Step 2a: Changing the color of any ActionMenuItemViews - icons that are not back button, nor text, nor overflow menu icon.
                    if (innerView instanceof ActionMenuItemView) {
                        for (int k = 0; k < ((ActionMenuItemView) innerView).getCompoundDrawables().length; k++) {
                            if (((ActionMenuItemView) innerView).getCompoundDrawables()[k] != null) {
                                // The runnable needs an effectively final copy of k. The drawable
                                // array is read again when it runs, not when it is posted.
                                final int finalK = k;

                                // Posted to the view's queue instead of applied now, so the filter
                                // is set after the current pass has finished.
                                innerView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((ActionMenuItemView) innerView).getCompoundDrawables()[finalK].setColorFilter(colorFilter);
                                    }
                                });
                            }
                        }
                    }
                }
            }

            // Step 3: Changing the color of title and subtitle.
            toolbarView.setTitleTextColor(toolbarIconsColor);
            toolbarView.setSubtitleTextColor(toolbarIconsColor);

            // Step 4: Changing the color of the overflow menu icon.
            setOverflowButtonColor(activity, colorFilter);
        }
    }

    /**
     * Removes the OnGlobalLayoutListener, using the deprecated call below API 16.
     */
    private static void removeOnGlobalLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeGlobalOnLayoutListener is the older name of the same call for API levels below 16.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Finds the overflow button by its appcompat content description on each global layout,
     * because it may not exist yet. The listener stays until a match appears, then removes itself.
     * Only the first match is colored.
     */
    private static void setOverflowButtonColor(final Activity activity, final PorterDuffColorFilter colorFilter) {
        final String overflowDescription = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, overflowDescription, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }
                final AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(colorFilter);

                removeOnGlobalLayoutListener(decorView, this);
            }
        });
    }
}

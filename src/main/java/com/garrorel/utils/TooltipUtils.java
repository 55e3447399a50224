/*
 * Shows a tooltip at most a set number of times per ID, with the count kept in shared preferences.
 * The short overload picks the delay and timeout.
 */
package com.garrorel.utils;

import android.content.Context;
import android.view.View;

import com.garrorel.animeradio.Prefs;
import com.garrorel.animeradio.base.R;

import it.sephiroth.android.library.tooltip.Tooltip;

public class TooltipUtils {

    /**
     * Combined with the tooltip ID to form one preference key per tooltip.
     */
    private static final String PREF_TOOLTIP_SHOWN = "pref_tooltip_shown1_";
    private static final int MAX_SHOWN_COUNT = 1;


    public static void showTooltip(Context context, int id, View anchor, String text, Tooltip.Gravity gravity, boolean force) {
        // A forced tooltip appears at once; otherwise it waits 1000 ms. Either way it closes after
        // 15000 ms.
        showTooltip(context, id, anchor, text, gravity, force, force ? 0 : 1000, 15000);
    }

    public static void showTooltip(Context context, int id, View anchor, String text, Tooltip.Gravity gravity, boolean force, int showDelay, int timeOut) {
        int shownCount = Prefs.getPrefs(context).getInt(PREF_TOOLTIP_SHOWN + id, 0);
        // With a limit of one, each ID is shown once unless forced.
        if (shownCount < MAX_SHOWN_COUNT || force) {
            // Clears any tooltip already open with this ID so the new one replaces it.
            Tooltip.remove(context, id);
            Tooltip.Builder builder = new Tooltip.Builder(id);
            builder.anchor(anchor, gravity);

            Tooltip.ClosePolicy cfg = new Tooltip.ClosePolicy();
            // Touches inside the tooltip close it, and touches outside do not.
            cfg.insidePolicy(true, true);
            cfg.outsidePolicy(false, false);

            builder.closePolicy(cfg, timeOut);
            builder.text(text);
            builder.withArrow(true);
            builder.showDelay(showDelay);
            builder.activateDelay(300L);
            builder.fitToScreen(true);
            builder.withStyleId(R.style.TooltipView);
            builder.build();
            Tooltip.make(context, builder).show();

            // The count increases even on forced shows, so forcing also uses up the unforced
            // showing.
            Prefs.getPrefs(context).edit().putInt(PREF_TOOLTIP_SHOWN + id, shownCount + 1).apply();
        }
    }

}

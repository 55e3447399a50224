/*
 * Reads the RadioList singleton to build the item names and initial checks, then hands the same
 * checked array to the dialog. The multi-choice lambda edits that array, and only the OK handler
 * writes it back to every channel of every group, clears the list's cache and calls the listener.
 * Cancel has no handler, so the channel flags stay untouched and the listener is not called.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioList;

import java.util.List;

/**
 * Lets the user choose which configured groups stay enabled. The channels of each group take its
 * choice as their enabled flag, and the listener refreshes the list.
 */
public class StationFilterDialog {

    private final Context context;
    private final List<GroupItem> groups;
    private final DialogInterface.OnClickListener listener;

    public StationFilterDialog(Context context, List<GroupItem> groups, DialogInterface.OnClickListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    public void show() {
        RadioList radioList = RadioList.getInstance();
        String[] names = new String[groups.size()];
        boolean[] checked = new boolean[groups.size()];
        for (int i = 0; i < groups.size(); i++) {
            names[i] = groups.get(i).name;
            // A group counts as enabled while any of its channels is.
            for (int id : groups.get(i).stationsIds) {
                // checked[i] starts false, so a group with no station ids shows unchecked.
                checked[i] |= radioList.getChannel(id).enabled;
            }
        }

        // Both lambdas close over the same checked array, so the OK handler sees every toggle made
        // while the dialog was open.
        new AlertDialog.Builder(context)
                .setTitle(R.string.filter)
                .setMultiChoiceItems(names, checked, (dialog, which, isChecked) -> checked[which] = isChecked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    for (int i = 0; i < groups.size(); i++) {
                        for (int id : groups.get(i).stationsIds) {
                            // A channel listed in two groups ends up with the later group's
                            // choice, since later loop passes overwrite earlier ones.
                            radioList.getChannel(id).enabled = checked[i];
                        }
                    }
                    // Cleared before the listener runs, so whatever the listener triggers comes
                    // after the flags have changed.
                    radioList.invalidateCache();
                    listener.onClick(dialog, which);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}

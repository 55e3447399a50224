/*
 * Shows an alert dialog with two text fields for editing a radio channel's name and stream
 * address, then writes the edits back into the shared station list. newInstance packs the channel
 * into the fragment arguments and records the fragment to notify. onCreateDialog inflates the
 * form, binds the fields through ButterKnife, loads the channel from saved state or from those
 * arguments, and fills the fields. Pressing OK runs btnAddClick, which copies the trimmed text
 * into that same channel object, marks it custom, stores it through RadioList and asks the target
 * fragment to refresh. onSaveInstanceState keeps the channel under the argument key, so a
 * recreated dialog reopens with it.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;

public class EditStationDialog  extends DialogFragment {

    public static final String TAG = "EditStationDialog";

    @BindView(R.id.etStationName)
    EditText etStationName;
    @BindView(R.id.etStreamUrl)
    EditText etStreamUrl;

    /**
     * One key serves both the creation arguments and the saved state, so onCreateDialog reads
     * either source the same way.
     */
    private static final String STATE_STATION = "outstate:station";

    RadioChannel radioChannel;

    public static EditStationDialog newInstance(RadioChannel radioChannel, Fragment targetFragment) {
        EditStationDialog frag = new EditStationDialog();
        // btnAddClick later casts this target to StationsListFragment to refresh its list after
        // saving.
        frag.setTargetFragment(targetFragment, 0);
        Bundle args = new Bundle();
        args.putParcelable(STATE_STATION, radioChannel);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_edit_station_dialog, null);

        // Binding must run before the setText calls below, since etStationName and etStreamUrl
        // stay null until it does.
        ButterKnife.bind(this, dialogView);

        // Saved state takes priority over the arguments, so after recreation the channel comes
        // from onSaveInstanceState rather than from newInstance.
        if (savedInstanceState != null) {
            radioChannel = savedInstanceState.getParcelable(STATE_STATION);
        } else {
            Bundle args = getArguments();
            radioChannel = args.getParcelable(STATE_STATION);
        }

        etStationName.setText(radioChannel.name);
        etStreamUrl.setText(radioChannel.stream);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.dialog_edit_station));

        builder.setView(dialogView);

        builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                btnAddClick();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        return builder.create();
    }

    public void btnAddClick() {
        // Text is trimmed, so " Radio " is stored as "Radio"; the channel object is changed in
        // place before it is handed to the list.
        radioChannel.name = etStationName.getText().toString().trim();
        radioChannel.stream = etStreamUrl.getText().toString().trim();
        radioChannel.isCustom = true;

        RadioList.getInstance().createOrUpdate(radioChannel);

        // If there is no target, or it is not a StationsListFragment, the cast or the call throws
        // and the exception is swallowed, so the save still stands without a refresh.
        try {
            StationsListFragment fragment = (StationsListFragment) getTargetFragment();
            fragment.updateData();
        } catch (Exception ex) {
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(STATE_STATION, radioChannel);
    }
}

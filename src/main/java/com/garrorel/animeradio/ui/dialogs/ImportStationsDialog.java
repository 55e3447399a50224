/*
 * Shows the stations of a playlist URI and adds them to the shared RadioList when the user
 * confirms. newInstance puts the URI in the fragment arguments. onCreateDialog reads it back,
 * loads the channels and lists each one as a name and stream row. importStations works on that
 * same channels field, so it needs onCreateDialog to have run first.
 */
package com.garrorel.animeradio.ui.dialogs;

import android.app.Dialog;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.animeradio.ui.fragments.StationsListFragment;
import com.garrorel.base.ui.activities.BaseActivity;
import com.garrorel.utils.PlaylistFileProcessor;

import java.util.ArrayList;

/**
 * Lists the stations of a playlist file the app was asked to open. Confirming adds them as custom
 * stations.
 */
public class ImportStationsDialog extends DialogFragment {

    /**
     * Argument key for the playlist URI. Fragment arguments survive recreation, so a rebuilt
     * dialog can load the list again.
     */
    private static final String STATE_URI = "outstate:uri";

    @BindView(R.id.rvList)
    RecyclerView rvList;

    private ArrayList<RadioChannel> channels;

    public static ImportStationsDialog newInstance(Uri uri) {
        ImportStationsDialog frag = new ImportStationsDialog();
        Bundle args = new Bundle();
        args.putParcelable(STATE_URI, uri);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.fragment_import_stations_dialog, null);
        ButterKnife.bind(this, dialogView);

        // The adapter and importStations both read this field, and it is filled on every
        // onCreateDialog.
        channels = PlaylistFileProcessor.loadPlaylistUri(getContext(), (Uri) getArguments().getParcelable(STATE_URI));
        rvList.setLayoutManager(new LinearLayoutManager(getContext()));
        rvList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass; in
                // simple_list_item_2, text1 takes the name and text2 the stream.
                return new RecyclerView.ViewHolder(getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false)) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(channels.get(position).name);
                ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(channels.get(position).stream);
            }

            @Override
            public int getItemCount() {
                return channels.size();
            }
        });

        // Only OK imports; Cancel passes a null listener, so it just closes the dialog.
        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.import_stations)
                .setView(dialogView)
                .setPositiveButton(R.string.btn_ok, (dialog, which) -> importStations())
                .setNegativeButton(R.string.btn_cancel, null)
                .create();
    }

    private void importStations() {
        for (RadioChannel channel : channels) {
            RadioList.getInstance().createOrUpdate(channel);
        }
        // The station list refreshes only when that fragment is found; if it is not, the stations
        // are still saved but the list is not refreshed here.
        StationsListFragment fragment = (StationsListFragment) ((BaseActivity) getActivity()).findFragmentByClass(StationsListFragment.class);
        if (fragment != null)
            fragment.updateData();
    }
}

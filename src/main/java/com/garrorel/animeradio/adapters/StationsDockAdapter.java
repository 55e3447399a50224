package com.garrorel.animeradio.adapters;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.AppUtils;

/**
 * The dock mode carousel: one station icon per channel of the shared RadioList's display list,
 * read live, so adapter positions are positions in RadioList.getList().
 */
public class StationsDockAdapter extends RecyclerView.Adapter<StationsDockAdapter.ViewHolder> {

    /**
     * Icon size in dp, the size of the item in list_item_dock_station.
     */
    private static final int IMAGE_SIZE = 160;

    private RadioList radioList = RadioList.getInstance();

    public StationsDockAdapter() {
    }

    @Override
    public int getItemCount() {
        return radioList.getList().size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bindView(radioList.getList().get(position));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_dock_station, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Shows the bound channel's icon, or an artwork image in its place until restoreImage().
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivStationImage;
        RadioChannel channel;

        public ViewHolder(View root) {
            super(root);
            ivStationImage = root.findViewById(R.id.ivStationImage);
        }

        public void bindView(RadioChannel channel) {
            this.channel = channel;
            restoreImage();
        }

        public void restoreImage() {
            ivStationImage.setImageBitmap(AppUtils.getChannelLogo(channel, AppUtils.dpToPx(IMAGE_SIZE)));
        }

        public void showImage(Bitmap bitmap) {
            ivStationImage.setImageBitmap(bitmap);
        }
    }
}

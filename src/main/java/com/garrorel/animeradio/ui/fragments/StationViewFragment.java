/*
 * Displays one station: its name, its logo, and title text coloured from that logo. getInstance
 * stores the station id in the arguments bundle. initFragment reads the id back, looks the channel
 * up in RadioList and loads the logo through ImageLoader. It then decodes a separate bitmap and
 * picks a light Palette swatch from it for both title texts.
 */
package com.garrorel.animeradio.ui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.base.ui.fragments.BaseFragment;
import com.garrorel.utils.FileUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import androidx.palette.graphics.Palette;

public class StationViewFragment extends BaseFragment {

    /**
     * Bundle key under which getInstance stores the station id and initFragment reads it back.
     */
    private static final String STATE_STATION_ID = "outstate:stationId";

    @BindView(R.id.tvTrackTitle)
    TextView tvTrackTitle;
    @BindView(R.id.tvStationTitle)
    TextView tvStationTitle;
    @BindView(R.id.ivImage)
    ImageView ivImage;

    public StationViewFragment() {
    }

    public static Fragment getInstance(int stationId) {
        Fragment tab = new StationViewFragment();
        Bundle args = new Bundle();
        args.putInt(STATE_STATION_ID, stationId);
        tab.setArguments(args);
        return tab;
    }

    /**
     * Checks swatches in a fixed order: light vibrant, vibrant, light muted, muted. It returns
     * null when the palette found none of them, which leaves the text colours unchanged.
     */
    private Palette.Swatch getLightSwatch(Palette palette) {
        if (palette.getLightVibrantSwatch() != null)
            return palette.getLightVibrantSwatch();
        if (palette.getVibrantSwatch() != null)
            return palette.getVibrantSwatch();
        if (palette.getLightMutedSwatch() != null)
            return palette.getLightMutedSwatch();
        if (palette.getMutedSwatch() != null)
            return palette.getMutedSwatch();
        return null;
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_station_view;
    }

    @Override
    protected void initFragment(Bundle savedInstanceState) {
        // Falls back to station 1 when the arguments carry no id.
        int stationId = getArguments().getInt(STATE_STATION_ID, 1);
        RadioChannel channel = RadioList.getInstance().getChannel(stationId);

        tvStationTitle.setText(channel.name);

        ImageLoader.getInstance().displayImage(channel.logo, ivImage,
                MyApp.getContext().defaultDisplayOptions);

        // Extract color from the image
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of 4 decodes at a quarter of the width and height, e.g. a 400x400 logo
        // becomes 100x100, which is 16 times fewer pixels for Palette to scan; the options apply
        // only to the asset path.
        options.inSampleSize = 4;
        Bitmap bitmap = null;
        // Custom stations take their colours from the default drawable; all other stations read
        // channel.logo as an asset path.
        if (channel.isCustom) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.default_image);
        } else {
            bitmap = FileUtils.loadImageFromAssets(getContext(), channel.logo, options);
        }
        // If decoding produced no bitmap, both texts keep the colours from the layout.
        if (bitmap != null) {
            // generate() builds the palette synchronously on the calling thread before the colours
            // are applied.
            Palette.Swatch lightSwatch = getLightSwatch(Palette.from(bitmap).generate());
            if (lightSwatch != null) {
                tvStationTitle.setTextColor(lightSwatch.getRgb());
                tvTrackTitle.setTextColor(lightSwatch.getRgb());
            }
        }
    }

    @Override
    protected void restoreState(Bundle savedInstanceState) {

    }

    @Override
    protected void saveState(Bundle outState) {

    }

    @Override
    protected void releaseFragment() {
    }
}

package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.HistoryItem;
import com.garrorel.animeradio.data.RadioList;

import java.util.Calendar;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Song history read live from the shared RadioList, in its order: favorite songs first, then the
 * newest. Headers group the favorite songs under one header and the others by day.
 */
public class HistoryAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    /**
     * Header id of the favorite songs. Day ids are positive.
     */
    private static final long HEADER_FAVORITES = -1;

    private final Context context;
    private final LayoutInflater inflater;
    private RadioList radioList = RadioList.getInstance();

    public HistoryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * The same number for every time of one local day, e.g. 2024 * 1000 + 45 for 14 February 2024.
     */
    private static long getDayId(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    @Override
    public int getCount() {
        return radioList.getHistory().size();
    }

    @Override
    public HistoryItem getItem(int position) {
        return radioList.getHistory().get(position);
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_history, parent, false);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        holder.bindView(getItem(position));
        return view;
    }

    @Override
    public long getHeaderId(int position) {
        HistoryItem item = getItem(position);
        return item.isFavorite ? HEADER_FAVORITES : getDayId(item.time);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_header_history, parent, false);
        }
        TextView tvHeaderTitle = view.findViewById(R.id.tvHeaderTitle);

        HistoryItem item = getItem(position);
        if (item.isFavorite) {
            tvHeaderTitle.setText(R.string.favorite_songs);
        } else if (getDayId(item.time) == getDayId(System.currentTimeMillis())) {
            tvHeaderTitle.setText(R.string.today);
        } else {
            tvHeaderTitle.setText(DateFormat.getDateFormat(context).format(new Date(item.time)));
        }
        return view;
    }

    /**
     * Holds one row's views. The row shows "artist - track", the station and the time; favorite
     * songs, kept past the week, also show their date.
     */
    class ViewHolder {
        TextView tvSong;
        TextView tvStation;
        TextView tvTime;

        public ViewHolder(View root) {
            tvSong = root.findViewById(R.id.tvSong);
            tvStation = root.findViewById(R.id.tvStation);
            tvTime = root.findViewById(R.id.tvTime);
        }

        public void bindView(HistoryItem item) {
            Date date = new Date(item.time);
            String time = DateFormat.getTimeFormat(context).format(date);
            if (item.isFavorite) {
                time = DateFormat.getDateFormat(context).format(date) + " " + time;
            }

            tvSong.setText(item.artist + " - " + item.track);
            // getChannel falls back to the first channel when the song's station is gone.
            tvStation.setText(radioList.getChannel(item.channelId).name);
            tvTime.setText(time);
        }
    }
}

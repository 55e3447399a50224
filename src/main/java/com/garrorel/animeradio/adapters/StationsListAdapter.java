/*
 * Feeds an ExpandableListView from the RadioList singleton: groups are its GroupItems and children
 * their RadioChannels, with child ids taken from channel ids. Rows are inflated once and reused
 * through view holders whose bindView reads the adapter's playback state, so setConnecting and
 * setPlaying only update that state and call notifyDataSetChanged to redraw the visible rows.
 * Clicks on a row and on its favorite button are passed to the ChannelClickListener given to the
 * constructor. SelectedBackgroundDrawable paints the rounded highlight behind the connecting or
 * playing station.
 */
package com.garrorel.animeradio.adapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.AppUtils;
import com.garrorel.utils.ImageViewUtils;

import androidx.appcompat.content.res.AppCompatResources;

public class StationsListAdapter extends BaseExpandableListAdapter {

    private static final int HEADER_FAVORITE = 0;
    private static final int HEADER_CUSTOM = 1;
    private static final int HEADER_OTHER = 2;

    /**
     * Receives every click, long click and favorite change from child rows; the adapter itself
     * only displays channel data.
     */
    ChannelClickListener listener;
    LayoutInflater inflater;
    private Context context;
    private final Animation connectingAnim;
    private final Drawable unfavorite;
    private final Drawable favorite;
    /**
     * Starts at -1 until setPlaying supplies an id; bindView compares it with each channel's id to
     * pick the accent colors and the highlight.
     */
    private int currentPlaybackChannelId = -1;
    private boolean inPlaying = false;
    /**
     * Set by setConnecting and reset to -1 by setPlaying, so the connecting indicator lasts only
     * until playback state is reported.
     */
    private int connectingChannelId = -1;

    /**
     * Every count and lookup below reads this list live rather than from a copy, so the adapter
     * needs notifyDataSetChanged after the list changes.
     */
    private RadioList radioList = RadioList.getInstance();

    public StationsListAdapter(Context context, ChannelClickListener listener) {
        this.listener = listener;
        this.context = context;
        inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        connectingAnim = AnimationUtils.loadAnimation(context, R.anim.picture_zoom);
        unfavorite = AppCompatResources.getDrawable(context, R.drawable.ic_action_favorite_outline);
        favorite = AppCompatResources.getDrawable(context, R.drawable.ic_action_favorite);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Positions come from the list view and index straight into the group and channel lists;
        // an out-of-range position throws.
        return radioList.getGroups().get(groupPosition).channels.get(childPosition);
    }

    public RadioChannel getChildById(long id) {
        // Expects an id from getChildId and narrows it to int for the RadioList lookup.
        return radioList.getChannel((int) id);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Uses the channel's own id rather than its position, which is what lets hasStableIds
        // return true for children.
        return ((RadioChannel) getChild(groupPosition, childPosition)).id;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (view == null) {
            // Inflated without a parent, so the layout params of the row layout's root element are
            // not applied; the holder is stored as the tag so reused rows skip the view lookups.
            view = inflater.inflate(R.layout.list_item_station, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder)view.getTag();
        }
        // Rebinds on every call, reused or not, because a recycled row may still show another
        // channel.
        holder.bindView((RadioChannel) getChild(groupPosition, childPosition));
        return view;
   }

    @Override
    public int getChildrenCount(int groupPosition) {
        return radioList.getGroups().get(groupPosition).channels.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return radioList.getGroups().get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return radioList.getGroups().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are positions, so they stay stable only while the group order in RadioList
        // does not change.
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        HeaderViewHolder holder;
        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.list_header, null);
            holder = new HeaderViewHolder(view);
            view.setTag(holder);
        }
        else {
            holder = (HeaderViewHolder)view.getTag();
        }
        holder.bindView((GroupItem) getGroup(groupPosition), isExpanded);
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public void setConnecting(int channelId) {
        // Leaves the playing state untouched; a later setPlaying call clears the connecting id.
        connectingChannelId = channelId;
        notifyDataSetChanged();
    }

    public void setPlaying(boolean playing, int channelId) {
        // Example: setConnecting(5) then setPlaying(true, 5) leaves connectingChannelId at -1 and
        // channel 5 highlighted as playing.
        connectingChannelId = -1;
        this.inPlaying = playing;
        this.currentPlaybackChannelId = channelId;
        notifyDataSetChanged();
    }


    class HeaderViewHolder {
        @BindView(R.id.tvHeaderTitle)
        TextView tvHeaderTitle;
        @BindView(R.id.ivExpand)
        ImageView ivExpand;
        @BindView(R.id.ivPlay)
        ImageView ivPlay;
        @BindView(R.id.tvCount)
        TextView tvCount;

        public HeaderViewHolder(View root) {
            ButterKnife.bind(this, root);
        }

        public void bindView(GroupItem item, boolean isExpanded) {
            tvHeaderTitle.setText(item.name);
            tvCount.setText(String.valueOf(item.channels.size()));
            ivExpand.setImageResource(isExpanded ? R.drawable.ic_action_expand_less : R.drawable.ic_action_expand_more);
            // The header icon appears when the group holds the playing or connecting channel.
            // Example: the group holds channel 5, inPlaying is true and 5 is playing, so the play
            // icon shows; if 5 is still connecting, or playback stopped while 5 remains
            // currentPlaybackChannelId, the other icon is shown.
            if (item.contain(currentPlaybackChannelId) || item.contain(connectingChannelId)) {
                ivPlay.setVisibility(View.VISIBLE);
                if (inPlaying && !item.contain(connectingChannelId)) {
                    ivPlay.setImageResource(R.drawable.ic_action_play);
                } else {
                    ivPlay.setImageResource(R.drawable.ic_action_more);
                }
            } else {
                ivPlay.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Fills its whole bounds with a rounded rectangle whose corner radius is half the height,
     * giving a pill shape in the fixed color passed to the constructor.
     */
    public static class SelectedBackgroundDrawable extends Drawable {
        private final RectF rect1 = new RectF();
        private final RectF rect2 = new RectF();
        private final Paint circlePaint;
        private final int fillColor;
        private float cornerRadius;

        public SelectedBackgroundDrawable(int fillColor) {
            this.fillColor = fillColor;
            circlePaint = new Paint();
            circlePaint.setAntiAlias(true);
        }

        @Override
        public void draw(Canvas canvas) {
            circlePaint.setStyle(Paint.Style.FILL);
            circlePaint.setColor(fillColor);
            canvas.drawRoundRect(rect1, cornerRadius, cornerRadius, circlePaint);
        }

        @Override
        protected void onBoundsChange(Rect bounds) {
            super.onBoundsChange(bounds);

            // Recomputed on each bounds change so the ends stay semicircular; bounds of 300 by 48
            // give rect1 from 0,0 to 300,48 and a radius of 24.
            cornerRadius = bounds.height() / 2f;
            rect1.set(0, 0, bounds.width(), bounds.height());
            rect2.set(bounds.width() - bounds.height(), 0, bounds.width(), bounds.height());
        }

        @Override
        public void setAlpha(int alpha) {
            circlePaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            circlePaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // Reported translucent since the rounded corners leave part of the bounds unpainted.
            return PixelFormat.TRANSLUCENT;
        }
    }


    class ViewHolder {
        @BindView(R.id.ivListImage)
        ImageView ivListImage;
        @BindView(R.id.ivLabel)
        ImageView ivLabel;
        @BindView(R.id.ivFavorite)
        ImageView ivFavorite;
        @BindView(R.id.tvListStationTitle)
        TextView tvStationTitle;
        @BindView(R.id.tvListStationUrl)
        TextView tvListStationUrl;
        @BindView(R.id.tvBitrate)
        TextView tvBitrate;
        @BindView(R.id.selected)
        View selected;
        RadioChannel channel;

        public ViewHolder(View root) {
            ButterKnife.bind(this, root);
        }

        @SuppressWarnings("deprecation")
        public void bindView(final RadioChannel channel) {

            this.channel = channel;
            tvStationTitle.setText(channel.name);

            // The connecting row shows a status string in place of its address; otherwise the site
            // is preferred and the stream URL is the fallback when the site is empty.
            if (channel.id == connectingChannelId) {
                tvListStationUrl.setText(R.string.connecting_to_stream);
            } else {
                if (TextUtils.isEmpty(channel.site)) {
                    tvListStationUrl.setText(channel.stream);
                } else {
                    tvListStationUrl.setText(channel.site);
                }
            }


            // Empty text is set explicitly so a reused row does not keep the previous channel's
            // bitrate.
            if (!TextUtils.isEmpty(channel.bitrate))
                tvBitrate.setText(channel.bitrate+" "+context.getString(R.string.kbps));
            else
                tvBitrate.setText("");

            ivFavorite.setImageDrawable(channel.isFavorite ? favorite : unfavorite);

            // Colors are reset to the defaults on every bind before the playing check below, so a
            // recycled row that once showed the playing station loses the accent.
            tvStationTitle.setTextColor(context.getResources().getColor(R.color.hi_blue));
            tvListStationUrl.setTextColor(context.getResources().getColor(R.color.low_blue));

            // A new drawable is created on each bind; the highlight covers the connecting channel
            // and, only while playing, the current one.
            if (channel.id == connectingChannelId || (inPlaying && channel.id == currentPlaybackChannelId)) {
                selected.setBackground(new SelectedBackgroundDrawable(context.getResources().getColor(R.color.colorControls)));
            } else {
                selected.setBackground(null);
            }

            // The last argument is true only for the currently playing channel's logo; the logo is
            // requested at the image view's current width, which is 0 before the view has been
            // laid out.
            if (inPlaying) {
                if (channel.id == currentPlaybackChannelId) {
                    tvStationTitle.setTextColor(context.getResources().getColor(R.color.colorAccent));
                    tvListStationUrl.setTextColor(context.getResources().getColor(R.color.colorAccent_54));
                    ImageViewUtils.updateImageView(ivListImage, AppUtils.getChannelLogo(channel, ivListImage.getWidth()), channel.id, true);
                } else {
                    ImageViewUtils.updateImageView(ivListImage, AppUtils.getChannelLogo(channel, ivListImage.getWidth()), channel.id, false);
                }
            } else {
                ImageViewUtils.updateImageView(ivListImage, AppUtils.getChannelLogo(channel, ivListImage.getWidth()), channel.id, false);
            }

            // The stream URL is lowercased before the substring test so mixed-case URLs also show
            // the label.
            if (channel.stream.toLowerCase().contains("radionomy")) {
                ivLabel.setVisibility(View.VISIBLE);
            } else {
                ivLabel.setVisibility(View.GONE);
            }
        }


        @OnClick
        public void onItemClick(View v) {
            // Uses the channel stored by the last bindView, so clicks refer to what the row
            // currently shows.
            listener.onClick(channel);
        }

        @OnLongClick
        public boolean onItemLongClick(View v) {
            listener.onLongClick(channel);
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        @OnClick
        public void btnToggleFavoriteClick(View v) {
            // A tap can only add a favorite; on an existing favorite it just shows a hint, and
            // removal happens through the long press below.
            if (channel.isFavorite) {
                Toast.makeText(context, R.string.fav_remove_hint, Toast.LENGTH_SHORT).show();
            }
            else {
                listener.setFavorite(channel, true);
            }
        }

        @OnLongClick
        public boolean btnToggleFavoriteLongClick(View v) {
            // The long press toggles in both directions by passing the inverted current flag to
            // the listener.
            listener.setFavorite(channel, !channel.isFavorite);
            return true;
        }
    }

}

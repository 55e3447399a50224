package com.garrorel.animeradio.adapters;

import com.garrorel.animeradio.data.RadioChannel;

/**
 * What a station row reports: a tap, a long press, and the star (added true adds the station to
 * the favorites, false removes it).
 */
public interface ChannelClickListener {

    void onClick(RadioChannel channel);

    void onLongClick(RadioChannel channel);

    void setFavorite(RadioChannel channel, boolean added);

}

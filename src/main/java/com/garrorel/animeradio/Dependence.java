package com.garrorel.animeradio;

import com.garrorel.utils.AppUtils;

/**
 * App-wide names. APP_NAME prefixes the service's actions and events and names the preferences
 * file.
 */
public class Dependence {

    public static final String APP_NAME = "AnimeRadio";

    /**
     * The app's store page, shared together with a station.
     */
    public static final String APP_FULL_URL = AppUtils.getAppUrl();

}

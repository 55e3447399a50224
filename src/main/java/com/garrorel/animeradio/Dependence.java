package com.garrorel.animeradio;

/**
 * App-wide names. APP_NAME prefixes the service's actions and events and names the preferences
 * file.
 */
public class Dependence {

    public static final String APP_NAME = "AnimeRadio";

}

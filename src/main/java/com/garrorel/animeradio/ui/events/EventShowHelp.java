package com.garrorel.animeradio.ui.events;

/**
 * Posted by the help item of the activity's menu: every visible screen shows its tooltips again.
 */
public class EventShowHelp {
}

/*
 * Opens the app through the base class's openApp and checks the toolbar title and the groups and
 * stations it shows, in bundled order, as shown() renders them.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheBundledGroupsAndStations() throws Exception {
        RadioActivity activity = openApp();

        assertEquals("Anime Radio", activity.getSupportActionBar().getTitle().toString());
        assertEquals("J-Pop:Sakura FM,J-Pop Wave,Anison Hits, OST:OST Symphony,Game Tunes, "
                + "Stations:Tokyo Beat,Lo-Fi Otaku, ", shown(activity));
    }
}

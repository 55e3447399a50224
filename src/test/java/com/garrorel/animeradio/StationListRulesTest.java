/*
 * Works on the RadioList singleton alone, with no activity, and turns what it shows into text with
 * groups() so each assert compares the whole group and station order at once. Station ids follow
 * from the asserts: 1 Sakura FM, 2 Tokyo Beat, 4 Anison Hits, 6 Game Tunes, 7 Lo-Fi Otaku. Private
 * state is reached by reflection, and the static instance field is set to null so the next
 * getInstance makes a new list whose contents must come from what was stored.
 */
package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.PlaylistConfig;
import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.data.RadioList;
import com.garrorel.utils.FileUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

/**
 * The rules the station list rests on, as RadioList keeps them: group order, next and previous,
 * the search text, the name sort and the custom stations' ids.
 */
public class StationListRulesTest extends AppTestBase {

    @Test
    public void groupOrderWithAndWithoutStationsBeforeGroups() throws Exception {
        RadioList list = RadioList.getInstance();
        list.createOrUpdate(new RadioChannel(0, "Mine", "http://localhost/mine", null));
        // Favorites lists Sakura FM before Lo-Fi Otaku although 7 was starred first, so it keeps
        // the list order, and both leave their home groups.
        list.setChannelFavorite(7, true);
        list.setChannelFavorite(1, true);
        // A custom favorite stays in its own group only
        list.setChannelFavorite(list.getCustomChannels().get(0).id, true);
        assertEquals("My stations:Mine, Favorites:Sakura FM,Lo-Fi Otaku, J-Pop:J-Pop Wave,Anison Hits, "
                + "OST:OST Symphony,Game Tunes, Stations:Tokyo Beat, ", groups(list));

        // The option is flipped on the PlaylistConfig object the list already holds, and
        // invalidateCache is called before the groups are read again.
        Field config = RadioList.class.getDeclaredField("playlistConfig");
        config.setAccessible(true);
        ((PlaylistConfig) config.get(list)).stationsBeforeGroups = true;
        list.invalidateCache();
        assertEquals("My stations:Mine, Favorites:Sakura FM,Lo-Fi Otaku, Stations:Tokyo Beat, "
                + "J-Pop:J-Pop Wave,Anison Hits, OST:OST Symphony,Game Tunes, ", groups(list));
        // Next follows the new order: from Lo-Fi Otaku, last in Favorites, it goes to Tokyo Beat,
        // the first row of Stations.
        assertEquals("Tokyo Beat", list.getNextChannel(list.getChannel(7)).name);
    }

    @Test
    public void nextAndPreviousWrapAroundTheShownList() {
        RadioList list = RadioList.getInstance();
        assertEquals("Sakura FM", list.getCurrentChannel().name);
        assertEquals("J-Pop Wave", list.getNextChannel().name);
        // Lo-Fi Otaku is the wrap back from Sakura FM, so the no-argument getNextChannel before it
        // left the current channel where it was.
        assertEquals("Lo-Fi Otaku", list.getPrevChannel().name);
        // The walk crosses group ends: Lo-Fi Otaku wraps to the first row, Anison Hits steps into
        // OST, Tokyo Beat steps back to Game Tunes.
        assertEquals("Sakura FM", list.getNextChannel(list.getChannel(7)).name);
        assertEquals("OST Symphony", list.getNextChannel(list.getChannel(4)).name);
        assertEquals("Game Tunes", list.getPrevChannel(list.getChannel(2)).name);

        // A station the search hides stays where it is
        list.setSearchText("ku");
        // Only Sakura FM and Lo-Fi Otaku match "ku", so each is the other's next and previous;
        // from Tokyo Beat, id 2, both directions return Tokyo Beat.
        assertEquals("Sakura FM", list.getNextChannel(list.getChannel(7)).name);
        assertEquals("Lo-Fi Otaku", list.getPrevChannel(list.getChannel(1)).name);
        assertEquals("Tokyo Beat", list.getNextChannel(list.getChannel(2)).name);
        assertEquals("Tokyo Beat", list.getPrevChannel(list.getChannel(2)).name);
    }

    @Test
    public void searchTextIsTrimmedAndLowercasedAndMatchesNameOrBitrate() {
        RadioList list = RadioList.getInstance();
        list.setSearchText("  SaKu ");
        assertEquals("saku", list.getSearchText());
        assertEquals("J-Pop:Sakura FM, ", groups(list));
        // None of the seven names holds "128", so all seven come back through the bitrate match.
        list.setSearchText("128");
        assertEquals(7, list.getList().size());

        // Nothing found: no groups, and an unknown id still gives the first station
        list.setSearchText("zzz");
        assertEquals("", groups(list));
        // Sakura FM is the first of the full list; the filtered list is empty here.
        assertEquals("Sakura FM", list.getChannel(99).name);
        list.setSearchText(" ");
        assertEquals(7, list.getList().size());
    }

    @Test
    public void nameSortFollowsThePreference() {
        RadioList list = RadioList.getInstance();
        // The sort works within each group, the groups keep their order, and it shows on the next
        // getGroups with no invalidateCache call.
        Prefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_sort_by_name", true).apply();
        assertEquals("J-Pop:Anison Hits,J-Pop Wave,Sakura FM, OST:Game Tunes,OST Symphony, "
                + "Stations:Lo-Fi Otaku,Tokyo Beat, ", groups(list));
        // Sorted, Sakura FM ends J-Pop, so its next is Game Tunes, the first of sorted OST.
        assertEquals("Game Tunes", list.getNextChannel(list.getChannel(1)).name);

        Prefs.getPrefs(RuntimeEnvironment.getApplication()).edit().putBoolean("pref_sort_by_name", false).apply();
        assertEquals("J-Pop:Sakura FM,J-Pop Wave,Anison Hits, OST:OST Symphony,Game Tunes, "
                + "Stations:Tokyo Beat,Lo-Fi Otaku, ", groups(list));
    }

    @Test
    public void customStationsKeepTheirIdsAndFavoritesAcrossALoad() throws Exception {
        RadioList list = RadioList.getInstance();
        list.createOrUpdate(new RadioChannel(0, "First", "http://localhost/first", null));
        list.createOrUpdate(new RadioChannel(0, "Second", "http://localhost/second", null));
        // Custom stations are passed in with id 0 and get their id from the list; the first one's
        // is kept to compare after the reload.
        int first = list.getCustomChannels().get(0).id;
        list.setChannelFavorite(first, true);

        Field instance = RadioList.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // With the singleton cleared, getInstance below makes a new RadioList, so the id and the
        // star must come from storage.
        instance.set(null, null);
        list = RadioList.getInstance();
        assertEquals(first, list.getCustomChannels().get(0).id);
        assertTrue(list.getCustomChannels().get(0).isFavorite);
        assertFalse(list.getCustomChannels().get(1).isFavorite);

        // with the first one gone the second keeps its id, and a new one gets another
        int second = list.getCustomChannels().get(1).id;
        list.setChannelFavorite(second, true);
        list.removeChannel(list.getCustomChannels().get(0));
        instance.set(null, null);
        list = RadioList.getInstance();
        assertEquals(second, list.getCustomChannels().get(0).id);
        assertTrue(list.getCustomChannels().get(0).isFavorite);
        list.createOrUpdate(new RadioChannel(0, "Third", "http://localhost/third", null));
        assertEquals(second + 1, list.getCustomChannels().get(1).id);
    }

    @Test
    public void oldFavoritesFileMovesIntoTheTableAtStart() throws Exception {
        String file = RuntimeEnvironment.getApplication().getCacheDir() + "favorites.xml";
        FileUtils.writeFile("<favorites><favorite id=\"6\"/></favorites>", file);
        RadioList list = RadioList.getInstance();
        assertEquals(1, list.getFavorites().size());
        assertEquals("Game Tunes", list.getFavorites().get(0).name);
        assertFalse(new File(file).exists());
    }

    /**
     * Renders getGroups as "Name:station,station, " per group in shown order, for example
     * "J-Pop:Sakura FM, " after the "saku" search; no groups give an empty string.
     */
    private static String groups(RadioList list) {
        StringBuilder shown = new StringBuilder();
        for (GroupItem group : list.getGroups()) {
            shown.append(group.name).append(':');
            for (RadioChannel channel : group.channels) {
                shown.append(channel.name).append(',');
            }
            shown.append(' ');
        }
        return shown.toString();
    }
}

package com.garrorel.animeradio;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.garrorel.animeradio.base.R;
import com.garrorel.animeradio.data.GroupItem;
import com.garrorel.animeradio.data.RadioChannel;

import org.junit.Test;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsTheBundledGroupsAndStations() throws Exception {
        RadioActivity activity = openApp();

        assertEquals("Anime Radio", activity.getSupportActionBar().getTitle().toString());
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.listView)).getExpandableListAdapter();
        StringBuilder shown = new StringBuilder();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            shown.append(((GroupItem) adapter.getGroup(g)).name).append(':');
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                shown.append(((RadioChannel) adapter.getChild(g, c)).name).append(',');
            }
            shown.append(' ');
        }
        assertEquals("J-Pop:Sakura FM,J-Pop Wave,Anison Hits, OST:OST Symphony,Game Tunes, "
                + "Stations:Tokyo Beat,Lo-Fi Otaku, ", shown.toString());
    }
}

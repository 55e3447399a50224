package com.garrorel.animeradio.playlist;

import com.garrorel.animeradio.data.RadioChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stations of a playlist's text: .pls (File/Title pairs) or .m3u (#EXTINF titles and
 * URL lines). The stations come back as new custom channels, id 0.
 */
public class PlaylistParser {

    private static final Pattern PLS_ENTRY = Pattern.compile("(File|Title)(\\d+)=(.*)", Pattern.CASE_INSENSITIVE);

    /**
     * A text with a "[playlist]" section is read as .pls, any other as .m3u. A text without
     * stations gives an empty list.
     */
    public static ArrayList<RadioChannel> getRadioChannels(String playlist) {
        String[] lines = playlist.split("\\r?\\n");

        if (playlist.toLowerCase().contains("[playlist]")) {
            return getPlsChannels(lines);
        }
        return getM3uChannels(lines);
    }

    /**
     * Entries go in the order of their numbers, whatever the order of the lines. An entry without
     * a title is named by its stream. Other keys (Length, NumberOfEntries, Version) are ignored.
     */
    private static ArrayList<RadioChannel> getPlsChannels(String[] lines) {
        TreeMap<Integer, String> files = new TreeMap<>();
        Map<Integer, String> titles = new HashMap<>();

        for (String line : lines) {
            Matcher m = PLS_ENTRY.matcher(line.trim());
            if (m.matches()) {
                int number = Integer.parseInt(m.group(2));
                if (m.group(1).equalsIgnoreCase("File")) {
                    files.put(number, m.group(3).trim());
                } else {
                    titles.put(number, m.group(3).trim());
                }
            }
        }

        ArrayList<RadioChannel> channels = new ArrayList<>();
        for (Map.Entry<Integer, String> file : files.entrySet()) {
            String title = titles.get(file.getKey());
            if (title == null || title.isEmpty()) {
                title = file.getValue();
            }
            channels.add(new RadioChannel(0, title, file.getValue(), null));
        }
        return channels;
    }

    /**
     * Each URL line is a station, named by the #EXTINF line before it (the text after its comma),
     * or by its URL when there is none.
     */
    private static ArrayList<RadioChannel> getM3uChannels(String[] lines) {
        ArrayList<RadioChannel> channels = new ArrayList<>();
        String title = null;

        for (String line : lines) {
            line = line.trim();
            if (line.toUpperCase().startsWith("#EXTINF")) {
                int comma = line.indexOf(',');
                title = comma >= 0 ? line.substring(comma + 1).trim() : null;
            } else if (!line.startsWith("#") && line.contains("://")) {
                channels.add(new RadioChannel(0, title == null || title.isEmpty() ? line : title, line, null));
                title = null;
            }
        }
        return channels;
    }
}

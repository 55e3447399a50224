/*
 * Reads a playlist from a file or content Uri into text and hands it to PlaylistParser to build a
 * list of radio channels.
 */
package com.garrorel.utils;

import android.content.Context;
import android.net.Uri;

import com.garrorel.animeradio.data.RadioChannel;
import com.garrorel.animeradio.playlist.PlaylistParser;

import java.io.InputStream;
import java.util.ArrayList;

public class PlaylistFileProcessor {

    public static ArrayList<RadioChannel> loadPlaylistUri(Context context, Uri uri) {
        try {
            String playlist;

            // Schemes are matched with contains, not equals. Any other scheme gives the parser an
            // empty string.
            if (uri.getScheme().contains("file")) {
                String path = uri.getSchemeSpecificPart();
                playlist = FileUtils.readFile(path);
            }
            else if (uri.getScheme().contains("content")) {
                InputStream istrm = context.getContentResolver().openInputStream(uri);
                playlist = FileUtils.readFile(istrm);
            }
            else
                playlist = "";

            return PlaylistParser.getRadioChannels(playlist);
        }
        catch (Exception e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

}

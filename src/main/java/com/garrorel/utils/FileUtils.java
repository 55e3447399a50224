package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;

/**
 * Text files in UTF-8, and the app's assets.
 */
public class FileUtils {

    private static final String ASSETS_PREFIX = "assets://";

    public static boolean checkFile(String path) {
        return new File(path).exists();
    }

    public static void deleteFile(String path) {
        new File(path).delete();
    }

    public static String readFile(String path) throws IOException {
        return readFile(new FileInputStream(path));
    }

    /**
     * Reads the stream to its end and closes it.
     */
    public static String readFile(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Replaces the file's content with text.
     */
    public static void writeFile(String text, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * The caller reads and closes the reader, e.g. Gson.fromJson(reader, cls).
     */
    public static Reader readerAssetTextFile(Context context, String fileName) throws IOException {
        return new InputStreamReader(context.getAssets().open(fileName), "UTF-8");
    }

    /**
     * path is an asset's name, with or without the image loader's "assets://" scheme. Returns null
     * when the asset can't be read or decoded.
     */
    public static Bitmap loadImageFromAssets(Context context, String path, BitmapFactory.Options options) {
        try (InputStream in = context.getAssets().open(path.replace(ASSETS_PREFIX, ""))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

}

package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Box blur: every pixel becomes the mean of the (2 * radius + 1) pixels around it, first along
 * the rows, then along the columns.
 */
public class BlurImageProcessor {

    /**
     * Returns a blurred copy; the given bitmap stays as it is. Edge pixels repeat beyond the
     * border.
     */
    public static Bitmap fastblur(Context context, Bitmap sentBitmap, int radius) {
        // No picture, no blur: the widget asks with the artwork it may not have found.
        if (sentBitmap == null)
            return null;
        Bitmap bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        int[] turned = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        // Each pass blurs the rows and writes them as columns, so the second pass blurs the
        // original columns and turns the picture back.
        blurRows(pixels, turned, w, h, radius);
        blurRows(turned, pixels, h, w, radius);

        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }

    private static void blurRows(int[] src, int[] dst, int w, int h, int radius) {
        int div = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int a = 0, r = 0, g = 0, b = 0;
            for (int i = -radius; i <= radius; i++) {
                int p = src[row + Math.min(Math.max(i, 0), w - 1)];
                a += p >>> 24;
                r += (p >> 16) & 0xff;
                g += (p >> 8) & 0xff;
                b += p & 0xff;
            }
            for (int x = 0; x < w; x++) {
                dst[x * h + y] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
                // Slide the window one pixel: the next pixel comes in, the first one goes out
                int in = src[row + Math.min(x + radius + 1, w - 1)];
                int out = src[row + Math.max(x - radius, 0)];
                a += (in >>> 24) - (out >>> 24);
                r += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

}

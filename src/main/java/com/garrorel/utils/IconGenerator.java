package com.garrorel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Draws a channel's icon: its text centred on its background colour.
 */
public class IconGenerator {

    /**
     * Used when the asked size is 0, as for an image view that has not been laid out yet.
     */
    private static final int DEFAULT_SIZE = 300;

    /**
     * A square bitmap of size pixels. The text is 40% of the size high and shrinks to fit 80% of
     * the width. The picture depends on text, colours and size only, so id doesn't change it
     * (AppUtils caches icons by text and size).
     */
    public static Bitmap generateIcon(String text, int textColor, int bgColor, int size, int id) {
        if (size <= 0)
            size = DEFAULT_SIZE;

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(size * 0.4f);
        float textWidth = paint.measureText(text);
        if (textWidth > size * 0.8f)
            paint.setTextSize(paint.getTextSize() * size * 0.8f / textWidth);

        // The baseline goes below the centre by half the text's height, which centres it vertically
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(text, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2f, paint);
        return bitmap;
    }

}

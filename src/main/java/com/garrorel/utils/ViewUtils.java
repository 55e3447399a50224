package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public class ViewUtils {

    /**
     * Paints the drawable's shape in color. mutate() keeps other users of the same resource
     * untouched.
     */
    public static Drawable colorizeDrawable(Drawable drawable, int color) {
        Drawable colorized = drawable.mutate();
        colorized.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return colorized;
    }

    /**
     * Draws a (vector) drawable resource into a bitmap of its intrinsic size, e.g. for
     * RemoteViews.setImageViewBitmap.
     */
    public static Bitmap vectorToBitmap(Context context, int drawableId) {
        Drawable drawable = AppCompatResources.getDrawable(context, drawableId);
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

}

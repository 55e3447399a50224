package com.garrorel.utils;

import android.widget.RemoteViews;

/**
 * View setters that RemoteViews has no own method for, sent as remote method calls by name.
 */
public class RemoteViewsUtils {

    // ImageView.setColorFilter(int): tints the image with color
    public static void setImageTint(RemoteViews views, int viewId, int color) {
        views.setInt(viewId, "setColorFilter", color);
    }

    // ImageView.setMaxWidth(int), in pixels; it works together with adjustViewBounds
    public static void setImageViewMaxWidth(RemoteViews views, int viewId, int maxWidth) {
        views.setInt(viewId, "setMaxWidth", maxWidth);
    }

    // ImageView.setMaxHeight(int), in pixels; it works together with adjustViewBounds
    public static void setImageViewMaxHeight(RemoteViews views, int viewId, int maxHeight) {
        views.setInt(viewId, "setMaxHeight", maxHeight);
    }

    // TextView.setSingleLine(boolean)
    public static void setSingleLine(RemoteViews views, int viewId, boolean singleLine) {
        views.setBoolean(viewId, "setSingleLine", singleLine);
    }

}

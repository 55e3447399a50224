/*
 * Caches blurred bitmaps and shows circular images in ImageViews through the shared ImageLoader
 * and the display options held by MyApp. Both updateImageView overloads record the last item ID
 * and selection state as view tags. The URL overload reads those tags on its next call to decide
 * whether to redraw, and whether to animate, so a recycled view only animates when it switches to
 * a different item.
 */
package com.garrorel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garrorel.animeradio.MyApp;
import com.garrorel.animeradio.base.R;
import com.nostra13.universalimageloader.core.ImageLoader;

public class ImageViewUtils {

    private static final String TAG = "ImageViewUtils";

    public static Bitmap getBlurredImage(Context context, Bitmap bitmap, String imageUrl) {
        // The blurred copy lives in the loader's memory cache under the URL plus "_blurred", next
        // to the plain image.
        Bitmap bitmapBlurred = ImageLoader.getInstance().getMemoryCache().get(imageUrl + "_blurred");
        if (bitmapBlurred == null) {
            bitmapBlurred = BlurImageProcessor.fastblur(context, bitmap, 10);
            // A null blur result is not cached, so the next call tries to blur again and the
            // method returns null.
            if (bitmapBlurred != null){
                ImageLoader.getInstance().getMemoryCache().put(imageUrl + "_blurred", bitmapBlurred);
            }
        }
        return bitmapBlurred;
    }

    public static void updateImageView(ImageView imageView, String imageUrl, int ID, boolean selected) {

        if (imageView.getTag(R.id.tagID) != null) {
            int tagID = (int) imageView.getTag(R.id.tagID);
            // Both tags are always written together below, so a non-null ID tag implies a selected
            // tag is present.
            boolean tagSelected = (boolean) imageView.getTag(R.id.tagSelected);

            // Same item with a new selection redraws without animation; same item and same
            // selection draws nothing.
            if (ID == tagID && selected != tagSelected) {
                ImageLoader.getInstance().displayImage(imageUrl, imageView,
                        selected ? MyApp.getContext().circleSelectedDisplayOptionsNoAnim : MyApp.getContext().circleDisplayOptionsNoAnim);
            }
            else if (ID != tagID) {
                ImageLoader.getInstance().displayImage(imageUrl, imageView,
                        selected ? MyApp.getContext().circleSelectedDisplayOptions : MyApp.getContext().circleDisplayOptions);
            }
        }
        else {
            ImageLoader.getInstance().displayImage(imageUrl, imageView,
                    selected ? MyApp.getContext().circleSelectedDisplayOptions : MyApp.getContext().circleDisplayOptions);
        }

        imageView.setTag(R.id.tagID, ID);
        imageView.setTag(R.id.tagSelected, selected);
    }

    /**
     * Draws a ready bitmap directly, but still sets the tags so a later URL call for this ID skips
     * the animated redraw.
     */
    public static void updateImageView(ImageView imageView, Bitmap bitmap, int ID, boolean selected) {

        MyApp.getContext().circleImageDisplayer.display(bitmap, imageView, selected, false);

        imageView.setTag(R.id.tagID, ID);
        imageView.setTag(R.id.tagSelected, selected);
    }

}

package open.menthal.view.helpers;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Scales app icons to the platform's app icon size, keeping their aspect ratio.
 */
public class IconResizer {

    public Drawable createIconThumbnail(Drawable icon, Resources resources) {
        int size = resources.getDimensionPixelSize(android.R.dimen.app_icon_size);
        int width = icon.getIntrinsicWidth();
        int height = icon.getIntrinsicHeight();
        // Drawables without an intrinsic size (e.g. plain colours) fill the whole square.
        if (width <= 0 || height <= 0) {
            width = size;
            height = size;
        }
        float scale = Math.min((float) size / width, (float) size / height);
        int w = Math.round(width * scale);
        int h = Math.round(height * scale);

        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int left = (size - w) / 2;
        int top = (size - h) / 2;
        icon.setBounds(left, top, left + w, top + h);
        icon.draw(canvas);
        return new BitmapDrawable(resources, bitmap);
    }
}

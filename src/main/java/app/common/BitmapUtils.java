/*
 * Turns a drawable resource into a bitmap. It tries a direct decode first and falls back to
 * drawing the drawable onto a new canvas.
 */
package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class BitmapUtils {
    private BitmapUtils() {
    }

    /** The image resource as a bitmap (a drawable of another kind is drawn at its own size). */
    public static Bitmap loadBitmap(Context context, int resId) {
        // decodeResource returns null for a resource it can't decode as an image, such as a vector
        // or shape drawable, and that case goes to the fallback.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        if (bitmap != null) {
            return bitmap;
        }
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // A drawable with no intrinsic size reports -1, and clamping to 1 keeps createBitmap from
        // getting a size that isn't positive; a plain color drawable, for example, comes out as
        // 1x1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}

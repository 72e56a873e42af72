package app.gun;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads a guide picture (a resource id) into a banner page.
 */
public class BannerImageLoader {
    public void displayImage(Context context, Object image, ImageView view) {
        Glide.with(context).load(image).into(view);
    }
}

package app.gun;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    /**
     * 获取对应颜色statusBarColor
     * @param color Color
     * @param colorAlpha Alpha
     * @return int
     */
    private static int blendColor(int color, int colorAlpha) {
        // colorAlpha darkens toward black: 0 keeps the color, and 255 gives black. Red 200 with
        // colorAlpha 51 gives 200 * 0.8 = 160.
        float alpha = 1.0F - colorAlpha / 255.0F;
        int red = (int) ((color >> 16 & 255) * alpha + 0.5D);
        int green = (int) ((color >> 8 & 255) * alpha + 0.5D);
        int blue = (int) ((color & 255) * alpha + 0.5D);
        // The result is always fully opaque.
        return 0xff000000 | red << 16 | green << 8 | blue;
    }

    /**
     * statusBarColor + 透明度alpha = 新颜色newColor 新颜色newColor作为statusBarFlags的颜色
     * 此方法会修改color
     * @param activity activity
     * @param color Color
     * @param alpha Alpha
     */
    public static void setStatusBarColor2(Activity activity, int color, int alpha) {
        Window window = activity.getWindow();
        // setStatusBarColor only takes effect with this flag set and the translucent flag cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(blendColor(color, alpha));
    }
}

/*
 * Draws a pointer image in a small overlay that ignores touches and sits at coordinates supplied
 * by the caller. moveWindowView is the entry point: it sets the position, swaps the image when the
 * pointer type changes, then adds the window on first use or updates its layout. The visible flag
 * records whether the window is added. hidePointer removes the window and clears the flag, so the
 * next move adds it again.
 */
package app.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;

import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

public class VirtualMouseWindow {
    private WindowManager.LayoutParams layoutParams;
    private ImageView pointerImage;
    /**
     * True after moveWindowView has added the window and false after hidePointer; it chooses
     * between addView and updateViewLayout.
     */
    private boolean visible = false;
    /**
     * Last type passed to moveWindowView; it starts at 0, so the first call with any nonzero type
     * goes through the image check.
     */
    private int pointerType = 0;
    private WindowManager windowManager;

    public VirtualMouseWindow(Context context){
        windowManager = (WindowManager) context.getSystemService(
            Context.WINDOW_SERVICE);
        initLayout(context);
    }

    private void initLayout(Context context){
        Logger.log("VMouseManager", "initLayout.");

        pointerImage = new ImageView(context);
        pointerImage.setImageResource(R.mipmap.virtual_pointer);

        layoutParams = new WindowManager.LayoutParams();
        int sdkInt = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(layoutParams);
        if (sdkInt >= 28) {
            WindowLayoutUtils.setCutoutMode(layoutParams,
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (sdkInt >= 26) {
            layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        layoutParams.format = PixelFormat.RGBA_8888;
        // The pointer is neither touchable nor focusable, so touches and keys pass to the windows
        // below it; FLAG_LAYOUT_NO_LIMITS lets it be placed partly off screen.
        layoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        layoutParams.alpha = 0.8f;
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }
    /**
     * Only moveWindowView calls this, after setting layoutParams, so the window appears already at
     * the requested point.
     */
    private void show(){
        Logger.log("VMouseManager", "show");
        try {
            windowManager.addView(pointerImage, layoutParams);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public void hidePointer(){
        Logger.log("VMouseManager", "hidePointer");
        // The visible check stops removeView from being called on an unattached view; visible is
        // cleared even if removeView threw.
        if (visible) {
            try {
                windowManager.removeView(pointerImage);
            }catch (Exception e){
                e.printStackTrace();
            }
            visible = false;
        }
    }
    public void moveWindowView(int type, int x, int y){
        Logger.log("VMouseManager", "moveWindowView: type = " + type + ", x = " + x + ", y = " + y);
        // x is shifted right by 5 pixels; for example, moveWindowView(5, 100, 200) puts the window
        // origin at 105, 200.
        layoutParams.x = x + 5;
        layoutParams.y = y;
        if (pointerType != type) {
            // Type 4 shows virtual_pointer and type 5 shows lol_mouse; any other type updates
            // pointerType but keeps the current image.
            if (type == 4) {
                pointerImage.setImageResource(R.mipmap.virtual_pointer);
            } else if (type == 5) {
                pointerImage.setImageResource(R.mipmap.lol_mouse);
            }
            pointerType = type;
        }

        if (!visible) {
            show();
            visible = true;
        } else {
            try{
                windowManager.updateViewLayout(pointerImage, layoutParams);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}

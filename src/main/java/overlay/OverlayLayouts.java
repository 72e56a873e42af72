/*
 * Builds and hands out layout parameters for the overlay: shared RelativeLayout slots for 90x90
 * key icons placed to the right of the screen centre, and WindowManager parameters for floating
 * overlay windows. Each slot is a single static object, so its layout method rewrites the same
 * instance that its getter returns, and any caller already holding it sees the new values. Slot
 * and some window sizes read AppConfig.screenWidth and screenHeight at call time, taking the
 * larger side as horizontal and the smaller as vertical, so those fields should be set before
 * layout runs. Window getters build their parameters on the first call and return the cached
 * instance afterwards. applyBounds then lets a stored "left,top,width,height" string override a
 * slot, and applyLayoutParams pushes the result onto a view.
 */
package overlay;

import android.graphics.PixelFormat;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.pelriren.geekgamer.application.GeekGamer;

import app.overlay.WindowLayoutUtils;

import config.AppConfig;

public class OverlayLayouts {

    /** 最上方的按键图标槽位 */
    public static final RelativeLayout.LayoutParams topNearSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 中间的按键图标槽位 */
    public static final RelativeLayout.LayoutParams midNearSlot = new RelativeLayout.LayoutParams(90, 90);

    /** 上方近处的按键图标槽位 */
    private static final RelativeLayout.LayoutParams upperNearSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 上方中等距离的按键图标槽位 */
    private static final RelativeLayout.LayoutParams upperMidSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 上方远处的按键图标槽位 */
    private static final RelativeLayout.LayoutParams upperFarSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 下方近处的按键图标槽位 */
    private static final RelativeLayout.LayoutParams lowerNearSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 下方中等距离的按键图标槽位 */
    private static final RelativeLayout.LayoutParams lowerMidSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 下方远处的按键图标槽位 */
    private static final RelativeLayout.LayoutParams lowerFarSlot = new RelativeLayout.LayoutParams(90, 90);
    /** 预留槽位（未使用） */
    private static final RelativeLayout.LayoutParams spareSlotA = new RelativeLayout.LayoutParams(90, 90);
    private static final RelativeLayout.LayoutParams spareSlotB = new RelativeLayout.LayoutParams(90, 90);

    /**
     * Getters return the live shared instance without recalculating, so before the matching
     * layoutXxx call the margins are still zero.
     */
    public static RelativeLayout.LayoutParams getUpperFarSlot() {
        return upperFarSlot;
    }

    public static RelativeLayout.LayoutParams getLowerFarSlot() {
        return lowerFarSlot;
    }

    public static RelativeLayout.LayoutParams getUpperMidSlot() {
        return upperMidSlot;
    }

    public static RelativeLayout.LayoutParams getLowerMidSlot() {
        return lowerMidSlot;
    }

    public static RelativeLayout.LayoutParams getUpperNearSlot() {
        return upperNearSlot;
    }

    public static RelativeLayout.LayoutParams getLowerNearSlot() {
        return lowerNearSlot;
    }

    public static RelativeLayout.LayoutParams getTopNearSlot() {
        return topNearSlot;
    }

    public static RelativeLayout.LayoutParams getMidNearSlot() {
        return midNearSlot;
    }

    /**
     * 应用边界参数，格式为 "left,top,width,height"，只应用大于 0 的值
     */
    public static RelativeLayout.LayoutParams applyBounds(RelativeLayout.LayoutParams lParam, String boundsStr) {
        // A null params object is returned as null, so callers must still handle null themselves.
        if (lParam == null) {
            return lParam;
        }
        // A null or empty string leaves every field unchanged and returns the params as they were.
        if (!TextUtils.isEmpty(boundsStr)) {
            try {
                // The four parts are applied in order, and a value of zero or less keeps the
                // existing field; for example "120,0,-1,80" sets leftMargin 120 and height 80 and
                // keeps topMargin and width.
                String[] parts = boundsStr.split(",");
                int iTemp = Integer.parseInt(parts[0]);
                if (iTemp > 0) {
                    lParam.leftMargin = iTemp;
                }
                iTemp = Integer.parseInt(parts[1]);
                if (iTemp > 0) {
                    lParam.topMargin = iTemp;
                }
                iTemp = Integer.parseInt(parts[2]);
                if (iTemp > 0) {
                    lParam.width = iTemp;
                }
                iTemp = Integer.parseInt(parts[3]);
                if (iTemp > 0) {
                    lParam.height = iTemp;
                }
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException ignore) {
                ignore.printStackTrace();

            }
        }
        // The same object that was passed in is returned, now mutated.
        return lParam;
    }

    /**
     * 安全设置视图的 LayoutParams
     */
    public static void applyLayoutParams(View view, RelativeLayout.LayoutParams lParam) {
        // The params are attached first, so the parent lays the view out with these margins on its
        // next layout pass.
        view.setLayoutParams(lParam);

        // 位置与参数不一致时才同步 X/Y
        if (view.getX() != lParam.leftMargin || view.getY() != lParam.topMargin) {
            // Both coordinates must be non-zero for the move to happen, so a view at x 0 and y 300
            // also keeps its position.
            if (view.getX() != 0 && view.getY() != 0) {// 安全性检查：如果当前位置为 0（未初始化），保持原位置
                view.setX(lParam.leftMargin);
                view.setY(lParam.topMargin);
            }
        }
    }

    /**
     * 最远上部插槽
     */
    public static RelativeLayout.LayoutParams layoutUpperFarSlot() {
        // Worked example on a 2400x1080 screen: max 2400 and min 1080 give leftMargin 1200+360 =
        // 1560 and topMargin 540-180-20 = 340. Halves use integer division.
        int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xFar = (maxWinSize / 2) + 360;
        upperFarSlot.leftMargin = xFar;
        upperFarSlot.topMargin = (minWinSize / 2) - 180 - 20;
        // The size is reset to 90 on every call, which replaces any width or height applied
        // earlier through applyBounds.
        upperFarSlot.width = 90; // 设计尺寸
        upperFarSlot.height = 90;
        return upperFarSlot;
    }

    /**
     * 最远下部插槽
     */
    public static RelativeLayout.LayoutParams layoutLowerFarSlot() {
        // On the same 2400x1080 screen, topMargin is 540+90+20 = 650, in the same column as the
        // upper far slot at x 1560.
        final int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xFar = (maxWinSize / 2) + 360;
        lowerFarSlot.leftMargin = xFar;
        lowerFarSlot.topMargin = (minWinSize / 2) + 90 + 20;
        lowerFarSlot.width = 90; // 设计尺寸
        lowerFarSlot.height = 90;
        return lowerFarSlot;
    }

    /**
     * 中等距离上部插槽
     */
    public static RelativeLayout.LayoutParams layoutUpperMidSlot() {
        // The middle column sits 180 right of centre, giving x 1380 on a 2400-wide screen, with
        // the same top row (340 on 1080) as the upper far slot.
        int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xFar = (maxWinSize / 2) + 180;
        upperMidSlot.leftMargin = xFar;
        upperMidSlot.topMargin = (minWinSize / 2) - 180 - 20;
        upperMidSlot.width = 90; // 设计尺寸
        upperMidSlot.height = 90;
        return upperMidSlot;
    }

    /**
     * 中等距离下部插槽
     */
    public static RelativeLayout.LayoutParams layoutLowerMidSlot() {
        // On a 2400x1080 screen this gives x 1380 and y 650, under the upper mid slot.
        final int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xFar = (maxWinSize / 2) + 180;
        lowerMidSlot.leftMargin = xFar;
        lowerMidSlot.topMargin = (minWinSize / 2) + 90 + 20;
        lowerMidSlot.width = 90; // 设计尺寸
        lowerMidSlot.height = 90;
        return lowerMidSlot;
    }

    /**
     * 最近上部插槽
     */
    public static RelativeLayout.LayoutParams layoutUpperNearSlot() {
        // The near column is 90 right of centre, giving x 1290 on a 2400-wide screen. When both
        // screen fields are still zero, the top margin becomes -200.
        int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xFar = (maxWinSize / 2) + 90;
        upperNearSlot.leftMargin = xFar;
        upperNearSlot.topMargin = (minWinSize / 2) - 180 - 20;
        upperNearSlot.width = 90; // 设计尺寸
        upperNearSlot.height = 90;
        return upperNearSlot;
    }

    /**
     * 最近下部插槽
     */
    public static RelativeLayout.LayoutParams layoutLowerNearSlot() {
        // On a 2400x1080 screen this gives x 1290 and y 650, so near, mid and far columns are 90,
        // 180 and 360 right of centre.
        final int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xFar = (maxWinSize / 2) + 90;
        lowerNearSlot.leftMargin = xFar;
        lowerNearSlot.topMargin = (minWinSize / 2) + 90 + 20;
        lowerNearSlot.width = 90; // 设计尺寸
        lowerNearSlot.height = 90;
        return lowerNearSlot;
    }

    /**
     * 顶部插槽
     */
    public static RelativeLayout.LayoutParams layoutTopNearSlot() {
        // This slot is in the near column and one row above the upper slots: 540-270-20 = 250 on a
        // 1080-high screen, 90 above the upper row at 340.
        final int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xMid = (maxWinSize / 2) + 90;
        topNearSlot.leftMargin = xMid;
        topNearSlot.topMargin = (minWinSize / 2) - 270 - 20;
        topNearSlot.width = 90;
        topNearSlot.height = 90;
        return topNearSlot;
    }

    /**
     * 中距离插槽
     */
    public static RelativeLayout.LayoutParams layoutMidNearSlot() {
        // On a 1080-high screen the top margin is 540+20 = 560, between the upper row (340) and
        // the lower row (650).
        final int minWinSize = Math.min(AppConfig.screenWidth, AppConfig.screenHeight);//较小的长宽
        final int maxWinSize = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//较大的长宽
        final int xMid = (maxWinSize / 2) + 90;
        midNearSlot.leftMargin = xMid;
        midNearSlot.topMargin = (minWinSize / 2) + 20;
        midNearSlot.width = 90;
        midNearSlot.height = 90;
        return midNearSlot;
    }

    /** 底部左侧半透明悬浮窗 */
    public static WindowManager.LayoutParams bottomLeftBubbleParams = null;

    public static WindowManager.LayoutParams centerDialogParams = null;
    public static WindowManager.LayoutParams topLeftBubbleParams = null;

    public static WindowManager.LayoutParams overlayMaskParams = null;//蒙版
    public static WindowManager.LayoutParams sidePanelParams = null;//左侧面板
    public static WindowManager.LayoutParams fullScreenParams = null;//全屏
    public static WindowManager.LayoutParams topCenterParams = null;//顶部居中
    public static WindowManager.LayoutParams centerPanelParams = null;//居中内容面板


    /** 获取全屏窗口的 LayoutParams */
    public static WindowManager.LayoutParams getFullScreenParams() {
        // The first call builds and caches the params; later calls return the same object
        // unchanged, even if the screen size has changed since.
        if (fullScreenParams != null) {
            return fullScreenParams;
        }
        fullScreenParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        // The notch flag is added before the cutout mode is set; the cutout mode value 1 is passed
        // to the helper only on API 28 and above.
        GeekGamer.addNotchFlag(fullScreenParams);// 添加刘海屏标记
        if (sdkVer >= Build.VERSION_CODES.P) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(fullScreenParams, 1);
        }
        // From API 26 (O) apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // releases fall back to TYPE_SYSTEM_ERROR.
        if (sdkVer >= Build.VERSION_CODES.O) {
            fullScreenParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            fullScreenParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        // RGBA_8888 gives the window an alpha channel, so transparent areas of its content show
        // what lies beneath.
        fullScreenParams.format = PixelFormat.RGBA_8888;
        // FLAG_HARDWARE_ACCELERATED - 硬件加速
        // FLAG_NOT_FOCUSABLE - 窗口不获得焦点
        fullScreenParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置为全屏尺寸
        fullScreenParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        fullScreenParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        return fullScreenParams;
    }

    /** 获取左侧面板的 LayoutParams */
    public static WindowManager.LayoutParams getSidePanelParams() {
        if (sidePanelParams != null) {
            return sidePanelParams;
        }
        sidePanelParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(sidePanelParams);// 添加刘海屏标记
        // The raw values 28 and 26 are the same API levels as P and O in the other getters.
        if (sdkVer >= 28) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(sidePanelParams, 1);
        }
        if (sdkVer >= 26) {
            sidePanelParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;//窗类型
        } else {
            sidePanelParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;//窗类型
        }
        sidePanelParams.format = PixelFormat.RGBA_8888;
        sidePanelParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置对齐方式：左上角
        sidePanelParams.gravity = Gravity.LEFT | Gravity.TOP;
        // The larger side is used as the width, so the result does not depend on the current
        // orientation.
        int maxWidth = Math.max(AppConfig.screenWidth, AppConfig.screenHeight);//设备可视宽度
        // 设置宽度为屏幕的60%
        double width = maxWidth * 0.6;
        // 设置窗口位置和尺寸
        sidePanelParams.x = 100;
        sidePanelParams.y = 0;
        sidePanelParams.width = (int) width;
        // The height follows the panel's content, so only the width depends on the screen.
        sidePanelParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return sidePanelParams;
    }

    /** 获取居中对话框的 LayoutParams */
    public static WindowManager.LayoutParams getCenterDialogParams() {
        if (centerDialogParams != null) {
            return centerDialogParams;
        }
        centerDialogParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer >= 28) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(centerDialogParams, 1);
        }
        if (sdkVer >= 26) {
            centerDialogParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            centerDialogParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        centerDialogParams.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind it.
        // FLAG_WATCH_OUTSIDE_TOUCH still reports them to the dialog as ACTION_OUTSIDE events, and
        // FLAG_LAYOUT_IN_SCREEN positions it against the whole screen.
        centerDialogParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        centerDialogParams.gravity = Gravity.CENTER;
        centerDialogParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        final int minWinSize = Math.min(AppConfig.screenHeight, AppConfig.screenWidth);//较小者
        // The height is four fifths of the smaller side, e.g. 1080*4/5 = 864. The width follows
        // the content.
        centerDialogParams.height = (minWinSize*4)/5;
        return centerDialogParams;
    }

    /** 获取左上方悬浮窗的 LayoutParams */
    public static WindowManager.LayoutParams getTopLeftBubbleParams() {
        if (topLeftBubbleParams != null) {
            return topLeftBubbleParams;
        }
        topLeftBubbleParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer >= 28) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(topLeftBubbleParams, 1);
        }
        if (sdkVer >= 26) {
            topLeftBubbleParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            topLeftBubbleParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        topLeftBubbleParams.format = PixelFormat.RGBA_8888;
        // Only FLAG_NOT_FOCUSABLE is set here, so this window is touchable and does not request
        // hardware acceleration.
        topLeftBubbleParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        topLeftBubbleParams.gravity = Gravity.LEFT | Gravity.TOP;
        // 设置窗口位置：屏幕尺寸未知时使用默认值
        int x = 500; // 较大边的 1/5
        int y = 220;  // 较小边的 1/8
        int maxSize = Math.max(AppConfig.screenHeight, AppConfig.screenWidth);
        int minSize = Math.min(AppConfig.screenHeight, AppConfig.screenWidth);
        // On a 2400x1080 screen this gives x 480 and y 135. The 500 and 220 defaults are used only
        // while the matching screen value is zero.
        if (maxSize > 0) {
            x = maxSize / 5;
        }
        if (minSize > 0) {
            y = minSize / 8;
        }
        topLeftBubbleParams.x = x;
        topLeftBubbleParams.y = y;
        topLeftBubbleParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        topLeftBubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return topLeftBubbleParams;
    }

    /** 窗口 - 顶部居中 - LayoutParams */
    public static WindowManager.LayoutParams getTopCenterParams() {
        if (topCenterParams != null) {
            return topCenterParams;
        }
        topCenterParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(topCenterParams);// 添加刘海屏标记
        if (sdkVer >= 28) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(topCenterParams, 1);
        }
        if (sdkVer >= 26) {
            topCenterParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            topCenterParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        topCenterParams.format = PixelFormat.RGBA_8888;
        topCenterParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 设置位置：顶部居中
        topCenterParams.gravity = Gravity.TOP | Gravity.CENTER;
        topCenterParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        topCenterParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return topCenterParams;
    }

    /** 窗口 - 蒙版 */
    public static WindowManager.LayoutParams getOverlayMaskParams() {
        if (overlayMaskParams != null) {
            return overlayMaskParams;
        }
        overlayMaskParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(overlayMaskParams);// 添加刘海屏标记
        if (sdkVer >= 28) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(overlayMaskParams, 1);
        }
        if (sdkVer >= 26) {
            overlayMaskParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            overlayMaskParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        overlayMaskParams.format = PixelFormat.RGBA_8888;
        // 蒙版不获得焦点，也不接收触摸事件
        overlayMaskParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // The window alpha scales the whole window, including its content, on top of any
        // transparency in the views.
        overlayMaskParams.alpha = 0.80f;
        overlayMaskParams.gravity = Gravity.CENTER;//居中
        overlayMaskParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        overlayMaskParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        return overlayMaskParams;
    }

    /** 窗口 - 居中内容面板 <br>
     * 与 centerDialogParams 类似，但高度随内容变化 */
    public static WindowManager.LayoutParams getCenterPanelParams() {
        if (centerPanelParams != null) {
            return centerPanelParams;
        }
        centerPanelParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(centerPanelParams);// 添加刘海屏标记
        if (sdkVer >= 28) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(centerPanelParams, 1);
        }
        if (sdkVer >= 26) {
            centerPanelParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            centerPanelParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        centerPanelParams.format = PixelFormat.RGBA_8888;
        // The flags and gravity match getCenterDialogParams, but both dimensions wrap the content
        // instead of using a screen-derived height.
        centerPanelParams.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // 位置在中心
        centerPanelParams.gravity = Gravity.CENTER;
        centerPanelParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        centerPanelParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        return centerPanelParams;
    }

    /**
     * 获得窗口 - 底部左侧半透明悬浮窗
     */
    public static WindowManager.LayoutParams getBottomLeftBubbleParams() {
        if (bottomLeftBubbleParams != null) {
            return bottomLeftBubbleParams;
        }
        bottomLeftBubbleParams = new WindowManager.LayoutParams();
        final int sdkVer = Build.VERSION.SDK_INT;
        if (sdkVer >= Build.VERSION_CODES.P) {// 支持全面屏显示
            WindowLayoutUtils.setCutoutMode(bottomLeftBubbleParams, 1);
        }
        if (sdkVer >= Build.VERSION_CODES.O) {
            bottomLeftBubbleParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            bottomLeftBubbleParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        bottomLeftBubbleParams.format = PixelFormat.RGBA_8888;//设置窗口的格式，这里设置为RGBA_8888类型
        // 设置窗口的标志：不获得焦点、不接收触摸事件
        bottomLeftBubbleParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        bottomLeftBubbleParams.alpha = 0.8f;// 设置窗口的透明度为80%
        // 设置窗口的对齐方式，这里设置为左下角
        bottomLeftBubbleParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
        bottomLeftBubbleParams.x = 150;
        bottomLeftBubbleParams.y = 30;
        // 设置窗口的宽度和高度为WRAP_CONTENT
        bottomLeftBubbleParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        bottomLeftBubbleParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        return bottomLeftBubbleParams;
    }

}

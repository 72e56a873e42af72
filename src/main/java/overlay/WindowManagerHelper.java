/*
 * Wraps WindowManager add, update and remove calls so that failures are printed instead of thrown,
 * and resizes two registered weapon indicator views. setWeaponView must register both weapon views
 * before setIdentifyRectSize runs, because it compares the dragged view's id with both. When one
 * weapon icon is scaled, the other weapon's layout params are fetched and the scaled icon is
 * pushed left so that it stops overlapping the other.
 */
package overlay;

import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.Logger;

import config.AppConfig;

public class WindowManagerHelper {
    // 成员变量
    private static TextView weapon1View;
    private static TextView weapon2View;
    private static View selectedView = null;
    private static RelativeLayout.LayoutParams selectedParams = null;

    /** 判断两个矩形区域是否重叠（均使用第一个参数的宽高） */
    public static boolean rectsOverlap(RelativeLayout.LayoutParams params1, RelativeLayout.LayoutParams params2) {
        // The comparisons are strict, so edges that just touch count as overlap: a 90-wide rect at
        // left 100 and another at left 190 returns true.
        if (params1.leftMargin < params2.leftMargin) {
            if (params1.leftMargin + params1.width < params2.leftMargin) {
                return false;
            }
        } else if (params2.leftMargin + params1.width < params1.leftMargin) {
            return false;
        }
        if (params1.topMargin < params2.topMargin) {
            if (params1.topMargin + params1.height < params2.topMargin) {
                return false;
            }
        } else if (params2.topMargin + params1.height < params1.topMargin) {
            return false;
        }
        return true;
    }

    /**
     * 安全添加视图，捕获并打印异常
     */
    public static void addViewSafely(WindowManager wm, View view, ViewGroup.LayoutParams params) {
        // A failure, such as adding a view that is already attached, is only printed, so the
        // caller cannot tell whether the view was added.
        try {
            wm.addView(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安全移除视图，捕获并打印异常
     */
    public static void removeViewSafely(WindowManager wm, View view) {
        // Removing a view that is not attached is likewise printed and ignored.
        try {
            wm.removeView(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改模拟器按键图标矩形框大小
     */
    public static void setIdentifyRectSize(TextView view, RelativeLayout.LayoutParams param, int progress,
                                           int width, int height) {
        // Progress scales the size linearly with integer division: for a base width of 90,
        // progress 100 gives 180 and progress 25 gives 45.
        int height2 = height * progress / 50;//进度为50时为原始尺寸
        int width2 = width * progress / 50;
        //取另一把武器的矩形区域，以便识别冲突
        if (view.getId() == weapon1View.getId()) {//恰好这个移动view是武器1
            Logger.log("WindowManagerHelper", "setIdentifyRectSize: Weapon1 touchDrag.");
            selectedView = weapon2View;
            selectedParams = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
        } else if (view.getId() == weapon2View.getId()) {//恰好这个移动view是武器2
            Logger.log("WindowManagerHelper", "setIdentifyRectSize: Weapon2 touchDrag.");
            selectedView = weapon1View;
            selectedParams = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
        } else {
            selectedView = null;
            selectedParams = null;
        }
        // The clamp uses the new size, so the grown rect stays on screen: with screenWidth 2400,
        // left 2350 and width2 90, leftMargin becomes 2310.
        if (param.leftMargin + width2 > AppConfig.screenWidth) {
            param.leftMargin = AppConfig.screenWidth - width2;
        }
        if (param.topMargin + height2 > AppConfig.screenHeight) {
            param.topMargin = AppConfig.screenHeight - height2;
        }
        param.height = height2;
        param.width = width2;
        // The rect is moved only when it starts left of the other weapon, and then only far enough
        // for its right edge to meet the other's left. For example, left 1000 and width 180
        // against another at 1100 gives 920.
        if (selectedParams != null && rectsOverlap(param, selectedParams)) {
            if (param.leftMargin < selectedParams.leftMargin) {
                if (param.leftMargin + param.width > selectedParams.leftMargin) {
                    param.leftMargin = selectedParams.leftMargin - param.width;
                }
            }
        }
        view.setLayoutParams(param);
    }

    /**
     *  设置武器指示图标
     */
    public static void setWeaponView(TextView textView, int weaponNumber) {
        // 0 registers the first weapon view, and any other number replaces the second.
        if (weaponNumber == 0) {
            weapon1View = textView;
        } else {
            weapon2View = textView;
        }
    }

    /**
     * 安全更新视图，捕获并打印异常
     */
    public static void updateViewSafely(WindowManager wm, View view, ViewGroup.LayoutParams params) {
        // Like the add and remove wrappers, any failure from updateViewLayout is printed and
        // ignored.
        try {
            wm.updateViewLayout(view, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

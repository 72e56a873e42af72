package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import config.AppConfig;

/**
 * 浮动Toast工具类，用于在屏幕上显示浮动提示信息
 * 提供单例模式的Toast实现，支持自定义显示时间和位置
 */
public class FloatToast {

    // 单例实例
    @SuppressLint("StaticFieldLeak")
    private static FloatToast instance;

    // 显示持续时间模式：1表示长时间（3000ms），其他为短时间（1000ms）
    private int durationMode = 0;

    // 窗口管理器
    private WindowManager windowManager;

    // Toast视图
    private View toastView;

    // 窗口参数
    private WindowManager.LayoutParams layoutParams;

    // 是否正在显示
    private static boolean isShowing = false;

    // 文本视图
    private TextView textView;

    // 显示文本
    private String text = "";

    // 额外值
    private int extraValue;

    // 主线程Handler，用于执行UI操作
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 构造函数 - 初始化Toast视图和窗口参数
     * @param context 上下文
     */
    private FloatToast(Context context){
        // Built once. The first caller's context supplies the window manager and inflated view for
        // all later toasts.
        this.windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        this.toastView = View.inflate(context, R.layout.mytoast, null);
        this.textView = (TextView) this.toastView.findViewById(R.id.mytoast_tv);
        this.textView.setTextColor(Color.WHITE);
        setupLayoutParams();
    }

    /**
     * 获取单例实例
     * @param context 上下文
     * @return Toast实例
     */
    private static FloatToast getInstance(Context context){
        // All factory methods return this one instance, so each call overwrites the text, position
        // and duration set by the previous one.
        if (instance == null){
            instance = new FloatToast(context);
        }
        return instance;
    }

    /**
     * 设置窗口参数
     * 根据API级别配置窗口类型和标志
     */
    private void setupLayoutParams() {
        this.layoutParams = new WindowManager.LayoutParams();
        int currentApiVersion = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(layoutParams);

        // 设置窗口布局策略
        if(currentApiVersion >= Build.VERSION_CODES.P){
            WindowLayoutUtils.setCutoutMode(this.layoutParams,1);
        }

        // 根据API版本设置不同的窗口类型
        if (currentApiVersion >= Build.VERSION_CODES.O) {
            this.layoutParams.type = 2038; // TYPE_APPLICATION_OVERLAY
        } else {
            this.layoutParams.type = 2010;
        }

        // 设置窗口格式
        this.layoutParams.format = PixelFormat.RGBA_8888;

        // 设置窗口标志，使Toast不影响底层窗口交互
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;

        // 设置底部居中显示
        this.layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER;
        this.layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        this.layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 创建Toast
     * @param context 上下文
     * @param textId 文本资源ID
     * @param durationMode 显示持续时间模式
     * @return Toast实例
     */
    public static FloatToast makeTextRes(Context context, int textId, int durationMode) {
        return makeText(context, context.getString(textId), durationMode);
    }

    /**
     * 创建Toast（指定Y轴位置）
     * @param context 上下文
     * @param textId 文本资源ID
     * @param durationMode 显示持续时间模式
     * @param location Y轴位置
     * @param extraValue 额外值
     * @return Toast实例
     */
    public static FloatToast makeTextResAt(Context context, int textId, int durationMode, int location, int extraValue) {
        return makeTextAt(context, context.getString(textId), durationMode, location, extraValue);
    }

    /**
     * 创建Toast
     * @param context 上下文
     * @param text 显示文本
     * @param durationMode 显示持续时间模式
     * @return Toast实例
     */
    public static FloatToast makeText(Context context, String text, int durationMode) {
        FloatToast floatToast = getInstance(context);

        // 根据屏幕方向设置Y轴位置
        if(AppConfig.screenOrientation == 90){
            // With BOTTOM gravity, y is measured up from the bottom edge. A screenHeight of 1080
            // gives 216.
            floatToast.layoutParams.y = AppConfig.screenHeight / 5;
        } else {
            floatToast.layoutParams.y = 100;
        }

        floatToast.durationMode = durationMode; // 设置显示持续时间
        floatToast.text = text; // 设置显示文本
        floatToast.extraValue = -1; // 默认额外值
        return floatToast;
    }

    /**
     * 创建Toast（指定Y轴位置）
     * @param context 上下文
     * @param text 显示文本
     * @param durationMode 显示持续时间模式
     * @param y Y轴位置
     * @param extraValue 额外值
     * @return Toast实例
     */
    public static FloatToast makeTextAt(Context context, String text, int durationMode, int y, int extraValue) {
        FloatToast floatToast = getInstance(context);
        // y takes effect only when the view is next added. While the view is attached, the window
        // keeps its old position.
        floatToast.layoutParams.y = y;
        floatToast.durationMode = durationMode;
        floatToast.text = text;
        floatToast.extraValue = extraValue;
        return floatToast;
    }

    /**
     * 延时隐藏Toast
     */
    public void scheduleHide(){
        // Removing the pending hide first means only the latest call's timer counts, so repeated
        // shows extend the display.
        int delayMillis = durationMode == 1 ? 3000 : 1000;
        mainHandler.removeCallbacks(this.hideRunnable);
        mainHandler.postDelayed(this.hideRunnable, delayMillis);
    }

    /**
     * 显示Toast
     */
    @SuppressLint("SetTextI18n")
    public void show() {
        // Text is set on the main thread ahead of the show, so a toast that is already visible
        // shows the new text once the main thread runs it.
        final String shownText = this.text;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                textView.setText(shownText);
            }
        });
        if(isShowing){
            scheduleHide();
        }
        // If the view is already attached, addView throws and the error is logged, leaving the
        // existing window in place.
        mainHandler.post(this.showRunnable);
        scheduleHide();
    }

    /**
     * 显示Toast的Runnable
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                windowManager.addView(toastView, layoutParams);
                // Set only after a successful add, and cleared only after a successful remove.
                isShowing = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

    /**
     * 隐藏Toast的Runnable
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // If the view is not attached, removeView throws and isShowing keeps its value.
                windowManager.removeView(toastView);
                isShowing = false;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    };

}

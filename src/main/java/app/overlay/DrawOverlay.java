/*
 * Keeps a DrawView refreshed every five seconds and places it as a one-pixel overlay window pinned
 * to the top-left corner. The constructor first creates the view and starts a repeating timer,
 * then fills the window parameters; each timer tick moves from the timer thread to the main
 * looper, where the view's update runs. show() must be called separately to attach the view, and a
 * failed attach is only printed.
 */
package app.overlay;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;

import com.pelriren.geekgamer.widget.DrawView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 绘制叠加
 * 在屏幕上绘制叠加层的类
 */
public class DrawOverlay {
    // 窗口管理器和绘制视图
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private DrawView drawView;


    // 构造函数，初始化绘制视图和定时器
    public DrawOverlay(Context context) {
        // The timer starts with no initial delay, so the first update can be queued before the
        // window parameters exist; show() needs both steps to have run.
        startDrawTimer(context); // 启动绘制定时器
        setupLayoutParams(context);
    }

    /**
     * 设置窗口参数
     * 配置叠加窗口的类型、大小和位置等参数
     */
    private void setupLayoutParams(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.layoutParams = new WindowManager.LayoutParams();
        int currentApiVersion = Build.VERSION.SDK_INT;
        if(currentApiVersion >= Build.VERSION_CODES.P){
            WindowLayoutUtils.setCutoutMode(this.layoutParams,1);
        }
        if (currentApiVersion >= 26) {
            this.layoutParams.type = 2038;
        } else {
            this.layoutParams.type = 2010;
        }
        this.layoutParams.format = 1;
        this.layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        this.layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        this.layoutParams.x = 0;
        this.layoutParams.y = 0;
        // The window is one pixel wide and one pixel high.
        this.layoutParams.width = 1;
        this.layoutParams.height = 1;
    }

    // 启动绘制定时器，每5秒触发一次绘制
    private void startDrawTimer(Context context) {
        this.drawView = new DrawView(context);
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() { // 使用Handler确保在主线程执行绘制视图的更新
                // TimerTask.run executes on the Timer's own thread, so the view update is posted
                // to the main looper instead of being run here.
                new Handler(Looper.getMainLooper()).post(() -> {
                    draw();
                });
            }

            // 刷新DrawView
            private void draw()
            {
                drawView.update(0x1FFFFFF);
            }
        }, 0L, 5000L);
    }

    public void show() {
        try {
            windowManager.addView(this.drawView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}

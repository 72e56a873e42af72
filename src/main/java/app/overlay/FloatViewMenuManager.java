package app.overlay;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.Logger;

import com.pelriren.geekgamer.Interface.ICloseAI;
import com.pelriren.geekgamer.Interface.IFloatViewMenuEvent;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.Iterator;
import java.util.Vector;

import app.gun.BaseTools;

import app.common.BitmapUtils;
import config.AppConfig;

/**
 * Floating button plus slide-out menu, drawn as overlay windows. All view and window calls are
 * expected on the main looper; the handler below is bound to it. Message codes: 0 snaps the button
 * to the edge, 1 refreshes its icon, 2 auto-hides an opening menu, 3 resets and re-adds the menu
 * window.
 */
public class FloatViewMenuManager {

    /**
     * When set, scheduleStatusRefresh posts nothing.
     */
    public static boolean suppressed = false;

    public static void setSuppressed(boolean state) {
        suppressed = state;
    }

    private TextView recordingText;
    private ImageView robotIcon;

    private Handler handler;

    private final int stateClosed = 0;
    private final int stateOpening = 1;
    private final int stateOpen = 2;

    private final int slotZero = 0;
    private final int slotOne = 1;
    private final int slotTwo = 2;
    private final int slotThree = 3;
    private final int slotFour = 4;
    private final int slotFive = 5;
    private final int slotSix = 6;

    /**
     * Moves closed -> opening through a tap (showMenu), or to open through a drag. Only
     * snapToEdge's animation end, or collapseMenu(true), returns it to closed.
     */
    private int menuState = 0;

    private int firstBgWidth = 0;
    private int secondBgWidth = 0;

    private ICloseAI closeAiListener;
    private IFloatViewMenuEvent menuEventListener = null;

    private RelativeLayout menuLayout;
    private View backgroundView;
    private LinearLayout menuContainer;
    private RelativeLayout intelligentPressGunLayout;
    private RelativeLayout changeConfigLayout;
    private RelativeLayout selectConfigLayout;
    private RelativeLayout testViewLayout;
    private RelativeLayout exitAppLayout;
    private RelativeLayout showConfigLayout;
    private ImageView floatMenuButton;
    private ImageView showConfigIcon;
    private TextView showConfigText;

    private WindowManager windowManager;
    private GeekGamer app;

    private WindowManager.LayoutParams menuParams;
    private WindowManager.LayoutParams backgroundParams;

    private boolean gameOpen = false;
    private boolean keyboardVisible = true;

    public boolean notifyEnabled = false;

    public FloatViewMenuManager(Service service) {
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 0:
                        // slide the float button back to the screen edge
                        snapToEdge();
                        return;
                    case 2:
                        // auto-hide the opened menu
                        if (menuState == stateOpening) {
                            Logger.log("FVMManager", "MSG_HIDE_MEMU: Enter.");
                            collapseMenu(true);
                            // Delay 0: snap back to the edge right away.
                            scheduleSnapToEdge(0);
                            Logger.log("FVMManager", "MSG_HIDE_MEMU: Exit.");
                        }
                        return;
                    case 1:
                        // refresh the float button icon for the current state
                        if (!notifyEnabled) {
                            if (menuState == stateClosed) {
                                floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss_gray);
                                return;
                            } else {
                                floatMenuButton.setImageResource(R.mipmap.ic_float_show_gray);
                                return;
                            }
                        }
                        if (menuState == stateClosed) {
                            floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss);
                            return;
                        } else {
                            floatMenuButton.setImageResource(R.mipmap.ic_float_show);
                            return;
                        }
                    case 3:
                        Logger.log("FVMManager", "ROOT_MENU_SHOW: Enter.");
                        menuContainer.setVisibility(View.GONE);
                        // Full reset: collapse, back to the left edge at x 0, closed state and the
                        // plain icon, whatever state the menu was in.
                        menuParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        menuState = 0;
                        menuParams.x = 0;
                        removeBackground();
                        if (notifyEnabled) {
                            floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss);
                        } else {
                            floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss_gray);
                        }
                        // Remove first so that addView never sees an already attached view. Both
                        // steps swallow errors, so this works whether or not the menu is currently
                        // attached.
                        try {
                            windowManager.removeView(menuLayout);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        try {
                            windowManager.addView(menuLayout, menuParams);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Logger.log("FVMManager", "ROOT_MENU_SHOW: Exit.");
                        return;
                    default:
                        return;
                }
            }
        };
        this.app = (GeekGamer) service.getApplication();
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);
        inflateViews(service);
        initSizes();
        bindClickListeners();
    }

    private void removeBackground() {
        try {
            windowManager.removeView(backgroundView);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    private void initSizes() {
        // The bitmaps are decoded only to read their widths, which size the slide-out menu in
        // showMenu.
        Resources resources = ((GeekGamer) menuLayout.getContext().getApplicationContext()).getResources();
        firstBgWidth = BitmapFactory.decodeResource(resources, R.mipmap.ic_float_bg_first).getWidth();
        secondBgWidth = BitmapFactory.decodeResource(resources, R.mipmap.ic_float_bg_second).getWidth();
        notifyEnabled = AppConfig.bleConnected || AppConfig.usbConnected;
        if (notifyEnabled) {
            floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void bindClickListeners() {
        intelligentPressGunLayout.setOnClickListener(v -> onGunButtonClick(v));
        floatMenuButton.setOnTouchListener(new View.OnTouchListener() {
            float downX = 0.0f;
            float downY = 0.0f;
            private Vector<MotionEvent> touchEvents = new Vector<>();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Store the finger offset from the window origin, so that dragging keeps the same
                // point of the button under the finger. Returning false leaves the event to the
                // view, so the click listener can still fire.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handler.removeMessages(0);
                    touchEvents.clear();
                    downX = event.getRawX() - menuParams.x;
                    downY = event.getRawY() - menuParams.y;
                    return false;
                }
                // Every later event is buffered. handleDrag treats the gesture as a click until
                // ten have gathered.
                touchEvents.add(MotionEvent.obtain(event));
                boolean handled = handleDrag(downX, downY, touchEvents);
                if (handled && event.getAction() == MotionEvent.ACTION_UP) {
                    scheduleSnapToEdge(menuParams.x / 6 + 300);
                    touchEvents.clear();
                }
                return handled;
            }
        });
        testViewLayout.setOnClickListener(v -> onTestViewClick(v));
        floatMenuButton.setOnClickListener(v -> onFloatMenuClick(v));
        exitAppLayout.setOnClickListener(v -> onExitAppClick(v));
        changeConfigLayout.setOnClickListener(v -> onEditConfigClick(v));
        selectConfigLayout.setOnClickListener(v -> onSelectConfigClick(v));
        showConfigLayout.setOnClickListener(v -> onHideKeyboardClick(v));
        backgroundView.setOnClickListener(v -> onBackgroundClick(v));
    }

    private void inflateViews(Context ctx) {
        backgroundView = LayoutInflater.from(ctx).inflate(R.layout.floatview_menu_background, null);
        menuLayout = (RelativeLayout) LayoutInflater.from(ctx).inflate(R.layout.float_view_menu, null);
        changeConfigLayout = (RelativeLayout) menuLayout.findViewById(R.id.rl_change_config);
        selectConfigLayout = (RelativeLayout) menuLayout.findViewById(R.id.rl_select_config);
        testViewLayout = (RelativeLayout) menuLayout.findViewById(R.id.rl_test_view);
        showConfigLayout = (RelativeLayout) menuLayout.findViewById(R.id.rl_show_config);
        exitAppLayout = (RelativeLayout) menuLayout.findViewById(R.id.rl_exit_app);
        showConfigIcon = (ImageView) menuLayout.findViewById(R.id.iv_show_config);
        showConfigText = (TextView) menuLayout.findViewById(R.id.tv_show_config);
        menuContainer = (LinearLayout) menuLayout.findViewById(R.id.ll_float_view_menu);
        floatMenuButton = (ImageView) menuLayout.findViewById(R.id.iv_float_menu);
        intelligentPressGunLayout = (RelativeLayout) menuLayout.findViewById(R.id.rl_intelligent_press_gun);
        robotIcon = (ImageView) intelligentPressGunLayout.findViewById(R.id.iv_robot);
        recordingText = (TextView) intelligentPressGunLayout.findViewById(R.id.tv_recording_screen);
        menuParams = new WindowManager.LayoutParams();
        int sdkVersion = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(menuParams);
        if (sdkVersion >= 28) {
            WindowLayoutUtils.setCutoutMode(menuParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (sdkVersion >= 26) {
            // Both windows use the same type and flags; they differ only in size and position.
            menuParams.type = 2038;
        } else {
            menuParams.type = 2010;
        }
        menuParams.format = 1;
        menuParams.flags = 17105192;
        menuParams.gravity = 51;
        menuParams.x = 0;
        // Initial position of the button: left edge, 130 px down.
        menuParams.y = 130;
        menuParams.width = -2;
        menuParams.height = -2;
        backgroundParams = new WindowManager.LayoutParams();
        GeekGamer.addNotchFlag(backgroundParams);
        if (sdkVersion >= 28) {
            WindowLayoutUtils.setCutoutMode(backgroundParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (sdkVersion >= 26) {
            backgroundParams.type = 2038;
        } else {
            backgroundParams.type = 2010;
        }
        backgroundParams.format = 1;
        backgroundParams.flags = 17105192;
        backgroundParams.gravity = 51;
        // Full-screen window behind the menu; a tap on it closes the menu.
        backgroundParams.width = -1;
        backgroundParams.height = -1;
    }

    private void onSlideUpdate(ValueAnimator valueAnimator) {
        menuParams.x = ((Integer) valueAnimator.getAnimatedValue()).intValue();
        try {
            windowManager.updateViewLayout(menuLayout, menuParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void hideMenu(boolean z) {
        removeBackground();
        collapseMenu(z);
        try {
            windowManager.removeView(menuLayout);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Three branches: a running gun is stopped, an activated device starts it and hides the menu
     * after 2 s, otherwise a broadcast is sent and the menu hides after 200 ms.
     */
    private void onGunButtonClick(View view) {
        if (AppConfig.aiRunning) {
            showIdleGunState();
            ICloseAI iCloseAIListener = this.closeAiListener;
            if (iCloseAIListener != null) {
                iCloseAIListener.closeAI();
            }
            if (BaseTools.isInAltList(AppConfig.modelName)) {
                AppConfig.aiGunOn = false;
                BaseTools.sendAIGunSetting(intelligentPressGunLayout.getContext(), false, 0, false);
                return;
            }
            return;
        }
        else if (AppConfig.activated) {
            app.getFloatViewService().startAI();
            // Any earlier hide message is not cleared, so the sooner of the two hides the menu.
            handler.sendEmptyMessageDelayed(2, 2000L);
            if (BaseTools.isInAltList(AppConfig.modelName))
            {
                AppConfig.aiGunOn = true;
            }
        }
        else {
            Intent ai = new Intent("zikway.geekgamer.action.AIGun.statusBar");
            app.sendBroadcast(ai);
            handler.removeMessages(2);
            handler.sendEmptyMessageDelayed(2, 200L);
            return;
        }
    }

    private void onTestViewClick(View v) {
        if (menuEventListener != null) {
            menuEventListener.onClickTestViewButton();
        }
    }

    private void onFloatMenuClick(View view) {
        Logger.log("FVMManager", "Float menu clicked.");
        // Below API 23 no usage-access check is made. Otherwise the menu only works once usage
        // access is granted.
        if (Build.VERSION.SDK_INT < 23 || BaseTools.hasUsageAccess(this.app)) {
            Logger.log("FVMManager", "Float menu onClikListener, float menu state is " + menuState);
            int i = menuState;
            if (i == stateClosed) {
                showMenu(300);
            } else if (i == stateOpening) {
                removeBackground();
                collapseMenu(true);
                // Collapse at once, then snap to the edge 300 ms later.
                scheduleSnapToEdge(300);
            } else if (i == stateOpen) {
                // A dragged (open) menu is only snapped back, after 1 s.
                scheduleSnapToEdge(1000);
            }
            Logger.log("FVMManager", "Float menu handle exit.");
            return;
        }
        FloatToast.makeTextRes(app, R.string.checkusagehint, 0).show();
    }

    private void onExitAppClick(View view) {
        Logger.log("FVMManager", "Back to APP.");
        // Each menu item tap restarts the 5 s auto-hide timer instead of adding another one.
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 5000L);
        if (menuEventListener != null) {
            menuEventListener.onClickExitAppclication();
        }
    }

    private void onEditConfigClick(View view) {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 5000L);
        if (menuEventListener != null) {
            menuEventListener.onClickEditCfgBtn();
        }
    }

    private void onSelectConfigClick(View view) {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 5000L);
        if (menuEventListener != null) {
            menuEventListener.onClickSelectConfigButton();
        }
    }

    private void onHideKeyboardClick(View view) {
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 5000L);
        toggleKeyboardButton();
    }

    private void onBackgroundClick(View view) {
        removeBackground();
        collapseMenu(true);
        scheduleSnapToEdge(300);
    }

    private void showDisconnectedToast() {
        FloatToast.makeTextRes(app, R.string.device_disconnect, 0).show();
    }

    private void moveView(float f, float f2, WindowManager.LayoutParams layoutParams, View view) {
        layoutParams.x = (int) f;
        layoutParams.y = (int) f2;
        try {
            windowManager.updateViewLayout(view, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Buffers at least ten events before treating the gesture as a drag, so short taps stay
     * clicks. Each call adds one event and removes the move it applies. The button therefore
     * follows the oldest buffered move.
     */
    private boolean handleDrag(float downX, float downY, Vector<MotionEvent> events) {
        if (events.size() >= 10) {
            Iterator<MotionEvent> it = events.iterator();
            while (it.hasNext()) {
                MotionEvent next = it.next();
                if (next.getAction() == MotionEvent.ACTION_MOVE) {
                    if (menuState == stateClosed) {
                        if (notifyEnabled) {
                            floatMenuButton.setImageResource(R.mipmap.ic_float_show);
                        } else {
                            floatMenuButton.setImageResource(R.mipmap.ic_float_show_gray);
                        }
                        // Dragging a closed button counts as open. The drag itself never goes
                        // through the opening state.
                        menuState = stateOpen;
                    }
                    handler.removeMessages(0);
                    // Passing false hides the items but keeps the state just set, so the check
                    // below passes.
                    collapseMenu(false);
                    if (menuState == stateOpening || menuState == stateOpen) {
                        menuState = stateOpen;
                        moveView(next.getRawX() - downX, next.getRawY() - downY, menuParams, menuLayout);
                        events.remove(next);
                        return true;
                    }
                }
            }
            // No move left in the buffer: snap back after a delay that grows with the distance
            // from the edge, e.g. x 600 waits 600/6 + 300 = 400 ms.
            scheduleSnapToEdge(menuParams.x / 6 + 300);
            events.clear();
            return true;
        } else if (events.get(events.size() - 1).getAction() == MotionEvent.ACTION_UP) {
            events.clear();
            return false;
        } else {
            return false;
        }
    }

    /**
     * Posts message 0, which snaps the button to the edge. A pending snap is replaced, not
     * stacked.
     */
    private void scheduleSnapToEdge(long delayMillis) {
        handler.removeMessages(0);
        handler.sendEmptyMessageDelayed(0, delayMillis);
    }

    /**
     * The background is added before the menu, so the menu window stacks above it and stays
     * tappable.
     */
    private void reattachViews() {
        removeBackground();
        try {
            windowManager.removeView(menuLayout);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
        try {
            windowManager.addView(backgroundView, backgroundParams);
            windowManager.addView(menuLayout, menuParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showMenu(long delay) {
        // In this mode an inactive device gets only a toast; state and windows stay as they are.
        if (AppConfig.workMode == JavaParserBLEData.androidMappingMode && !AppConfig.activated) {
            FloatToast.makeTextRes(app, R.string.please_reactivate, 0).show();
            return;
        }
        if (AppConfig.bleConnected || AppConfig.usbConnected) {
            reattachViews();
        }
        handler.removeMessages(2);
        handler.sendEmptyMessageDelayed(2, 5000L);
        menuState = stateOpening;
        Logger.log("FVMManager", "showMenu: mNotify-> " + notifyEnabled + ", modelName-> " + AppConfig.modelName + ", curGamePkgName-> " + AppConfig.curGamePkgName);
        Bitmap bitmapLoadBitmap;
        if (notifyEnabled) {
            bitmapLoadBitmap = BitmapUtils.loadBitmap(floatMenuButton.getContext(), R.mipmap.ic_float_show);
            if (Build.VERSION.SDK_INT > 22 && BaseTools.isInAltList(AppConfig.modelName)) {
                if (BaseTools.isAIGunEnabled(AppConfig.curGamePkgName)) {
                    intelligentPressGunLayout.setVisibility(View.VISIBLE);
                } else {
                    intelligentPressGunLayout.setVisibility(View.GONE);
                }
            }
        } else {
            bitmapLoadBitmap = BitmapUtils.loadBitmap(floatMenuButton.getContext(), R.mipmap.ic_float_show_gray);
            // Posted rather than shown directly, so the toast comes after the icon update below.
            handler.post(()->showDisconnectedToast());
        }
        floatMenuButton.setImageBitmap(bitmapLoadBitmap);
        if (!gameOpen) {
            FloatToast.makeTextRes(floatMenuButton.getContext(), R.string.Open_the_game_please, 0).show();
            collapseMenu(true);
            scheduleSnapToEdge(1000);
        } else if (notifyEnabled) {
            // Worked numbers: bitmap 100, first 80, second 60 give i = 440 and window width 460.
            // TranslationX runs from -340 to 20, sliding six item slots out from behind the
            // button.
            int i = firstBgWidth + secondBgWidth * slotSix;
            menuParams.width = bitmapLoadBitmap.getWidth() + secondBgWidth * slotSix;
            try {
                windowManager.updateViewLayout(menuLayout, menuParams);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            menuContainer.setVisibility(View.VISIBLE);
            ObjectAnimator animator = ObjectAnimator.ofFloat(menuContainer, "TranslationX", new float[]{bitmapLoadBitmap.getWidth() - i, bitmapLoadBitmap.getWidth() - firstBgWidth});
            animator.setDuration(delay);
            animator.start();
        }
    }

    private void snapToEdge() {
        ValueAnimator valueAnimatorOfInt = ValueAnimator.ofInt(new int[]{menuParams.x, 0});
        // Duration is proportional to distance: x 540 on a 1080-wide screen takes 250 ms. At x 0
        // it is instant.
        valueAnimatorOfInt.setDuration((long) (Math.abs(menuParams.x) * 500.0F / AppConfig.screenWidth));
        valueAnimatorOfInt.addUpdateListener(animator -> onSlideUpdate(animator));
        valueAnimatorOfInt.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animator) {
                removeBackground();
                if (notifyEnabled) {
                    floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss);
                } else {
                    floatMenuButton.setImageResource(R.mipmap.ic_float_dismiss_gray);
                }
                menuState = stateClosed;
            }
        });
        valueAnimatorOfInt.start();
    }

    public void showIdleGunState() {
        recordingText.setText(R.string.intelligent_press_gun);
        recordingText.setTextColor(-1);
        robotIcon.setColorFilter(0);
    }

    /**
     * With false only the items are hidden, and menuState is kept for the caller to set.
     */
    public void collapseMenu(boolean z) {
        if (z) {
            menuState = stateClosed;
        }
        menuContainer.setVisibility(View.GONE);
        menuParams.width = -2;
        try {
            windowManager.updateViewLayout(menuLayout, menuParams);
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * May be called from any thread; the window work is posted to the main looper.
     */
    public void hideMenuOnMain(boolean b) {
        new Handler(Looper.getMainLooper()).post(() -> hideMenu(b));
    }

    /**
     * keyboardVisible starts true, so the first call hides the keyboard and switches the button to
     * "show".
     */
    public void toggleKeyboardButton() {
        Logger.log("FVMManager", "hideShowKeyboardBtn: ");
        if (keyboardVisible) {
            showConfigIcon.setImageResource(R.mipmap.ic_yincang);
            showConfigText.setText(R.string.show_config);
            if (menuEventListener != null) {
                menuEventListener.onClickHideKeyboardButton();
            }
        } else {
            showConfigIcon.setImageResource(R.mipmap.ic_xianshi);
            showConfigText.setText(R.string.hide_config);
            if (menuEventListener != null) {
                menuEventListener.onClickShowKeyboardButton();
            }
        }
        keyboardVisible = !keyboardVisible;
    }

    public boolean getGameOpen() {
        return this.gameOpen;
    }

    public boolean isMenuShown() {
        // False while the menu window is detached or hidden.
        return this.menuLayout.isShown();
    }

    public void setCloseAIListener(ICloseAI iCloseAI) {
        this.closeAiListener = iCloseAI;
    }

    public void setGameOpen(boolean z) {
        this.gameOpen = z;
    }

    public void setMenuEventListener(IFloatViewMenuEvent iFloatViewMenuEvent) {
        this.menuEventListener = iFloatViewMenuEvent;
    }

    public void setNotifyEnabled(boolean z) {
        notifyEnabled = z;
        // The icon change runs on the main looper, whichever thread sets the flag.
        handler.obtainMessage(1).sendToTarget();
    }

    /**
     * Sets the hidden look and flag without calling the listener.
     */
    public void hideKeyboardButtonState() {
        showConfigIcon.setImageResource(R.mipmap.ic_yincang);
        this.showConfigText.setText(R.string.show_config);
        this.keyboardVisible = false;
    }

    public void showRunningState() {
        recordingText.setText(R.string.running);
        recordingText.setTextColor(-65536);
        robotIcon.setColorFilter(-65536);
    }

    public void scheduleStatusRefresh(int i) {
        if (suppressed || AppConfig.floatMenuDisabled) {
            return;
        }
        // Delay in milliseconds before the message 3 reset.
        handler.sendEmptyMessageDelayed(3, (long) i);
    }
}

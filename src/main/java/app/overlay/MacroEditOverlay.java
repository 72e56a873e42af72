/*
 * Shows two overlay windows for editing a macro's child keys: a full-screen translucent canvas
 * with one icon view per child, and a draggable control panel at the top centre. setMacro must run
 * before show to build the key views, and setListener before save or define are tapped. Add and
 * delete append or drop the last child in both macroKey.childKbtns and keyViews, keeping their
 * indexes aligned. Tapping a key selects and enlarges it; the selected key can then be dragged, or
 * nudged one unit per arrow tap or every 50 ms while an arrow is held. Its centre X and Y are
 * shown in the panel.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriren.geekgamer.Interface.IFloatViewDefineEvent;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MyCanvasView;
import com.pelriren.geekgamer.widget.MyKeyBoardView;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import x2.KeyConfig;
import config.AppConfig;

public class MacroEditOverlay {
    private final int step = 50;
    private final Context context;
    private final MyCanvasView canvasView;
    private final View macroRoot;
    private final TextView xText;
    private final TextView yText;
    private final View upButton;
    private final View leftButton;
    private final View rightButton;
    private final View downButton;
    private final View macroList;
    private final View positionPanel;
    private final ImageView toggleIcon;
    private final WindowManager windowManager;
    /**
     * Maps a key's keyNameIcon to its drawable; addKeyView unboxes the lookup, so a name without
     * an entry throws.
     */
    private final HashMap<String, Integer> iconMap = KeyCodeTables.getKeyIconMap();
    /**
     * Same order as macroKey.childKbtns; onDeleteClick relies on index n of both naming the same
     * key.
     */
    private final Vector<View> keyViews = new Vector<>();
    /**
     * Enlargement applied to the selected key view.
     */
    private final float scale = 1.5f;
    private IFloatViewDefineEvent listener;
    /**
     * Control panel window params; x and y are rewritten while the panel is dragged.
     */
    private WindowManager.LayoutParams editParams;
    /**
     * Guards show and hide so each window is added and removed once per cycle.
     */
    private boolean shown = false;
    private WindowManager.LayoutParams windowParams;
    private KeyConfig macroKey;
    /**
     * The selected key and its view are set and cleared together; both are null when nothing is
     * selected.
     */
    private KeyConfig selectedKey;
    private MyKeyBoardView selectedView;

    public MacroEditOverlay(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        canvasView = (MyCanvasView) View.inflate(context, R.layout.floatview_edit_define, null);
        canvasView.setBackgroundColor(0x66000000);
        macroRoot = LayoutInflater.from(context).inflate(R.layout.edit_macro_manager_view, null);
        xText = macroRoot.findViewById(R.id.tv_x);
        yText = macroRoot.findViewById(R.id.tv_y);
        upButton = macroRoot.findViewById(R.id.iv_edit_macro_up);
        leftButton = macroRoot.findViewById(R.id.iv_edit_macro_left);
        rightButton = macroRoot.findViewById(R.id.iv_edit_macro_right);
        downButton = macroRoot.findViewById(R.id.iv_edit_macro_down);
        macroList = macroRoot.findViewById(R.id.rv_macro_edit);
        positionPanel = macroRoot.findViewById(R.id.ll_macro_key_position);
        toggleIcon = macroRoot.findViewById(R.id.iv_macro_position_show_or_hide);
        initLayoutParams();
        bindListeners();
    }

    /**
     * Persisting and closing are left to the listener.
     */
    private void onSaveClick(View view) {
        listener.OnClickOver();
    }

    /**
     * Each arrow tap moves the selected key's centre one unit (up lowers Y), or shows a prompt
     * when nothing is selected.
     */
    private void onUpClick(View view) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelected(0, -1);
    }

    private void onLeftClick(View view) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelected(-1, 0);
    }

    private void onDownClick(View view) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelected(0, 1);
    }

    private void onRightClick(View view) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelected(1, 0);
    }

    /**
     * Toggles selection. Tapping the selected key restores its size and clears the selection;
     * tapping another resets every key's size, enlarges this one and shows its centre.
     */
    private void selectKey(KeyConfig key, MyKeyBoardView keyView, View view) {
        // Clicking the selected key again deselects it.
        if (this.selectedKey == key) {
            keyView.setScaleX(1f);
            keyView.setScaleY(1f);
            clearSelection();
            return;
        }

        resetKeyScales();
        keyView.setScaleX(scale);
        keyView.setScaleY(scale);
        selectedKey = key;
        selectedView = keyView;
        xText.setText("" + key.X);
        yText.setText("" + key.Y);
    }

    /**
     * Moves the selected view by its canvas margins. Each axis applies only if the whole view
     * stays on screen; otherwise that margin keeps its old value. Example: screenWidth 2400, width
     * 100, left 2350 is rejected. The labels show the key's X and Y, which both callers update
     * first.
     */
    private void placeKeyAt(int targetLeft, int targetTop) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectedView.getLayoutParams();
        int width = selectedView.getMeasuredWidth();
        int height = selectedView.getMeasuredHeight();
        if (targetLeft < AppConfig.screenWidth - width && targetLeft >= 0) {
            params.leftMargin = targetLeft;
        }
        if (targetTop < AppConfig.screenHeight - height && targetTop >= 0) {
            params.topMargin = targetTop;
        }
        selectedView.setLayoutParams(params);

        xText.setText("" + selectedKey.X);
        yText.setText("" + selectedKey.Y);
    }

    /**
     * Moves the centre by the given direction unless it would come within half the view's size of
     * an edge, then converts the centre to top-left margins. Example: Y 40, view height 100 (half
     * 50): up gives 39, not above 50, so Y stays 40. Note height here already holds the half
     * height.
     */
    private void nudgeSelected(int dxDir, int dyDir) {
        int targetY = selectedKey.Y + dyDir;
        int targetX = selectedKey.X + dxDir;
        int width = selectedView.getMeasuredWidth();
        int height = selectedView.getMeasuredHeight() / 2;
        if (targetY > height && targetY < AppConfig.screenHeight - height) {
            selectedKey.Y = targetY;
        }
        int halfWidth = width / 2;
        if (targetX > halfWidth && targetX < AppConfig.screenWidth - halfWidth) {
            selectedKey.X = targetX;
        }
        int left = selectedKey.X - width / 2;
        int top = selectedKey.Y - height;
        placeKeyAt(left, top);
    }

    /**
     * A key can be dragged only while selected; other keys return false so their click listener
     * can select them. Dragging moves the centre by the finger's raw offset from the down point,
     * each axis clamped separately to stay half the view's size inside the screen.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindKeyTouch(KeyConfig key, MyKeyBoardView view) {
        // Unspecified measure specs give a natural size, so the measured width and height are
        // usable before layout.
        view.measure(0, 0);
        view.setOnTouchListener(new View.OnTouchListener() {
            private float zeroX = 0.0f;
            private float zeroY = 0.0f;
            private float startRawX = 0.0f;
            private float startRawY = 0.0f;
            private float startKeyX = 0.0f;
            private float startKeyY = 0.0f;
            private float keyX = 0.0f;
            private float keyY = 0.0f;
            // Events since the last up; more than ten at ACTION_UP marks the gesture as a drag.
            private Vector<MotionEvent> events = new Vector<>();

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (selectedKey == null) {
                    return false;
                }
                if (selectedKey != key) {
                    return false;
                }
                events.add(motionEvent);
                int width = selectedView.getMeasuredWidth();
                int height = selectedView.getMeasuredHeight();
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRawX = motionEvent.getRawX();
                        startRawY = motionEvent.getRawY();
                        startKeyX = selectedKey.X;
                        startKeyY = selectedKey.Y;
                        keyX = startKeyX;
                        keyY = startKeyY;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A step that would cross an edge is dropped and keyX keeps its last
                        // accepted value. Example: screenWidth 2400, width 100, start X 2300,
                        // finger +80: 2300 + 80 + 50 = 2430 is not below 2400, so keyX stays.
                        if (motionEvent.getRawX() > startRawX) {
                            if (startKeyX + (motionEvent.getRawX() - startRawX) + (width / 2.0f) < AppConfig.screenWidth) {
                                keyX = startKeyX + (motionEvent.getRawX() - startRawX);
                            }
                        } else {
                            if (startKeyX - (startRawX - motionEvent.getRawX()) > (width / 2.0f)) {
                                keyX = startKeyX - (startRawX - motionEvent.getRawX());
                            }
                        }

                        if (motionEvent.getRawY() > startRawY) {
                            if (startKeyY + (motionEvent.getRawY() - startRawY) + (height / 2.0f) < AppConfig.screenHeight) {
                                keyY = startKeyY + (motionEvent.getRawY() - startRawY);
                            }
                        } else {
                            if (startKeyY - (startRawY - motionEvent.getRawY()) > (height / 2.0f)) {
                                keyY = startKeyY - (startRawY - motionEvent.getRawY());
                            }
                        }

                        selectedKey.X = (int) keyX;
                        selectedKey.Y = (int) keyY;
                        // Subtracting half the view's size turns the centre into top-left margins.
                        placeKeyAt((int) keyX - width / 2, (int) keyY - height / 2);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Consuming the up after a long gesture keeps the drag from also counting
                        // as a click that would toggle the selection; a short touch falls through
                        // to the click listener.
                        if (events.size() > 10) {
                            events.clear();
                            return true;
                        }
                        events.clear();
                        break;
                }
                return false;
            }
        });

        view.setOnClickListener(v -> {
            selectKey(key, view, v);
        });
    }

    /**
     * Moves v's window so the pointer keeps its offset from the down event. Applies only the first
     * queued MOVE, removes it and returns true; with no MOVE queued it empties the list and
     * returns false.
     */
    private boolean dragWindow(View v, WindowManager.LayoutParams lp, float xDelta, float yDelta, Vector<MotionEvent> events) {
        boolean res = false;
        for (MotionEvent motionEvent : events) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_OUTSIDE:
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    lp.x = (int) (motionEvent.getRawX() - xDelta);
                    lp.y = (int) (motionEvent.getRawY() - yDelta);
                    windowManager.updateViewLayout(v, lp);
                    res = true;
                    events.remove(motionEvent);
                    return res;
            }
        }
        events.clear();
        return res;
    }

    /**
     * Adds a view for one child key, centred on its X and Y. Margins past the right or bottom edge
     * are pulled back so the view ends at that edge; negative margins are kept. Example: X 300,
     * width 100 gives left margin 250. setNum gets the key's 1-based position.
     */
    private void addKeyView(KeyConfig child) {
        Context context = canvasView.getContext();
        MyKeyBoardView keyView = new MyKeyBoardView(context);
        keyViews.add(keyView);
        keyView.setImageResource(iconMap.get(child.keyNameIcon));
        keyView.measure(0, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = (child.X - (keyView.getMeasuredWidth() / 2));
        lp.topMargin = (child.Y - (keyView.getMeasuredHeight() / 2));
        lp.leftMargin = (lp.leftMargin >= AppConfig.screenWidth ? AppConfig.screenWidth - keyView.getMeasuredWidth() : lp.leftMargin);
        lp.topMargin = (lp.topMargin >= AppConfig.screenHeight ? AppConfig.screenHeight - keyView.getMeasuredHeight() : lp.topMargin);
        keyView.setLayoutParams(lp);
        keyView.setNum(keyViews.size());
        bindKeyTouch(child, keyView);
        canvasView.addView(keyView);
    }

    private void bindListeners() {
        macroList.setOnClickListener(this::onDefineClick);
        macroRoot.findViewById(R.id.rv_macro_delete).setOnClickListener(this::onDeleteClick);
        macroRoot.findViewById(R.id.rv_macro_add).setOnClickListener(this::onAddClick);
        toggleIcon.setOnClickListener(this::onToggleClick);
        macroRoot.findViewById(R.id.rv_macro_save).setOnClickListener(this::onSaveClick);
        upButton.setOnClickListener(this::onUpClick);
        // Holding repeats the move every 50 ms after a 50 ms delay. The timer ticks on its own
        // thread, so each tick posts to the main looper where views can be changed. Returning
        // false leaves the tap to the click listener, which moves one unit too.
        upButton.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveSelected() {
                                // Hide can clear the selection while the button is held, so each
                                // tick re-checks it.
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelected(0, -1);
                            }

                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(() -> moveSelected());
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                }
                return false;
            }
        });
        leftButton.setOnClickListener(this::onLeftClick);
        // Same repeat scheme as the up arrow, moving left.
        leftButton.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveSelected() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelected(-1, 0);
                            }

                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(() -> moveSelected());
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                }
                return false;
            }
        });
        downButton.setOnClickListener(this::onDownClick);
        // Same repeat scheme, moving down.
        downButton.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveSelected() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelected(0, 1);
                            }

                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(() -> moveSelected());
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                }
                return false;
            }
        });
        rightButton.setOnClickListener(this::onRightClick);
        // Same repeat scheme, moving right.
        rightButton.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveSelected() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelected(1, 0);
                            }

                            @Override
                            public void run() {
                                new Handler(Looper.getMainLooper()).post(() -> moveSelected());
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                }
                return false;
            }
        });
        // Drags the control panel: the down records the pointer's offset from the window position,
        // and later events are queued for dragWindow.
        macroRoot.setOnTouchListener(new View.OnTouchListener() {
            private float xDelta = 0.0f;
            private float yDelta = 0.0f;
            private Vector<MotionEvent> events = new Vector<>();

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    xDelta = event.getRawX() - editParams.x;
                    yDelta = event.getRawY() - editParams.y;
                    // Consuming the down makes the panel receive the rest of the gesture.
                    return true;
                }
                events.add(event);
                return dragWindow(v, editParams, xDelta, yDelta, events);
            }
        });
    }

    /**
     * Returns key views to normal size; other canvas children fail the type check and are skipped.
     */
    private void resetKeyScales() {
        for (int i = 0; i < canvasView.getChildCount(); i++) {
            View keyView = canvasView.getChildAt(i);
            if (keyView instanceof MyKeyBoardView) {
                keyView.setScaleX(1.0f);
                keyView.setScaleY(1.0f);
            }
        }
    }

    /**
     * Builds full-screen params for the canvas and wrap-content params for the panel, centred at
     * the top.
     */
    private void initLayoutParams() {
        windowParams = new WindowManager.LayoutParams();
        int sdkVersion = android.os.Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(windowParams);
        if (sdkVersion >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(windowParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (sdkVersion >= Build.VERSION_CODES.O) {
            windowParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        windowParams.format = PixelFormat.RGBA_8888;
        // Not focusable and not touch modal, so keys and touches outside the overlays reach the
        // windows below.
        windowParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        windowParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        windowParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

        // editParams is created inside this call, so it exists before the following lines use it.
        GeekGamer.addNotchFlag(editParams = new WindowManager.LayoutParams());
        if (sdkVersion >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(editParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        if (sdkVersion >= Build.VERSION_CODES.O) {
            editParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            editParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        editParams.format = PixelFormat.RGBA_8888;
        editParams.flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // With horizontal-centre gravity x is an offset from the centre; dragWindow applies only
        // pointer movement relative to the down, so the offset stays consistent.
        editParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        editParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        editParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    /**
     * Hands the selected key to the listener, or prompts when none is selected.
     */
    private void onDefineClick(View view) {
        if (selectedKey != null) {
            listener.OnClickDefineKbtn(selectedKey);
        } else {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the newest child, its canvas view and its keyViews slot, clearing the selection
     * first if that view was selected.
     */
    private void onDeleteClick(View view) {
        if (macroKey.childKbtns.size() > 0) {
            int lastIndex = macroKey.childKbtns.size() - 1;
            macroKey.childKbtns.remove(lastIndex);
            View keyView = keyViews.get(lastIndex);
            if (keyView == selectedView) {
                clearSelection();
            }
            canvasView.removeView(keyView);
            keyViews.remove(lastIndex);
        } else {
            FloatToast.makeTextRes(context, R.string.no_macro_key_tips, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * New children copy the macro's icon and fill rows of six, 150 apart, from (300, 350).
     * Example: with 7 children the new key lands at X 450, Y 500. The view is added before the key
     * joins childKbtns, so both lists end at equal length.
     */
    private void onAddClick(View view) {
        if (macroKey.childKbtns.size() < 16) { // 最多16个子键
            KeyConfig keyConfig = new KeyConfig();
            keyConfig.D = 2;
            keyConfig.M = ConfigJNIParser.MKEYNORMAL();
            keyConfig.P = ConfigJNIParser.ATTDEFINE();
            keyConfig.keyNameIcon = macroKey.keyNameIcon;
            keyConfig.X = (macroKey.childKbtns.size() % 6) * 150 + 300;
            keyConfig.Y = (macroKey.childKbtns.size() / 6) * 150 + 350;
            addKeyView(keyConfig);
            macroKey.childKbtns.add(keyConfig);
        } else {
            FloatToast.makeTextRes(context, R.string.macro_out_of_max_tips, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows or hides the coordinate panel and swaps the icon to match.
     */
    private void onToggleClick(View view) {
        if (positionPanel.isShown()) {
            positionPanel.setVisibility(View.GONE);
            toggleIcon.setImageResource(R.mipmap.floatview_show);
        } else {
            positionPanel.setVisibility(View.VISIBLE);
            toggleIcon.setImageResource(R.mipmap.floatview_hide);
        }
    }

    public void setListener(IFloatViewDefineEvent listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds keyViews from the macro's children; hide has already removed the earlier views from
     * the canvas.
     */
    public void setMacro(KeyConfig macroKey) {
        keyViews.clear();
        this.macroKey = macroKey;
        for (KeyConfig child : macroKey.childKbtns) {
            addKeyView(child);
        }
    }

    /**
     * The shown guard stops a second call from adding the windows again.
     */
    public void show() {
        if (shown) {
            return;
        }
        shown = true;
        windowManager.addView(canvasView, windowParams);
        windowManager.addView(macroRoot, editParams);
    }

    /**
     * Key views leave the canvas before both windows detach; the list and selection are then reset
     * for the next setMacro.
     */
    public void hide() {
        if (!shown) {
            return;
        }
        for (View keyView : keyViews) {
            canvasView.removeView(keyView);
        }
        shown = false;
        windowManager.removeView(macroRoot);
        windowManager.removeView(canvasView);
        keyViews.clear();
        clearSelection();
    }

    /** Drops the selection and zeroes the coordinate labels. */
    private void clearSelection() {
        selectedKey = null;
        selectedView = null;
        xText.setText("0");
        yText.setText("0");
    }
}

/*
 * Shows a game controller's key layout as floating overlay windows and lets the user edit it. Keys
 * live in two maps from KeyConfig to view: keyViews holds the keys of the loaded or saved config,
 * and markViews holds keys placed during the current edit, including the "ic_mark" placeholder.
 * View creation goes through addKeyAsync onto the main thread, showKeyboard attaches the canvas
 * (plus the edit panel in edit mode), and hideKeyboard detaches everything. While editing, a long
 * press drops a mark, changeMark turns it into a real key, arrows and drags move the selected key,
 * and exitEditMode folds marks into keys, writes them as the game's own config file and asks the
 * Bluetooth or USB service to write the config in use.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import c3.Logger;

import com.pelriren.geekgamer.Interface.IKeyboardEvent;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MyCanvasView;
import com.pelriren.geekgamer.widget.MyKeyBoardView;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import app.gun.BaseTools;

import overlay.OverlayLayouts;

import config.AppConfig;
import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.common.GameConfig;
import app.config.LocalConfigManager;
import x2.DeviceInfo;
import x2.StorageUtils;
import x2.KeyConfig;

public class FloatKeyboardManager {

    // When true, the keyboard overlay is suppressed from appearing
    private static boolean sSuppressed = false;

    /**
     * Static, so it applies to every instance; showKeyboard returns before adding any window while
     * it is set.
     */
    public static void setSuppressed(boolean v) { sSuppressed = v; }
    private final Context context;
    private IKeyboardEvent eventListener;
    private final WindowManager windowManager;
    private final MyCanvasView canvasView;
    private WindowManager.LayoutParams mainParams;
    private final GeekGamer app;

    /**
     * Maps a keyNameIcon string to its drawable resource id; a key whose icon has no entry gets no
     * view and is not stored by addKeyboardView.
     */
    private final HashMap<String, Integer> iconResMap = KeyCodeTables.getKeyIconMap();
    /**
     * Keys of the config; the value is null for keys of modes 25, 26 and 27, which have no view.
     * Views here join the canvas only when updateKeyViews runs on a show.
     */
    public HashMap<KeyConfig, View> keyViews = new HashMap<>();
    /**
     * Keys added in the current edit; their views are put on the canvas as soon as they are
     * created. addMarkAt calls removeMarkView first, so at most one "ic_mark" entry is created
     * through it.
     */
    private final HashMap<KeyConfig, View> markViews = new HashMap<>();
    /**
     * Stored by setPendingIcon and only read back through getPendingIcon; setting it also clears
     * switchAllowed.
     */
    private String pendingIcon = "";
    /**
     * In the shown code this is only ever set to true, by changeMarkBtn, moveSelectedKey and
     * removeKey when a key other than the mark changes; clearing it is left to setVisible callers.
     */
    private boolean visible = false;
    private boolean switchAllowed = false;

    /**
     * Blocks only the non-edit path of showKeyboard; an edit-mode show ignores it.
     */
    private boolean suspended = false;

    /**
     * True from an edit-mode showKeyboard until hideKeyboard or the property hand-off clears it.
     * While true showKeyboard returns at once, so the windows are not added twice, and
     * exitEditMode saves only while it is true.
     */
    private boolean editing = false;
    /**
     * While true showKeyboard shows nothing, in either mode.
     */
    private boolean locked = false;
    /**
     * When true, loadConfig reads nothing and ownConfig builds a fresh config instead of reusing
     * the one in use; a successful exitEditMode clears it.
     */
    private boolean newConfig = false;
    /**
     * The W/A/S/D icon waiting on the key switch dialog. Non-empty means the dialog is up and
     * changeMark ignores further presses; both dialog buttons and showKeyboard reset it to "".
     */
    private String pendingKeyNameIcon = "";
    /**
     * State 0 adds the pending letter as a single key, 1 adds it as an "ic_fangxiangjian" key (see
     * onDialogPositiveClick).
     */
    private int switchState = 0; // 0 : first   1 : second
    /**
     * The key switch dialog, attached through mainParams by changeMark and removed by its two
     * buttons or hideKeyboard.
     */
    private final View keySwitchView;
    private final TextView firstText;
    private final ImageView firstIcon;
    private final ImageView secondIcon;

    /**
     * The draggable edit panel window; its own touch listener moves it by rewriting editParams.
     */
    private final View editKeyboardView;
    private final View adCancelView;
    private final View adKeyView;
    private final View adSaveView;
    private final View adDeleteView;

    /**
     * Show the selected key's centre X and Y, or "0" when nothing is selected.
     */
    private final TextView xText;
    private final TextView yText;
    private final View upArrow;
    private final View leftArrow;
    private final View rightArrow;
    private final View downArrow;
    private WindowManager.LayoutParams editParams;
    private WindowManager.LayoutParams tipsParams;
    /**
     * The key being edited and its view. Arrows, drags, property and delete act on them, and the
     * view is drawn at scaleFactor. onKeySelected and addKeyboardView (for a mark) set both
     * together.
     */
    private KeyConfig selectedKey;
    private MyKeyBoardView selectedView;

    /**
     * Shown or hidden by the page toggle icon.
     */
    private final View positionAdLayout;
    private final View propertyAdView;
    private final View keyEditView;
    private final ImageView pageToggleIcon;

    /**
     * The add-key tips window; tipsShown records whether it is attached, so add and remove are not
     * repeated.
     */
    private final View addKeyTipsView;
    private boolean tipsShown = false;
    private final ImageView tipsCloseIcon;
    /**
     * A copy of the last ACTION_DOWN on the canvas, which gives the long-press position. It is
     * copied with obtain because the framework reuses the event object after dispatch.
     */
    private MotionEvent lastTouchEvent;
    /**
     * The selected key is drawn 1.5 times its normal size.
     */
    private final float scaleFactor = 1.5f;
    private final int maxKeyCount = 50;
    /**
     * Created on first use and reused for every later property edit.
     */
    private KeyEditManager editDialog = null;

    /**
     * The service must belong to a GeekGamer application, or the cast fails. Every overlay view is
     * inflated once here and reused for each show. None is attached until showKeyboard, changeMark
     * or showAddKeyTips adds it.
     */
    public FloatKeyboardManager(Service service) {
        this.context = service;
        app = (GeekGamer) service.getApplication();
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        canvasView = (MyCanvasView) LayoutInflater.from(service).inflate(R.layout.floatview_changeconfig, null);
        keySwitchView = LayoutInflater.from(service).inflate(R.layout.float_key_switch, null);
        firstText = keySwitchView.findViewById(R.id.tv_first);
        firstIcon = keySwitchView.findViewById(R.id.iv_first);
        secondIcon = keySwitchView.findViewById(R.id.iv_second);

        editKeyboardView = LayoutInflater.from(service).inflate(R.layout.edit_keyboard_manager_view, null);
        adCancelView = editKeyboardView.findViewById(R.id.rv_ad_cancel);
        adKeyView = editKeyboardView.findViewById(R.id.rv_ad_key);
        adSaveView = editKeyboardView.findViewById(R.id.rv_ad_save);
        adDeleteView = editKeyboardView.findViewById(R.id.rv_ad_delete);
        xText = editKeyboardView.findViewById(R.id.tv_x);
        yText = editKeyboardView.findViewById(R.id.tv_y);
        upArrow = editKeyboardView.findViewById(R.id.iv_edit_keyborad_up);
        leftArrow = editKeyboardView.findViewById(R.id.iv_edit_keyborad_left);
        rightArrow = editKeyboardView.findViewById(R.id.iv_edit_keyborad_right);
        downArrow = editKeyboardView.findViewById(R.id.iv_edit_keyborad_down);

        positionAdLayout = editKeyboardView.findViewById(R.id.ll_key_position_ad);
        propertyAdView = editKeyboardView.findViewById(R.id.rv_ad_property);
        keyEditView = editKeyboardView.findViewById(R.id.rv_key_edit);
        pageToggleIcon = editKeyboardView.findViewById(R.id.iv_edit_page_show_or_hide);

        addKeyTipsView = LayoutInflater.from(service).inflate(R.layout.edit_keyboard_add_key_tips_view, null);
        tipsCloseIcon = addKeyTipsView.findViewById(R.id.iv_add_key_tips_close);

        loadLayoutParams();
        bindListeners();
    }

    /**
     * Puts the views of one key map back on the canvas. The canvas is tinted in ARGB: translucent
     * black in edit mode, fully transparent otherwise. Key views are enabled only in edit mode, so
     * their drag and select listeners act only then. The canvas must have no children from these
     * views, which hideKeyboard ensures with removeAllViews.
     */
    private void updateKeyViews(HashMap<KeyConfig, View> map, boolean toShow, boolean reset) {
        int bgColor = toShow ? 0x66000000 : 0x00000000;
        canvasView.setBackgroundColor(bgColor);

        for (KeyConfig config : map.keySet()) {
            // Unless reset is set, keys with these four icons are left off the canvas. For
            // example, resume shows with reset false and leaves them out, while resetOnLayout
            // passes true and shows them.
            if (!reset) {
                if (TextUtils.equals(config.keyNameIcon, "ic_fangxiangjian")) {
                    continue;
                }
                if (TextUtils.equals(config.keyNameIcon, "ic_mouse")) {
                    continue;
                }
                if (TextUtils.equals(config.keyNameIcon, "ic_rocker_l")) {
                    continue;
                }
                if (TextUtils.equals(config.keyNameIcon, "ic_rocker_r")) {
                    continue;
                }
            }
            View view = map.get(config);
            // Null views are the view-less keys stored by addKeyboardView and getKeySet.
            if (view == null) {
                continue;
            }

            MyKeyBoardView kbv = (MyKeyBoardView) view;
            // Tints by mode: red for the five gun modes, green for mode 31, and a fully
            // transparent filter (no visible tint) for the rest.
            if (config.M == ConfigJNIParser.MGUN1() || config.M == ConfigJNIParser.MGUN2()
                    || config.M == ConfigJNIParser.MGUNON() || config.M == ConfigJNIParser.MGUNOFF()
                    || config.M == ConfigJNIParser.MGUNSHOT()) {
                kbv.setColorFilter(Color.parseColor("#ffff4040"));
            } else if (config.M == 31) {
                kbv.setColorFilter(Color.parseColor("#ff67e667"));
            } else {
                kbv.setColorFilter(Color.parseColor("#00000000"));
            }
            kbv.setEnabled(toShow);
            kbv.setVisibility(View.VISIBLE);
            // Each view must be detached from any earlier parent before it is added here.
            canvasView.addView(kbv);
        }
    }

    /**
     * Turns keyConfig into a key with the given icon; when keyConfig is null it uses the "ic_mark"
     * entry of markViews, and with neither it does nothing. countKeyIcon counts the icon over both
     * maps. Direction, mouse, roller and rocker icons are refused once one exists; any other icon
     * is refused once two exist. For example, with one "ic_q" key already placed the count is 1
     * and a second is allowed, but with two a third is refused with the key-count toast.
     */
    private void changeMarkBtn(String keyNameIconResID, KeyConfig keyConfig) {
        Logger.debug("KeyBoardM", "changeMarkBtn: keyNameIcon-> " + keyNameIconResID);
        if (keyConfig == null) {
            for (KeyConfig kc : markViews.keySet()) {
                if (TextUtils.equals(kc.keyNameIcon, "ic_mark")) {
                    keyConfig = kc;
                    break;
                }
            }
        }
        if (keyConfig == null) {
            return;
        }
        int sameKeyIcon = countKeyIcon(keyViews, markViews, keyNameIconResID);
        if (TextUtils.equals(keyNameIconResID, "ic_fangxiangjian") || TextUtils.equals(keyNameIconResID, "ic_mouse")
                || TextUtils.equals(keyNameIconResID, "ic_roller") || TextUtils.equals(keyNameIconResID, "ic_rocker_l")
                || TextUtils.equals(keyNameIconResID, "ic_rocker_r")) {
            if (sameKeyIcon >= 1) {
                // Hides the previous toast so a quick run of refusals does not stack them.
                if (toast != null) {
                    toast.scheduleHide();
                }
                toast = FloatToast.makeText(app, app.getString(R.string.keycount_max), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }
        } else if (sameKeyIcon >= 2) {
            if (toast != null) {
                toast.scheduleHide();
            }
            toast = FloatToast.makeText(app, app.getString(R.string.keycount_max), Toast.LENGTH_SHORT);
            toast.show();
            return;
        }

        // The key must be in markViews, since its view is taken only from there.
        MyKeyBoardView kbv = (MyKeyBoardView) markViews.get(keyConfig);
        keyConfig.keyNameIcon = keyNameIconResID;

        // Special icons get their mode and parameters here. A mouse key also gets a child key with
        // icon "ic_mouse_zhong". Any other icon keeps the M, R and D it already had.
        if (TextUtils.equals(keyNameIconResID, "ic_fangxiangjian")) {
            keyConfig.M = ConfigJNIParser.MWASD();
            keyConfig.R = 0x3e;
        } else if (TextUtils.equals(keyNameIconResID, "ic_mouse")) {
            keyConfig.M = 51;
            keyConfig.R = 255;
            keyConfig.D = 8;
            KeyConfig keyMouseZhong = new KeyConfig();
            keyMouseZhong.P = ConfigJNIParser.ATTUP();
            keyMouseZhong.keyNameIcon = "ic_mouse_zhong";
            keyMouseZhong.M = ConfigJNIParser.MLKMOUSE();
            keyConfig.childKbtns.add(keyMouseZhong);
        } else if (TextUtils.equals(keyNameIconResID, "ic_rocker_l") || TextUtils.equals(keyNameIconResID, "ic_rocker_r")) {
            keyConfig.M = ConfigJNIParser.MROCKER();
            keyConfig.R = 10;
        }
        // The icon needs an entry in iconResMap, since the looked-up id is unboxed straight into
        // setImageResource.
        kbv.setImageResource(iconResMap.get(keyNameIconResID));
        setVisible(true);
    }

    /**
     * Returns false and shows a tip for icons the simple editor cannot take. Roller, the rockers,
     * "ic_one" and "ic_two" get the no-support tip; direction and mouse keys get the
     * common-support tip. Every other icon returns true. No icon is in both groups, so at most one
     * toast appears.
     */
    private boolean isSupportSimpleEdit(KeyConfig keyConfig) {
        Logger.debug("KeyBoardM", "isSupportSimpleEdit: Name-> " + keyConfig.keyNameIcon + ", P = " + keyConfig.P + ", M = " + keyConfig.M + ", R = " + keyConfig.R + ", D = " + keyConfig.D);
        Logger.debug("KeyBoardM", "isSupportSimpleEdit: " + keyConfig.toString());
        boolean result = true;
        if (TextUtils.equals(keyConfig.keyNameIcon, "ic_roller") || TextUtils.equals(keyConfig.keyNameIcon, "ic_rocker_l") || TextUtils.equals(keyConfig.keyNameIcon, "ic_rocker_r") || TextUtils.equals(keyConfig.keyNameIcon, "ic_one")
                || TextUtils.equals(keyConfig.keyNameIcon, "ic_two")) {
            FloatToast.makeTextRes(context, R.string.simple_edit_no_support_tips, Toast.LENGTH_SHORT).show();
            result = false;
        }

        if (TextUtils.equals(keyConfig.keyNameIcon, "ic_fangxiangjian") || TextUtils.equals(keyConfig.keyNameIcon, "ic_mouse")) {
            FloatToast.makeTextRes(context, R.string.simple_edit_common_support_tips, Toast.LENGTH_SHORT).show();
            result = false;
        }
        return result;
    }

    /**
     * The window is added only when tipsShown is false. An exception from WindowManager is printed
     * and leaves tipsShown unchanged.
     */
    private void showAddKeyTips() {
        try {
            if (!tipsShown) {
                windowManager.addView(addKeyTipsView, tipsParams);
                tipsShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of showAddKeyTips: it removes the window only when tipsShown is true, and tipsShown
     * changes only if removal succeeds.
     */
    private void hideAddKeyTips() {
        try {
            if (tipsShown) {
                windowManager.removeView(addKeyTipsView);
                tipsShown = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * dialogType 0 edits the given key and is checked by isSupportSimpleEdit first; a null key
     * skips that check. Type 1 comes from the key-edit button with no key. hideKeyboard runs
     * before the dialog shows, removing the overlay windows and clearing editing. A dialog already
     * showing is left alone.
     */
    private void openPropertyEdit(int dialogType, KeyConfig keyConfig) {
        if (dialogType == 0 && keyConfig != null) {
            if (!isSupportSimpleEdit(keyConfig)) {
                return;
            }
        }
        if (editDialog == null) {
            editDialog = new KeyEditManager(context);
        }
        if (!editDialog.isShowing()) {
            hideKeyboard();
            editDialog.showFor(this, dialogType, keyConfig);
            editDialog.show();
        }
    }

    /**
     * Null or empty maps add nothing. A key present in both maps is counted once per map.
     */
    private int countKeyIcon(HashMap<KeyConfig, View> map1, HashMap<KeyConfig, View> map2, String keyNameIcon) {
        int count = 0;
        if (map1 != null && map1.size() > 0) {
            for (KeyConfig keyConfig : map1.keySet()) {
                if (TextUtils.equals(keyNameIcon, keyConfig.keyNameIcon)) {
                    count++;
                }
            }
        }
        if (map2 != null && map2.size() > 0) {
            for (KeyConfig keyConfig : map2.keySet()) {
                if (TextUtils.equals(keyNameIcon, keyConfig.keyNameIcon)) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Wires every overlay control. Each arrow has a click listener for a one-pixel step and a
     * touch listener that repeats the step while held. The touch listeners return false, so the
     * click still fires on release.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindListeners() {
        canvasView.setOnTouchListener(this::onRootTouch);
        canvasView.setOnLongClickListener(this::onRootLongClick);
        keySwitchView.findViewById(R.id.rl_first).setOnClickListener(this::onFirstSwitchClick);
        keySwitchView.findViewById(R.id.rl_second).setOnClickListener(this::onSecondSwitchClick);
        keySwitchView.findViewById(R.id.tv_dialog_positive).setOnClickListener(this::onDialogPositiveClick);
        keySwitchView.findViewById(R.id.tv_dialog_negative).setOnClickListener(this::onDialogNegativeClick);
        propertyAdView.setOnClickListener(this::onPropertyClick);
        keyEditView.setOnClickListener(this::onKeyEditClick);
        pageToggleIcon.setOnClickListener(this::onPageToggleClick);
        adDeleteView.setOnClickListener(this::onDeleteClick);

        upArrow.setOnClickListener(this::onUpClick);
        // On ACTION_DOWN a fresh Timer fires every 50 ms after a 50 ms delay, and each tick posts
        // a one-pixel move to the main thread. ACTION_UP or ACTION_CANCEL stops it. Holding for
        // one second gives about 20 timer steps plus the click's one.
        upArrow.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveKey() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelectedKey(0, -1);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null) {
                                    return;
                                }
                                // The timer runs on its own thread, so the view change is posted
                                // to the main looper, where views must be changed.
                                new Handler(Looper.getMainLooper()).post(this::moveKey);
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        // Stops the repeating steps for this press; the next ACTION_DOWN creates a
                        // new Timer.
                        timer.cancel();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        leftArrow.setOnClickListener(this::onLeftClick);
        // Same hold-to-repeat scheme as the up arrow, stepping X by -1.
        leftArrow.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveKey() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelectedKey(-1, 0);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null) {
                                    return;
                                }
                                new Handler(Looper.getMainLooper()).post(this::moveKey);
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        downArrow.setOnClickListener(this::onDownClick);
        // Same hold-to-repeat scheme, stepping Y by +1.
        downArrow.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveKey() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelectedKey(0, 1);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null) {
                                    return;
                                }
                                new Handler(Looper.getMainLooper()).post(this::moveKey);
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    default:
                        break;
                }

                return false;
            }
        });

        rightArrow.setOnClickListener(this::onRightClick);
        // Same hold-to-repeat scheme, stepping X by +1, except that the task also cancels itself
        // once the key's X reaches the screen width.
        rightArrow.setOnTouchListener(new View.OnTouchListener() {
            Timer timer;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            private void moveKey() {
                                if (selectedKey == null) {
                                    return;
                                }
                                nudgeSelectedKey(1, 0);
                            }

                            @Override
                            public void run() {
                                if (selectedKey == null) {
                                    return;
                                }
                                int x = selectedKey.X;
                                // Once the key's centre is at or past the right edge the task
                                // cancels itself, so no further steps are posted for this press.
                                if (x >= AppConfig.screenWidth) {
                                    cancel();
                                    return;
                                }
                                new Handler(Looper.getMainLooper()).post(this::moveKey);
                            }
                        }, 50, 50);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        timer.cancel();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        // Drags the edit panel. ACTION_DOWN stores the finger's offset from the window position;
        // later events are queued for dragWindow. For example, DOWN at raw (500,120) with the
        // window at (300,100) gives an offset of (200,20), and a MOVE at raw (560,150) moves the
        // window to (360,130).
        editKeyboardView.setOnTouchListener(new View.OnTouchListener() {
            private float downX = 0;
            private float downY = 0;
            private Vector<MotionEvent> events = new Vector<>();

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.debug("KeyBoardM", "EditKeyboard onTouch: action = " + event.getAction());
                Logger.debug("KeyBoardM", "x = " + event.getRawX() + ", y = " + event.getRawY());
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getRawX() - editParams.x;
                    downY = event.getRawY() - editParams.y;
                    return true;
                }
                events.add(event);
                return dragWindow(v, editParams, downX, downY, events);
            }
        });
        adKeyView.setOnClickListener(this::onAddKeyClick);
        tipsCloseIcon.setOnClickListener(this::onTipsCloseClick);
    }

    /**
     * Keeps a copy of each DOWN so the long-click handler knows where the press began. Returning
     * false lets the canvas go on detecting the long press.
     */
    private boolean onRootTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchEvent = MotionEvent.obtain(event);
        }
        return false;
    }

    /**
     * A long press drops a new mark at the DOWN point, in canvas-local coordinates.
     */
    private boolean onRootLongClick(View v) {
        if (lastTouchEvent.getAction() == MotionEvent.ACTION_DOWN) {
            addMarkAt(lastTouchEvent.getX(), lastTouchEvent.getY());
        }
        return false;
    }

    /**
     * Each click moves the selected key one pixel; with nothing selected a toast asks the user to
     * pick a key.
     */
    private void onUpClick(View v) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelectedKey(0, -1);
    }

    private void onLeftClick(View v) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        // At X == 0 the click does nothing.
        if (selectedKey.X == 0) {
            return;
        }
        nudgeSelectedKey(-1, 0);
    }

    private void onDownClick(View v) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelectedKey(0, 1);
    }

    private void onRightClick(View v) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        nudgeSelectedKey(1, 0);
    }

    /**
     * Drops a mark at the screen centre, offset by 16 on each axis, and shows the add-key tips.
     */
    private void onAddKeyClick(View v) {
        showAddKeyTips();
        addMarkAt(AppConfig.screenWidth / 2 - 16, AppConfig.screenHeight / 2 - 16);
    }

    private void onTipsCloseClick(View v) {
        hideAddKeyTips();
    }

    /**
     * The two options act as radio buttons: the chosen one gets ic_shixin, the other ic_kongxin,
     * and switchState follows.
     */
    private void onFirstSwitchClick(View v) {
        if (switchState == 1) {
            firstIcon.setImageResource(R.mipmap.ic_shixin);
            secondIcon.setImageResource(R.mipmap.ic_kongxin);
            switchState = 0;
        }
    }

    private void onSecondSwitchClick(View v) {
        if (switchState == 0) {
            firstIcon.setImageResource(R.mipmap.ic_kongxin);
            secondIcon.setImageResource(R.mipmap.ic_shixin);
            switchState = 1;
        }
    }

    /**
     * Applies the dialog choice to the current mark: state 0 adds the pending letter as its own
     * key, state 1 adds an "ic_fangxiangjian" key. changeMarkBtn may still refuse it by count.
     * Either way the pending icon is cleared and the dialog removed.
     */
    private void onDialogPositiveClick(View v) {
        switch (switchState) {
            case 0:
                changeMarkBtn(pendingKeyNameIcon, null);
                break;
            case 1:
                changeMarkBtn("ic_fangxiangjian", null);
                break;
        }
        pendingKeyNameIcon = "";
        windowManager.removeView(keySwitchView);
    }

    /**
     * Drops the pending letter without changing any key.
     */
    private void onDialogNegativeClick(View v) {
        pendingKeyNameIcon = "";
        windowManager.removeView(keySwitchView);
    }

    /**
     * The mark itself cannot be edited. When propertyEditMode is 0, the AI gun is enabled for the
     * current game and keyboardMode is 0, the in-overlay dialog is used. Otherwise editing is
     * cleared and the key goes to the listener, which must have been set through
     * setKeyboardListener.
     */
    private void onPropertyClick(View v) {
        if (selectedKey == null) {
            Logger.debug("KeyBoardM", "No key selected !!!");
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        Logger.debug("KeyBoardM", "Edit P clicked. keyName-> " + selectedKey.keyNameIcon);
        if (TextUtils.equals(selectedKey.keyNameIcon, "ic_mark")) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
        } else if (AppConfig.propertyEditMode == 0 && BaseTools.isAIGunEnabled(AppConfig.curGamePkgName) && AppConfig.keyboardMode == 0) {
            openPropertyEdit(0, selectedKey);
        } else {
            editing = false;
            eventListener.propertyEdit(selectedKey);
        }
    }

    /**
     * Opens the key-edit dialog (type 1) with no key, so no support check runs.
     */
    private void onKeyEditClick(View v) {
        openPropertyEdit(1, null);
    }

    /**
     * Toggles the arrow and coordinate panel, swapping the icon between show and hide.
     */
    private void onPageToggleClick(View v) {
        if (positionAdLayout.isShown()) {
            positionAdLayout.setVisibility(View.GONE);
            pageToggleIcon.setImageResource(R.mipmap.floatview_show);
        } else {
            positionAdLayout.setVisibility(View.VISIBLE);
            pageToggleIcon.setImageResource(R.mipmap.floatview_hide);
        }
    }

    /**
     * Removes the selected key from whichever map holds it, and its view from the canvas.
     */
    private void onDeleteClick(View v) {
        if (selectedKey == null) {
            FloatToast.makeTextRes(context, R.string.pls_select_edit_key, Toast.LENGTH_SHORT).show();
            return;
        }
        hideAddKeyTips();
        removeKey(selectedKey);
    }

    /**
     * A touch listener that drags the key only while it is the selected key; other keys ignore
     * touches until a click selects them. The new centre is the start centre plus the finger's
     * travel. Each axis is accepted only if the key stays at least half its size inside the
     * screen. For example, X=200 with width 80 and the finger moving from raw 500 to 560 gives
     * 260; 260+40 is below the width, so X becomes 260 and the left margin 220.
     */
    @SuppressLint("SetTextI18n")
    private void initKeyboardViewEvent(KeyConfig keyConfig, MyKeyBoardView keyboardView) {
        Logger.debug("KeyBoardM", "initKeyboardViewEvent: " + keyConfig.keyNameIcon);
        keyboardView.setOnTouchListener(
                new View.OnTouchListener() {
                    private float originX = 0;
                    private float originY = 0;
                    private float downRawX = 0;
                    private float downRawY = 0;
                    private float keyStartX = 0;
                    private float keyStartY = 0;
                    private float newX = 0;
                    private float newY = 0;

                    private Vector<MotionEvent> events = new Vector<>();

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (selectedKey == null) {
                            return false;
                        }
                        if (selectedKey != keyConfig) {
                            return false;
                        }
                        events.add(event);

                        // selectedView is this key's view, because selectedKey equals keyConfig at
                        // this point.
                        int width = selectedView.getMeasuredWidth();
                        int height = selectedView.getMeasuredHeight();
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            downRawX = event.getRawX();
                            downRawY = event.getRawY();
                            keyStartX = selectedKey.X;
                            keyStartY = selectedKey.Y;
                            newX = keyStartX;
                            newY = keyStartY;
                        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            if (event.getRawX() > downRawX) {
                                if (keyStartX + (event.getRawX() - downRawX) + width / 2f < AppConfig.screenWidth) {
                                    newX = keyStartX + (event.getRawX() - downRawX);
                                }
                            } else {
                                // Moving left is allowed only while the new centre stays more than
                                // half the width from the left edge; otherwise newX keeps its last
                                // accepted value.
                                if (keyStartX - (downRawX - event.getRawX()) > width / 2f) {
                                    newX = keyStartX - (downRawX - event.getRawX());
                                }
                            }

                            if (event.getRawY() > downRawY) {
                                if (keyStartY + (event.getRawY() - downRawY) + height / 2f < AppConfig.screenHeight) {
                                    newY = keyStartY + (event.getRawY() - downRawY);
                                }
                            } else {
                                if (keyStartY - (downRawY - event.getRawY()) > height / 2f) {
                                    newY = keyStartY - (downRawY - event.getRawY());
                                }
                            }

                            selectedKey.X = (int) newX;
                            selectedKey.Y = (int) newY;

                            // The view is placed by its top-left corner, so half the size is taken
                            // off the centre.
                            moveSelectedKey((int) newX - width / 2, (int) newY - height / 2);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // A gesture of more than 10 events counts as a drag and is consumed,
                            // so it does not also fire the click that toggles selection. Shorter
                            // taps fall through to the click.
                            if (events.size() > 10) {
                                events.clear();
                                return true;
                            }
                            events.clear();
                        }

                        return false;
                    }
                });

        keyboardView.setOnClickListener(v -> onKeySelected(keyConfig, keyboardView, v));
    }

    /**
     * Clicking the selected key again deselects it, restoring its size and zeroing the
     * coordinates. Clicking another key shrinks every key, enlarges this one, selects it and shows
     * its centre.
     */
    private void onKeySelected(KeyConfig keyConfig, MyKeyBoardView keyboardView, View v) {
        if (selectedKey == keyConfig) {
            keyboardView.setScaleX(1.0f);
            keyboardView.setScaleY(1.0f);
            selectedKey = null;
            selectedView = null;
            xText.setText("0");
            yText.setText("0");
            return;
        }
        resetKeyScales();
        keyboardView.setScaleX(scaleFactor);
        keyboardView.setScaleY(scaleFactor);
        selectedKey = keyConfig;
        selectedView = keyboardView;
        xText.setText(keyConfig.X + "");
        yText.setText(keyConfig.Y + "");
        Logger.debug("KeyBoardM", "select btn name " + selectedKey.keyNameIcon);
    }

    public void setVisible(boolean flag) {
        visible = flag;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Setting a pending icon also turns switchAllowed off.
     */
    public void setPendingIcon(String pendingIcon) {
        setSwitchAllowed(false);
        this.pendingIcon = pendingIcon;
    }
    
    public void setKeyboardListener(IKeyboardEvent eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Posts to the main thread so it can be called from any thread. The key enters keyViews or
     * markViews only when the post runs, so code right after this call does not see it yet.
     */
    @SuppressLint("SetTextI18n")
    public void addKeyAsync(KeyConfig keyConfig, boolean isKeyMark) {
        new Handler(Looper.getMainLooper()).post(() -> addKeyboardView(keyConfig, isKeyMark));
    }

    /**
     * mainParams serves both the canvas and the key switch dialog, and showKeyboard rewrites its
     * flags. editParams places the edit panel and is moved by dragging; tipsParams places the tips
     * window.
     */
    private void loadLayoutParams() {
        mainParams = OverlayLayouts.getOverlayMaskParams();
        editParams = OverlayLayouts.getTopCenterParams();
        tipsParams = OverlayLayouts.getCenterPanelParams();
    }

    /**
     * Builds the view for one key and stores it in markViews (also adding it to the canvas) or in
     * keyViews (shown at the next show). Modes 25 to 27 are stored with a null view. A key whose
     * icon is unknown is logged and not stored at all. Other exceptions are logged and swallowed.
     */
    private void addKeyboardView(KeyConfig keyConfig, boolean isKeyMark) {
        try {
            int m = keyConfig.M;
            // Keys of these modes have no on-screen view
            if (m == 25 || m == 26 || m == 27) {
                keyViews.put(keyConfig, null);
                return;
            }
            boolean isMark = TextUtils.equals(keyConfig.keyNameIcon, "ic_mark");
            MyKeyBoardView kbd = new MyKeyBoardView(app);
            Integer resId = iconResMap.get(keyConfig.keyNameIcon);
            if (resId == null) {
                Logger.error("KeyBoardM", "addKeyboardView: icon null !!! keyNameIcon-> " + keyConfig.keyNameIcon);
                return;
            }
            kbd.setImageResource(resId);
            // A measure spec of 0 is UNSPECIFIED, so the view reports its natural size before any
            // layout.
            kbd.measure(0, 0);
            int kbdW = kbd.getMeasuredWidth();
            int kbdH = kbd.getMeasuredHeight();

            RelativeLayout.LayoutParams rlLayoutParams =
                    new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            Logger.debug("KeyBoardM", "MeasuredWidth = " + kbd.getMeasuredWidth() + ", MeasuredHeight = " + kbd.getMeasuredHeight());
            Logger.debug("KeyBoardM", "width = " + kbd.getKBVWidth() + ", height = " + kbd.getKBVHeight());
            // The margins put the view's centre on the key's X,Y. Any clamped edge also rewrites
            // the key's X or Y to the clamped centre. For example, with screen width 1080, view
            // width 100 and X=1070, the left margin is 1020; that exceeds 980, so it becomes 980
            // and X becomes 1030.
            rlLayoutParams.leftMargin = keyConfig.X - kbdW / 2;
            rlLayoutParams.topMargin = keyConfig.Y - kbdH / 2;
            int canvasWidth = AppConfig.screenWidth;
            int canvasHeight = AppConfig.screenHeight;
            if (rlLayoutParams.leftMargin < 0) {
                rlLayoutParams.leftMargin = 0;
                keyConfig.X = kbdW / 2;
            }
            if (rlLayoutParams.leftMargin > canvasWidth - kbdW) {
                rlLayoutParams.leftMargin = canvasWidth - kbdW;
                keyConfig.X = canvasWidth - kbdW / 2;
            }
            if (rlLayoutParams.topMargin < 0) {
                rlLayoutParams.topMargin = 0;
                keyConfig.Y = kbdH / 2;
            }
            if (rlLayoutParams.topMargin > canvasHeight - kbdH) {
                rlLayoutParams.topMargin = canvasHeight - kbdH;
                keyConfig.Y = canvasHeight - kbdH / 2;
            }
            Logger.debug("KeyBoardM", "key-> " + keyConfig.keyNameIcon + ", leftMargin = " + rlLayoutParams.leftMargin + ", topMargin = " + rlLayoutParams.topMargin);
            kbd.setLayoutParams(rlLayoutParams);
            // A new mark becomes the selection right away, drawn enlarged, with its centre shown.
            if (isMark) {
                kbd.setScaleX(scaleFactor);
                kbd.setScaleY(scaleFactor);
                selectedKey = keyConfig;
                selectedView = kbd;
                xText.setText(keyConfig.X + "");
                yText.setText(keyConfig.Y + "");
            }
            if (isKeyMark) {
                markViews.put(keyConfig, kbd);
                canvasView.addView(kbd);
            } else {
                keyViews.put(keyConfig, kbd);
            }
            initKeyboardViewEvent(keyConfig, kbd);
        } catch (Exception e) {
            Logger.error("KeyBoardM", "addKeyboardView: Exceprion, msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    public void setSwitchAllowed(boolean flag) {
        switchAllowed = flag;
    }

    public boolean isSwitchAllowed() {
        return switchAllowed;
    }
    /**
     * The last toast shown, kept so the next refusal can hide it first.
     */
    private FloatToast toast;

    /**
     * lastKeyCode and lastKeyTime describe the last press changeMark accepted; they drive its
     * debounce.
     */
    private int lastKeyCode = 0;

    private long lastKeyTime = 0;

    /**
     * Handles a key press while editing by turning the mark into a key with that icon. It ignores
     * the press while the switch dialog waits. The target is the "ic_mark" entry, or else the mark
     * entry whose icon equals the selected key's icon; with neither it returns. A press is dropped
     * within 800 ms of an accepted press whose code was 129 to 223. For example, code 150 accepted
     * at t=0 blocks any press at t=500 but not at t=900.
     */
    public void changeMark(int keyCode, String keyNameIcon) {
        Logger.debug("KeyBoardM", "changeMark: icon-> " + keyNameIcon + ", keyCode = " + keyCode);
        hideAddKeyTips();
        if (!TextUtils.equals(pendingKeyNameIcon, "")) {
            Logger.debug("KeyBoardM", "mKeyNameIcon is not null !!!");
            return; // 前面还有没处理的数据
        }
        KeyConfig keyConfig = null;
        for (KeyConfig kc : markViews.keySet()) {
            if (TextUtils.equals(kc.keyNameIcon, "ic_mark")) {
                keyConfig = kc;
                break;
            }
        }
        if (keyConfig == null) {
            if (selectedKey != null) {
                for (KeyConfig k : markViews.keySet()) {
                    if (TextUtils.equals(k.keyNameIcon, selectedKey.keyNameIcon)) {
                        keyConfig = k;
                        break;
                    }
                }
                Logger.debug("KeyBoardM", "changeMarkBtn: Change selected btn " + selectedKey.keyNameIcon);
            }
            if (keyConfig == null) {
                Logger.debug("KeyBoardM", "changeMark: No mark key.");
                return;
            }
            Logger.debug("KeyBoardM", "changeMarkBtn: Change selected btn " + keyConfig.keyNameIcon);
        }
        if (lastKeyCode > 128 && lastKeyCode < 224) {
            if (System.currentTimeMillis() - lastKeyTime < 800) {
                return;
            }
        }
        // Only accepted presses update these, so dropped presses do not extend the 800 ms window.
        lastKeyCode = keyCode;
        lastKeyTime = System.currentTimeMillis();

        if (AppConfig.keyboardMode == 0 && (TextUtils.equals(keyNameIcon, "ic_w") || TextUtils.equals(keyNameIcon, "ic_a") || TextUtils.equals(keyNameIcon, "ic_s") || TextUtils.equals(keyNameIcon, "ic_d"))) {
            // Keys and marks are merged so both limits below count every placed key.
            HashMap<KeyConfig, View> map = new HashMap<>();
            map.putAll(keyViews);
            map.putAll(markViews);
            boolean canAdd = true;
            for (KeyConfig kc : map.keySet()) {
                if (TextUtils.equals(kc.keyNameIcon, "ic_fangxiangjian")) {
                    canAdd =false;
                    break;
                }
            }
            // A W, A, S or D key is refused once an "ic_fangxiangjian" key exists.
            if (!canAdd) {
                if (toast != null) {
                    toast.scheduleHide();
                }
                toast = FloatToast.makeText(app, app.getString(R.string.keycount_max), Toast.LENGTH_SHORT);
                toast.show();
                return;
            }

            int count = 0;
            for (KeyConfig kc : map.keySet()) {
                switch (kc.keyNameIcon) {
                    case "ic_w":
                    case "ic_a":
                    case "ic_s":
                    case "ic_d":
                        count++;
                        break;
                }
            }
            // The first W, A, S or D key opens the switch dialog to choose between a single key
            // and a direction key. Once any of the four exists, later ones are added directly
            // below.
            if (count == 0) {
                pendingKeyNameIcon = keyNameIcon;
                firstText.setText(R.string.add_as);
                firstText.append(" ");
                switch (keyNameIcon) {
                    case "ic_w":
                        firstText.append("W");
                        break;
                    case "ic_a":
                        firstText.append("A");
                        break;
                    case "ic_s":
                        firstText.append("S");
                        break;
                    case "ic_d":
                        firstText.append("D");
                        break;
                }
                // The dialog opens with the first option selected.
                windowManager.addView(keySwitchView, mainParams);
                switchState = 0;
                firstIcon.setImageResource(R.mipmap.ic_shixin);
                secondIcon.setImageResource(R.mipmap.ic_kongxin);
                return;
            }
        }

        changeMarkBtn(keyNameIcon, keyConfig);
    }

    /**
     * A null listener is ignored and any earlier listener stays in place.
     */
    public void setAdCancelListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        adCancelView.setOnClickListener(listener);
    }

    public void setAdSaveListener(View.OnClickListener listener) {
        if (listener == null) {
            return;
        }
        adSaveView.setOnClickListener(listener);
    }

    /**
     * Hides the overlay and blocks non-edit shows until resume.
     */
    public void suspend() {
        suspended = true;
        hideKeyboard();
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * Clears the block and shows the non-edit overlay without a full reset, so direction, mouse
     * and rocker keys stay off the canvas.
     */
    public void resume() {
        suspended = false;
        showKeyboardAsync(false, false);
    }

    /**
     * Only the map is cleared; the views stay on the canvas until hideKeyboard removes all its
     * children.
     */
    public void clearMarks() {
        markViews.clear();
    }

    /** The key view is hidden on a turn; the config write that follows shows the keys. */
    public void onOrientationChanged() {
        hideKeyboard();
    }

    /**
     * Does nothing while overlayBlocked is set; otherwise showKeyboard runs on the main thread,
     * where window changes must happen.
     */
    public void showKeyboardAsync(boolean inEditMode, boolean fromExternal) {
        if (AppConfig.overlayBlocked) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> showKeyboard(inEditMode, fromExternal));
    }

    public void clearKeys() {
        keyViews.clear();
    }

    /**
     * Marks become config keys along with their views. Where a key is in both maps, the mark's
     * view replaces the one in keyViews.
     */
    public void moveMarksToKeys() {
        keyViews.putAll(markViews);
        markViews.clear();
    }

    /**
     * Only the key is cleared; selectedView and the coordinate text stay as they were.
     */
    public void clearSelection() {
        selectedKey = null;
    }

    public void resetCoordinateText() {
        xText.setText("0");
        yText.setText("0");
    }

    public void dismissEditDialog() {
        if (editDialog != null) {
            editDialog.dismiss();
        }
    }

    public String getPendingIcon() {
        return pendingIcon;
    }

    /**
     * Searches keyViews first and then markViews. Within a map the first match in hash order wins;
     * a null name returns null.
     */
    public KeyConfig findKey(String keyNameIcon) {
        if (keyNameIcon == null) {
            return null;
        }
        KeyConfig result = null;
        for (KeyConfig kc : keyViews.keySet()) {
            if (keyNameIcon.equals(kc.keyNameIcon)) {
                result = kc;
                break;
            }
        }
        if (result == null) {
            for (KeyConfig kc : markViews.keySet()) {
                if (keyNameIcon.equals(kc.keyNameIcon)) {
                    result = kc;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds the overlay in edit mode with a full reset, so every key view goes back on the
     * canvas.
     */
    public void resetOnLayout(int displayMode) {
        hideKeyboard();
        showKeyboardAsync(true, true);
    }

    /**
     * Resets the switch dialog state first, then returns without showing anything while
     * suppressed, disabled, locked or already editing. Edit mode sets editing and one whole flag
     * set; the non-edit path is also blocked by suspended and uses the other flag set. Both
     * replace any earlier flags in mainParams. A failure adding the canvas is printed and the edit
     * panel is still tried.
     */
    private void showKeyboard(boolean inEditMode, boolean fullReset) {
        pendingKeyNameIcon="";
        switchState=0;
        if (sSuppressed) return;
        if (!AppConfig.overlayEnabled) return;
        if (locked) return;
        if (editing) {
            return;
        }

        if (inEditMode) {
            editing = true;
            mainParams.flags = 327976;
        } else {
            if (suspended) {
                return;
            }
            mainParams.flags = 65816;
        }
        try {
            // Keys are added before marks, so marks are drawn above them.
            updateKeyViews(keyViews, inEditMode, fullReset);
            updateKeyViews(markViews, inEditMode, fullReset);
            // Every key returns to normal size and only the selected view is enlarged again.
            resetKeyScales();
            if (selectedView != null) {
                selectedView.setScaleX(scaleFactor);
                selectedView.setScaleY(scaleFactor);
            }
            windowManager.addView(canvasView, mainParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (inEditMode) {
            try {
                windowManager.addView(editKeyboardView, editParams);
                // The key-edit button is shown only when keyboardMode is 0 and the AI gun is
                // enabled for the current game.
                if (AppConfig.keyboardMode == 0 && BaseTools.isAIGunEnabled(AppConfig.curGamePkgName)) {
                    keyEditView.setVisibility(View.VISIBLE);
                } else {
                    keyEditView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only MyKeyBoardView children are reset; any other child keeps its scale.
     */
    private void resetKeyScales() {
        for (int i = 0; i < canvasView.getChildCount(); i++) {
            View child = canvasView.getChildAt(i);
            if (child instanceof MyKeyBoardView) {
                child.setScaleX(1.0f);
                child.setScaleY(1.0f);
            }
        }
    }

    /**
     * x and y are the view's top-left corner. A move of any key other than the mark sets the
     * visible flag.
     */
    private void moveSelectedKey(int x, int y) {
        if (!TextUtils.equals(selectedKey.keyNameIcon, "ic_mark")) {
            setVisible(true);
        }
        applyKeyPosition(x, y, (RelativeLayout.LayoutParams) selectedView.getLayoutParams(), selectedView);
    }

    /**
     * Replaces any existing mark, shrinks the previous selection, and adds a mark centred at the
     * given point; the mark becomes the selection when the post runs. The tips window is shown
     * alongside.
     */
    private void addMarkAt(float rawX, float rawY) {
        removeMarkView();
        if (selectedView != null) {
            selectedView.setScaleX(1.0f);
            selectedView.setScaleY(1.0f);
        }
        KeyConfig keyConfig = new KeyConfig();
        keyConfig.keyNameIcon = "ic_mark";
        keyConfig.X = (short) rawX;
        keyConfig.Y = (short) rawY;
        addKeyAsync(keyConfig, true);
        showAddKeyTips();
    }

    /**
     * Each axis is applied only if the whole view fits; otherwise that margin keeps its old value.
     * For example, with screen width 1080 and view width 80, x=999 is applied and x=1000 is not.
     * The text shows the key's centre, not the margin.
     */
    @SuppressLint("SetTextI18n")
    private void applyKeyPosition(float x, float y, RelativeLayout.LayoutParams layoutParams, View view) {
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        if (x < AppConfig.screenWidth - width && x >= 0) {
            layoutParams.leftMargin = (int) x;
        }
        if (y < AppConfig.screenHeight - height && y >= 0) {
            layoutParams.topMargin = (int) y;
        }
        view.setLayoutParams(layoutParams);
        xText.setText(selectedKey.X + "");
        yText.setText(selectedKey.Y + "");
    }

    /**
     * Removes the key from each map that holds it, along with its view on the canvas. Each loop
     * stops right after removing, so iteration never continues over the changed map.
     */
    private void removeKey(KeyConfig keyConfig) {
        if (keyConfig == null) {
            return;
        }
        for (KeyConfig kc : keyViews.keySet()) {
            if (keyConfig.equals(kc)) {
                View child = keyViews.get(kc);
                keyViews.remove(kc);
                canvasView.removeView(child);
                if (!TextUtils.equals(keyConfig.keyNameIcon, "ic_mark")) {
                    setVisible(true);
                }
                break;
            }
        }
        for (KeyConfig kc : markViews.keySet()) {
            if (keyConfig.equals(kc)) {
                View child = markViews.get(kc);
                markViews.remove(kc);
                canvasView.removeView(child);
                if (!TextUtils.equals(keyConfig.keyNameIcon, "ic_mark")) {
                    setVisible(true);
                }
                break;
            }
        }
    }

    /**
     * Applies the first queued MOVE to the window and drops it. With no MOVE queued it clears the
     * queue and returns false. The touch listener adds one event per call, and that event is
     * either removed here or cleared, so the queue holds at most the current event.
     */
    private boolean dragWindow(View v, WindowManager.LayoutParams params, float x, float y, Vector<MotionEvent> events) {
        for (MotionEvent event : events) {
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                params.x = (int) (event.getRawX() - x);
                params.y = (int) (event.getRawY() - y);
                windowManager.updateViewLayout(v, params);
                events.remove(event);
                return true;
            }
        }
        events.clear();
        return false;
    }

    /**
     * Removes the first "ic_mark" entry and its view, stopping at once so the key set is not
     * iterated after removal.
     */
    public void removeMarkView() {
        for (KeyConfig keyConfig : markViews.keySet()) {
            if (TextUtils.equals(keyConfig.keyNameIcon, "ic_mark")) {
                View child = markViews.get(keyConfig);
                canvasView.removeView(child);
                markViews.remove(keyConfig);
                break;
            }
        }
    }

    /**
     * Steps the selected key's centre by dx,dy. Each axis is kept only while the centre stays
     * strictly more than half the size inside the screen. For example, with height 60 and Y=31, a
     * step up gives 30, which is rejected because it needs to exceed 30.
     */
    private void nudgeSelectedKey(int dx, int dy) {
        int newY = selectedKey.Y + (dy);
        int newX = selectedKey.X + (dx);
        int width = selectedView.getMeasuredWidth();
        int height = selectedView.getMeasuredHeight();
        if (newY > height / 2 && newY < AppConfig.screenHeight - height / 2) {
            selectedKey.Y = newY;
        }
        if (newX > width / 2 && newX < AppConfig.screenWidth - width / 2) {
            selectedKey.X = newX;
        }
        moveSelectedKey(selectedKey.X - width / 2, selectedKey.Y - height / 2);
    }

    /**
     * Clears editing and detaches every overlay window. The two try blocks let a failure removing
     * the edit panel (not attached outside edit mode) still reach the canvas. removeAllViews frees
     * the key views so the next show can add them again.
     */
    public void hideKeyboard() {
        editing = false;
        try {
            windowManager.removeView(editKeyboardView);
            hideAddKeyTips();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            canvasView.removeAllViews();
            windowManager.removeView(canvasView);
            // The switch dialog is removed last; if removing the canvas throws, this call is
            // skipped.
            windowManager.removeView(keySwitchView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The current game's own config file: the config in use when it is the user's, else a new one. */
    public String getConfigFilePath() {
        return configFilePath(ownConfig());
    }

    /**
     * Builds storage root/my_configs/package/country/language/ followed by "name id version",
     * joined by spaces. For example, the first own config gives an id part of 1073741824.
     */
    private String configFilePath(GameConfig config) {
        return StorageUtils.getStorageRoot(context) + "/my_configs/" + config.packageName + "/" + DeviceInfo.getCountry()
                + "/" + DeviceInfo.getLanguage() + "/" + config.name + " " + config.configId + " " + AppConfig.configVersion;
    }

    /**
     * The config in use when it is the game's own and no new config is being made, else a new own
     * config: the next id after the game's own configs, named by it.
     */
    private GameConfig ownConfig() {
        GameConfig current = AppConfig.currentConfig;
        // Own configs have ids above 0x3FFFFFFF, so the current config is reused only if it is
        // own, belongs to the current game and no new config is under way.
        if (!newConfig && current != null && current.configId > 0x3FFFFFFF && TextUtils.equals(current.packageName, AppConfig.curGamePkgName)) {
            return current;
        }
        GameConfig config = new GameConfig();
        config.packageName = AppConfig.curGamePkgName;
        config.configId = 0x40000000;
        // The id starts at 0x40000000 and is raised past every listed config. Listed ids of
        // 0x40000000 and 0x40000002 give 0x40000003, while lower ids cannot bring it below the
        // start.
        for (GameConfig own : new LocalConfigManager().listLocalConfigs(context)) {
            config.configId = Math.max(config.configId, own.configId + 1);
        }
        // The name suffix is the id minus 0x3FFFFFFF, so the first own config is numbered 1.
        config.name = context.getString(R.string.my_config) + (config.configId - 0x3FFFFFFF);
        return config;
    }

    public void setNewConfig(boolean newConfig) {
        this.newConfig = newConfig;
    }

    /** Puts the keys of the game's own config file in place, with their views, unless it is a new config. */
    public void loadConfig() {
        if (newConfig) {
            return;
        }
        try {
            String json = new String(Files.readAllBytes(new File(getConfigFilePath()).toPath()), StandardCharsets.UTF_8);
            // the views of the keys shown go with them; the loaded keys get their own
            hideKeyboard();
            keyViews.clear();
            for (KeyConfig key : ConfigJNIParser.readKeys(json)) {
                addKeyAsync(key, false);
            }
        } catch (IOException | JSONException e) {
            Logger.error("FloatKeyboardManager", "loadConfig: " + e.getMessage());
        }
    }

    /**
     * True when any key or mark exists, including view-less keys.
     */
    public boolean hasEditedKeys() {
        return !keyViews.isEmpty() || !markViews.isEmpty();
    }

    /**
     * Ends editing: the keys are saved as the game's own config, which becomes the config in use
     * and is written to the controller. With no edit under way nothing is saved.
     */
    public void exitEditMode() {
        if (!editing) {
            return;
        }
        // Marks are folded into keys before saving so they are written too. hideKeyboard also
        // clears editing, so a second call saves nothing.
        moveMarksToKeys();
        hideKeyboard();
        GameConfig config = ownConfig();
        // The config is chosen before writing. If the write fails, newConfig and the AppConfig
        // fields stay as they were, but the overlay is already hidden.
        File file = new File(configFilePath(config));
        try {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists() && !dir.mkdirs()) {
                throw new IOException("can't create " + dir);
            }
            // getKeySet may also swap in the AI weapon configs before the keys are written.
            Files.write(file.toPath(), ConfigJNIParser.writeKeys(new ArrayList<>(getKeySet()))
                    .getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            Logger.error("FloatKeyboardManager", "exitEditMode: " + e.getMessage());
            return;
        }
        newConfig = false;
        // The same config object becomes the current config, the one in use and the current game
        // config.
        AppConfig.currentConfig = config;
        AppConfig.useGcp = config;
        AppConfig.currentGameConfig = config;
        // Bluetooth is tried first; USB is used only when Bluetooth is not connected or has no
        // service.
        if (AppConfig.bleConnected && app.getBlueToothService() != null) {
            app.getBlueToothService().writeUseConfig(null, 1);
        } else if (AppConfig.usbConnected && app.getUsbService() != null) {
            app.getUsbService().writeUseConfig(null, 1);
        }
    }

    /**
     * For each AI weapon config that is set, the first key of matching mode (25, 26 or 27) is
     * removed and the config is stored with a null view. This changes keyViews itself. The
     * returned set is the map's live key view, so later map changes show through it.
     */
    public Set<KeyConfig> getKeySet() {
        if (AppConfig.aiWeaponConfig != null) {
            KeyConfig keyConfig = null;
            for (KeyConfig kc : keyViews.keySet()) {
                if (kc.M == 25) {
                    keyConfig = kc;
                    break;
                }
            }
            if (keyConfig != null) {
                keyViews.remove(keyConfig);
            }
            keyViews.put(AppConfig.aiWeaponConfig, null);
        }

        if (AppConfig.aiWeaponConfigC != null) {
            KeyConfig keyConfig = null;
            for (KeyConfig kc : keyViews.keySet()) {
                if (kc.M == 26) {
                    keyConfig = kc;
                    break;
                }
            }
            if (keyConfig != null) {
                keyViews.remove(keyConfig);
            }
            keyViews.put(AppConfig.aiWeaponConfigC, null);
        }

        if (AppConfig.aiWeaponConfigZ != null) {
            KeyConfig keyConfig = null;
            for (KeyConfig kc : keyViews.keySet()) {
                if (kc.M == 27) {
                    keyConfig = kc;
                    break;
                }
            }
            if (keyConfig != null) {
                keyViews.remove(keyConfig);
            }
            keyViews.put(AppConfig.aiWeaponConfigZ, null);
        }

        return keyViews.keySet();
    }
}

/*
 * Shows a centred key-editing overlay above a full-screen backdrop, with an option list beside
 * either a per-key editor or a general settings panel. A caller passes a keyboard host, a mode and
 * a key to showFor. That call sets the title, initialises the matching panel and calls
 * refreshOptions, which rebuilds the list and preselects a row. show then adds both windows.
 * Tapping a row reaches the visible panel through selectOption. Complete saves that panel and
 * Cancel does not, and both then call resetOnLayout on the host from the latest showFor.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import java.util.ArrayList;

import adapter.OptionAdapter;

import app.gun.BaseTools;

import x2.KeyConfig;

public class KeyEditManager {

    private final WindowManager windowManager;   // 用于添加/移除窗口视图
    /**
     * Full-screen backdrop window, added beneath rootView by show and removed together with it by
     * dismiss.
     */
    private final View backgroundView;
    /**
     * Foreground panel that holds the title, the buttons, the option list and both editor views.
     */
    private final View rootView;

    private final Context context;

    private WindowManager.LayoutParams rootParams; // 前景窗口参数
    private WindowManager.LayoutParams deleteParams;    // 背景窗口参数

    // 弹窗是否已添加到窗口
    private boolean shown;

    private final TextView titleView;
    private final TextView cancelView;    // 取消按钮
    private final TextView completeView;  // 完成按钮

    private final ListView optionList;
    private ArrayList<String> options = null;
    private OptionAdapter optionAdapter;
    private int mode; // 按键编辑的模式，0：单个按键，其他：通用设置

    /**
     * Row currently highlighted in the list. refreshOptions sets it from classifyKey, or to 0
     * outside mode 0, and onOptionClick sets it from taps.
     */
    private int selectedIndex;
    private FastConfigPanel fastConfigPanel;
    /**
     * Per-key editor, created lazily by the first showFor in mode 0, so it stays null until then.
     */
    private SimpleCfgManager simpleEditor;
    /**
     * Keyboard host from the latest showFor. It is null until showFor runs, so the Complete and
     * Cancel handlers and getKey need showFor to have been called first.
     */
    private FloatKeyboardManager editorHost;

    public KeyEditManager(Context context) {
        // 获取 WindowManager，用于动态添加/移除窗口
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 载入布局
        rootView = LayoutInflater.from(context).inflate(R.layout.key_edit_root, null);
        backgroundView = LayoutInflater.from(context).inflate(R.layout.key_edit_background, null);
        this.context = context;

        // 找到布局中的各个控件
        titleView = rootView.findViewById(R.id.tv_key_edit_title);
        cancelView = rootView.findViewById(R.id.tv_key_edit_cancel);
        completeView = rootView.findViewById(R.id.tv_key_edit_complete);
        optionList = rootView.findViewById(R.id.tv_key_edit_list);

        // The general panel is built up front, while the per-key editor waits for the first mode 0
        // showFor.
        fastConfigPanel = new FastConfigPanel(context, rootView.findViewById(R.id.fast_cfg_view));
        // 初始化可见状态为不可见
        shown = false;
        initWindowParams(context);
        bindButtons();
    }

    private void bindButtons() {
        // 完成按钮
        completeView.setOnClickListener(v -> onCompleteClick(v));
        // 取消按钮
        cancelView.setOnClickListener(v -> onCancelClick(v));
    }

    private void initWindowParams(Context context) {
        // 获取真实屏幕尺寸（宽 & 高）
        Point screenSize = BaseTools.getRealScreenSize(context);
        // Using min and max makes the panel size the same in either orientation: for 2400x1080 or
        // 1080x2400 the width is 2400*2/3 = 1600 and the height is 1080*4/5 = 864.
        final int shortSide = Math.min(screenSize.x, screenSize.y);
        final int longSide = Math.max(screenSize.x, screenSize.y);

        // 前景布局的 WindowManager 参数
        rootParams = new WindowManager.LayoutParams();
        GeekGamer.addNotchFlag(rootParams);

        int sdkLevel = Build.VERSION.SDK_INT;
        if (sdkLevel >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(rootParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        // 适配 Android O+ 的系统悬浮窗类型
        final int overlayType = sdkLevel >= Build.VERSION_CODES.O
                ? 2038 /*TYPE_APPLICATION_OVERLAY*/
                : 2010 /*TYPE_SYSTEM_ERROR*/;
        rootParams.type = overlayType;
        rootParams.format = PixelFormat.RGBA_8888;
        rootParams.flags = 17105192;
        rootParams.gravity = Gravity.CENTER;
        rootParams.width = longSide * 2 / 3;
        rootParams.height = shortSide * 4 / 5;

        // 背景布局参数
        deleteParams = new WindowManager.LayoutParams();
        GeekGamer.addNotchFlag(deleteParams);
        if (sdkLevel >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(deleteParams, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        deleteParams.type = overlayType;
        deleteParams.format = PixelFormat.RGBA_8888;
        deleteParams.flags = 17105192;
        // The backdrop covers the whole screen, while the foreground keeps the fixed centred size
        // computed above.
        deleteParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        deleteParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * 点击了选项列表中的一项
     */
    private void onOptionClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug("KeyEditManager", "Item click " + position);
        // Stores the tapped row so that selectedIndex matches the highlight; the position indexes
        // the option strings built in refreshOptions.
        selectedIndex = position;
        selectOption(position);
    }

    private void onCompleteClick(View v) {
        // The windows are removed first. Then the active panel commits: applyConfig in mode 0,
        // save in any other mode. Finally the host keyboard is made visible again.
        dismiss();
        if (mode == 0) {
            simpleEditor.applyConfig();
        } else {
            fastConfigPanel.save();
        }
        editorHost.setVisible(true);
        // resetOnLayout gets 0 here and 1 from onCancelClick, which lets the host tell the two
        // exits apart.
        editorHost.resetOnLayout(0);
    }

    private void onCancelClick(View v) {
        // Cancel neither saves a panel nor calls setVisible on the host.
        dismiss();
        editorHost.resetOnLayout(1);
    }


    private void selectOption(int index) {
        // Highlights the row and shows the matching page. The index must fit the current list: 0
        // to 8 in mode 0, and 0 to 2 otherwise.
        optionAdapter.setSelectedIndex(index);
        if (mode == 0) {
            simpleEditor.showPage(index);
        } else {
            fastConfigPanel.showSection(index);
        }
    }

    /**
     * 隐藏弹窗，并改变窗口可见标志
     */
    public void dismiss() {
        // Removal runs only while shown is true, so repeated calls do nothing. If a removal
        // throws, the exception is printed and shown is not reset.
        try {
            if (shown) {
                windowManager.removeView(rootView);
                windowManager.removeView(backgroundView);
                shown = false;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    public KeyConfig getKey(String keyName) {
        // The lookup goes through the host stored by the latest showFor.
        return editorHost.findKey(keyName);
    }

    public void showFor(FloatKeyboardManager editorHost, int mode, KeyConfig boundConfig) {
        // Host and mode are stored first, because refreshOptions and both button handlers read
        // them.
        this.editorHost = editorHost;
        this.mode = mode;
        if (mode == 0) {
            if (simpleEditor == null) {
                simpleEditor = new SimpleCfgManager(context, rootView.findViewById(R.id.simple_cfg_view));
            }
            // Without a bound config, the title and the per-key editor keep whatever state they
            // had from an earlier call.
            if (boundConfig != null) {
                String text = BaseTools.translateKeyName(context, boundConfig.keyNameIcon);
                titleView.setText(text + " " + titleView.getResources().getString(R.string.key_attr_edit_title));
                simpleEditor.init(this, boundConfig);
            }
        } else {
            if (fastConfigPanel == null) {
                fastConfigPanel = new FastConfigPanel(context, rootView.findViewById(R.id.fast_cfg_view));
            }
            titleView.setText(R.string.key_edit_common);
            fastConfigPanel.init(this);
        }
        refreshOptions(boundConfig);
    }

    /* ===================== 选项刷新逻辑 ===================== */

    @SuppressLint("UseCompatLoadingForDrawables")
    public void refreshOptions(KeyConfig keyConfig) {

        // 根据当前编辑模式重新填充可选列表
        if (options == null) {
            // The same list object is reused across calls and passed back to the adapter through
            // setData.
            options = new ArrayList<>();
        } else {
            options.clear();
        }
        if (mode == 0) {
            // The order of these nine strings fixes the page indexes 0 to 8, the same values
            // classifyKey returns.
            options.add(context.getString(R.string.simple_key_edit_common));
            options.add(context.getString(R.string.simple_key_edit_single_click));
            options.add(context.getString(R.string.simple_key_edit_on_off_car));
            options.add(context.getString(R.string.simple_key_edit_smart_visual_angle));
            options.add(context.getString(R.string.simple_key_edit_stop_ai_weapon));
            options.add(context.getString(R.string.simple_key_edit_smart_click));
            options.add(context.getString(R.string.simple_key_edit_page_click));
            options.add(context.getString(R.string.simple_key_edit_eye_visual));
            options.add(context.getString(R.string.simple_key_edit_mouse_pointer));
        } else {
            options.add(context.getString(R.string.edit_ai_param));
            options.add(context.getString(R.string.key_edit_mouse_sensitivity));
            options.add(context.getString(R.string.key_edit_wasd_radius));
        }


        if (mode == 0) {
            // classifyKey reads fields of keyConfig, so mode 0 needs a non-null config here.
            selectedIndex = classifyKey(keyConfig);
        } else {
            selectedIndex = 0;
        }

        if (optionAdapter == null) {
            optionAdapter = new OptionAdapter(context, options);
        } else {
            optionAdapter.setData(options);
        }
        // The adapter already holds the fresh options at this point, so highlighting the row
        // before attaching the adapter is valid.
        selectOption(selectedIndex);
        optionAdapter.setMode(mode);
        optionList.setAdapter(optionAdapter);
        optionList.setSelection(selectedIndex);
        // The listener is installed again on every refresh; this replaces the earlier one rather
        // than adding a second.
        optionList.setOnItemClickListener((parent, view, position, id) -> onOptionClick(parent, view, position, id));
        
        // Only one panel stays visible. The other is hidden only if it exists, because the per-key
        // editor may never have been built.
        if (mode == 0) {
            if (fastConfigPanel != null) {
                fastConfigPanel.hide();
            }
            simpleEditor.showPage(selectedIndex);
        } else {
            if (simpleEditor != null) {
                simpleEditor.hide();
            }
            fastConfigPanel.showSection(selectedIndex);
        }
    }
    /**
     * 根据按键属性返回对应的选项下标
     */
    private int classifyKey(KeyConfig keyConfig) {
        // Starts from 2 and tests the patterns of P, M, R and D in order, so the first match wins.
        // For example, P=1, M=2, R=0, D=0 gives 1. P=105, M=2, R=0, D=3 skips every later test and
        // stays 2. P=0, M=1 gives 5, and a config matching no pattern gives 0.
        int keyType = keyConfig.P;
        int classification = 2;

        if (keyType == 1 && keyConfig.M == 2
                && keyConfig.R == 0 && keyConfig.D == 0) {
            classification = 1;
        } else if (keyType != 105 || keyConfig.M != 2
                || keyConfig.R != 0 || keyConfig.D <= 0) {
            if (keyType == 0 && keyConfig.M == 15
                    && keyConfig.R == 0 && keyConfig.D == 0) {
                classification = 3;
            } else if (keyConfig.M == 21
                    && keyConfig.R == 0 && keyConfig.D == 0) {
                classification = 4;
            } else if (keyType == 0 && keyConfig.M == 1) {
                classification = 5;
            } else if ((keyType == 9 || keyType == 18) && keyConfig.M == 2
                    && keyConfig.R == 0 && keyConfig.D == 0) {
                classification = 6;
            } else if (keyConfig.M == 17) {
                classification = 7;
            } else if (keyType == 2 && keyConfig.M == 3) {
                classification = 8;
            } else {
                classification = 0;
            }
        }

        return classification;
    }

    public boolean isShowing() {
        return shown;
    }

    public void show() {
        try {
            // 如果当前不可见，则向 WindowManager 添加视图
            if (!shown) {
                // 先添加背景再添加前景
                windowManager.addView(backgroundView, deleteParams);
                // The backdrop is added first so that the foreground window stacks above it, and
                // shown becomes true only after both adds succeed.
                windowManager.addView(rootView, rootParams);
                shown = true;
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }


}

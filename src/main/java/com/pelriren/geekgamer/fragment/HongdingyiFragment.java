/*
 * Edits one key as a macro. It picks when the macro fires (mode 0 on press, 1 on release, 2 while
 * held, looping) and an optional drop key stored in R. A broadcast receiver registered in the
 * constructor captures the next key sent while the drop-key slot is open and shows that key's
 * icon. bindKey shows the number of child keys, and when M is 31 refreshView restores the mode and
 * drop key from P and R. save clears the KeyConfig and writes M = 31, R, and the P for the mode.
 * The edit and import buttons call save first, then hand the same KeyConfig to other overlays.
 */
package com.pelriren.geekgamer.fragment;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.HashMap;

import app.overlay.FloatKeyboardManager;
import app.overlay.KeyCodeTables;
import app.overlay.KeyPropertyManager;
import app.overlay.MacroEditOverlay;

import q2.KeyBtnPanel;

import config.AppConfig;
import x2.KeyConfig;

public class HongdingyiFragment extends RelativeLayout implements KeyBtnPanel {
    private TextView introductionText;
    private TextView macroActionCountText;
    private ImageView pressTriggerIcon; // 按下触发
    private ImageView releaseTriggerIcon;// 抬起触发
    private ImageView holdDownLoopIcon;
    private TextView addDropKeyText;
    private Service service;
    private View contentView;
    RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(-1,-1);
    // 当前模式
    private int mode;
    private KeyConfig keyButton;
    private int pageIndex;
    /**
     * Maps icon names to drawable resource ids. Both the receiver and refreshView look icons up
     * here.
     */
    private HashMap<String, Integer> iconMap = KeyCodeTables.getKeyIconMap();
    private View iconContainer;
    private ImageView defineStopKeyIcon;
    // 是否处于编辑状态
    private boolean isEditing = false;
    /**
     * Keycode of the drop key, where 0 means none. isEditing true together with 0 here means the
     * slot is open and waiting for a key.
     */
    private int dropKeyCode = 0;


    public HongdingyiFragment(Context context) {
        this(context,null);
    }

    public HongdingyiFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The views come first, because the receiver and the text setup use them. mode starts at
        // 0, so setMode(0) would return without writing any text, which is why the constructor
        // writes the press-trigger introduction itself.
        initViews(context);


        //注册接受方接收信息
        registerKeyReceiver(context);

        //文本框初始化
        setDefaultIntroduction();
        bindClickListeners();

    }

    // 初始化 View
    private void initViews(Context context) {
        // The context must be a Service, since the introductions are built with service.getString.
        service = (Service) context;
        contentView = View.inflate(context, R.layout.fragment_hongdingyi, null);
        contentView.setLayoutParams(layoutParams);
        addView(contentView);

        introductionText = contentView.findViewById(R.id.tv_function_introduction);
        macroActionCountText = contentView.findViewById(R.id.tv_macro_action_count);
        pressTriggerIcon = contentView.findViewById(R.id.iv_press_trigger);
        releaseTriggerIcon = contentView.findViewById(R.id.iv_release_trigger);
        holdDownLoopIcon = contentView.findViewById(R.id.iv_hold_down_the_loop);

        addDropKeyText = contentView.findViewById(R.id.tv_add_drop_key);
        iconContainer = contentView.findViewById(R.id.rl_icon);
        defineStopKeyIcon = iconContainer.findViewById(R.id.iv_definestopkey);

    }

    /**
     * A P that matches none of the three trigger values leaves the mode unchanged. When R is 0 the
     * drop-key views are not touched, so they keep whatever refresh or earlier edits left.
     */
    private void refreshView() {
        if (keyButton.P == ConfigJNIParser.ATTDOWN()) {
            // 按下触发
            setMode(0);
        } else if (keyButton.P == ConfigJNIParser.ATTUP()) {
            // 抬起触发
            setMode(1);
        } else if (keyButton.P == ConfigJNIParser.ATTHOLD()) {
            // 按住循环
            setMode(2);
        }

        if (keyButton.R != 0) {
            dropKeyCode = keyButton.R;
            isEditing = true;
            addDropKeyText.setText(R.string.delete);
            iconContainer.setVisibility(VISIBLE);
            Integer icon = null;
            String strIcon = null;
            // The two maps are keyed differently: for R = 30 the keyboard map is queried with "30"
            // and the gamepad map with "1e". Any other device type shows no icon, although R is
            // still kept as the drop key.
            byte deviceType = AppConfig.deviceType;
            if (deviceType == 0) {
                strIcon = JavaParserBLEData.keyCodeIconMap.get(keyButton.R + "");
            } else if (deviceType == 1 || deviceType == 2 || deviceType == 3) {
                // 外接手柄状态下
                strIcon = JavaParserBLEData.gamepadCodeIconMap.get(Integer.toHexString(keyButton.R));
            } else {
                strIcon = null;
            }
            if (strIcon != null) {
                icon = iconMap.get(strIcon);
                defineStopKeyIcon.setImageResource(icon);
            }
        }
    }



    /**
     * Uses the same two-pass scheme as the other panels: unmark the old trigger, then mark the new
     * one and rebuild the introduction from its own text plus the shared macro and drop-key texts.
     * mode is stored last.
     */
    private void setMode(int newMode) {
        // Re-selecting the current trigger returns before any text or icon is changed.
        if (mode == newMode) {
            return;
        }

        // 1. 取消当前模式状态
        switch (mode) {
            case 0: // press trigger
                pressTriggerIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 1: // release trigger
                releaseTriggerIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 2: // hold down the loop
                holdDownLoopIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
        }


        // 2. 激活新的模式状态
        switch (newMode) {
            case 0: // press trigger
                introductionText.setText(R.string.press_trigger_function_introduce);
                introductionText.append("\n\n" + service.getString(R.string.hongdingyi_function_introduce));
                introductionText.append("\n\n" + service.getString(R.string.drop_key_function_introduce));
                pressTriggerIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 1: // release trigger
                releaseTriggerIcon.setImageResource(R.mipmap.ic_shixin);
                introductionText.setText(R.string.release_trigger_function_introduce);
                introductionText.append("\n\n" + service.getString(R.string.hongdingyi_function_introduce));
                introductionText.append("\n\n" + service.getString(R.string.drop_key_function_introduce));
                break;
            case 2: // hold down the loop
                introductionText.setText(R.string.hold_down_the_loop_function_introduce);
                introductionText.append("\n\n" + service.getString(R.string.hongdingyi_function_introduce));
                introductionText.append("\n\n" + service.getString(R.string.drop_key_function_introduce));
                holdDownLoopIcon.setImageResource(R.mipmap.ic_shixin);
                break;
        }

        mode = newMode;
    }

    private void registerKeyReceiver(Context context) {
        // Keys arrive as broadcasts that carry an icon name and a keycode.
        IntentFilter filter = new IntentFilter("zikway.geekgamer.action.KEY");

        // The receiver is registered once per panel, in the constructor. It reads isEditing,
        // dropKeyCode and keyButton at the moment each broadcast arrives.
        ReceiverRegistrar.register(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String keyname = intent.getStringExtra("icon");
                int keycode = intent.getIntExtra("keycode", 0);

                // A keycode of 0 is treated as no key and ignored.
                if (keycode == 0) return;
                // 如果正处于编辑状态中
                if (isEditing && dropKeyCode == 0) {
                    // 如果该按键不是触发键
                    if (!TextUtils.equals(keyname, keyButton.keyNameIcon)) {
                        // A key whose icon name matches the trigger key's is skipped, so the macro
                        // key cannot be its own drop key. Only the first accepted key fills the
                        // slot, because dropKeyCode is non-zero after that.
                        int icon = iconMap.get(keyname);
                        defineStopKeyIcon.setImageResource(icon);
                        dropKeyCode = keycode;
                    }
                }
            }
        }, filter);
    }

    private void setDefaultIntroduction() {
        introductionText.setText(R.string.press_trigger_function_introduce);
        introductionText.append("\n\n" + service.getString(R.string.hongdingyi_function_introduce));
        introductionText.append("\n\n" + service.getString(R.string.drop_key_function_introduce));
    }

    private void bindClickListeners() {
        // 编辑宏
        contentView.findViewById(R.id.tv_edit_macro).setOnClickListener(view -> onEditMacroClick(view));

        // 按下触发
        contentView.findViewById(R.id.rl_press_trigger).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0);
            }
        });

        // 抬起触发
        contentView.findViewById(R.id.rl_release_trigger).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1);
            }
        });

        // 按下循环
        contentView.findViewById(R.id.rl_hold_down_the_loop).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(2);
            }
        });

        // 添加释放键
        addDropKeyText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button both opens and clears the slot. While isEditing it deletes; otherwise
                // it opens the slot with a placeholder mark that the receiver later replaces.
                if (isEditing) {// 表示删除
                    iconContainer.setVisibility(GONE);
                    dropKeyCode = 0;
                    isEditing = false;
                    addDropKeyText.setText(R.string.add);
                }
                else {// 当前为添加状态
                    // delete resets dropKeyCode to 0, so after a delete this check passes and the
                    // slot can be opened again.
                    if (dropKeyCode == 0) {
                        // 1. 底部按钮置为删除
                        addDropKeyText.setText(R.string.delete);
                        // 2. 显示icon
                        iconContainer.setVisibility(VISIBLE);
                        defineStopKeyIcon.setImageResource(R.mipmap.ic_mark);
                        // 3. 置为编辑模式
                        isEditing = true;
                    }
                }
            }


        });

        // 导入宏
        contentView.findViewById(R.id.tv_import_macro).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // save runs first so the chosen trigger and drop key are written into keyButton
                // before the import view receives it.
                save();
                FloatKeyboardManager keyboardManager = GeekGamer.instance
                        .getFloatViewService().getKeyboardManager();
                KeyPropertyManager propertyManager = GeekGamer.instance
                        .getFloatViewService().getMacroManager();

                keyboardManager.hideKeyboard();
                propertyManager.showImportMacro(keyButton);
            }
        });
    }

    /**
     * Saves, hides the keyboard, dismisses the property view, and opens the macro editor on the
     * same KeyConfig, so the editor sees the current P and R.
     */
    private void onEditMacroClick(View view) {
        save();
        FloatKeyboardManager keyboardManager = GeekGamer.instance
                .getFloatViewService().getKeyboardManager();
        KeyPropertyManager propertyManager = GeekGamer.instance
                .getFloatViewService().getMacroManager();

        MacroEditOverlay macroEditOverlay = GeekGamer.instance
                .getFloatViewService().getCfgManager();

        keyboardManager.hideKeyboard();
        propertyManager.dismiss();
        macroEditOverlay.setMacro(keyButton);
        macroEditOverlay.show();
    }

    /**
     * mode is only ever 0, 1 or 2, since every setMode call passes one of those values.
     */
    private void applyMode() {
        switch (mode) {
            case 0: // press trigger
                keyButton.P = ConfigJNIParser.ATTDOWN();
                break;
            case 1: // release trigger
                keyButton.P = ConfigJNIParser.ATTUP();
                break;
            case 2: // hold down the loop
                keyButton.P = ConfigJNIParser.ATTHOLD();
                break;
        }
    }

    /**
     * The count is shown before the M check, so it reflects childKbtns for any key. For example,
     * five children show as "5" followed by the string resource.
     */
    @Override
    @SuppressLint("SetTextI18n")
    public void bindKey(KeyConfig btn, int pageIndex) {
        this.pageIndex = pageIndex;
        keyButton = btn;
        Context context = macroActionCountText.getContext();
        macroActionCountText.setText(keyButton.childKbtns.size() + context.getString(R.string.individual));
        // 31 is the M that save writes, so only keys already saved as macros restore their trigger
        // and drop key.
        if (keyButton.M == 31) {

            refreshView();

        }

    }

    @Override
    public void save() {

        // pageIndex is set and clear() is called before M, R and P are assigned, so those three
        // hold this panel's values. R is 0 when no drop key is set.
        keyButton.pageIndex = this.pageIndex;
        keyButton.clear();
        keyButton.M = 31;
        keyButton.R = dropKeyCode;
        applyMode();


    }

    @Override
    public void refresh() {
        // reset
        // 重置内部变量
        isEditing = false;
        dropKeyCode = 0;

        // If mode is already 0 this returns early and the current introduction stays. Otherwise
        // the press-trigger text is rebuilt.
        setMode(0);
        Context context = macroActionCountText.getContext();
        macroActionCountText.setText("0" + context.getString(R.string.individual));

        iconContainer.setVisibility(GONE);
        isEditing = false;
        addDropKeyText.setText(R.string.add);


    }

    @Override
    public void cancel() {
        // Unlike the other panels, this reaches the keyboard manager through the static
        // GeekGamer.instance rather than through the Service.
        FloatKeyboardManager keyboardManager = GeekGamer.instance
                .getFloatViewService().getKeyboardManager();
        keyboardManager.hideKeyboard();
        // 重新显示键盘
        keyboardManager.showKeyboardAsync(true, true);
    }


}

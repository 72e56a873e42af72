/*
 * Implements a KeyBtnPanel as a RelativeLayout that edits one KeyConfig: the user picks one of
 * five modes (state 0 to 4), toggles bit flags and a reset time for modes 2 and 3, sets a shoot
 * value for mode 4, and edits seekbar values and shortcut keys that are kept in the static
 * AppConfig configs. The constructor inflates the layout, registers a key broadcast receiver,
 * loads defaults through resetViews and then wires click handlers. bindKey stores the KeyConfig
 * and copies its mode, flags and values into the views through refreshFromDevice, and save writes
 * them back to the KeyConfig and AppConfig. refresh reloads the defaults, and cancel re-shows the
 * floating keyboard and zeroes several seekbars. Which rows and layouts are visible depends on
 * AppConfig.deviceType (zero or not) and AppConfig.pressureGunVersion (0x10, or 0x20 and above),
 * and the mode, flag, editing and key-code fields are shared by the click handlers, the receiver,
 * refreshFromDevice and save.
 */
package com.pelriren.geekgamer.fragment;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.ReceiverRegistrar;
import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.HashMap;

import app.overlay.FloatKeyboardManager;
import app.overlay.KeyCodeTables;
import app.overlay.FloatToast;

import q2.KeyBtnPanel;

import x2.KeyConfig;
import config.AppConfig;

/**
 * Hosts an inflated layout as its single child, so every view this class touches is found through
 * rootView rather than on this layout directly.
 */
public class YaqiangFragment extends RelativeLayout implements KeyBtnPanel {

    // +-+-+-+-+-+-+-+-+-+-+ variable definition +-+-+-+-+-+-+-+-+-+-+-+-+

    private View rootView;
    /**
     * Makes the inflated root fill this layout, because it is inflated with a null parent and so
     * has no layout params of its own.
     */
    RelativeLayout.LayoutParams fillLayoutParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * The constructing context, cast to Service; it supplies strings for the introduction text,
     * the context for toasts, and the application that cancel uses to reach the floating keyboard.
     */
    private Service hostService;

    private TextView kaijingjianText;       // tv_kaijingjian
    private TextView kaijingjianHintText;   // tv_kaijingjian_hint

    private View firstSection;              // ll_first
    private View huanzidanRow;              // rl_huanzidan
    private View buqiangRow;                // rl_buqiang
    private View akRow;                     // rl_ak

    private TextView firstTitleText;        // tv_first
    private TextView firstHintText;         // tv_f1_hint

    private TextView yaqiangIntroductionText; // tv_yaqiang_introduction

    private ImageView zhuwuqiIcon;          // iv_zhuwuqi
    private ImageView fuwuqiIcon;           // iv_fuwuqi
    private ImageView kaijingjianIcon;      // iv_kaijingjian
    private ImageView huanzidanIcon;        // iv_huanzidan
    private ImageView firekeyIcon;          // iv_firekey

    /**
     * Range 0 to 33. It is enabled only while state is 4, and save stores its progress unshifted
     * into setting.D.
     */
    private MySeekbar shootSeekbar;         // shoot_seekbar
    private MySeekbar chongfengqiangSeekbar;// chongfengqiang_seekbar
    private MySeekbar buqiangSeekbar;       // buqiang_seekbar
    private MySeekbar akSeekbar;            // ak_seekbar

    // MGUNON 选项
    private ImageView pressVisualAngleIcon;
    private ImageView liftVisualAngleIcon;
    private ImageView resetWasdIcon;
    private ImageView resetMouseIcon;
    /**
     * Used in state 2 and enabled only while state is 2. save stores its progress shifted left 8
     * bits into setting.D, and refreshFromDevice reads it back with D >> 8.
     */
    private MySeekbar resetTimeSeekbar;

    // MGUNOFF 选项
    private ImageView pressVisualAngleAltIcon;
    private ImageView liftVisualAngleAltIcon;
    private ImageView resetWasdAltIcon;
    private ImageView resetMouseAltIcon;
    /**
     * The state 3 counterpart of resetTimeSeekbar, enabled only while state is 3 and packed into
     * setting.D the same way.
     */
    private MySeekbar resetTimeAltSeekbar;

    // 新旧压枪版本各自的说明
    private View oldDescriptionView;        // ll_description_old
    /**
     * resetViews shows at most one of the two description views, chosen by
     * AppConfig.pressureGunVersion when deviceType is 0, and hides both for any other device type.
     */
    private View newDescriptionView;        // ll_description_new

    // 新压枪版 seekbar 标题
    private TextView newPressureGunTitle;   // new_pressure_gun_title
    private LinearLayout newPressureGunLayout; // new_pressure_gun
    /**
     * Holds the three single seekbars (chongfengqiang, buqiang, ak). save and refreshFromDevice
     * use them instead of the nine posture seekbars when the version is 0x10 or deviceType is not
     * 0.
     */
    private LinearLayout oldPressureGunLayout; // old_pressure_gun

    // 冲锋枪编辑区域 controls
    private ImageView chargeAddIcon;        // charge_add_icon
    private Button chargeOperateButton;     // charge_operate
    /**
     * In the newer layout each group has three posture seekbars, but they are stored across
     * configs by posture, not by group: every Up seekbar goes to chargeConfig, every Crouch
     * seekbar to rifleConfig and every Down seekbar to akConfig.
     */
    private MySeekbar chargeUpSeekbar;       // 站立
    private MySeekbar chargeCrouchSeekbar;   // 蹲下
    private MySeekbar chargeDownSeekbar;     // 趴下

    private ImageView rifleAddIcon;         // rifle_add_icon
    private Button rifleOperateButton;      // rifle_operate
    private MySeekbar rifleUpSeekbar;        // 站立
    private MySeekbar rifleCrouchSeekbar;    // 蹲下
    private MySeekbar rifleDownSeekbar;      // 趴下

    private ImageView akAddIcon;            // ak_add_icon
    private Button akOperateButton;         // ak_operate
    private MySeekbar akUpSeekbar;           // 站立
    private MySeekbar akCrouchSeekbar;       // 蹲下
    private MySeekbar akDownSeekbar;         // 趴下

    /**
     * Maps icon names such as ic_kongge to drawable resource ids. The receiver, resetViews and
     * refreshFromDevice use it to show the icon for a key.
     */
    private HashMap<String, Integer> keyIconMap = KeyCodeTables.getKeyIconMap();
    /**
     * Each of the three key codes holds a code for one group. 0 (or 0xff) tells that group's
     * operate button that the slot is empty, and save ORs the code into the low byte of the
     * matching config's D.
     */
    private int chargeKeyCode;              // 冲锋枪快捷键
    private int rifleKeyCode;               // 步枪快捷键
    private int akKeyCode;                  // ak 快捷键
    /**
     * Has the same value as the literal case 0xf4240 that the three operate-button switches test.
     */
    private final int clearKeyCode = 0xf4240;

    /**
     * The KeyConfig passed to bindKey. It is null until bindKey runs, so refreshFromDevice and
     * save both depend on bindKey having been called first.
     */
    private KeyConfig setting;

    // state
    private int state = 0;

    // flags for the on/off states
    private int onFlags = 0;
    /**
     * onFlags (state 2) and offFlags (state 3) each use the bits 8, 16, 32 and 64, each bit tied
     * to one checkbox icon. The toggles add a bit only when it is clear and subtract it only when
     * it is set, so each bit stays 0 or 1. For example, 8 plus 64 gives 72.
     */
    private int offFlags = 0;

    private final int initialState = 0;
    /**
     * Copied from bindKey's index and written into setting.pageIndex by save.
     */
    private int pageIndex;

    /**
     * The operate handlers clear the other two flags before acting, and the receiver checks
     * charge, then rifle, then ak. A key broadcast therefore lands on the group whose operate
     * button was pressed most recently and left in editing mode.
     */
    private boolean chargeEditing = false;  // 冲锋枪编辑状态
    private boolean rifleEditing = false;   // 步枪编辑状态
    private boolean akEditing = false;     // ak 编辑状态

    /**
     * When false, each operate handler shows a toast and returns after clearing the other groups'
     * editing flags, without changing its own group.
     */
    private boolean canOperate = true;     // 为 false 时提示不要同时操作两个按钮

    /**
     * Passes a null AttributeSet to the two-argument constructor.
     */
    public YaqiangFragment(Context context) {
        this(context, null);
    }

    /**
     * The context must be a Service, or the cast throws ClassCastException. initViews must come
     * first because resetViews and bindClickListeners dereference the views it looks up, and the
     * receiver's callback uses them as well.
     */
    public YaqiangFragment(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        hostService = (Service) context;
        initViews(context);
        registerKeyReceiver(context);
        resetViews();
        bindClickListeners();
    }

    // -+-+-+-+-+-+-+-+-+-+ state switch logic +-+-+-+-+-+-+-+-+-+-+-+-+-+
    private void switchState(int newState, boolean isUserTrigger) {
        // Choosing the mode that is already active returns at once, so neither the icons, the
        // seekbar enables nor the introduction text are touched.
        if (state == newState) return;

        // First undoes the old mode: its icon goes back to the hollow image and its seekbar is
        // disabled. Leaving state 4 also zeroes shootSeekbar, so a shoot value is never carried
        // into another mode.
        switch (state) {
            case 0: zhuwuqiIcon.setImageResource(R.mipmap.ic_kongxin); break;
            case 1: fuwuqiIcon.setImageResource(R.mipmap.ic_kongxin); break;
            case 2: kaijingjianIcon.setImageResource(R.mipmap.ic_kongxin); resetTimeSeekbar.setEnable(false); break;
            case 3: huanzidanIcon.setImageResource(R.mipmap.ic_kongxin); resetTimeAltSeekbar.setEnable(false); break;
            case 4: shootSeekbar.setProgress(0); firekeyIcon.setImageResource(R.mipmap.ic_kongxin); shootSeekbar.setEnable(false); break;
        }

        // Then applies the new mode. For deviceType other than 0 the introduction is one shared
        // text. For deviceType 0 it is the mode's own paragraph followed by the three weapon
        // paragraphs, separated by blank lines.
        switch (newState) {
            case 0:
                if (AppConfig.deviceType != 0) {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.zhuwuqi_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                zhuwuqiIcon.setImageResource(R.mipmap.ic_shixin); break;
            case 1:
                if (AppConfig.deviceType != 0) {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.fuwuqi_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                fuwuqiIcon.setImageResource(R.mipmap.ic_shixin); break;
            case 2:
                if (AppConfig.deviceType != 0) {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.kaijing_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                kaijingjianIcon.setImageResource(R.mipmap.ic_shixin);
                resetTimeSeekbar.setEnable(true); break;
            case 3:
                if (AppConfig.deviceType != 0) {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.huanzidan_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                huanzidanIcon.setImageResource(R.mipmap.ic_shixin);
                resetTimeAltSeekbar.setEnable(true); break;
            case 4:
                // The toast appears only when a user click enters state 4 while the shoot value is
                // 0. That is the case after an earlier exit from state 4, because that exit zeroes
                // the value. Programmatic calls pass false and never toast.
                if (shootSeekbar.getProgress() == 0 && isUserTrigger) {
                    shootSeekbar.setProgress(0);
                    FloatToast.makeTextRes(hostService, R.string.fenghao_tip, 1).show();
                }
                if (AppConfig.deviceType != 0) {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
                } else {
                    yaqiangIntroductionText.setText(hostService.getString(R.string.firekey_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
                    yaqiangIntroductionText.append(hostService.getString(R.string.AK47_function_introduce));
                }
                firekeyIcon.setImageResource(R.mipmap.ic_shixin);
                shootSeekbar.setEnable(true); break;
        }

        // Updated only after both switches, because the first switch must read the old state to
        // know which icon to clear.
        state = newState;
    }

    // +-+-+-+-+-+-+-+-+-+-+ init logics +-+-+-+-+-+-+-+-+-+-+-+-+-+
    private void registerKeyReceiver(Context context) {
        // Reads the icon name and key code from the broadcast (the code defaults to 0 when the
        // extra is absent) and applies both to the first group whose editing flag is set. The
        // operate button then reads delete. When no group is editing, the broadcast is ignored.
        BroadcastReceiver keyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String iconName = intent.getStringExtra("icon");
                int keyCode = intent.getIntExtra("keycode", 0);
                int iconValue = keyIconMap.get(iconName);

                if (chargeEditing) {
                    chargeAddIcon.setImageResource(iconValue);
                    chargeKeyCode = keyCode;
                    chargeOperateButton.setText(R.string.delete);
                } else if (rifleEditing) {
                    rifleAddIcon.setImageResource(iconValue);
                    rifleKeyCode = keyCode;
                    rifleOperateButton.setText(R.string.delete);
                } else if (akEditing) {
                    akAddIcon.setImageResource(iconValue);
                    akKeyCode = keyCode;
                    akOperateButton.setText(R.string.delete);
                }
            }
        };
        // Only intents with this exact action reach the receiver, which is registered through
        // ReceiverRegistrar with the constructing context.
        IntentFilter intentFilter = new IntentFilter("zikway.geekgamer.action.KEY");
        ReceiverRegistrar.register(context, keyReceiver, intentFilter);
    }

    /**
     * Restores defaults for everything on the panel. It clears both flag sets, picks the layout
     * for the device type and version, sets seekbar ranges and values, and sets the three default
     * shortcut keys. It runs from the constructor and from refresh, and it does not read setting.
     */
    private void resetViews() {
        onFlags = 0;
        offFlags = 0;
        // The sight row is made visible first so that only deviceType 3 hides it again below.
        // Every other type keeps it shown.
        rootView.findViewById(R.id.rl_aigun_sight).setVisibility(VISIBLE);

        // For any non-zero device type only the old single-row layout is shown, the first section
        // and the buqiang and ak rows are hidden, and the panel starts in state 2.
        if (AppConfig.deviceType != 0) {
            Logger.log("YaqiangFragment", "非王座设备类型为：" + (int) AppConfig.deviceType);
            oldPressureGunLayout.setVisibility(VISIBLE);
            kaijingjianText.setText(R.string.kaijing_1);
            kaijingjianHintText.setText(R.string.kaijinghint_1);
            firstSection.setVisibility(View.GONE);
            buqiangRow.setVisibility(View.GONE);
            akRow.setVisibility(View.GONE);
            firstTitleText.setText(R.string.yaqiang);
            firstHintText.setVisibility(View.GONE);
            // Passes false so no toast can show. The introduction is then overwritten with the
            // shared text on the next line, which also covers the case where state was already 2
            // and switchState returned early.
            switchState(2, false);
            yaqiangIntroductionText.setText(hostService.getString(R.string.yaqiang_function_introduce) + "\n\n");
            oldDescriptionView.setVisibility(View.GONE);
            newDescriptionView.setVisibility(View.GONE);
            newPressureGunTitle.setVisibility(View.GONE);
            newPressureGunLayout.setVisibility(View.GONE);
            rootView.findViewById(R.id.rl_aigun_setting_page0).setVisibility(View.GONE);
            rootView.findViewById(R.id.rl_aigun_setting_page1).setVisibility(View.GONE);
            // Only deviceType 3 hides the sight row. Types 1, 2 and others keep it visible.
            if (AppConfig.deviceType == 3) {
                rootView.findViewById(R.id.rl_aigun_sight).setVisibility(View.GONE);
            }
        } else {
            Logger.log("YaqiangFragment", "王座此时设备类型为：" + (int) AppConfig.deviceType);
            kaijingjianText.setText(R.string.kaijing);
            kaijingjianHintText.setText(R.string.kaijinghint);
            firstSection.setVisibility(View.VISIBLE);
            buqiangRow.setVisibility(View.VISIBLE);
            akRow.setVisibility(View.VISIBLE);

            // 新版/旧版压枪切换逻辑
            int pressureGunVersion = AppConfig.pressureGunVersion;
            // 0x10 selects the old layout and 0x20 or above selects the new one. Any other value
            // changes none of these five views, so they keep whatever visibility the inflated
            // layout or an earlier call gave them.
            if (pressureGunVersion == 0x10) {
                Logger.log("YaqiangFragment", "old yaqiang is visible");
                oldPressureGunLayout.setVisibility(VISIBLE);
                newPressureGunLayout.setVisibility(View.GONE);
                newPressureGunTitle.setVisibility(View.GONE);
                oldDescriptionView.setVisibility(VISIBLE);
                newDescriptionView.setVisibility(View.GONE);
            } else if (pressureGunVersion >= 0x20) {
                Logger.log("YaqiangFragment", "new yaqiang is visible");
                oldPressureGunLayout.setVisibility(View.GONE);
                newPressureGunLayout.setVisibility(VISIBLE);
                newPressureGunTitle.setVisibility(VISIBLE);
                oldDescriptionView.setVisibility(View.GONE);
                newDescriptionView.setVisibility(VISIBLE);
            }

            firstTitleText.setText(R.string.chongfengqiang);
            firstHintText.setVisibility(VISIBLE);
            rootView.findViewById(R.id.rl_aigun_setting_page0).setVisibility(VISIBLE);
            rootView.findViewById(R.id.rl_aigun_setting_page1).setVisibility(VISIBLE);
            // The introduction is written explicitly afterwards because, when state is already 0
            // (as it is on first construction), switchState returns early and would leave the text
            // unset.
            switchState(0, false);
            yaqiangIntroductionText.setText(hostService.getString(R.string.zhuwuqi_function_introduce) + "\n\n");
            yaqiangIntroductionText.append(hostService.getString(R.string.chongfengqiang_function_introduce) + "\n\n");
            yaqiangIntroductionText.append(hostService.getString(R.string.buqiang_function_introduce) + "\n\n");
            yaqiangIntroductionText.append(hostService.getString(R.string.AK47_function_introduce));
        }

        // Shoot uses 0 to 33 like the reset-time seekbars, while the three single weapon seekbars
        // use 0 to 100 with defaults 20, 32 and 40.
        shootSeekbar.setRange(0, 33);
        shootSeekbar.setProgress(0);
        chongfengqiangSeekbar.setRange(0, 100);
        chongfengqiangSeekbar.setProgress(20);
        buqiangSeekbar.setRange(0, 100);
        buqiangSeekbar.setProgress(32);
        akSeekbar.setRange(0, 100);
        akSeekbar.setProgress(40);

        pressVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        liftVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        resetWasdIcon.setImageResource(R.mipmap.ic_noselect);
        resetMouseIcon.setImageResource(R.mipmap.ic_noselect);
        // Unit and unit name only change how the seekbar presents its value. save still shifts
        // getProgress() left by 8.
        resetTimeSeekbar.setRange(0, 33);
        resetTimeSeekbar.setUnit(0.03);
        resetTimeSeekbar.setUnitName("s");
        resetTimeSeekbar.setProgress(0);

        pressVisualAngleAltIcon.setImageResource(R.mipmap.ic_noselect);
        liftVisualAngleAltIcon.setImageResource(R.mipmap.ic_noselect);
        resetWasdAltIcon.setImageResource(R.mipmap.ic_noselect);
        resetMouseAltIcon.setImageResource(R.mipmap.ic_noselect);
        resetTimeAltSeekbar.setRange(0, 33);
        resetTimeAltSeekbar.setUnit(0.03);
        resetTimeAltSeekbar.setUnitName("s");
        resetTimeAltSeekbar.setProgress(0);

        // 冲锋枪/步枪/AK seekbar 默认值
        chargeUpSeekbar.setRange(0, 100);
        chargeUpSeekbar.setProgress(23);
        chargeCrouchSeekbar.setRange(0, 100);
        chargeCrouchSeekbar.setProgress(15);
        chargeDownSeekbar.setRange(0, 100);
        chargeDownSeekbar.setProgress(15);

        rifleUpSeekbar.setRange(0, 100);
        rifleUpSeekbar.setProgress(30);
        rifleCrouchSeekbar.setRange(0, 100);
        rifleCrouchSeekbar.setProgress(22);
        rifleDownSeekbar.setRange(0, 100);
        rifleDownSeekbar.setProgress(16);

        akUpSeekbar.setRange(0, 100);
        akUpSeekbar.setProgress(38);
        akCrouchSeekbar.setRange(0, 100);
        akCrouchSeekbar.setProgress(28);
        akDownSeekbar.setRange(0, 100);
        akDownSeekbar.setProgress(20);
        
        // 默认快捷键: 冲锋枪 ic_kongge, 步枪 ic_c, AK ic_z
        chargeKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_kongge"));
        chargeAddIcon.setImageResource(keyIconMap.get("ic_kongge"));
        chargeOperateButton.setText(R.string.delete);
        rifleKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_c"));
        rifleAddIcon.setImageResource(keyIconMap.get("ic_c"));
        rifleOperateButton.setText(R.string.delete);
        akKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_z"));
        akAddIcon.setImageResource(keyIconMap.get("ic_z"));
        akOperateButton.setText(R.string.delete);
    }

    /**
     * Wires the five mode rows, the eight flag icons and the three operate buttons. The
     * constructor calls it last, after resetViews has set the defaults.
     */
    private void bindClickListeners() {
        rootView.findViewById(R.id.rl_zhuwuqi).setOnClickListener(this::clickZhuwuqi);
        rootView.findViewById(R.id.rl_fuwuqi).setOnClickListener(this::clickFuwuqi);
        rootView.findViewById(R.id.rl_kaijingjian).setOnClickListener(this::clickKaijingjian);
        rootView.findViewById(R.id.rl_huanzidan).setOnClickListener(this::clickHuanzidan);
        rootView.findViewById(R.id.rl_firekey).setOnClickListener(this::clickFirekey);

        // These four act only while state is 2, and the four below only while state is 3. Clicks
        // in any other mode are ignored and leave the flags unchanged.
        pressVisualAngleIcon.setOnClickListener(this::toggleOnPressFlag);
        liftVisualAngleIcon.setOnClickListener(this::toggleOnLiftFlag);
        resetWasdIcon.setOnClickListener(this::toggleOnResetWasdFlag);
        resetMouseIcon.setOnClickListener(this::toggleOnResetMouseFlag);

        pressVisualAngleAltIcon.setOnClickListener(this::toggleOffPressFlag);
        liftVisualAngleAltIcon.setOnClickListener(this::toggleOffLiftFlag);
        resetWasdAltIcon.setOnClickListener(this::toggleOffResetWasdFlag);
        resetMouseAltIcon.setOnClickListener(this::toggleOffResetMouseFlag);

        // 冲锋枪/步枪/AK 编辑操作区域的点击事件
        chargeOperateButton.setOnClickListener(this::onChargeOperateClick);
        rifleOperateButton.setOnClickListener(this::onRifleOperateClick);
        // Follows the same three-way rule as onChargeOperateClick, with ic_z and code 0x06 as the
        // group's default when the slot is empty.
        akOperateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                chargeEditing = false;
                rifleEditing = false;
                if (!canOperate){
                    FloatToast.makeText(getContext(),"请不要同时操作两个按钮",1).show();
                    return;
                }
                // Repeated clicks alternate between two outcomes. With a real key the icon becomes
                // the mark, the button reads add and the code becomes 0. The next click sees 0 and
                // restores ic_z with code 0x06 and the button reads delete.
                switch (akKeyCode){
                    case 0x00:
                    case 0xff: {
                        //展开
                        akEditing = true;
                        // 展开，等待按键回复，同时显示按钮
                        akAddIcon.setVisibility(VISIBLE);//展开
                        akAddIcon.setImageResource(R.mipmap.ic_z);
                        akKeyCode = 0x06;
                        akOperateButton.setText(R.string.delete);
                        break;
                    }
                    // Clears the icon with resource id 0 and leaves editing off, so later key
                    // broadcasts no longer update this group.
                    case 0xf4240:{
                        akEditing = false;
                        // 收回
                        //手动删除 设置为null
                        akAddIcon.setImageResource(0);
                        akOperateButton.setText(R.string.add);
                        akKeyCode = 0;
                        break;
                    }
                    // Editing stays on here, so a key broadcast arriving next replaces the mark
                    // and the 0 code with the pressed key.
                    default:{
                        //自动删除 设置为红色叉叉
                        akEditing = true;
                        akAddIcon.setImageResource(R.mipmap.ic_mark);
                        akOperateButton.setText(R.string.add);
                        akKeyCode = 0;
                        break;
                    }
                }
            }
        });
    }

    // +-+-+-+-+-+-+-+-+-+-+ view lookups +-+-+-+-+-+-+-+-+-+-+-+-+-+
    private void initViews(Context context) {
        // Inflated with a null parent so it can be added explicitly as this layout's child. Every
        // findViewById below searches this root.
        rootView = View.inflate(context, R.layout.fragment_ya_qiang, null);
        rootView.setLayoutParams(fillLayoutParams);
        this.addView(rootView);

        kaijingjianText = rootView.findViewById(R.id.tv_kaijingjian);
        kaijingjianHintText = rootView.findViewById(R.id.tv_kaijingjian_hint);
        firstSection = rootView.findViewById(R.id.ll_first);
        huanzidanRow = rootView.findViewById(R.id.rl_huanzidan);
        buqiangRow = rootView.findViewById(R.id.rl_buqiang);
        akRow = rootView.findViewById(R.id.rl_ak);

        firstTitleText = rootView.findViewById(R.id.tv_first);
        firstHintText = rootView.findViewById(R.id.tv_f1_hint);
        yaqiangIntroductionText = rootView.findViewById(R.id.tv_yaqiang_introduction);

        zhuwuqiIcon = rootView.findViewById(R.id.iv_zhuwuqi);
        fuwuqiIcon = rootView.findViewById(R.id.iv_fuwuqi);
        kaijingjianIcon = rootView.findViewById(R.id.iv_kaijingjian);
        huanzidanIcon = rootView.findViewById(R.id.iv_huanzidan);
        firekeyIcon = rootView.findViewById(R.id.iv_firekey);

        shootSeekbar = rootView.findViewById(R.id.shoot_seekbar);
        chongfengqiangSeekbar = rootView.findViewById(R.id.chongfengqiang_seekbar);
        buqiangSeekbar = rootView.findViewById(R.id.buqiang_seekbar);
        akSeekbar = rootView.findViewById(R.id.ak_seekbar);

        pressVisualAngleIcon = rootView.findViewById(R.id.iv_press_to_prevent_visual_angle_failure);
        liftVisualAngleIcon = rootView.findViewById(R.id.iv_lift_to_prevent_failure_of_visual_angle);
        resetWasdIcon = rootView.findViewById(R.id.iv_reset_wasd);
        resetMouseIcon = rootView.findViewById(R.id.iv_reset_mouse);
        resetTimeSeekbar = rootView.findViewById(R.id.resettime_seekbar);

        pressVisualAngleAltIcon = rootView.findViewById(R.id.iv_press_to_prevent_visual_angle_failure_1);
        liftVisualAngleAltIcon = rootView.findViewById(R.id.iv_lift_to_prevent_failure_of_visual_angle_1);
        resetWasdAltIcon = rootView.findViewById(R.id.iv_reset_wasd_1);
        resetMouseAltIcon = rootView.findViewById(R.id.iv_reset_mouse_1);
        resetTimeAltSeekbar = rootView.findViewById(R.id.resettime_seekbar_1);

        oldDescriptionView = rootView.findViewById(R.id.ll_description_old);
        newDescriptionView = rootView.findViewById(R.id.ll_description_new);
        newPressureGunTitle = rootView.findViewById(R.id.new_pressure_gun_title);
        newPressureGunLayout = rootView.findViewById(R.id.new_pressure_gun);
        oldPressureGunLayout = rootView.findViewById(R.id.old_pressure_gun);

        // 冲锋枪/步枪/AK 编辑操作区域 view lookups
        chargeAddIcon = rootView.findViewById(R.id.charge_add_icon);
        chargeOperateButton = rootView.findViewById(R.id.charge_operate);
        chargeUpSeekbar = rootView.findViewById(R.id.charge_up);
        chargeCrouchSeekbar = rootView.findViewById(R.id.charge_crouch);
        chargeDownSeekbar = rootView.findViewById(R.id.charge_down);

        rifleAddIcon = rootView.findViewById(R.id.rifle_add_icon);
        rifleOperateButton = rootView.findViewById(R.id.rifle_operate);
        rifleUpSeekbar = rootView.findViewById(R.id.rifle_up);
        rifleCrouchSeekbar = rootView.findViewById(R.id.rifle_crouch);
        rifleDownSeekbar = rootView.findViewById(R.id.rifle_down);

        akAddIcon = rootView.findViewById(R.id.ak_add_icon);
        akOperateButton = rootView.findViewById(R.id.ak_operate);
        akUpSeekbar = rootView.findViewById(R.id.ak_up);
        akCrouchSeekbar = rootView.findViewById(R.id.ak_crouch);
        akDownSeekbar = rootView.findViewById(R.id.ak_down);
    }

    // +-+-+-+-+-+-+-+-+-+-+ click handlers +-+-+-+-+-+-+-+-+-+-+-+-+-+
    private void clickZhuwuqi(View view) { switchState(0, true); }
    /**
     * The five mode rows map to states 0 to 4 and pass true, so only these user clicks can produce
     * the empty-shoot toast in state 4.
     */
    private void clickFuwuqi(View view) { switchState(1, true); }

    /**
     * Toggles bit 16 of offFlags and its icon, only in state 3. For example, offFlags 8 becomes 24
     * on one click and 8 again on the next.
     */
    private void toggleOffLiftFlag(View view) {
        if (state == 3) {
            if ((offFlags & 16) == 16) {
                liftVisualAngleAltIcon.setImageResource(R.mipmap.ic_noselect);
                offFlags -= 16;
            } else {
                liftVisualAngleAltIcon.setImageResource(R.mipmap.ic_selected);
                offFlags += 16;
            }
        }
    }

    /**
     * Toggles bit 64 of offFlags, only in state 3. For example, 0 becomes 64 and then 0 again.
     */
    private void toggleOffResetWasdFlag(View view) {
        if (state == 3) {
            if ((offFlags & 64) == 64) {
                resetWasdAltIcon.setImageResource(R.mipmap.ic_noselect);
                offFlags -= 64;
            } else {
                resetWasdAltIcon.setImageResource(R.mipmap.ic_selected);
                offFlags += 64;
            }
        }
    }

    /**
     * Toggles bit 32 of offFlags, only in state 3, keeping the icon in step with the bit.
     */
    private void toggleOffResetMouseFlag(View view) {
        if (state == 3) {
            if ((offFlags & 32) == 32) {
                resetMouseAltIcon.setImageResource(R.mipmap.ic_noselect);
                offFlags -= 32;
            } else {
                resetMouseAltIcon.setImageResource(R.mipmap.ic_selected);
                offFlags += 32;
            }
        }
    }

    // 冲锋枪编辑操作区域点击事件处理
    private void onChargeOperateClick(View view) {
        // The other two editing flags are cleared before the canOperate check, so even a rejected
        // click stops the receiver from updating the rifle and ak groups.
        rifleEditing = false;
        akEditing = false;
        if (!canOperate){
            FloatToast.makeText(getContext(),"请不要同时操作两个按钮",1).show();
            return;
        }
        // 0 or 0xff means the slot is empty: the handler shows ic_kongge, stores its code 0x2C and
        // starts editing. Any real key moves to the mark icon with code 0, and a later click
        // brings back the default. For example, starting from 0x2C: click gives 0 and the mark,
        // and another click gives 0x2C and ic_kongge again.
        switch (chargeKeyCode){
            case 0x00:
            case 0xff: {
                //展开
                chargeEditing = true;
                // 展开，等待按键回复，同时显示按钮
                chargeAddIcon.setVisibility(VISIBLE);   //展开
                chargeAddIcon.setImageResource(R.mipmap.ic_kongge);
                chargeKeyCode = 0x2C;
                chargeOperateButton.setText(R.string.delete);
                break;
            }
            // Removes the icon image, turns editing off and sets the code to 0, so save then
            // writes only the high byte of this config's D.
            case 0xf4240:{
                chargeEditing = false;
                // 收回
                //手动删除 设置为null
                chargeAddIcon.setImageResource(0);
                chargeOperateButton.setText(R.string.add);
                chargeKeyCode = 0;
                break;
            }
            default:{
                //自动删除 设置为红色叉叉
                chargeEditing = true;
                // Makes the icon visible in case an earlier step hid it, so the mark is seen.
                chargeAddIcon.setVisibility(VISIBLE);
                chargeAddIcon.setImageResource(R.mipmap.ic_mark);
                chargeOperateButton.setText(R.string.add);
                chargeKeyCode = 0;
                break;
            }
        }
    }

    /**
     * Same rule as onChargeOperateClick for the rifle group, with ic_c and code 0x03 as its
     * default.
     */
    private void onRifleOperateClick(View view) {
        chargeEditing = false;
        akEditing = false;
        if (!canOperate){
            FloatToast.makeText(getContext(),"请不要同时操作两个按钮",1).show();
            return;
        }
        switch (rifleKeyCode){
            case 0x00:
            case 0xff: {
                //展开
                rifleEditing = true;
                // 展开，等待按键回复，同时显示按钮
                rifleAddIcon.setVisibility(VISIBLE);   //展开
                rifleAddIcon.setImageResource(R.mipmap.ic_c);
                rifleKeyCode = 0x03;
                rifleOperateButton.setText(R.string.delete);
                break;
            }
            case 0xf4240:{
                rifleEditing = false;
                // 收回
                //手动删除 设置为null
                rifleAddIcon.setImageResource(0);
                rifleOperateButton.setText(R.string.add);
                rifleKeyCode = 0;
                break;
            }
            // Editing stays on so the next key broadcast can fill the rifle slot that this branch
            // has just emptied to 0.
            default:{
                //自动删除 设置为红色叉叉
                rifleEditing = true;
                rifleAddIcon.setImageResource(R.mipmap.ic_mark);
                rifleOperateButton.setText(R.string.add);
                rifleKeyCode = 0;
                break;
            }
        }
    }

    /**
     * Toggles bit 8 of offFlags and its icon, only in state 3. For example, 16 becomes 24 and then
     * 16 again.
     */
    private void toggleOffPressFlag(View view) {
        if (state == 3) {
            if ((offFlags & 8) == 8) {
                pressVisualAngleAltIcon.setImageResource(R.mipmap.ic_noselect);
                offFlags -= 8;
            } else {
                pressVisualAngleAltIcon.setImageResource(R.mipmap.ic_selected);
                offFlags += 8;
            }
        }
    }

    private void clickKaijingjian(View view) { switchState(2, true); }
    private void clickHuanzidan(View view) { switchState(3, true); }
    private void clickFirekey(View view) { switchState(4, true); }

    /**
     * Toggles bit 8 of onFlags, only in state 2. save writes onFlags to setting.P and
     * refreshFromDevice restores it from there.
     */
    private void toggleOnPressFlag(View view) {
        if (state == 2) {
            if ((onFlags & 8) == 8) {
                pressVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                onFlags -= 8;
            } else {
                pressVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                onFlags += 8;
            }
        }
    }

    /**
     * Toggles bit 16 of onFlags, only in state 2. For example, 8 becomes 24 and then 8 again.
     */
    private void toggleOnLiftFlag(View view) {
        if (state == 2) {
            if ((onFlags & 16) == 16) {
                liftVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                onFlags -= 16;
            } else {
                liftVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                onFlags += 16;
            }
        }
    }

    /**
     * Toggles bit 64 of onFlags, only in state 2.
     */
    private void toggleOnResetWasdFlag(View view) {
        if (state == 2) {
            if ((onFlags & 64) == 64) {
                resetWasdIcon.setImageResource(R.mipmap.ic_noselect);
                onFlags -= 64;
            } else {
                resetWasdIcon.setImageResource(R.mipmap.ic_selected);
                onFlags += 64;
            }
        }
    }

    /**
     * Toggles bit 32 of onFlags, only in state 2, keeping the icon in step with the bit.
     */
    private void toggleOnResetMouseFlag(View view) {
        if (state == 2) {
            if ((onFlags & 32) == 32) {
                resetMouseIcon.setImageResource(R.mipmap.ic_noselect);
                onFlags -= 32;
            } else {
                resetMouseIcon.setImageResource(R.mipmap.ic_selected);
                onFlags += 32;
            }
        }
    }

    // +-+-+-+-+-+-+-+-+-+-+ data binding +-+-+-+-+-+-+-+-+-+-+-+-+-+
    private void refreshFromDevice() {
        // Uses the same branch test as save, so values load into the seekbars that save will later
        // read. The old path fills only the three single seekbars from chargeConfig, and a null
        // config leaves the defaults in place.
        if (AppConfig.pressureGunVersion == 0x10 || AppConfig.deviceType != 0) {
            if (AppConfig.chargeConfig != null) {
                chongfengqiangSeekbar.setProgress(AppConfig.chargeConfig.progressA);
                buqiangSeekbar.setProgress(AppConfig.chargeConfig.progressB);
                akSeekbar.setProgress(AppConfig.chargeConfig.progressC);
            }
        } else if (AppConfig.pressureGunVersion >= 0x20) {
            if (AppConfig.chargeConfig != null) {

                // Only the low byte of D holds the key code. 0 and 255 fall back to the ic_kongge
                // default. Otherwise the code is accepted only if its decimal string is a value in
                // iconKeyCodeMap, so D 0x1F2C yields 0x2C (44) and is looked up as "44". Unknown
                // codes also fall back to the default.
                int keyCodeA = AppConfig.chargeConfig.D & 0xff;
                if (keyCodeA == 0 || keyCodeA == 255){
                    // 空
                    chargeKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_kongge"));
                    chargeAddIcon.setImageResource(keyIconMap.get("ic_kongge"));
                    chargeOperateButton.setText(R.string.delete);
                }else if (JavaParserBLEData.iconKeyCodeMap.containsValue(String.valueOf(keyCodeA))) {
                    //按键
                    chargeKeyCode = keyCodeA;
                    String iconName = JavaParserBLEData.keyCodeIconMap.get(""+keyCodeA);
                    Integer iconRound = keyIconMap.get(iconName);
                    chargeAddIcon.setImageResource(iconRound);
                    chargeOperateButton.setText(R.string.delete);
                }else {
                    chargeKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_kongge"));
                    chargeAddIcon.setImageResource(keyIconMap.get("ic_kongge"));
                    chargeOperateButton.setText(R.string.delete);
                }
                // chargeConfig carries the standing value for all three groups (progressA charge,
                // B rifle, C ak), mirroring the order save writes them in.
                chargeUpSeekbar.setProgress(AppConfig.chargeConfig.progressA);
                rifleUpSeekbar.setProgress(AppConfig.chargeConfig.progressB);
                akUpSeekbar.setProgress(AppConfig.chargeConfig.progressC);
            }
            if (AppConfig.rifleConfig != null) {
                // Same decoding as for chargeConfig, with ic_c as the fallback, and rifleConfig's
                // three progresses go to the Crouch seekbars.
                int keyCodeB = AppConfig.rifleConfig.D & 0xff;
                if (keyCodeB == 0 || keyCodeB ==255) {
                    rifleKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_c"));
                    rifleAddIcon.setImageResource(keyIconMap.get("ic_c"));
                    rifleOperateButton.setText(R.string.delete);

                }else if (JavaParserBLEData.iconKeyCodeMap.containsValue(String.valueOf(keyCodeB))) {
                    //按键
                    rifleKeyCode = keyCodeB;
                    String iconName = JavaParserBLEData.keyCodeIconMap.get(""+keyCodeB);
                    Integer iconRound = keyIconMap.get(iconName);
                    rifleAddIcon.setImageResource(iconRound);
                    rifleOperateButton.setText(R.string.delete);
                }else {
                    rifleKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_c"));
                    rifleAddIcon.setImageResource(keyIconMap.get("ic_c"));
                    rifleOperateButton.setText(R.string.delete);
                }
                chargeCrouchSeekbar.setProgress(AppConfig.rifleConfig.progressA);
                rifleCrouchSeekbar.setProgress(AppConfig.rifleConfig.progressB);
                akCrouchSeekbar.setProgress(AppConfig.rifleConfig.progressC);
            }
            if (AppConfig.akConfig != null) {
                // Same decoding with ic_z as the fallback, and akConfig's three progresses go to
                // the Down seekbars.
                int keyCodeC = AppConfig.akConfig.D & 0xff;
                if (keyCodeC == 0 || keyCodeC == 255){
                    akKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_z"));
                    akAddIcon.setImageResource(keyIconMap.get("ic_z"));
                    akOperateButton.setText(R.string.delete);
                }else if (JavaParserBLEData.iconKeyCodeMap.containsValue(String.valueOf(keyCodeC))) {
                    //按键
                    akKeyCode = keyCodeC;
                    String iconName = JavaParserBLEData.keyCodeIconMap.get(""+keyCodeC);
                    Integer iconRound = keyIconMap.get(iconName);
                    akAddIcon.setImageResource(iconRound);
                    akOperateButton.setText(R.string.delete);
                }else {
                    akKeyCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_z"));
                    akAddIcon.setImageResource(keyIconMap.get("ic_z"));
                    akOperateButton.setText(R.string.delete);
                }
                chargeDownSeekbar.setProgress(AppConfig.akConfig.progressA);
                rifleDownSeekbar.setProgress(AppConfig.akConfig.progressB);
                akDownSeekbar.setProgress(AppConfig.akConfig.progressC);
            }
        }

        // 统一状态标记
        int newState;
        // Works out the mode from setting.M by comparing it against the five ConfigJNIParser
        // values. Modes 2 and 3 also restore their flags and reset time, and mode 4 its shoot
        // value, before the shared switchState call.
        if (setting.M == ConfigJNIParser.MGUN1()) {
            newState = 0;
        } else if (setting.M == ConfigJNIParser.MGUN2()) {
            newState = 1;
        } else if (setting.M == ConfigJNIParser.MGUNON()) {
            onFlags = setting.P;
            if ((onFlags & 8) == 8) pressVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            if ((onFlags & 16) == 16) liftVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            if ((onFlags & 64) == 64) resetWasdIcon.setImageResource(R.mipmap.ic_selected);
            if ((onFlags & 32) == 32) resetMouseIcon.setImageResource(R.mipmap.ic_selected);
            // Reverses save's packing: D 0x0A00 (2560) gives progress 10.
            resetTimeSeekbar.setProgress(setting.D >> 8);
            newState = 2;
        } else if (setting.M == ConfigJNIParser.MGUNOFF()) {
            offFlags = setting.P;
            if ((offFlags & 8) == 8) pressVisualAngleAltIcon.setImageResource(R.mipmap.ic_selected);
            if ((offFlags & 16) == 16) liftVisualAngleAltIcon.setImageResource(R.mipmap.ic_selected);
            if ((offFlags & 64) == 64) resetWasdAltIcon.setImageResource(R.mipmap.ic_selected);
            if ((offFlags & 32) == 32) resetMouseAltIcon.setImageResource(R.mipmap.ic_selected);
            resetTimeAltSeekbar.setProgress(setting.D >> 8);
            newState = 3;
        } else if (setting.M == ConfigJNIParser.MGUNSHOT()) {
            // The shoot value is stored unshifted, so D is used as the progress directly.
            shootSeekbar.setProgress(setting.D);
            newState = 4;
        } else {
            // An M that matches none of the five modes returns here, so the panel keeps its
            // current mode, enables and introduction text.
            return;
        }

        // apply style changes corresponding to state
        switchState(newState, false);
    }

    // KeyBtnPanel abstract methods
    @Override
    public void bindKey(KeyConfig config, int index) {
        // setting must be stored before refreshFromDevice, which reads setting.M, flags and
        // value.
        pageIndex = index;
        setting = config;
        refreshFromDevice();
    }

    @Override
    public void save() {
        // Assumes bindKey has stored setting, since every step below writes into it.
        setting.pageIndex = pageIndex;
        setting.clear();
        Logger.log("YaqiangFragment", "此时压枪版本为：" + AppConfig.pressureGunVersion);
        // 根据配置版本号序列化不同逻辑

        // 旧版压枪
        if (AppConfig.pressureGunVersion == 0x10 || AppConfig.deviceType != 0){
            // 旧版序列化压枪参数
            if (AppConfig.chargeConfig == null){
                // Each of the three AppConfig configs is created on first save with its own M (25,
                // 26 or 27), and an existing one is reused with only its values overwritten.
                AppConfig.chargeConfig = new KeyConfig();
                AppConfig.chargeConfig.M = 25;
            }
            AppConfig.chargeConfig.progressA = chongfengqiangSeekbar.getProgress();
            AppConfig.chargeConfig.progressB = buqiangSeekbar.getProgress();
            AppConfig.chargeConfig.progressC = akSeekbar.getProgress();
        }else if (AppConfig.pressureGunVersion >= 0x20){
            // 新版序列化压枪参数
            if (AppConfig.chargeConfig == null){
                AppConfig.chargeConfig = new KeyConfig();
                AppConfig.chargeConfig.M = 25;
            }
            // The newer layout writes the standing values of all three groups into chargeConfig,
            // the crouch values into rifleConfig and the down values into akConfig.
            AppConfig.chargeConfig.progressA = chargeUpSeekbar.getProgress();
            AppConfig.chargeConfig.progressB = rifleUpSeekbar.getProgress();
            AppConfig.chargeConfig.progressC = akUpSeekbar.getProgress();
            // The key code occupies the low byte under a fixed high byte. For example,
            // chargeKeyCode 0x2C gives 0x1F2C, while a deleted key (0) gives 0x1F00, which
            // refreshFromDevice reads as empty and shows as ic_kongge.
            AppConfig.chargeConfig.D = 0x1f00 | chargeKeyCode;
            Logger.log("YaqiangFragment", "冲锋枪站立：" + chargeUpSeekbar.getProgress());
            Logger.log("YaqiangFragment", "步枪站立：" + rifleUpSeekbar.getProgress());
            Logger.log("YaqiangFragment", "AK站立：" + akUpSeekbar.getProgress());
            if (AppConfig.rifleConfig == null){
                AppConfig.rifleConfig = new KeyConfig();
                AppConfig.rifleConfig.M = 26;
            }
            AppConfig.rifleConfig.progressA = chargeCrouchSeekbar.getProgress();
            AppConfig.rifleConfig.progressB = rifleCrouchSeekbar.getProgress();
            AppConfig.rifleConfig.progressC = akCrouchSeekbar.getProgress();
            // Same packing with high byte 0x0D, so rifleKeyCode 0x03 gives 0x0D03.
            AppConfig.rifleConfig.D = 0xd00 | rifleKeyCode;
            Logger.log("YaqiangFragment", "冲锋枪蹲下：" + chargeCrouchSeekbar.getProgress());
            Logger.log("YaqiangFragment", "步枪蹲下：" + rifleCrouchSeekbar.getProgress());
            Logger.log("YaqiangFragment", "AK蹲下：" + akCrouchSeekbar.getProgress());
            if (AppConfig.akConfig == null){
                AppConfig.akConfig = new KeyConfig();
                AppConfig.akConfig.M = 27;
            }
            AppConfig.akConfig.progressA = chargeDownSeekbar.getProgress();
            AppConfig.akConfig.progressB = rifleDownSeekbar.getProgress();
            AppConfig.akConfig.progressC = akDownSeekbar.getProgress();
            // Same packing with high byte 0x1B, so akKeyCode 0x06 gives 0x1B06.
            AppConfig.akConfig.D = 0x1b00 | akKeyCode;
            Logger.log("YaqiangFragment", "冲锋枪趴下：" + chargeDownSeekbar.getProgress());
            Logger.log("YaqiangFragment", "步枪趴下：" + rifleDownSeekbar.getProgress());
            Logger.log("YaqiangFragment", "AK趴下：" + akDownSeekbar.getProgress());
        }

        // Turns the mode into setting.M. States 0 and 1 set only M, leaving P and D as
        // setting.clear() left them. States 2 and 3 add the flags and the shifted reset time, and
        // state 4 adds the shoot value.
        switch (state) {
            case 0: setting.M = ConfigJNIParser.MGUN1(); break;
            case 1: setting.M = ConfigJNIParser.MGUN2(); break;
            case 2:
                setting.M = ConfigJNIParser.MGUNON();
                setting.P = onFlags;
                // Progress 10 becomes 2560 (0x0A00), which refreshFromDevice decodes again with D
                // >> 8.
                setting.D = resetTimeSeekbar.getProgress() << 8;
                break;
            case 3:
                setting.M = ConfigJNIParser.MGUNOFF();
                setting.P = offFlags;
                setting.D = resetTimeAltSeekbar.getProgress() << 8;
                break;
            case 4:
                setting.M = ConfigJNIParser.MGUNSHOT();
                setting.D = shootSeekbar.getProgress();
                break;
        }
    }

    /**
     * Reapplies the defaults from resetViews. It neither reloads setting nor writes anything back,
     * so unsaved edits are dropped.
     */
    @Override
    public void refresh() { resetViews(); }

    /**
     * Hides the floating keyboard and then asks it to show again asynchronously. It zeroes the
     * three single weapon seekbars, both reset-time seekbars and the shoot seekbar, but leaves the
     * mode, flags, key codes and posture seekbars unchanged.
     */
    @Override
    public void cancel() {
        GeekGamer application = (GeekGamer) hostService.getApplication();
        FloatKeyboardManager floatKeyboardManager = application.getFloatViewService().getKeyboardManager();
        floatKeyboardManager.hideKeyboard();
        floatKeyboardManager.showKeyboardAsync(true, true);

        // reset seekbar progresses:
        akSeekbar.setProgress(0);
        buqiangSeekbar.setProgress(0);
        chongfengqiangSeekbar.setProgress(0);
        resetTimeSeekbar.setProgress(0);
        resetTimeAltSeekbar.setProgress(0);
        shootSeekbar.setProgress(0);
    }
}

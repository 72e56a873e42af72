/*
 * Edits one KeyConfig for the mouse-weight panel. It covers radius, time and two sensitivity
 * seekbars, whether the wave and middle mouse keys are linked and whether each holds in open or
 * lift mode, and an optional switch key picked through a keyboard broadcast. The constructor
 * inflates the layout, resets it and binds clicks; refresh resets again, registers the key
 * receiver and shows the sensitivity rows only when AppConfig.zkmVersion is 34 or more; bindKey
 * then loads the stored values. linkState and the two hold states are shared by the click
 * handlers, the loader and save, which writes everything back into the KeyConfig and its
 * childKbtns and unregisters the receiver, as cancel also does.
 */
package com.pelriren.geekgamer.fragment;

import android.annotation.SuppressLint;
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

import c3.Logger;
import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.HashMap;

import app.overlay.FloatKeyboardManager;
import app.overlay.KeyCodeTables;

import q2.KeyBtnPanel;

import config.AppConfig;
import x2.KeyConfig;

public class MouseWeightFragment extends RelativeLayout implements KeyBtnPanel {
    /**
     * Page index handed to bindKey and copied into the key on save.
     */
    private int pageIndex;

    private Context context;

    // current key button
    private KeyConfig keyButton;

    private View rootView;

    private MySeekbar radiusSeekbar, timeSeekbar;
    private MySeekbar sightSensitivitySeekbar, pointerSensitivitySeekbar;
    private ImageView waveLinkIcon, middleLinkIcon;
    private ImageView waveOpenCloseIcon, waveLiftCloseIcon;
    private ImageView mouseOpenCloseIcon, mouseLiftCloseIcon;
    private View holdIconLayout;
    private ImageView switchKeyIcon;
    private View sensitivitySwitchLayout, pointerSensitivityLayout;
    private TextView switchKeyAddText, switchKeyDeleteText;

    // keycode of the switch key
    private int switchKeyCode = 0;

    /**
     * Makes the inflated root fill this layout.
     */
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    /**
     * Bit values in linkState; the click handlers also derive hold states from them: waveFlag - 1
     * = 0 (open), waveFlag = 1 (lift), middleFlag - 2 = 0 (open), middleFlag - 1 = 1 (lift).
     */
    private final int waveFlag = 1;
    private final int middleFlag = 2;
    private int linkState = 0; // 0=false;   &1=wave链接；   &2=middle链接；   &3=都链接；
    private int waveHoldState = 0;  // 0=OPEN;  1=LIFT
    private int middleHoldState = 0;  // 0=OPEN;  1=LIFT

    private boolean modified;

    /**
     * Set by registerKeyReceiver and cleared by unregisterKeyReceiver, so save and cancel can both
     * call unregister without unregistering twice.
     */
    private boolean receiverRegistered = false;
    /**
     * map of icon name and icon resource.
     */
    private final HashMap<String, Integer> keyIconMap = KeyCodeTables.getKeyIconMap();

    /**
     * map of keycode and icon.
     */
    private final HashMap<Integer, Integer> keyCodeIconMap = KeyCodeTables.getKeyCodeIconMap();

    /**
     * keyboard key receiver. Receives the icon and keycode of the chosen switch key.
     */
    private final BroadcastReceiver keyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing keycode reads as 0, which the check below treats as no key chosen, leaving
            // the current switch key unchanged.
            String icon = intent.getStringExtra("icon");
            int keyCode = intent.getIntExtra("keycode", 0);
            Logger.log("MouseWeightFragment", "keyCode = " + keyCode + ", icon-> " + icon);
            if(keyCode != 0 ) {
                // The icon name picks the drawable; the keycode is only kept in switchKeyCode and
                // reaches the KeyConfig when save runs.
                int iconId = keyIconMap.get(icon);
                switchKeyIcon.setImageResource(iconId);
                switchKeyCode = keyCode;
                // A chosen key can be removed again, so the Delete option is shown.
                if (!switchKeyDeleteText.isShown()) {
                    switchKeyDeleteText.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public MouseWeightFragment(Context context) {
        this(context, null);
        // Stored after the chained constructor has built the view; refresh, save and cancel pass
        // this field to the receiver register and unregister calls.
        this.context = context;
    }

    /**
     * Wires the six option rows and the two switch-key texts; the hold-mode rows only act while
     * the matching key is linked.
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private void bindClickListeners() {
        rootView.findViewById(R.id.rl_wave_key_link_pointer).setOnClickListener(this::onWaveLinkPointerClick);

        rootView.findViewById(R.id.rl_wave_press_open_or_close).setOnClickListener(this::onWavePressOpenClick);
        rootView.findViewById(R.id.rl_wave_press_open_lift_close).setOnClickListener(this::onWavePressLiftClick);

        rootView.findViewById(R.id.rl_mouse_middle_key_link_pointer).setOnClickListener(this::onMiddleLinkClick);

        rootView.findViewById(R.id.rl_mouse_press_open_or_close).setOnClickListener(this::onMousePressOpenClick);
        rootView.findViewById(R.id.rl_mouse_press_open_lift_close).setOnClickListener(this::onMousePressLiftClick);


        switchKeyAddText.setOnClickListener(this::onSwitchKeyAddClick);
        switchKeyDeleteText.setOnClickListener(this::onSwitchKeyDeleteClick);
    }

    private void onWaveLinkPointerClick(View view) {
        toggleWaveLink();
    }

    private void onWavePressOpenClick(View view) {
        // Hold mode changes only while wave is linked; waveFlag - 1 = 0 selects open.
        if ((linkState & waveFlag) == waveFlag) {
            setWaveHoldState(waveFlag - 1);
        }


    }

    private void onWavePressLiftClick(View view) {
        // waveFlag = 1 selects lift.
        if ((linkState & waveFlag) == waveFlag) {
            setWaveHoldState(waveFlag);
        }

    }

    private void onMiddleLinkClick(View view) {
        toggleMiddleLink();
    }

    private void onMousePressOpenClick(View view) {
        // middleFlag - 2 = 0 selects open, only while middle is linked.
        if ((linkState & middleFlag) == middleFlag) {
            setMiddleHoldState(middleFlag - 2);
        }

    }

    private void onMousePressLiftClick(View view) {
        // middleFlag - 1 = 1 selects lift.
        if ((linkState & middleFlag) == middleFlag) {
            setMiddleHoldState(middleFlag - 1);
        }

    }

    private void onSwitchKeyAddClick(View view) {
        // 添加按键
        Logger.log("MouseWeightFragment", "mTvSwitchKeyAdd clicked.");
        // Only the placeholder icon and Delete appear here; switchKeyCode stays as it was until a
        // key broadcast arrives.
        view.setVisibility(View.GONE);
        switchKeyIcon.setVisibility(View.VISIBLE);
        switchKeyDeleteText.setVisibility(View.VISIBLE);
    }

    private void onSwitchKeyDeleteClick(View view) {
        // 删除按键
        Logger.log("MouseWeightFragment", "mTvSwitchKeyDelete clicked.");
        view.setVisibility(View.GONE);

        // Zero makes save leave the switch child out of childKbtns.
        switchKeyCode = 0;
        // The placeholder icon replaces the removed key's icon; the Add text is not shown again
        // here.
        switchKeyIcon.setImageResource(R.mipmap.ic_mark);
        switchKeyIcon.setVisibility(View.VISIBLE);
    }

    /**
     * Puts every control and the link and hold fields back to defaults. The loader adds flags to
     * linkState with +=, so it depends on this reset having run first: loading the same middle
     * child twice without it gives 2 + 2 = 4, which no longer has the middle bit.
     */
    private void resetUi() {
        radiusSeekbar.setRange(1, 255);
        radiusSeekbar.setProgress(1);

        timeSeekbar.setRange(1, 30);
        timeSeekbar.setProgress(0);

        sightSensitivitySeekbar.setRange(1, 30);
        sightSensitivitySeekbar.setProgress(5);

        pointerSensitivitySeekbar.setRange(1, 30);
        pointerSensitivitySeekbar.setProgress(10);

        waveLinkIcon.setImageResource(R.mipmap.ic_noselect);
        middleLinkIcon.setImageResource(R.mipmap.ic_noselect);
        waveOpenCloseIcon.setImageResource(R.mipmap.ic_shixin);
        waveLiftCloseIcon.setImageResource(R.mipmap.ic_kongxin);
        mouseOpenCloseIcon.setImageResource(R.mipmap.ic_shixin);
        mouseLiftCloseIcon.setImageResource(R.mipmap.ic_kongxin);

        linkState = 0;
        waveHoldState = 0;
        middleHoldState = 0;
        modified = false;
    }

    private void loadMouseVisualData() {
        Logger.log("MouseWeightFragment", "loadMouseVisualData: R = " + keyButton.R + ", D = " + keyButton.D);

        // The 34-or-more branch matches the packed format written by save; below it R and D hold
        // radius and time whole.
        if (AppConfig.zkmVersion >= 34) {
            // Only the low byte, unsigned as save writes it: 0x0A25 gives 0x25, 0x0AC8 gives 200.
            radiusSeekbar.setProgress(keyButton.R & 0xFF);
            timeSeekbar.setProgress(keyButton.D & 0xFF);

        } else {
            radiusSeekbar.setProgress(keyButton.R);
            timeSeekbar.setProgress(keyButton.D);
        }

        // Children are classed by icon name first, then by M == 0x33 for the switch key, whose
        // keycode is kept in R. Each linked key adds its flag and ticks its icon; ATTHOLD selects
        // lift, and anything else keeps the open default from resetUi.
        for (KeyConfig child : keyButton.childKbtns) {
            if (TextUtils.equals(child.keyNameIcon, "ic_mouse_zhong")) {
                // middle key
                linkState += middleFlag;
                middleLinkIcon.setImageResource(R.mipmap.ic_selected);

                if (child.P == ConfigJNIParser.ATTHOLD()) {
                    setMiddleHoldState(middleFlag - 1);
                }
            } else if (TextUtils.equals(child.keyNameIcon, "ic_bolang")) {
                // wave key
                linkState += waveFlag;
                waveLinkIcon.setImageResource(R.mipmap.ic_selected);

                if (child.P == ConfigJNIParser.ATTHOLD()) {
                    setWaveHoldState(waveFlag);
                }
            } else if (child.M == 0x33) {
                // switch key
                switchKeyCode = child.R;
            }
        }

        Logger.log("MouseWeightFragment", "loadMouseVisualData: mSwitchKeyCode = " + switchKeyCode);

        // A stored switch key shows its icon and the Delete text; without one the placeholder and
        // the Add text are shown.
        if (switchKeyCode > 0) {
            // Icon.
            switchKeyIcon.setImageResource(keyCodeIconMap.get(switchKeyCode));

            // TextView.
            switchKeyAddText.setVisibility(View.GONE);
            switchKeyDeleteText.setVisibility(View.VISIBLE);

            // Sight sensitivity is the high byte of R, e.g. R = 0x0A25 gives 10. It is only loaded
            // when a switch key exists; otherwise it keeps the reset value of 5.
            sightSensitivitySeekbar.setProgress(keyButton.R >> 8);
        } else {
            // Icon.
            switchKeyIcon.setImageResource(R.mipmap.ic_mark);

            // TextView.
            switchKeyAddText.setVisibility(View.VISIBLE);
            switchKeyDeleteText.setVisibility(View.GONE);
        }

        // Pointer sensitivity is the high byte of D, and 0, as the below-34 branch of save leaves
        // it, falls back to 10: D = 0x0C14 gives 12, D = 0x14 gives 10.
        pointerSensitivitySeekbar.setProgress(
                keyButton.D >> 8 == 0 ? 10 : (keyButton.D >> 8));

    }

    /**
     * Inflates the layout into this view and caches the controls; it must run before resetUi and
     * bindClickListeners, which use these fields.
     */
    private void inflateView(Context context) {
        rootView = View.inflate(context, R.layout.fragment_mouse_weight, null);
        rootView.setLayoutParams(layoutParams);
        addView(rootView);

        radiusSeekbar = (MySeekbar) rootView.findViewById(R.id.rocker_radius_seekbar);
        timeSeekbar = (MySeekbar) rootView.findViewById(R.id.rocker_time_seekbar);

        sightSensitivitySeekbar = (MySeekbar) rootView.findViewById(R.id.sb_sight_sensitivity);
        pointerSensitivitySeekbar = (MySeekbar) rootView.findViewById(R.id.sb_mouse_pointer_sensitivity);

        waveLinkIcon = rootView.findViewById(R.id.iv_wave_key_link_pointer);
        middleLinkIcon = rootView.findViewById(R.id.iv_mouse_middle_key_link_pointer);
        waveOpenCloseIcon = rootView.findViewById(R.id.iv_wave_press_open_or_close);
        waveLiftCloseIcon = rootView.findViewById(R.id.iv_wave_press_open_lift_close);
        mouseOpenCloseIcon = rootView.findViewById(R.id.iv_mouse_press_open_or_close);
        mouseLiftCloseIcon = rootView.findViewById(R.id.iv_mouse_press_open_lift_close);

        holdIconLayout = rootView.findViewById(R.id.rl_switch_icon_hold);
        switchKeyIcon = rootView.findViewById(R.id.iv_switch_key);

        sensitivitySwitchLayout = rootView.findViewById(R.id.ll_sensitivity_switch);
        pointerSensitivityLayout = rootView.findViewById(R.id.ll_mouse_pointer_sensitivity);

        switchKeyAddText = rootView.findViewById(R.id.tv_switch_key_add);
        switchKeyDeleteText = rootView.findViewById(R.id.tv_switch_key_delete);

    }

    /**
     * Sensitivity rows appear only for zkmVersion 34 or more, the versions for which save packs
     * the sensitivities into R and D.
     */
    private void updateSensitivityVisibility() {
        Logger.log("MouseWeightFragment", "initUI: zkmVersion = " + AppConfig.zkmVersion);
        if (AppConfig.zkmVersion >= 34) {
            sensitivitySwitchLayout.setVisibility(View.VISIBLE);
            pointerSensitivityLayout.setVisibility(View.VISIBLE);
        } else {
            sensitivitySwitchLayout.setVisibility(View.GONE);
            pointerSensitivityLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Listens for the key action broadcast whose icon and keycode onReceive reads; the flag tells
     * the unregister calls in save and cancel there is something to remove.
     */
    private void registerKeyReceiver(Context context) {
        Logger.log("MouseWeightFragment", "initBroadCastReceiver.");
        IntentFilter filter = new IntentFilter("zikway.geekgamer.action.KEY");
        ReceiverRegistrar.register(context, keyReceiver, filter);

        receiverRegistered = true;
    }

    /**
     * Checks the bit before subtracting or adding, so the wave bit only moves between 0 and 1 and
     * the middle bit is untouched. The hold state is kept while unlinked and is saved again once
     * relinked.
     */
    private void toggleWaveLink() {
        if ((linkState & waveFlag) == waveFlag) {
            linkState -= waveFlag;
            waveLinkIcon.setImageResource(R.mipmap.ic_noselect);
        } else {
            linkState += waveFlag;
            waveLinkIcon.setImageResource(R.mipmap.ic_selected);
        }
    }

    /**
     * Hollows the icon of the current mode and fills the new one, so one of the two looks selected
     * at a time; an equal state returns early.
     */
    private void setWaveHoldState(int holdState) {
        if (waveHoldState == holdState) return;

        if (waveHoldState == 0) waveOpenCloseIcon.setImageResource(R.mipmap.ic_kongxin);
        else if (waveHoldState == 1) waveLiftCloseIcon.setImageResource(R.mipmap.ic_kongxin);

        if (holdState == 0) waveOpenCloseIcon.setImageResource(R.mipmap.ic_shixin);
        else if (holdState == 1) waveLiftCloseIcon.setImageResource(R.mipmap.ic_shixin);

        waveHoldState = holdState;
    }

    /**
     * Same bit toggle as toggleWaveLink, for middleFlag (2).
     */
    private void toggleMiddleLink() {
        if ((linkState & middleFlag) == middleFlag) {
            linkState -= middleFlag;
            middleLinkIcon.setImageResource(R.mipmap.ic_noselect);
        } else {
            linkState += middleFlag;
            middleLinkIcon.setImageResource(R.mipmap.ic_selected);
        }
    }

    /**
     * Same icon swap as setWaveHoldState, for the middle key.
     */
    private void setMiddleHoldState(int holdState) {
        if (middleHoldState == holdState) return;

        if (middleHoldState == 0) mouseOpenCloseIcon.setImageResource(R.mipmap.ic_kongxin);
        else if (middleHoldState == 1) mouseLiftCloseIcon.setImageResource(R.mipmap.ic_kongxin);

        if (holdState == 0) mouseOpenCloseIcon.setImageResource(R.mipmap.ic_shixin);
        else if (holdState == 1) mouseLiftCloseIcon.setImageResource(R.mipmap.ic_shixin);

        middleHoldState = holdState;
    }

    /**
     * Android throws for a receiver that is not registered, so the flag keeps repeated save or
     * cancel calls from reaching unregisterReceiver.
     */
    private void unregisterKeyReceiver(Context context) {
        if (receiverRegistered) {
            context.unregisterReceiver(keyReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Inflate first, then reset and bind, since both later steps use the views found during
     * inflation.
     */
    public MouseWeightFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateView(context);
        resetUi();
        bindClickListeners();
    }

    @Override
    public void bindKey(KeyConfig keyButton, int pageIndex) {
        this.pageIndex = pageIndex;
        this.keyButton = keyButton;
        // Clears any switch key left from the previous key, so only a child of this key with M
        // 0x33 can set it.
        this.switchKeyCode = 0;

        loadMouseVisualData();

        Logger.log("MouseWeightFragment", "setKeyboardBtn: " + keyButton.toString());
    }

    /**
     * Writes the controls back into the key. M is set to 51, the same value as the 0x33 that tags
     * the switch child.
     */
    @Override
    public void save() {
        Logger.log("MouseWeightFragment", "save.");
        keyButton.pageIndex = pageIndex;
        keyButton.M = 51;

        if (AppConfig.zkmVersion >= 34) {
            // low byte: radius / time, second byte: sensitivities
            keyButton.R = radiusSeekbar.getProgress() | sightSensitivitySeekbar.getProgress() << 8;

            // Same packing for time and pointer sensitivity: time 20 with pointer 12 gives 0x0C14.
            keyButton.D = timeSeekbar.getProgress() | pointerSensitivitySeekbar.getProgress() << 8;
        } else {
            keyButton.R = radiusSeekbar.getProgress(); //半径
            keyButton.D = timeSeekbar.getProgress(); //时间
        }

        Logger.log("MouseWeightFragment", "save: R = " + keyButton.R + ", D = " + keyButton.D);

        // Existing children are found with the same rules as the loader and reused, so their other
        // fields are kept. The list is then cleared and rebuilt in the order wave, middle, switch,
        // and children matching none of the three are not re-added.
        KeyConfig waveButton = null, middleButton = null, switchButton = null;

        for (KeyConfig child : keyButton.childKbtns) {
            if (TextUtils.equals(child.keyNameIcon, "ic_mouse_zhong")) {
                // middle key
                middleButton = child;
            } else if (TextUtils.equals(child.keyNameIcon, "ic_bolang")) {
                // wave key
                waveButton = child;
            } else if (child.M == 0x33) {
                // switch key
                switchButton = child;
            }
        }

        keyButton.childKbtns.clear();

        // A missing child is created; open (0) stores ATTUP and lift stores ATTHOLD, the value the
        // loader checks for.
        if ((linkState & waveFlag) == waveFlag) {
            if (waveButton == null) {
                waveButton = new KeyConfig();
            }
            if (waveHoldState == 0) {
                waveButton.P = ConfigJNIParser.ATTUP();
            } else {
                waveButton.P = ConfigJNIParser.ATTHOLD();
            }
            waveButton.keyNameIcon = "ic_bolang";
            waveButton.M = ConfigJNIParser.MLKMOUSE();
            keyButton.childKbtns.add(waveButton);
        }

        if ((linkState & middleFlag) == middleFlag) {
            if (middleButton == null) {
                middleButton = new KeyConfig();
            }
            if (middleHoldState == 0) {
                middleButton.P = ConfigJNIParser.ATTUP();
            } else {
                middleButton.P = ConfigJNIParser.ATTHOLD();
            }
            middleButton.keyNameIcon = "ic_mouse_zhong";
            middleButton.M = ConfigJNIParser.MLKMOUSE();
            keyButton.childKbtns.add(middleButton);
        }

        // Only a new switch child needs M set to 0x33, since a reused one already matched on that
        // value; R carries the keycode.
        if (switchKeyCode > 0) {
            if (switchButton == null) {
                switchButton = new KeyConfig();
                switchButton.M = 0x33;
            }
            switchButton.R = switchKeyCode;
            keyButton.childKbtns.add(switchButton);
        }
        // After saving, key broadcasts are no longer received until refresh registers again.
        unregisterKeyReceiver(context);
    }


    @Override
    public void refresh() {
        // Resets controls and state, re-registers the receiver and updates the rows by version; it
        // does not reload the bound key, which is bindKey's job.
        resetUi();
        registerKeyReceiver(context);
        updateSensitivityVisibility();

        Logger.log("MouseWeightFragment", "init.");
    }

    @Override
    public void cancel() {
        Logger.log("MouseWeightFragment", "onBack.");
        // Hides the floating keyboard and shows it again asynchronously, then stops listening for
        // keys; the KeyConfig is left unchanged.
        FloatKeyboardManager keyboardManager = GeekGamer.instance.getFloatViewService().getKeyboardManager();
        keyboardManager.hideKeyboard();
        keyboardManager.showKeyboardAsync(true, true);

        unregisterKeyReceiver(context);
    }


}

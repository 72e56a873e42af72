/*
 * Edits a KeyConfig of type 0x36 with one sensitivity seekbar (1 to 30) and wave and middle
 * options: each key can be linked and set to hold in open or lift mode. The constructor inflates,
 * resets and binds clicks. bindKey loads D and the linked children only when M is already 0x36.
 * save stores M 0x36 and D from the seekbar, and rebuilds childKbtns from linkState and the two
 * hold states. No switch key or broadcast receiver is involved, and refresh only resets the
 * controls.
 */
package com.pelriren.geekgamer.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.overlay.FloatKeyboardManager;

import q2.KeyBtnPanel;

import x2.KeyConfig;

public class PositionofcharactersFragment extends RelativeLayout implements KeyBtnPanel {
    private int pageIndex;
    private KeyConfig keyButton;
    private MySeekbar sensitivitySeekbar;

    private ImageView waveLinkIcon, middleLinkIcon;
    private ImageView waveOpenCloseIcon, waveLiftCloseIcon;
    private ImageView mouseOpenCloseIcon, mouseLiftCloseIcon;

    private Context context;

    private View rootView;

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    /**
     * Bits of linkState; the handlers derive hold states from them: waveFlag - 1 = 0 (open),
     * waveFlag = 1 (lift), middleFlag - 2 = 0 (open), middleFlag - 1 = 1 (lift).
     */
    private final int waveFlag = 1;
    private final int middleFlag = 2;
    private int linkState = 0; // 0=false;   &1=wave链接；   &2=middle链接；   &3=都链接；
    private int waveHoldState = 0;  // 0=OPEN;  1=LIFT
    private int middleHoldState = 0;  // 0=OPEN;  1=LIFT

    public PositionofcharactersFragment(Context context) {
        this(context, null);
    }

    public PositionofcharactersFragment(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        // Inflation comes first because resetUi and bindClickListeners use the views it finds.
        inflateView(context);
        resetUi();
        bindClickListeners();
    }

    /**
     * The two link rows toggle a bit of linkState; the four hold rows only change a mode while the
     * matching key is linked.
     */
    private void bindClickListeners() {
        rootView.findViewById(R.id.rl_wave_key_link_pointer)
                .setOnClickListener(this::onWaveLinkPointerClick);

        rootView.findViewById(R.id.rl_wave_press_open_or_close)
                .setOnClickListener(this::onWavePressOpenClick);
        rootView.findViewById(R.id.rl_wave_press_open_lift_close)
                .setOnClickListener(this::onWavePressLiftClick);

        rootView.findViewById(R.id.rl_mouse_middle_key_link_pointer)
                .setOnClickListener(this::onMiddleLinkClick);

        rootView.findViewById(R.id.rl_mouse_press_open_or_close)
                .setOnClickListener(this::onMousePressOpenClick);
        rootView.findViewById(R.id.rl_mouse_press_open_lift_close)
                .setOnClickListener(this::onMousePressLiftClick);

    }

    /**
     * Returns controls and state to defaults: sensitivity 10, both keys unlinked and both in open
     * mode. loadKeyButtonState adds flags with +=, so this zeroing must precede it.
     */
    private void resetUi() {
        sensitivitySeekbar.setRange(1, 30);
        sensitivitySeekbar.setProgress(10);

        waveLinkIcon.setImageResource(R.mipmap.ic_noselect);
        middleLinkIcon.setImageResource(R.mipmap.ic_noselect);
        waveOpenCloseIcon.setImageResource(R.mipmap.ic_shixin);
        waveLiftCloseIcon.setImageResource(R.mipmap.ic_kongxin);
        mouseOpenCloseIcon.setImageResource(R.mipmap.ic_shixin);
        mouseLiftCloseIcon.setImageResource(R.mipmap.ic_kongxin);

        linkState = 0;
        waveHoldState = 0;
        middleHoldState = 0;
    }

    private void inflateView(Context context) {
        rootView = View.inflate(context, R.layout.fragment_position_of_characters, null);
        rootView.setLayoutParams(layoutParams);
        addView(rootView);

        sensitivitySeekbar = (MySeekbar) rootView.findViewById(R.id.sensitivity_seekbar);
        waveLinkIcon = rootView.findViewById(R.id.iv_wave_key_link_pointer);
        middleLinkIcon = rootView.findViewById(R.id.iv_mouse_middle_key_link_pointer);
        waveOpenCloseIcon = rootView.findViewById(R.id.iv_wave_press_open_or_close);
        waveLiftCloseIcon = rootView.findViewById(R.id.iv_wave_press_open_lift_close);
        mouseOpenCloseIcon = rootView.findViewById(R.id.iv_mouse_press_open_or_close);
        mouseLiftCloseIcon = rootView.findViewById(R.id.iv_mouse_press_open_lift_close);
    }

    private void onWaveLinkPointerClick(View view) {
        toggleWaveLink();
    }

    private void onWavePressOpenClick(View view) {
        // waveFlag - 1 = 0 selects open, only while wave is linked.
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

    /**
     * Checks the bit before subtracting or adding, so the wave bit stays 0 or 1; the hold mode is
     * kept while unlinked.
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
     * Hollows the current mode's icon and fills the new one; an equal state returns early.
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
     * Same toggle as toggleWaveLink, for middleFlag (2).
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

    private void loadKeyButtonState() {
        // Keys of another type keep the defaults from resetUi; save turns them into 0x36.
        if (keyButton.M != 0x36) return;

        sensitivitySeekbar.setProgress(keyButton.D);

        // The two icon names differ, so each child matches at most one branch; a linked child adds
        // its flag and ticks its icon, and ATTHOLD switches that key to lift.
        for (KeyConfig child : keyButton.childKbtns) {
            if (TextUtils.equals(child.keyNameIcon, "ic_mouse_zhong")) {
                // middle key
                linkState += middleFlag;
                middleLinkIcon.setImageResource(R.mipmap.ic_selected);

                if (child.P == ConfigJNIParser.ATTHOLD()) {
                    setMiddleHoldState(middleFlag - 1);
                }
            }
            if (TextUtils.equals(child.keyNameIcon, "ic_bolang")) {
                // wave key
                linkState += waveFlag;
                waveLinkIcon.setImageResource(R.mipmap.ic_selected);

                if (child.P == ConfigJNIParser.ATTHOLD()) {
                    setWaveHoldState(waveFlag);
                }
            }
        }
    }

    @Override
    public void bindKey(KeyConfig keyButton, int pageIndex) {
        this.pageIndex = pageIndex;
        this.keyButton = keyButton;
        // The loader adds to linkState without resetting it, so the controls are expected to have
        // been reset by the constructor or refresh first.
        loadKeyButtonState();
    }

    @Override
    public void save() {
        keyButton.pageIndex = pageIndex;
        keyButton.clear();
        // 0x36 is the type loadKeyButtonState requires, so a saved key reloads its sensitivity and
        // children.
        keyButton.M = 0x36;
        // D holds the sensitivity whole, 1 to 30, with no byte packing.
        keyButton.D = sensitivitySeekbar.getProgress();

        // Any wave or middle child still in the list is reused so its other fields survive. The
        // list is then cleared and refilled in the order wave, middle, and other children are not
        // re-added.
        KeyConfig waveButton = null, middleButton = null;

        for (KeyConfig child : keyButton.childKbtns) {
            if (TextUtils.equals(child.keyNameIcon, "ic_mouse_zhong")) {
                // middle key
                middleButton = child;
            }
            if (TextUtils.equals(child.keyNameIcon, "ic_bolang")) {
                // wave key
                waveButton = child;
            }
        }

        keyButton.childKbtns.clear();

        // Missing children are created; open (0) stores ATTUP and lift stores ATTHOLD, the value
        // the loader looks for.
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

        // Same rebuild for the middle key.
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
    }

    @Override
    public void refresh() {
        // Only resets; key data comes back through bindKey.
        resetUi();
    }

    @Override
    public void cancel() {
        // Hides the floating keyboard and shows it again asynchronously; the key is not changed.
        FloatKeyboardManager keyboardManager = GeekGamer.instance.getFloatViewService().getKeyboardManager();
        keyboardManager.hideKeyboard();
        keyboardManager.showKeyboardAsync(true, true);
    }
}

/*
 * Lets the user choose one of six key modes and edit that mode's flag toggles and seekbar values,
 * then turns the choice into the M, P and D fields of a KeyConfig. bindKey stores the config and,
 * for the four recognized M values, loadConfig decodes it into widgets and calls setMode; save
 * does the reverse, clearing the config and encoding the current mode. The mode and four per-mode
 * flag ints are shared state: click listeners toggle bits only while their own mode is active, and
 * setMode moves the filled icon and the enabled seekbars from the old mode to the new one. The
 * constructor must run initViews before resetToDefaults and bindListeners, since both use the
 * views it finds. AppConfig.D selects between two seekbar layouts and between a packed and a plain
 * encoding of D.
 */
package com.pelriren.geekgamer.fragment;

import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamer.widget.SlowScrollView;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.overlay.FloatKeyboardManager;
import app.overlay.FloatToast;

import q2.KeyBtnPanel;

import config.AppConfig;
import x2.KeyConfig;

/**
 * Implements KeyBtnPanel so the caller drives it through bindKey, save, refresh and cancel; what
 * it shows is the layout inflated and added in initViews.
 */
public class NormalKeyFragment extends RelativeLayout implements KeyBtnPanel {

    /**
     * Kept from bindKey and written back into keyConfig.pageIndex by save.
     */
    private int pageIndex;
    /**
     * Set by bindKey; save writes into it, so save before any bindKey dereferences null.
     */
    private KeyConfig keyConfig;
    /**
     * Current mode, 0 to 5 as listed in setMode; only setMode assigns it, and save and every flag
     * listener branch on it.
     */
    private int mode = 0;
    /**
     * Mode 0 bits built from 8, 16, 32 and 64; listeners check a bit before adding or subtracting
     * it, so each bit stays 0 or 1 and the sum never carries.
     */
    private int normalKeyFlags = 0;
    /**
     * Mode 2 bits: the listeners toggle 32 and 64, and loadConfig may also leave 8 or 16 set from
     * the loaded P.
     */
    private int pressFlags = 0;
    /**
     * Mode 3 bits, handled the same way as pressFlags.
     */
    private int liftFlags = 0;
    /**
     * Mode 4 bits, handled the same way as pressFlags.
     */
    private int pressUpFlags = 0;
    /**
     * The constructing context after a cast; used for toasts and, in cancel, to reach the
     * application.
     */
    private Service service;

    /**
     * -1 by -1 is MATCH_PARENT in both directions, so the inflated layout fills this view.
     */
    private LayoutParams layoutParams = new LayoutParams(-1, -1);
    private SlowScrollView scrollView;

    private TextView functionIntroductionText;
    private ImageView normalKeyModeIcon;//普通模式
    private ImageView continuousClickIcon;//连点
    private ImageView pressClickIcon;//长按
    private ImageView liftUpClickIcon;//按键抬起连点
    private ImageView pressUpClickIcon;//按下去和松开都连点
    private ImageView linkMousePointIcon;//鼠标连击

    private MySeekbar continuousClickSeekbar;//连点拖动条
    private MySeekbar durationSeekbar;//长按
    private MySeekbar durationSeekbar1;//按键抬起连点
     private MySeekbar durationSeekbar2;//按下去和松开都连点


    //防止视角失败
    private ImageView pressPreventVisualAngleIcon;
    private ImageView liftPreventFailureIcon;
    private ImageView resetWasdIcon;
    private ImageView resetMouseIcon;
    /**
     * Mode 0 reset time, range 0 to 33 at 0.03 s per step, so the top shown value is 0.99 s; save
     * puts its progress above the low byte of D.
     */
    private MySeekbar resetTimeSeekbar;

    private ImageView resetWasd1Icon;
    private ImageView resetMouse1Icon;
    private MySeekbar resetTimeSeekbar1;

    private ImageView resetWasd2Icon;
    private ImageView resetMouse2Icon;
    private MySeekbar resetTimeSeekbar2;

    private ImageView resetWasd3Icon;
    private ImageView resetMouse3Icon;
    private MySeekbar resetTimeSeekbar3;

    /**
     * Shown only when AppConfig.D is 0, and hidden together with descriptionOldView otherwise.
     */
    private View row1View;
    private View row2View;
    private View row3View;
    private View row4View;
    private View descriptionOldView;

    /**
     * Single duration seekbars shown only when AppConfig.D is not 0; their progress goes into D as
     * is, not packed with a reset time.
     */
    private MySeekbar oldDurationSeekbar1;
    private TextView oldDuration1Text;
    private MySeekbar oldDurationSeekbar2;
    private TextView oldDuration2Text;
    private MySeekbar oldDurationSeekbar3;
    private TextView oldDuration3Text;

    public NormalKeyFragment(Context context) {
        this(context, null);
    }

    public NormalKeyFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Throws ClassCastException unless the context is a Service, so this panel can only be
        // built from a Service context.
        service = (Service) context;
        // Order matters: initViews finds every widget, resetToDefaults then configures them and
        // calls setMode, and bindListeners attaches handlers; swapping them dereferences null
        // fields.
        initViews(context);
        resetToDefaults();
        bindListeners();

    }

    /**
     * 设置模式
     *
     * @param model
     * @param fromClick
     */
    private void setMode(int model, boolean fromClick) {
        // A click on the current mode is ignored, so icons, text and seekbars stay untouched.
        // When it does act, the first switch empties the old mode's
        // icon and disables its seekbars. Mode 5 has no seekbar to disable.
        if (mode == model && fromClick)
            return;
        // 0 普通, 1 连点, 2 长按, 3 抬起连点, 4 按下松开都连点, 5 鼠标连击
        switch (mode) {
            case 0:
                normalKeyModeIcon.setImageResource(R.mipmap.ic_kongxin);
                resetTimeSeekbar.setEnable(false);
                break;
            case 1:
                continuousClickIcon.setImageResource(R.mipmap.ic_kongxin);
                continuousClickSeekbar.setEnable(false);
                break;
            case 2:
                pressClickIcon.setImageResource(R.mipmap.ic_kongxin);
                durationSeekbar.setEnable(false);
                resetTimeSeekbar1.setEnable(false);
                oldDurationSeekbar1.setEnable(false);
                break;
            case 3:
                liftUpClickIcon.setImageResource(R.mipmap.ic_kongxin);
                durationSeekbar1.setEnable(false);
                resetTimeSeekbar2.setEnable(false);
                oldDurationSeekbar2.setEnable(false);
                break;
            case 4:
                pressUpClickIcon.setImageResource(R.mipmap.ic_kongxin);
                durationSeekbar2.setEnable(false);
                resetTimeSeekbar3.setEnable(false);
                oldDurationSeekbar3.setEnable(false);
                break;
            case 5:
                linkMousePointIcon.setImageResource(R.mipmap.ic_kongxin);

        }

        // The new mode gets a filled icon and enabled seekbars. A non-click call with the same
        // mode runs both switches, clearing and then refilling the same icon, which lets
        // resetToDefaults and loadConfig re-apply state.
        switch (model) {
            case 0:
                functionIntroductionText.setText(R.string.normalkey_function_introduce);
                normalKeyModeIcon.setImageResource(R.mipmap.ic_shixin);
                resetTimeSeekbar.setEnable(true);
                break;
            case 1:
                // Only a user click seeds a zero continuous-click value: progress 0 becomes 30 and
                // a toast is shown, while a loaded config holding 0 stays at 0.
                if (fromClick) {
                    if (continuousClickSeekbar.getProgress() == 0) {
                        continuousClickSeekbar.setProgress(30);
                        FloatToast.makeTextRes(service, R.string.fenghao_tip, 1).show();
                    }

                }
                functionIntroductionText.setText(R.string.continuous_click_function_introduce);
                continuousClickIcon.setImageResource(R.mipmap.ic_shixin);
                continuousClickSeekbar.setEnable(true);

                break;
            case 2:
                functionIntroductionText.setText(R.string.press_click_function_introduce);
                pressClickIcon.setImageResource(R.mipmap.ic_shixin);
                durationSeekbar.setEnable(true);
                resetTimeSeekbar1.setEnable(true);
                oldDurationSeekbar1.setEnable(true);
                break;
            case 3:
                functionIntroductionText.setText(R.string.lift_up_click_function_introduce);
                liftUpClickIcon.setImageResource(R.mipmap.ic_shixin);
                durationSeekbar1.setEnable(true);
                resetTimeSeekbar2.setEnable(true);
                oldDurationSeekbar2.setEnable(true);
                break;
            case 4:
                functionIntroductionText.setText(R.string.press_up_click_function_introduce);
                pressUpClickIcon.setImageResource(R.mipmap.ic_shixin);
                durationSeekbar2.setEnable(true);
                resetTimeSeekbar3.setEnable(true);
                oldDurationSeekbar3.setEnable(true);
                break;
            // Mode 5 only swaps icon and text; no seekbar belongs to it.
            case 5:
                functionIntroductionText.setText(R.string.link_mouse_point_function_introduce);
                linkMousePointIcon.setImageResource(R.mipmap.ic_shixin);
        }
        // Assigned last, so the first switch above still saw the previous mode.
        mode = model;
    }

    /**
     * 置为默认状态
     */
    private void resetToDefaults() {
        // Zeroing all four flag sets matches the unselected icons set below, so every mode's bits
        // start empty.
        normalKeyFlags = 0;
        pressFlags = 0;
        liftFlags = 0;
        pressUpFlags = 0;

        // Passing false forces both switches even when mode is already 0: the previous mode's icon
        // and seekbars are cleared, then the normal icon is filled and resetTimeSeekbar enabled.
        setMode(0, false);

        updateHint(0);

        // The range is set before the progress so the value lands inside 0 to 33; no unit is set
        // for this seekbar here.
        continuousClickSeekbar.setRange(0, 33);
        continuousClickSeekbar.setProgress(0);

        // 200 steps of 0.03 s give a top value of 6 s; 200 also fits in the low byte that save
        // uses for durations.
        oldDurationSeekbar1.setUnit(0.03);
        oldDurationSeekbar1.setUnitName("s");
        oldDurationSeekbar1.setRange(0, 200);
        oldDurationSeekbar1.setProgress(0);

        oldDurationSeekbar2.setUnit(0.03);
        oldDurationSeekbar2.setUnitName("s");
        oldDurationSeekbar2.setRange(0, 200);
        oldDurationSeekbar2.setProgress(0);

        oldDurationSeekbar3.setUnit(0.03);
        oldDurationSeekbar3.setUnitName("s");
        oldDurationSeekbar3.setRange(0, 200);
        oldDurationSeekbar3.setProgress(0);

        // Same 0 to 200 range as the single seekbars, so a duration up to 200 survives the round
        // trip through D & 0x00ff in loadConfig.
        durationSeekbar.setUnit(0.03);
        durationSeekbar.setUnitName("s");
        durationSeekbar.setRange(0, 200);
        durationSeekbar.setProgress(0);

        durationSeekbar1.setUnit(0.03);
        durationSeekbar1.setUnitName("s");
        durationSeekbar1.setRange(0, 200);
        durationSeekbar1.setProgress(0);

        durationSeekbar2.setUnit(0.03);
        durationSeekbar2.setUnitName("s");
        durationSeekbar2.setRange(0, 200);
        durationSeekbar2.setProgress(0);

        // Every flag icon starts unselected, in step with the zeroed flag fields.
        pressPreventVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
        liftPreventFailureIcon.setImageResource(R.mipmap.ic_noselect);
        resetWasdIcon.setImageResource(R.mipmap.ic_noselect);
        resetMouseIcon.setImageResource(R.mipmap.ic_noselect);
        resetWasd1Icon.setImageResource(R.mipmap.ic_noselect);
        resetMouse1Icon.setImageResource(R.mipmap.ic_noselect);
        resetWasd2Icon.setImageResource(R.mipmap.ic_noselect);
        resetMouse2Icon.setImageResource(R.mipmap.ic_noselect);
        resetWasd3Icon.setImageResource(R.mipmap.ic_noselect);
        resetMouse3Icon.setImageResource(R.mipmap.ic_noselect);

        // Reset times run 0 to 33, and 33 shifted left by 8 is 8448, so the reset time never
        // overlaps the low byte that durations use.
        resetTimeSeekbar.setRange(0, 33);
        resetTimeSeekbar.setUnit(0.03);
        resetTimeSeekbar.setUnitName("s");
        resetTimeSeekbar.setProgress(0);

        resetTimeSeekbar1.setRange(0, 33);
        resetTimeSeekbar1.setUnit(0.03);
        resetTimeSeekbar1.setUnitName("s");
        resetTimeSeekbar1.setProgress(0);

        resetTimeSeekbar2.setRange(0, 33);
        resetTimeSeekbar2.setUnit(0.03);
        resetTimeSeekbar2.setUnitName("s");
        resetTimeSeekbar2.setProgress(0);

        resetTimeSeekbar3.setRange(0, 33);
        resetTimeSeekbar3.setUnit(0.03);
        resetTimeSeekbar3.setUnitName("s");
        resetTimeSeekbar3.setProgress(0);

        // When AppConfig.D is 0 the packed layout is shown: link mouse row, rows 1 to 4 and the
        // description, with the single duration controls hidden; any other value shows the
        // reverse. save and loadConfig apply the same test to choose how D is encoded.
        if (AppConfig.D == 0) {
            scrollView.findViewById(R.id.rl_link_mouse_click).setVisibility(VISIBLE);
            row1View.setVisibility(VISIBLE);
            row2View.setVisibility(VISIBLE);
            row3View.setVisibility(VISIBLE);
            row4View.setVisibility(VISIBLE);
            descriptionOldView.setVisibility(VISIBLE);
            oldDuration1Text.setVisibility(GONE);
            oldDurationSeekbar1.setVisibility(GONE);
            oldDuration2Text.setVisibility(GONE);
            oldDurationSeekbar2.setVisibility(GONE);
            oldDuration3Text.setVisibility(GONE);
            oldDurationSeekbar3.setVisibility(GONE);

        } else {
            scrollView.findViewById(R.id.rl_link_mouse_click).setVisibility(GONE);
            row1View.setVisibility(GONE);
            row2View.setVisibility(GONE);
            row3View.setVisibility(GONE);
            row4View.setVisibility(GONE);
            descriptionOldView.setVisibility(GONE);
            oldDuration1Text.setVisibility(VISIBLE);
            oldDurationSeekbar1.setVisibility(VISIBLE);
            oldDuration2Text.setVisibility(VISIBLE);
            oldDurationSeekbar2.setVisibility(VISIBLE);
            oldDuration3Text.setVisibility(VISIBLE);
            oldDurationSeekbar3.setVisibility(VISIBLE);
        }
    }

    /**
     * 设置一个监听器的注册
     */
    private void bindListeners() {
        // Each mode row calls setMode with fromClick true, so tapping the row of the active mode
        // does nothing.
        scrollView.findViewById(R.id.rl_normal_key).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(0, true);
            }
        });
        scrollView.findViewById(R.id.rl_continuous_click).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(1, true);
            }
        });
        scrollView.findViewById(R.id.rl_press_click).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(2, true);
            }
        });
        scrollView.findViewById(R.id.rl_lift_up_click).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(3, true);
            }
        });
        scrollView.findViewById(R.id.rl_press_up_click).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(4, true);
            }
        });
        // The link mouse row goes through onLinkMouseClicked, which also selects mode 5 as a
        // click.
        scrollView.findViewById(R.id.rl_link_mouse_click).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onLinkMouseClicked(v);
            }
        });
        //按下去和松手防止视角失败处理
        pressPreventVisualAngleIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flag toggles only act in the mode they belong to; a tap in another mode leaves
                // both icon and flags unchanged.
                if (mode != 0) {
                    return;
                }
                // Checking the bit first makes the arithmetic behave as a bitwise toggle: with
                // flags 72 (64 + 8), this tap subtracts 8 and leaves 64.
                if ((normalKeyFlags & 8) == 8) {
                    pressPreventVisualAngleIcon.setImageResource(R.mipmap.ic_noselect);
                    normalKeyFlags -= 8;
                } else {
                    pressPreventVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
                    normalKeyFlags += 8;
                }
            }
        });

        liftPreventFailureIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 0) {
                    return;
                }
                if ((normalKeyFlags & 16) == 16) {
                    liftPreventFailureIcon.setImageResource(R.mipmap.ic_noselect);
                    normalKeyFlags -= 16;
                } else {
                    liftPreventFailureIcon.setImageResource(R.mipmap.ic_selected);
                    normalKeyFlags += 16;
                }
            }
        });


        resetWasdIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 0) {
                    return;
                }
                // Bit 64 pairs with the WASD reset icon and bit 32 with the mouse reset icon in
                // every flag set, and loadConfig reads the same bits back.
                if ((normalKeyFlags & 64) == 64) {
                    resetWasdIcon.setImageResource(R.mipmap.ic_noselect);
                    normalKeyFlags -= 64;
                } else {
                    resetWasdIcon.setImageResource(R.mipmap.ic_selected);
                    normalKeyFlags += 64;
                }
            }
        });


        resetMouseIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 0) {
                    return;
                }
                if ((normalKeyFlags & 32) == 32) {
                    resetMouseIcon.setImageResource(R.mipmap.ic_noselect);
                    normalKeyFlags -= 32;
                } else {
                    resetMouseIcon.setImageResource(R.mipmap.ic_selected);
                    normalKeyFlags += 32;
                }
            }
        });

        // The numbered icon sets follow the modes: set 1 edits pressFlags in mode 2, set 2
        // liftFlags in mode 3, set 3 pressUpFlags in mode 4, each toggling only 64 and 32.
        resetWasd1Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 2) {
                    return;
                }
                if ((pressFlags & 64) == 64) {
                    resetWasd1Icon.setImageResource(R.mipmap.ic_noselect);
                    pressFlags -= 64;
                } else {
                    resetWasd1Icon.setImageResource(R.mipmap.ic_selected);
                    pressFlags += 64;
                }
            }
        });


        resetMouse1Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 2) {
                    return;
                }
                if ((pressFlags & 32) == 32) {
                    resetMouse1Icon.setImageResource(R.mipmap.ic_noselect);
                    pressFlags -= 32;
                } else {
                    resetMouse1Icon.setImageResource(R.mipmap.ic_selected);
                    pressFlags += 32;
                }
            }
        });

       resetWasd2Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 3) {
                    return;
                }
                if ((liftFlags & 64) == 64) {
                    resetWasd2Icon.setImageResource(R.mipmap.ic_noselect);
                    liftFlags -= 64;
                } else {
                    resetWasd2Icon.setImageResource(R.mipmap.ic_selected);
                    liftFlags += 64;
                }
            }
        });

        resetMouse2Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 3) {
                    return;
                }
                if ((liftFlags & 32) == 32) {
                    resetMouse2Icon.setImageResource(R.mipmap.ic_noselect);
                    liftFlags -= 32;
                } else {
                    resetMouse2Icon.setImageResource(R.mipmap.ic_selected);
                    liftFlags += 32;
                }
            }
        });

       resetWasd3Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 4) {
                    return;
                }
                if ((pressUpFlags & 64) == 64) {
                    resetWasd3Icon.setImageResource(R.mipmap.ic_noselect);
                    pressUpFlags -= 64;
                } else {
                    resetWasd3Icon.setImageResource(R.mipmap.ic_selected);
                    pressUpFlags += 64;
                }
            }
        });
        resetMouse3Icon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mode != 4) {
                    return;
                }
                if ((pressUpFlags & 32) == 32) {
                    resetMouse3Icon.setImageResource(R.mipmap.ic_noselect);
                    pressUpFlags -= 32;
                } else {
                    resetMouse3Icon.setImageResource(R.mipmap.ic_selected);
                    pressUpFlags += 32;
                }
            }
        });
    }


    private void initViews(Context context) {
        // Inflating with a null root returns the layout's root unattached; it is sized by
        // layoutParams and added here, and every widget below is looked up inside it.
        scrollView = (SlowScrollView) View.inflate(context, R.layout.fragment_normal_key, null);
        scrollView.setLayoutParams(layoutParams);
        addView(scrollView);

        functionIntroductionText = (TextView) scrollView.findViewById(R.id.tv_function_introduction);
        normalKeyModeIcon = (ImageView) scrollView.findViewById(R.id.iv_normal_key_mode);
        continuousClickIcon = (ImageView) scrollView.findViewById(R.id.iv_continuous_click);
        pressClickIcon = (ImageView) scrollView.findViewById(R.id.iv_press_click);
        liftUpClickIcon = (ImageView) scrollView.findViewById(R.id.iv_lift_up_click);
        pressUpClickIcon = (ImageView) scrollView.findViewById(R.id.iv_press_up_click);
        linkMousePointIcon = (ImageView) scrollView.findViewById(R.id.iv_link_mouse_point);
        continuousClickSeekbar = (MySeekbar) scrollView.findViewById(R.id.continuous_click_seekbar);
        durationSeekbar = (MySeekbar) scrollView.findViewById(R.id.duration_seekbar);
        durationSeekbar1 = (MySeekbar) scrollView.findViewById(R.id.duration_seekbar_1);
        durationSeekbar2 = (MySeekbar) scrollView.findViewById(R.id.duration_seekbar_2);
        pressPreventVisualAngleIcon = (ImageView) scrollView.findViewById(R.id.iv_press_to_prevent_visual_angle_failure);
        liftPreventFailureIcon = (ImageView) scrollView.findViewById(R.id.iv_lift_to_prevent_failure_of_visual_angle);
        resetWasdIcon = (ImageView) scrollView.findViewById(R.id.iv_reset_wasd);
        resetMouseIcon = (ImageView) scrollView.findViewById(R.id.iv_reset_mouse);
        resetTimeSeekbar = (MySeekbar) scrollView.findViewById(R.id.resettime_seekbar);
        resetWasd1Icon = (ImageView) scrollView.findViewById(R.id.iv_reset_wasd_1);
        resetMouse1Icon = (ImageView) scrollView.findViewById(R.id.iv_reset_mouse_1);
        resetTimeSeekbar1 = (MySeekbar) scrollView.findViewById(R.id.resettime_seekbar_1);
        resetWasd2Icon = (ImageView) scrollView.findViewById(R.id.iv_reset_wasd_2);
        resetMouse2Icon = (ImageView) scrollView.findViewById(R.id.iv_reset_mouse_2);
        resetTimeSeekbar2 = (MySeekbar) scrollView.findViewById(R.id.resettime_seekbar_2);
        resetWasd3Icon = (ImageView) scrollView.findViewById(R.id.iv_reset_wasd_3);
        resetMouse3Icon = (ImageView) scrollView.findViewById(R.id.iv_reset_mouse_3);
        resetTimeSeekbar3 = (MySeekbar) scrollView.findViewById(R.id.resettime_seekbar_3);

        // These views only have their visibility switched, by resetToDefaults according to
        // AppConfig.D.
        row1View = scrollView.findViewById(R.id.rl_1);
        row2View = scrollView.findViewById(R.id.rl_2);
        row3View = scrollView.findViewById(R.id.rl_3);
        row4View = scrollView.findViewById(R.id.rl_4);
        descriptionOldView = scrollView.findViewById(R.id.ll_description_old);
        oldDurationSeekbar1 = (MySeekbar) scrollView.findViewById(R.id.old_duration_seekbar_1);
        oldDuration1Text = (TextView) scrollView.findViewById(R.id.tv_old_duration_1);
        oldDurationSeekbar2 = (MySeekbar) scrollView.findViewById(R.id.old_duration_seekbar_2);
        oldDuration2Text = (TextView) scrollView.findViewById(R.id.tv_old_duration_2);
        oldDurationSeekbar3 = (MySeekbar) scrollView.findViewById(R.id.old_duration_seekbar_3);
        oldDuration3Text = (TextView) scrollView.findViewById(R.id.tv_old_duration_3);
    }

    /**
     * Routes the link mouse row to mode 5 as a click.
     */
    private void onLinkMouseClicked(View v) {
        setMode(5, true);
    }


    /**
     * 加载配置
     */
    private void loadConfig() {
        // Falls back to mode 0 when M matches none of the four kinds, though bindKey only calls
        // this for those four.
        int model = 0;

        if (keyConfig.M == ConfigJNIParser.MKEYNORMAL()) {
            // Bits are taken straight from P; an icon is switched to selected when its bit is set
            // and otherwise left as it is.
            normalKeyFlags = keyConfig.P;
            if ((normalKeyFlags & 8) == 8) {
                pressPreventVisualAngleIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((normalKeyFlags & 16) == 16) {
                liftPreventFailureIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((normalKeyFlags & 64) == 64) {
                resetWasdIcon.setImageResource(R.mipmap.ic_selected);
            }
            if ((normalKeyFlags & 32) == 32) {
                resetMouseIcon.setImageResource(R.mipmap.ic_selected);
            }
            // The high part of D is the reset time: D of 0x0A00 gives progress 10, matching save,
            // which shifts it left by 8.
            resetTimeSeekbar.setProgress(keyConfig.D >> 8);
            model = 0;
        } else if (keyConfig.M == ConfigJNIParser.MKEYAUTO()) {
            continuousClickSeekbar.setProgress(keyConfig.D);
            model = 1;
        } else if (keyConfig.M == ConfigJNIParser.MKEYTRI()) {
            int tmpKeyFlags;
            tmpKeyFlags = keyConfig.P & (~(32 | 64 | 8 | 16));
            if (tmpKeyFlags == ConfigJNIParser.ATTDOWN()) {
                // The four masked bits become this sub-mode's flags, so the bit 8 or 16 that save
                // adds comes back here too.
                pressFlags = keyConfig.P & (32 | 64 | 8 | 16);
                if (AppConfig.D == 0) {
                    // Packed form: D of 0x0532 splits into reset time 5 (0.15 s) and duration 0x32
                    // = 50 (1.5 s).
                    resetTimeSeekbar1.setProgress(keyConfig.D >> 8);
                    durationSeekbar.setProgress(keyConfig.D & 0x00ff);
                } else {
                    // Plain form: the whole of D is the duration progress.
                    oldDurationSeekbar1.setProgress(keyConfig.D);
                }

                if ((pressFlags & 64) == 64) {
                    resetWasd1Icon.setImageResource(R.mipmap.ic_selected);
                }
                if ((pressFlags & 32) == 32) {
                    resetMouse1Icon.setImageResource(R.mipmap.ic_selected);
                }
                model = 2;
            } else if (tmpKeyFlags == ConfigJNIParser.ATTUP()) {
                liftFlags = keyConfig.P & (32 | 64 | 8 | 16);
                if (AppConfig.D == 0) {
                    resetTimeSeekbar2.setProgress(keyConfig.D >> 8);
                    durationSeekbar1.setProgress(keyConfig.D & 0x00ff);
                } else {
                    oldDurationSeekbar2.setProgress(keyConfig.D);
                }
                if ((liftFlags & 64) == 64) {
                    resetWasd2Icon.setImageResource(R.mipmap.ic_selected);
                }
                if ((liftFlags & 32) == 32) {
                    resetMouse2Icon.setImageResource(R.mipmap.ic_selected);
                }
                model = 3;
            } else {
                pressUpFlags = keyConfig.P & (32 | 64 | 8 | 16);
                if (AppConfig.D == 0) {
                    resetTimeSeekbar3.setProgress(keyConfig.D >> 8);
                    durationSeekbar2.setProgress(keyConfig.D & 0x00ff);
                } else {
                    oldDurationSeekbar3.setProgress(keyConfig.D);
                }
                if ((pressUpFlags & 64) == 64) {
                    resetWasd3Icon.setImageResource(R.mipmap.ic_selected);
                }
                if ((pressUpFlags & 32) == 32) {
                    resetMouse3Icon.setImageResource(R.mipmap.ic_selected);
                }
                model = 4;
            }
        } else if (keyConfig.M == ConfigJNIParser.MLKMOUSE()) {
            // Mode 5 reads nothing else from the config.
            model = 5;
        }
        // false forces both switches in setMode so icons and seekbars match the loaded mode even
        // when it equals the current one, and the click-only seeding of mode 1 is skipped.
        setMode(model, false);

        updateHint(model);
    }


    private void updateHint(int modelType) {
        // 目前没有需要随模式更新的提示
    }


    /* <editor-fold desc="Implement KeyBtnPanel 实现KeyBtnPanel接口">*/
    @Override
    public void bindKey(KeyConfig config, int pageIndex) {
        // The config is kept even when M is none of the four kinds; the widgets then keep their
        // current state, and save will overwrite the config from them.
        this.pageIndex = pageIndex;
        keyConfig = config;
        if (keyConfig.M == ConfigJNIParser.MKEYNORMAL() ||
                keyConfig.M == ConfigJNIParser.MKEYAUTO() ||
                keyConfig.M == ConfigJNIParser.MKEYTRI() ||
                keyConfig.M == ConfigJNIParser.MLKMOUSE()) {
            loadConfig();
        }


    }



    /**
     * Needs bindKey first. After clear, only the fields set in the chosen branch are written: mode
     * 1 sets no P and mode 5 sets no D.
     */
    @Override
    public void save() {
        keyConfig.pageIndex = pageIndex;
        keyConfig.clear();
        switch (mode) {
            case 0:
                keyConfig.M = ConfigJNIParser.MKEYNORMAL();
                keyConfig.P = normalKeyFlags;
                // Mode 0 leaves the low byte zero: reset time 3 gives D = 768.
                keyConfig.D = resetTimeSeekbar.getProgress() << 8;
                break;
            case 1:
                keyConfig.M = ConfigJNIParser.MKEYAUTO();
                keyConfig.D = continuousClickSeekbar.getProgress();
                break;

            case 2:
                keyConfig.M = ConfigJNIParser.MKEYTRI();
                // Bit 8 is always added for mode 2, 16 for mode 3 and both for mode 4, whatever
                // the flag set holds.
                keyConfig.P = ConfigJNIParser.ATTDOWN() | pressFlags | 8;
                // Shift binds tighter than |, so this is (reset << 8) | duration: reset 5 and
                // duration 50 give 1280 | 50 = 1330 (0x0532), which loadConfig splits back because
                // the duration stays within the low byte.
                keyConfig.D = AppConfig.D == 0 ? (resetTimeSeekbar1.getProgress() << 8 | durationSeekbar.getProgress()) : oldDurationSeekbar1.getProgress();
                break;
            case 3:
                keyConfig.M = ConfigJNIParser.MKEYTRI();
                keyConfig.P = ConfigJNIParser.ATTUP() | liftFlags | 16;
                keyConfig.D = AppConfig.D == 0 ? (resetTimeSeekbar2.getProgress() << 8 | durationSeekbar1.getProgress()) : oldDurationSeekbar2.getProgress();
                break;
            case 4:
                keyConfig.M = ConfigJNIParser.MKEYTRI();
                keyConfig.P = ConfigJNIParser.ATTUP() | ConfigJNIParser.ATTDOWN() | pressUpFlags | 8 | 16;
                keyConfig.D = AppConfig.D == 0 ? (resetTimeSeekbar3.getProgress() << 8 | durationSeekbar2.getProgress()) : oldDurationSeekbar3.getProgress();
                break;
            case 5:
                keyConfig.M = ConfigJNIParser.MLKMOUSE();
                // Link mouse stores ATTUP as its P.
                keyConfig.P = ConfigJNIParser.ATTUP();
                break;
        }
    }

    @Override
    public void refresh() {
        // Returns every widget, flag and the mode to defaults without reading keyConfig again.
        resetToDefaults();
    }

    @Override
    public void cancel() {
        // Casts the application to GeekGamer to reach the float view service's keyboard manager,
        // then hides the keyboard and shows it again asynchronously.
        FloatKeyboardManager manager = ((GeekGamer)service.getApplication()).getFloatViewService().getKeyboardManager();
        manager.hideKeyboard();
        manager.showKeyboardAsync(true, true);
        // Only seekbar progress is zeroed here; mode, flags and icons keep their current state.
        continuousClickSeekbar.setProgress(0);
        oldDurationSeekbar1.setProgress(0);
        oldDurationSeekbar2.setProgress(0);
        oldDurationSeekbar3.setProgress(0);
        durationSeekbar.setProgress(0);
        durationSeekbar1.setProgress(0);
        durationSeekbar2.setProgress(0);
       resetTimeSeekbar.setProgress(0);
       resetTimeSeekbar1.setProgress(0);
       resetTimeSeekbar2.setProgress(0);
        resetTimeSeekbar3.setProgress(0);
    }

    /* </editor-fold> */
}

/*
 * Edits one key's mapping in a KeyConfig through a panel of icons and seekbars, offering four
 * behaviours: plain press, a screen slide in eight directions, rocker linkage with reverse and
 * exclusive options, and mouse-linked pointing with a casting mode. bindKey stores the config, and
 * applyConfig decodes its M, P, D and timing fields into the widgets. User clicks then change the
 * keyType, slideDirection, linkMode, linkSelection, castingMode and reverseMode fields through
 * setters that first un-highlight the old choice and then highlight the new one. save encodes
 * those fields and the seekbar values back into the same KeyConfig, and AppConfig.deviceType, read
 * on each full reset, decides which options are shown.
 */
package com.pelriren.geekgamer.fragment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import q2.KeyBtnPanel;

import config.AppConfig;
import x2.KeyConfig;

/**
 * Inflates its own layout in the constructor, so it can be built from code or XML; the host must
 * call bindKey before save, because save writes into the bound config.
 */
public class DefineFragment extends RelativeLayout implements KeyBtnPanel {


    /**
     * Kept for getString when the extra reverse and exclusive paragraphs are appended to the
     * introduction text.
     */
    private Context context;

    /**
     * Makes the inflated layout fill this view, because inflating with a null parent gives the
     * root no layout parameters of its own.
     */
    private RelativeLayout.LayoutParams fillLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);

    /**
     * The config being edited. It stays null until bindKey, and save writes into it, so save must
     * not run before bindKey. setLinkMode reads its D field when loading a rocker step.
     */
    private KeyConfig keyConfig;
    /**
     * Page number received in bindKey and copied back into keyConfig.pageIndex by save.
     */
    private int pageIndex;

    // 0普通按键 1滑屏 2摇杆 3联动鼠标
    private int keyType = -1;
    // 0上 1下 2左 3右 4左上 5右上 6左下 7右下
    private int slideDirection = -1;
    // 1左摇杆 2右摇杆
    private int linkMode = 0;
    // 位1反向 位2互斥
    private int linkSelection = 0;
    // 1常规施法 2快速施法 4鼠标左键施法
    private int castingMode = 0;
    /**
     * Whether save adds the reverse flag for mouse-linked pointing; it is changed only through
     * setReverseMode, so the icon stays in step with it.
     */
    private boolean reverseMode = false;

    /**
     * The inflated fragment_macro_key layout; every widget lookup in this class goes through it.
     */
    private View rootView;

    // 界面元素定义
    // 默认设置
    private TextView functionIntroText;
    /**
     * Interval and duration seekbars, each limited to 0 to 200 so that save can pack both into one
     * 16-bit timing value.
     */
    private MySeekbar intervalSeekbar;
    private MySeekbar continuedSeekbar;


    // 功能
    private ImageView normalPressIcon;
    private ImageView slidingIcon;
    private ImageView rockerIcon;
    /**
     * Option panels shown only while their key type is selected; setKeyType switches them between
     * VISIBLE and GONE.
     */
    private View slidingLayout;
    private View rockerLayout;

    // 滑屏方向
    private ImageView upIcon;
    private ImageView downIcon;
    private ImageView leftIcon;
    private ImageView rightIcon;
    private ImageView leftUpIcon;
    private ImageView leftDownIcon;
    private ImageView rightUpIcon;
    private ImageView rightDownIcon;
    /**
     * Step seekbars range from 1 to 127. Progress 1 is the reset value, which setSlideDirection
     * replaces with 25 when the user clicks a direction.
     */
    private MySeekbar upStep;
    private MySeekbar downStep;
    private MySeekbar leftStep;
    private MySeekbar rightStep;
    private MySeekbar leftUpStep;
    private MySeekbar leftDownStep;
    private MySeekbar rightUpStep;
    private MySeekbar rightDownStep;

    // 摇杆联动
    private View linkMouseView;
    /**
     * Row and icon for the mouse-linked option; resetDefinition makes the row visible only when
     * AppConfig.deviceType is 0.
     */
    private ImageView linkMouseIcon;
    private ImageView leftRockerIcon;
    private MySeekbar leftRockerSeekbar;
    private ImageView rightRockerIcon;
    private MySeekbar rightRockerSeekbar;

    // 联动
    private ImageView key1Icon;
    private ImageView key2Icon;
    private ImageView key3Icon;
    private ImageView key4Icon;

    // 摇杆联动鼠标
    private View mouseLayout;
    /**
     * The three casting icons act as one single choice tracked by castingMode; reverseModeIcon is
     * an independent toggle.
     */
    private ImageView routineCastingIcon;
    private ImageView quickCastingIcon;
    private ImageView leftMouseCastingIcon;
    private ImageView reverseModeIcon;
    private MySeekbar linkMouseSeekbar;
    private MySeekbar skillSeekbar;


    /**
     * Code-only constructor; it delegates to the XML constructor with no attributes.
     */
    public DefineFragment(Context context) {
        this(context, null);
    }

    /**
     * Builds the whole UI at once: it inflates the layout, looks up every widget, resets to
     * defaults, then binds clicks. resetDefinition must run after all lookups, because it touches
     * nearly every widget.
     */
    public DefineFragment(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        rootView = inflate(context, R.layout.fragment_macro_key, null);
        rootView.setLayoutParams(fillLayoutParams);
        this.addView(rootView);

        // 联动鼠标
        linkMouseView = rootView.findViewById(R.id.rl_link_mouse);
        linkMouseIcon = rootView.findViewById(R.id.iv_link_mouse);

        mouseLayout = rootView.findViewById(R.id.rl_mouse);

        linkMouseSeekbar = rootView.findViewById(R.id.link_mouse_seekbar);
        skillSeekbar = rootView.findViewById(R.id.skill_seekbar);

        // Help text rewritten by every setter; setLinkMode and the rocker branch of setKeyType add
        // two more paragraphs to it.
        functionIntroText = rootView.findViewById(R.id.tv_function_introduction);
        // 默认配置
        intervalSeekbar = rootView.findViewById(R.id.interval_time_seekbar);
        continuedSeekbar = rootView.findViewById(R.id.continued_time_seekbar);
        // 普通按键
        normalPressIcon = rootView.findViewById(R.id.iv_normalpress);
        // 摇杆
        rockerIcon = rootView.findViewById(R.id.iv_rocker);
        // 滑屏
        slidingIcon = rootView.findViewById(R.id.iv_sliding);
        // 滑屏方向
        upIcon = rootView.findViewById(R.id.iv_u);
        downIcon = rootView.findViewById(R.id.iv_d);
        leftIcon = rootView.findViewById(R.id.iv_l);
        rightIcon = rootView.findViewById(R.id.iv_r);
        leftUpIcon = rootView.findViewById(R.id.iv_lu);
        leftDownIcon = rootView.findViewById(R.id.iv_ld);
        rightUpIcon = rootView.findViewById(R.id.iv_ru);
        rightDownIcon = rootView.findViewById(R.id.iv_rd);
        // 滑屏幅度
        upStep = rootView.findViewById(R.id.u_step);
        downStep = rootView.findViewById(R.id.d_step);
        leftStep = rootView.findViewById(R.id.l_step);
        rightStep = rootView.findViewById(R.id.r_step);
        leftUpStep = rootView.findViewById(R.id.lu_step);
        leftDownStep = rootView.findViewById(R.id.ld_step);
        rightUpStep = rootView.findViewById(R.id.ru_step);
        rightDownStep = rootView.findViewById(R.id.rd_step);
        // rl_rocker is looked up again in resetDefinition for visibility, and right_rocker is
        // found inside rockerLayout there.
        slidingLayout = rootView.findViewById(R.id.ll_slidingmode);
        rockerLayout = rootView.findViewById(R.id.ll_rocker);
        // 摇杆联动
        leftRockerIcon = rootView.findViewById(R.id.iv_left_rocker);
        leftRockerSeekbar = rootView.findViewById(R.id.left_rocker_seekbar);
        rightRockerIcon = rootView.findViewById(R.id.iv_right_rocker);
        rightRockerSeekbar = rootView.findViewById(R.id.right_rocker_seekbar);
        // 联动
        key1Icon = rootView.findViewById(R.id.iv_1);
        key2Icon = rootView.findViewById(R.id.iv_2);
        key3Icon = rootView.findViewById(R.id.iv_3);
        key4Icon = rootView.findViewById(R.id.iv_4);
        // 摇杆联动鼠标
        routineCastingIcon = rootView.findViewById(R.id.iv_routine_casting_skills);
        quickCastingIcon = rootView.findViewById(R.id.iv_quick_casting_skills);
        leftMouseCastingIcon = rootView.findViewById(R.id.iv_Left_mouse_button_casting);
        reverseModeIcon = rootView.findViewById(R.id.iv_reverse_mode);

        // Leaves the panel in the normal-press state with every seekbar range set; keyConfig is
        // still null at this point.
        resetDefinition();
        bindClickListeners();
    }


    /**
     * Single-choice setter for the mouse casting mode. It sets the current mode's icon to
     * ic_kongxin, then sets the new mode's icon to ic_shixin; mode 0 sets all three to ic_kongxin.
     * There is no early return, so calling it with the current mode switches that icon off and
     * then back on.
     */
    private void setCastingMode(int newMode) {
        switch (castingMode) {
            case 1:
                routineCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 2:
                quickCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 4:
                leftMouseCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
        }
        switch (newMode) {
            case 0:
                routineCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                quickCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                leftMouseCastingIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 1:
                routineCastingIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 2:
                quickCastingIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 4:
                leftMouseCastingIcon.setImageResource(R.mipmap.ic_shixin);
                break;
        }
        // Stored last, because the first switch needs the old value.
        castingMode = newMode;
    }


    /**
     * Switches between the left (1) and right (2) rocker. Leaving a side sets linkSelection to 0,
     * deselects that side's two keys, and zeroes and disables its seekbar. The new side's seekbar
     * gets 10 on a user click (required) or when no config is bound; otherwise it gets
     * keyConfig.D. Asking for the current side returns at once, so its selection and progress are
     * kept.
     */
    private void setLinkMode(int newMode, boolean required) {
        if (linkMode == newMode) return;

        switch (linkMode) {
            case 1:
                linkSelection = 0;
                key1Icon.setImageResource(R.mipmap.ic_noselect);
                key2Icon.setImageResource(R.mipmap.ic_noselect);
                leftRockerSeekbar.setProgress(0);
                leftRockerIcon.setImageResource(R.mipmap.ic_kongxin);
                leftRockerSeekbar.setEnable(false);
                break;
            case 2:
                linkSelection = 0;
                key3Icon.setImageResource(R.mipmap.ic_noselect);
                key4Icon.setImageResource(R.mipmap.ic_noselect);
                rightRockerSeekbar.setProgress(0);
                rightRockerIcon.setImageResource(R.mipmap.ic_kongxin);
                rightRockerSeekbar.setEnable(false);
        }
        switch (newMode) {
            case 1:
                if (keyConfig != null) {
                    if (required) {
                        leftRockerSeekbar.setProgress(10);
                    } else {
                        leftRockerSeekbar.setProgress(keyConfig.D);
                    }
                } else {
                    leftRockerSeekbar.setProgress(10);
                }
                functionIntroText.setText(R.string.moba_link_left_rocker_function_introduce);
                leftRockerIcon.setImageResource(R.mipmap.ic_shixin);
                leftRockerSeekbar.setEnable(true);
                break;
            case 2:
                if (keyConfig != null) {
                    if (required) {
                        rightRockerSeekbar.setProgress(10);
                    } else {
                        rightRockerSeekbar.setProgress(keyConfig.D);
                    }
                } else {
                    rightRockerSeekbar.setProgress(10);
                }
                functionIntroText.setText(R.string.define_link_right_rocker_function_introduce);
                rightRockerIcon.setImageResource(R.mipmap.ic_shixin);
                rightRockerSeekbar.setEnable(true);
        }
        // setText above replaced the text, so these appends leave the rocker help followed by
        // exactly the reverse and exclusive paragraphs.
        functionIntroText.append("\n\n" + context.getString(R.string.reverse_mode_function_introduce));
        functionIntroText.append("\n\n" + context.getString(R.string.exclusive_mode_function_introduce));

        // Stored last, because the first switch reads the old side.
        linkMode = newMode;
    }

    /**
     * Shows the panel of the chosen behaviour and hides the previous one; -1 means nothing is
     * selected yet. Choosing the current type returns early, so the intro text is not rewritten.
     */
    private void setKeyType(int newType) {
        if (newType == keyType) return;

        switch (keyType) {
            case 0:
                normalPressIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 1:
                slidingIcon.setImageResource(R.mipmap.ic_kongxin);
                slidingLayout.setVisibility(View.GONE);
                break;
            case 2:
                rockerIcon.setImageResource(R.mipmap.ic_kongxin);
                rockerLayout.setVisibility(View.GONE);
                break;
            case 3:
                linkMouseIcon.setImageResource(R.mipmap.ic_kongxin);
                mouseLayout.setVisibility(View.GONE);
                break;
        }
        switch (newType) {
            case 0:
                functionIntroText.setText(R.string.normalkey_function_introduce);
                normalPressIcon.setImageResource(R.mipmap.ic_shixin);
                break;
            case 1:
                // The first entry into slide mode defaults to up with a fresh step of 25 (required
                // is true); a direction chosen earlier is kept.
                if (slideDirection == -1) {
                    setSlideDirection(0, true);
                }
                // Rewrites the intro for a direction chosen earlier, because setSlideDirection
                // writes text only when the direction changes.
                switch (slideDirection) {
                    case 1:
                        functionIntroText.setText(R.string.down_sliding_screen_function_introduce);
                        break;
                    case 2:
                        functionIntroText.setText(R.string.left_sliding_screen_function_introduce);
                        break;
                    case 0:
                        functionIntroText.setText(R.string.up_sliding_screen_function_introduce);
                        break;
                    case 3:
                        functionIntroText.setText(R.string.right_sliding_screen_function_introduce);
                        break;
                    case 4:
                        functionIntroText.setText(R.string.left_up_sliding_screen_function_introduce);
                        break;
                    case 5:
                        functionIntroText.setText(R.string.right_up_sliding_screen_function_introduce);
                        break;
                    case 6:
                        functionIntroText.setText(R.string.left_down_sliding_screen_function_introduce);
                        break;
                    case 7:
                        functionIntroText.setText(R.string.right_down_sliding_screen_function_introduce);
                        break;
                }
                slidingIcon.setImageResource(R.mipmap.ic_shixin);
                slidingLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
                // Callers set linkMode before switching to this type (onRockerClick and
                // applyConfig both do), so this picks the intro text that matches the rocker side.
                switch (linkMode) {
                    case 1:
                        functionIntroText.setText(R.string.moba_link_left_rocker_function_introduce);
                        break;
                    case 2:
                        functionIntroText.setText(R.string.define_link_right_rocker_function_introduce);
                        break;
                }
                functionIntroText.append("\n\n" + context.getString(R.string.reverse_mode_function_introduce));
                functionIntroText.append("\n\n" + context.getString(R.string.exclusive_mode_function_introduce));
                rockerIcon.setImageResource(R.mipmap.ic_shixin);
                rockerLayout.setVisibility(View.VISIBLE);
                break;
            case 3:
                linkMouseIcon.setImageResource(R.mipmap.ic_shixin);
                mouseLayout.setVisibility(View.VISIBLE);
                // Entering mouse pointing with no casting mode selects routine casting (1), so one
                // casting icon is shown selected.
                if (castingMode == 0) {
                    setCastingMode(1);
                }
                break;
        }
        // Stored last, because the first switch hides the old type's panel.
        keyType = newType;
    }

    /**
     * Keeps the reverse field and its checkbox icon in step.
     */
    private void setReverseMode(boolean reverseMode) {
        if (reverseMode) {
            reverseModeIcon.setImageResource(R.mipmap.ic_selected);
        } else {
            reverseModeIcon.setImageResource(R.mipmap.ic_noselect);
        }
        this.reverseMode = reverseMode;
    }

    /**
     * Toggles bits of linkSelection for the keys of the current rocker side; num is 1, 2 or 3
     * (both keys). It first marks the icons for num as selected. It then clears the bit and icon
     * when num is 1 or 2 and already set, or otherwise adds num. Example: from 0, key 1 gives 1,
     * key 2 gives 3, and key 1 again gives 2. num 0 changes nothing, and so does linkMode 0.
     */
    private void toggleLinkKey(int num) {
        if (linkMode == 1) {
            switch (num) {
                case 1:
                    key1Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 2:
                    key2Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 3:
                    key1Icon.setImageResource(R.mipmap.ic_selected);
                    key2Icon.setImageResource(R.mipmap.ic_selected);
            }
            // A bit that is already set means a second click on that key, so the selection is
            // undone.
            if ((linkSelection & num) == num) {
                switch (linkSelection & num) {
                    case 1:
                        key1Icon.setImageResource(R.mipmap.ic_noselect);
                        linkSelection -= num;
                        break;
                    case 2:
                        key2Icon.setImageResource(R.mipmap.ic_noselect);
                        linkSelection -= num;
                        break;
                }
            } else {
                // Adding works like OR here, because the check above ensures that a single bit
                // (num 1 or 2) is not yet present.
                linkSelection += num;
            }
        } else if (linkMode == 2) {
            switch (num) {
                case 1:
                    key3Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 2:
                    key4Icon.setImageResource(R.mipmap.ic_selected);
                    break;
                case 3:
                    key3Icon.setImageResource(R.mipmap.ic_selected);
                    key4Icon.setImageResource(R.mipmap.ic_selected);
            }
            if ((linkSelection & num) == num) {
                switch (linkSelection & num) {
                    case 1:
                        key3Icon.setImageResource(R.mipmap.ic_noselect);
                        linkSelection -= num;
                        break;
                    case 2:
                        key4Icon.setImageResource(R.mipmap.ic_noselect);
                        linkSelection -= num;
                        break;
                }
            } else {
                linkSelection += num;
            }
        }
    }

    /**
     * Selects one of eight directions: it deselects the current one, then fills the new icon,
     * enables its step seekbar and writes its intro. Only on a user click (required) does a step
     * still at its reset value 1 jump to 25. Loading a config passes false, so the stored
     * magnitude stays. Choosing the current direction returns early.
     */
    private void setSlideDirection(int direction, boolean required) {
        if (direction == slideDirection) return;

        // Must run before slideDirection changes, because it reads the old value.
        resetSlideSteps();

        switch (direction) {
            case 0:
                functionIntroText.setText(R.string.up_sliding_screen_function_introduce);
                upIcon.setImageResource(R.mipmap.ic_shixin);
                upStep.setEnable(true);
                if (upStep.getProgress() == 1 && required) {
                    upStep.setProgress(25);
                }
                break;
            case 1:
                functionIntroText.setText(R.string.down_sliding_screen_function_introduce);
                downIcon.setImageResource(R.mipmap.ic_shixin);
                downStep.setEnable(true);
                if (downStep.getProgress() == 1 && required) {
                    downStep.setProgress(25);
                }
                break;
            case 2:
                functionIntroText.setText(R.string.left_sliding_screen_function_introduce);
                leftStep.setEnable(true);
                leftIcon.setImageResource(R.mipmap.ic_shixin);
                if (leftStep.getProgress() == 1 && required) {
                    leftStep.setProgress(25);
                }
                break;
            case 3:
                functionIntroText.setText(R.string.right_sliding_screen_function_introduce);
                rightStep.setEnable(true);
                rightIcon.setImageResource(R.mipmap.ic_shixin);
                if (rightStep.getProgress() == 1 && required) {
                    rightStep.setProgress(25);
                }
                break;
            case 4:
                functionIntroText.setText(R.string.left_up_sliding_screen_function_introduce);
                leftUpIcon.setImageResource(R.mipmap.ic_shixin);
                leftUpStep.setEnable(true);
                if (leftUpStep.getProgress() == 1 && required) {
                    leftUpStep.setProgress(25);
                }
                break;
            case 5:
                functionIntroText.setText(R.string.right_up_sliding_screen_function_introduce);
                rightUpIcon.setImageResource(R.mipmap.ic_shixin);
                rightUpStep.setEnable(true);
                if (rightUpStep.getProgress() == 1 && required) {
                    rightUpStep.setProgress(25);
                }
                break;
            case 6:
                functionIntroText.setText(R.string.left_down_sliding_screen_function_introduce);
                leftDownStep.setEnable(true);
                leftDownIcon.setImageResource(R.mipmap.ic_shixin);
                if (leftDownStep.getProgress() == 1 && required) {
                    leftDownStep.setProgress(25);
                }
                break;
            case 7:
                functionIntroText.setText(R.string.right_down_sliding_screen_function_introduce);
                rightDownStep.setEnable(true);
                rightDownIcon.setImageResource(R.mipmap.ic_shixin);
                if (rightDownStep.getProgress() == 1 && required) {
                    rightDownStep.setProgress(25);
                }
                break;
        }

        // Recorded last, so resetSlideSteps above still saw the previous direction.
        slideDirection = direction;
    }

    //取消当前滑屏方向的选中状态
    private void resetSlideSteps() {
        // Reads slideDirection but does not change it; setSlideDirection updates the field
        // afterwards, and resetIcons sets it to -1. At -1, no case matches and nothing happens.
        switch (slideDirection) {
            case 0:
                upIcon.setImageResource(R.mipmap.ic_kongxin);
                upStep.setEnable(false);
                break;
            case 1:
                downIcon.setImageResource(R.mipmap.ic_kongxin);
                downStep.setEnable(false);
                break;
            case 2:
                leftStep.setEnable(false);
                leftIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 3:
                rightStep.setEnable(false);
                rightIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 4:
                leftUpIcon.setImageResource(R.mipmap.ic_kongxin);
                leftUpStep.setEnable(false);
                break;
            case 5:
                rightUpIcon.setImageResource(R.mipmap.ic_kongxin);
                rightUpStep.setEnable(false);
                break;
            case 6:
                leftDownStep.setEnable(false);
                leftDownIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 7:
                rightDownStep.setEnable(false);
                rightDownIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
        }
    }

    /**
     * Returns the panel to its default state. Order matters: resetSlideSteps must come before
     * resetIcons, because resetIcons sets slideDirection to -1 and would lose the direction that
     * still has to be deselected.
     */
    private void resetDefinition() {
        resetSlideSteps();
        resetIcons();

        // Forced to -1 so that setKeyType(0) below skips its same-type early return. It then
        // rewrites the intro text and the icon that resetIcons cleared.
        keyType = -1;
        byte deviceType = AppConfig.deviceType;
        // Device types other than 0 and 3 show the rocker option, with the right rocker hidden for
        // type 1. Only type 0 shows the mouse-linked option. Example: type 2 shows both rockers
        // and no mouse option, while type 3 shows neither.
        if (deviceType != 0 && deviceType != 3) {
            rootView.findViewById(R.id.rl_rocker).setVisibility(VISIBLE);
            View linkright = rockerLayout.findViewById(R.id.right_rocker);
            linkright.setVisibility(VISIBLE);
            if (AppConfig.deviceType == 1) {
                linkright.setVisibility(GONE);
            }
        } else {
            rootView.findViewById(R.id.rl_rocker).setVisibility(GONE);
        }
        if (AppConfig.deviceType == 0) {
            linkMouseView.setVisibility(VISIBLE);
        } else {
            linkMouseView.setVisibility(GONE);
        }

        // Field resets only, since resetIcons already cleared these visuals. Zeroing linkMode
        // makes the next setLinkMode call run instead of returning early.
        linkSelection = 0;
        linkMode = 0;
        castingMode = 0;


        setKeyType(0);//重置类型

        // A range of 0 to 200 keeps each timing value below 256, so it fits in one byte when save
        // packs it.
        intervalSeekbar.setRange(0, 200);
        intervalSeekbar.setUnit(0.03);
        intervalSeekbar.setUnitName("s");
        intervalSeekbar.setProgress(0);
        continuedSeekbar.setRange(0, 200);
        continuedSeekbar.setUnit(0.03);
        continuedSeekbar.setUnitName("s");
        continuedSeekbar.setProgress(0);

        // Steps of 1 to 127 fit in a signed byte both as given and negated, as save and
        // applyConfig need.
        upStep.setRange(1, 127);
        upStep.setProgress(1);
        downStep.setRange(1, 127);
        downStep.setProgress(1);
        leftStep.setRange(1, 127);
        leftStep.setProgress(1);
        rightStep.setRange(1, 127);
        rightStep.setProgress(1);
        leftUpStep.setRange(1, 127);
        leftUpStep.setProgress(1);
        leftDownStep.setRange(1, 127);
        leftDownStep.setProgress(1);
        rightUpStep.setRange(1, 127);
        rightUpStep.setProgress(1);
        rightDownStep.setRange(1, 127);
        rightDownStep.setProgress(1);

        // Each ranges from 0 to 127, so each fits in one byte of D.
        linkMouseSeekbar.setRange(0, 127);
        linkMouseSeekbar.setProgress(0);
        skillSeekbar.setRange(0, 127);
        skillSeekbar.setProgress(0);

        // castingMode is already 0 here, so this only sets all three casting icons to ic_kongxin,
        // replacing the ic_noselect that resetIcons set.
        setCastingMode(0);
        setReverseMode(false);

        linkMouseSeekbar.setEnable(true);
        skillSeekbar.setEnable(true);
    }

    /**
     * Wires each row to its handler. Keys 3 and 4 send bits 1 and 2 just as keys 1 and 2 do;
     * linkMode decides which side is affected.
     */
    private void bindClickListeners() {
        // 按键功能按钮点击
        rootView.findViewById(R.id.rl_normalpress).setOnClickListener(this::onNormalPressClick);
        rootView.findViewById(R.id.rl_sliding).setOnClickListener(this::onSlidingClick);
        rootView.findViewById(R.id.rl_rocker).setOnClickListener(this::onRockerClick);
        linkMouseView.setOnClickListener(this::onLinkMouseClick);

        // 滑屏方向选择
        rootView.findViewById(R.id.rl_u).setOnClickListener(this::onUpClick);
        rootView.findViewById(R.id.rl_d).setOnClickListener(this::onDownClick);
        rootView.findViewById(R.id.rl_l).setOnClickListener(this::onLeftClick);
        rootView.findViewById(R.id.rl_r).setOnClickListener(this::onRightClick);
        rootView.findViewById(R.id.rl_lu).setOnClickListener(this::onLeftUpClick);
        rootView.findViewById(R.id.rl_ru).setOnClickListener(this::onRightUpClick);
        rootView.findViewById(R.id.rl_ld).setOnClickListener(this::onLeftDownClick);
        rootView.findViewById(R.id.rl_rd).setOnClickListener(this::onRightDownClick);

        // 摇杆方式选择
        rootView.findViewById(R.id.rl_left_rocker).setOnClickListener(this::onLeftRockerClick);
        rootView.findViewById(R.id.rl_right_rocker).setOnClickListener(this::onRightRockerClick);
        rootView.findViewById(R.id.rl_1).setOnClickListener(this::onKey1Click);
        rootView.findViewById(R.id.rl_2).setOnClickListener(this::onKey2Click);
        rootView.findViewById(R.id.rl_3).setOnClickListener(this::onKey3Click);
        rootView.findViewById(R.id.rl_4).setOnClickListener(this::onKey4Click);

        // 摇杆联动鼠标
        rootView.findViewById(R.id.rl_routine_casting_skills).setOnClickListener(this::onRoutineCastingClick);
        rootView.findViewById(R.id.rl_quick_casting_skills).setOnClickListener(this::onQuickCastingClick);
        rootView.findViewById(R.id.rl_Left_mouse_button_casting).setOnClickListener(this::onLeftMouseCastingClick);
        rootView.findViewById(R.id.rl_reverse_mode).setOnClickListener(this::onReverseModeClick);
    }

    //重置
    private void resetIcons() {
        // Clears the visuals of every option and sets slideDirection to -1 and linkSelection to 0.
        // It leaves keyType, linkMode, castingMode and reverseMode unchanged and does not deselect
        // the direction icon, so callers run resetSlideSteps first.
        functionIntroText.setText("");

        slidingLayout.setVisibility(GONE);
        rockerLayout.setVisibility(GONE);

        normalPressIcon.setImageResource(R.mipmap.ic_kongxin);
        slidingIcon.setImageResource(R.mipmap.ic_kongxin);
        rockerIcon.setImageResource(R.mipmap.ic_kongxin);

        slideDirection = -1;

        linkSelection = 0;
        key1Icon.setImageResource(R.mipmap.ic_noselect);
        key2Icon.setImageResource(R.mipmap.ic_noselect);
        leftRockerSeekbar.setProgress(0);
        leftRockerIcon.setImageResource(R.mipmap.ic_kongxin);
        leftRockerSeekbar.setEnable(false);
        key3Icon.setImageResource(R.mipmap.ic_noselect);
        key4Icon.setImageResource(R.mipmap.ic_noselect);
        rightRockerSeekbar.setProgress(0);
        rightRockerIcon.setImageResource(R.mipmap.ic_kongxin);
        rightRockerSeekbar.setEnable(false);

        linkMouseIcon.setImageResource(R.mipmap.ic_kongxin);
        routineCastingIcon.setImageResource(R.mipmap.ic_noselect);
        quickCastingIcon.setImageResource(R.mipmap.ic_noselect);
        leftMouseCastingIcon.setImageResource(R.mipmap.ic_noselect);
        mouseLayout.setVisibility(GONE);
    }

    // 普通按键点击
    private void onNormalPressClick(View v) {
        setKeyType(0);
    }

    // 滑屏点击
    private void onSlidingClick(View v) {
        setKeyType(1);
    }

    // 下滑点击
    private void onDownClick(View v) {
        setSlideDirection(1, true);
    }

    // 左下滑
    private void onLeftDownClick(View v) {
        setSlideDirection(6, true);
    }

    // 右下滑
    private void onRightDownClick(View v) {
        setSlideDirection(7, true);
    }

    // 左摇杆点击
    private void onLeftRockerClick(View v) {
        setLinkMode(1, true);
    }

    // 右摇杆点击
    private void onRightRockerClick(View v) {
        setLinkMode(2, true);
    }

    // 按键1选择
    private void onKey1Click(View v) {
        // Ignored unless the left rocker is active, so an inactive side's key cannot change the
        // bits.
        if (linkMode != 1) return;
        toggleLinkKey(1);
    }

    // 按键2选择
    private void onKey2Click(View v) {
        if (linkMode != 1) return;
        toggleLinkKey(2);
    }

    // 按键3选择
    private void onKey3Click(View v) {
        // Keys 3 and 4 reuse bits 1 and 2, but only for the right rocker.
        if (linkMode != 2) return;
        toggleLinkKey(1);
    }

    // 按键4选择
    private void onKey4Click(View v) {
        if (linkMode != 2) return;
        toggleLinkKey(2);
    }

    // 鼠标常规施放技能点击
    private void onRoutineCastingClick(View v) {
        setCastingMode(1);
    }

    // 鼠标快速施放技能点击
    private void onQuickCastingClick(View v) {
        setCastingMode(2);
    }

    // 摇杆点击
    private void onRockerClick(View v) {
        // The link mode is set first so that setKeyType(2) writes the left-rocker intro. Coming
        // from the right side switches to the left with step 10; if the left side is already
        // active, its values are kept.
        setLinkMode(1, true);
        setKeyType(2);
    }

    // 鼠标左键按钮点击
    private void onLeftMouseCastingClick(View v) {
        setCastingMode(4);
    }

    // 反向模式点击
    private void onReverseModeClick(View v) {
        setReverseMode(!reverseMode);
    }

    // 联动鼠标点击
    private void onLinkMouseClick(View v) {
        setKeyType(3);
    }

    // 上滑点击
    private void onUpClick(View v) {
        setSlideDirection(0, true);
    }

    // 左滑点击
    private void onLeftClick(View v) {
        setSlideDirection(2, true);
    }

    // 右滑点击
    private void onRightClick(View v) {
        setSlideDirection(3, true);
    }

    // 左上滑点击
    private void onLeftUpClick(View v) {
        setSlideDirection(4, true);
    }

    // 右上滑点击
    private void onRightUpClick(View v) {
        setSlideDirection(5, true);
    }


    /**
     * Decodes keyConfig into the widgets and needs it to be non-null. Sub-options and seekbars are
     * set before the final setKeyType, so that call finds slideDirection, linkMode and castingMode
     * ready. Reverse is only ever switched on here, never off.
     */
    private void applyConfig() {
        // 设置按键间隔和持续时间
        intervalSeekbar.setProgress(keyConfig.timing >> 8);
        continuedSeekbar.setProgress(keyConfig.timing & 0xff);

        int newType;
        // 根据按键配置设置相应的UI
        if (keyConfig.M == ConfigJNIParser.MSLIDE()) {
            // 滑屏
            byte deltaX = (byte) (keyConfig.D >> 8);
            byte deltaY = (byte) (keyConfig.D);
            int direction;
            // The slide is vertical when x is 0 and horizontal when y is 0; diagonals take the
            // magnitude of x as their step. When x and y are both 0, up is chosen.
            if (deltaX == 0) {
                if (deltaY < 0) {
                    direction = 1;
                    downStep.setProgress(-deltaY);
                } else {
                    direction = 0;
                    upStep.setProgress(deltaY);
                }
            } else {
                if (deltaX < 0) {
                    if (deltaY == 0) {
                        direction = 2;
                        leftStep.setProgress(-deltaX);
                    } else {
                        if (deltaY < 0) {
                            direction = 6;
                            leftDownStep.setProgress(-deltaX);
                        } else {
                            direction = 4;
                            leftUpStep.setProgress(-deltaX);
                        }
                    }
                } else {
                    if (deltaY == 0) {
                        direction = 3;
                        rightStep.setProgress(deltaX);
                    } else {
                        if (deltaY < 0) {
                            direction = 7;
                            rightDownStep.setProgress(deltaX);
                        } else {
                            direction = 5;
                            rightUpStep.setProgress(deltaX);
                        }
                    }
                }
            }
            // The step was set above, so required=false keeps it instead of defaulting to 25.
            setSlideDirection(direction, false);
            newType = 1;
        } else if (keyConfig.M == ConfigJNIParser.MLKL() || keyConfig.M == ConfigJNIParser.MLKR()) {
            // 摇杆
            setLinkMode(keyConfig.M == ConfigJNIParser.MLKL() ? 1 : 2, false);

            // Subtracting the ATTDEFINE base that save writes first leaves the flag bits. These
            // map to linkSelection: reverse gives 1, exclusive gives 2 and both give 3. Any other
            // value passes through unchanged, and 0 selects no key.
            int mapping = keyConfig.P - ConfigJNIParser.ATTDEFINE();
            int selection;
            if (mapping == ConfigJNIParser.ATTNEATIVE()) {
                selection = 1;
            } else if (mapping == ConfigJNIParser.ATTEXCLUSIVE()) {
                selection = 2;
            } else if (mapping == (ConfigJNIParser.ATTNEATIVE() | ConfigJNIParser.ATTEXCLUSIVE())) {
                selection = 3;
            } else {
                selection = mapping;
            }
            toggleLinkKey(selection);
            newType = 2;
        } else if (keyConfig.M == ConfigJNIParser.MASSOCIATEMOUSEPOINTING()) {
            // 鼠标联动指向
            int mapping = keyConfig.P - ConfigJNIParser.ATTDEFINE();
            if (mapping == ConfigJNIParser.ATTNEATIVE() || mapping == 0) {
                setCastingMode(1);
            } else if ((mapping & ConfigJNIParser.ATTIntelligentcastingskills()) == ConfigJNIParser.ATTIntelligentcastingskills()) {
                setCastingMode(2);
            } else if ((mapping & 4) == 4) {
                setCastingMode(4);
            }

            // Reverse is checked on its own, so a config with both reverse and quick casting
            // restores both settings.
            if ((mapping & ConfigJNIParser.ATTNEATIVE()) == ConfigJNIParser.ATTNEATIVE()) {
                setReverseMode(true);
            }
            // D holds the pointing value in the low byte and the skill value in the high byte:
            // 3102 (0x0C1E) gives 30 and 12.
            linkMouseSeekbar.setProgress(keyConfig.D & 0xff);
            skillSeekbar.setProgress(keyConfig.D >> 8);
            newType = 3;
        } else {
            // 普通按键
            newType = 0;
        }
        // Done last, because setKeyType reads the slideDirection, linkMode and castingMode set
        // above.
        setKeyType(newType);
    }

    /**
     * Loading entry point: keyConfig must be stored before applyConfig, which reads it and lets
     * setLinkMode read its D field.
     */
    @Override
    public void bindKey(KeyConfig keyConfig, int pageIndex) {
        this.pageIndex = pageIndex;
        this.keyConfig = keyConfig;
        applyConfig();
    }

    /**
     * Rebuilds keyConfig from the current fields after clear(), so it needs an earlier bindKey. P
     * always starts at ATTDEFINE, and option flags are ORed onto it.
     */
    @Override
    public void save() {
        keyConfig.clear();
        // The timing below packs, for example, interval 10 and duration 5 as 0x0A05 = 2565; each
        // byte is at most 200.
        keyConfig.pageIndex = pageIndex;
        // 高8位为间隔时间，低8位为持续时间
        keyConfig.timing = (intervalSeekbar.getProgress() << 8) | continuedSeekbar.getProgress();

        keyConfig.P = ConfigJNIParser.ATTDEFINE();

        // 根据当前按键类型设置配置
        switch (keyType) {
            case 0:
                // 普通按键
                keyConfig.M = ConfigJNIParser.MKEYNORMAL();
                break;
            case 1:
                // 滑屏
                keyConfig.M = ConfigJNIParser.MSLIDE();
                // The magnitude p is written as a signed byte per axis, x high and y low, and is
                // negative for left or down. Down 25 gives -25 & 0xff = 0xE7. Left-down 25 gives
                // 0xE7E7, which applyConfig decodes back to direction 6.
                switch (slideDirection) {
                    case 0: // 上滑动
                        keyConfig.D = upStep.getProgress();
                        break;
                    case 1: // 下滑动
                        keyConfig.D = -downStep.getProgress() & 0xff;
                        break;
                    case 2: // 左滑动
                        keyConfig.D = (-leftStep.getProgress() << 8) & 0xff00;
                        break;
                    case 3: // 右滑动
                        keyConfig.D = (rightStep.getProgress() << 8) & 0xff00;
                        break;
                    case 4: // 左上滑动
                        // Up-left puts +p in y without a mask; the maximum of 127 keeps it inside
                        // the low byte.
                        keyConfig.D = leftUpStep.getProgress();
                        keyConfig.D |= (-leftUpStep.getProgress() << 8) & 0xff00;
                        break;
                    case 5: // 右上滑动
                        keyConfig.D = rightUpStep.getProgress();
                        keyConfig.D |= (rightUpStep.getProgress() << 8) & 0xff00;
                        break;
                    case 6: // 左下滑动
                        keyConfig.D = -leftDownStep.getProgress() & 0xff;
                        keyConfig.D |= (-leftDownStep.getProgress() << 8) & 0xff00;
                        break;
                    case 7: // 右下滑动
                        keyConfig.D = -rightDownStep.getProgress() & 0xff;
                        keyConfig.D |= (rightDownStep.getProgress() << 8) & 0xff00;
                        break;
                }
                break;
            case 2:
                // 摇杆
                switch (linkMode) {
                    case 1: // 左摇杆
                        keyConfig.M = ConfigJNIParser.MLKL();
                        keyConfig.D = leftRockerSeekbar.getProgress();
                        break;
                    case 2: // 右摇杆
                        keyConfig.M = ConfigJNIParser.MLKR();
                        keyConfig.D = rightRockerSeekbar.getProgress();
                        break;
                }
                // linkSelection bit 1 becomes ATTNEATIVE and bit 2 becomes ATTEXCLUSIVE. A
                // selection of 0 adds no flag, which applyConfig reads back as no key selected.
                switch (linkSelection) {
                    case 1: // 反向
                        keyConfig.P |= ConfigJNIParser.ATTNEATIVE();
                        break;
                    case 2: // 互斥
                        keyConfig.P |= ConfigJNIParser.ATTEXCLUSIVE();
                        break;
                    case 3: // 反向且互斥
                        keyConfig.P |= ConfigJNIParser.ATTNEATIVE();
                        keyConfig.P |= ConfigJNIParser.ATTEXCLUSIVE();
                        break;
                }
                break;
            case 3:
                // 鼠标联动指向
                keyConfig.M = ConfigJNIParser.MASSOCIATEMOUSEPOINTING();
                // The pointing value goes in the low byte and the skill value in the high byte: 30
                // and 12 give 3102.
                keyConfig.D = linkMouseSeekbar.getProgress();
                keyConfig.D |= skillSeekbar.getProgress() << 8;
                // Routine casting (1) adds no flag; applyConfig reads that absence back as mode 1.
                if (castingMode == 2) {
                    keyConfig.P |= ConfigJNIParser.ATTIntelligentcastingskills();
                } else if (castingMode == 4) {
                    keyConfig.P |= 4;
                }
                if (reverseMode) {
                    keyConfig.P |= ConfigJNIParser.ATTNEATIVE();
                }
                break;
        }
    }

    /**
     * Full reset, including the device-dependent visibility and the seekbar ranges.
     */
    @Override
    public void refresh() {
        resetDefinition();
    }

    /**
     * Clears the selection visuals in the same resetSlideSteps-then-resetIcons order as
     * resetDefinition. It then puts every step back to 1, so the next direction click applies 25
     * again. Ranges, timing, the mouse seekbars and the keyType, linkMode and castingMode fields
     * are left as they are.
     */
    @Override
    public void cancel() {
        resetSlideSteps();
        resetIcons();
        upStep.setProgress(1);
        downStep.setProgress(1);
        leftStep.setProgress(1);
        rightStep.setProgress(1);
        leftUpStep.setProgress(1);
        rightUpStep.setProgress(1);
        leftDownStep.setProgress(1);
        rightDownStep.setProgress(1);
    }
}

package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.gun.AiGunUtils
import app.gun.BaseTools
import app.gun.TouchDragUtils
import com.pelriren.geekgamer.Interface.IPressGunApply
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar
import config.AppConfig
import config.SettingsStore
import c3.Logger
import overlay.OverlayLayouts
import overlay.WindowManagerHelper
import com.pelriren.geekgamer.global.R.id as ViewIds

/**
 * AI gun overlay menu.
 */
class AiGunOverlay(
    private val context: Context,
    private val pressGunApply: IPressGunApply,
) {

    private var settings: SettingsStore? = null
    private var recognizer: AiGunUtils? = null

    private lateinit var overlayParams: WindowManager.LayoutParams
    private var menuParams: WindowManager.LayoutParams? = null
    private lateinit var mRootView: View
    private lateinit var mAIRectRootView: View
    private var adLayout: LinearLayout? = null


    /**
     * Must run after mRootView and mAIRectRootView are assigned, since both are lateinit and every
     * lookup below goes through them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        mRootView.findViewById<TextView>(ViewIds.tv_game_sensitivity).setOnClickListener { v -> showSensitivitySettingDialog() }

        mRootView.findViewById<TextView>(ViewIds.tv_dev_phone_pad).setOnClickListener { v -> switchDeviceType(v) }

        //  瞄点识别
        mRootView.findViewById<CheckBox>(ViewIds.cb_ai_sight_identify).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // The tip appears only when the box is unchecked while recognizing is true and
                    // sightPromptShown is false. Checking it again never prompts.
                    if (!isChecked && recognizing && !sightPromptShown) {
                        // The shared dialog uses index 2 for the sight toggle, 1 for straight
                        // click and 3 for attachments. The index is set before the title on every
                        // path.
                        setSelectedIndex(2)
                        // switchTipsDialog must exist before this listener can fire, or the !!
                        // throws.
                        switchTipsDialog!!.setTitle(R.string.ai_sight_switch_tips)
                        switchTipsDialog!!.show()
                        setFloatViewVisible(false)
                    }
                    refreshWeaponAccessoryText()
                    // settings is nullable, so if it is null the choice is not stored, but
                    // AppConfig below still changes for this session.
                    settings?.put("AiSightsEnable", isChecked)
                    AppConfig.aiSightsEnable = isChecked
                    // Sent last, after the value is both stored and applied to AppConfig.
                    getUiHandler().sendEmptyMessage(93)
                }
            })

        // 镜头识别
        mRootView.findViewById<CheckBox>(ViewIds.cb_quick_sight).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // AppConfig is assigned first because the condition below reads this same
                    // field back.
                    AppConfig.aiQuickSightEnable = isChecked
                    settings?.put("AiQuickSightEnable", isChecked)
                    // 未校准镜头区域时，提示并进入区域校准
                    if (AppConfig.aiQuickSightEnable && !BaseTools.checkAdRectByTag(
                            settings,
                            "quickSightRect"
                        )
                    ) {
                        FloatToast.makeTextRes(getContext(), R.string.no_quick_sight_rect_tips, Toast.LENGTH_LONG).show()
                        setFloatViewVisible(false)
                        showAiIdentifyRectPage(0L)
                    }
                    refreshWeaponAccessoryText()
                    getUiHandler().sendEmptyMessage(93)
                }
            })

        // AI 探头识别
        mRootView.findViewById<CheckBox>(ViewIds.cb_ai_probe_identify).setOnCheckedChangeListener { buttonView, isChecked  ->
                switchProbeCheckBox(buttonView, isChecked)
            }


        // 配件名称识别
        mRootView.findViewById<CheckBox>(ViewIds.cb_ai_peijian_identify).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    settings?.put("AiPeijianEnable", isChecked)
                    AppConfig.aiPeijianEnable = isChecked
                    if (isChecked) {
                        peijianPanel?.visibility = View.VISIBLE
                    } else {
                        peijianPanel?.visibility = View.GONE
                        // Switching off also clears the attachment state kept by the gun info
                        // provider, and does so before the optional prompt.
                        getGunInfoProvider().resetPeijian()
                        // 识别状态下，第一次关闭时提示
                        if (recognizing && !peijianpPromptShown) {
                            setSelectedIndex(3)
                            switchTipsDialog!!.setTitle(R.string.ai_peijian_switch_tips)
                            switchTipsDialog!!.show()
                            setFloatViewVisible(false)
                        }

                    }
                    // Message 94 is sent on both check and uncheck, unlike the two toggles above,
                    // which send 93.
                    getUiHandler().sendEmptyMessage(94)

                }
            })

        // 单点点射
        mRootView.findViewById<CheckBox>(ViewIds.cb_ai_click).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (isChecked) {
                        mRootView.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).visibility = View.VISIBLE
                    } else {
                        mRootView.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).visibility = View.GONE
                    }
                    AppConfig.straightClickEnabled = isChecked
                    settings?.put(
                        "straightClickEnabled",
                        isChecked
                    )
                    // 识别状态下，第一次切换时提示
                    if (recognizing && !promptShown) {
                        setSelectedIndex(1)
                        switchTipsDialog!!.setTitle(R.string.straight_click_switch_tips)
                        switchTipsDialog!!.show()
                        setFloatViewVisible(false)
                    }
                }
            })

        // 单点瞄头范围
        val change = object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Logger.log(logTag, "onProgressChanged: AI Click range $progress")
                mRootView.findViewById<TextView>(ViewIds.tv_ai_click_range).text = "$progress"
                // Every progress change cancels any pending message 99, so a burst of drags leaves
                // none queued.
                getUiHandler().removeMessages(99)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                Logger.log(logTag, "onStartTrackingTouch: AI Click SB.")

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                Logger.log(logTag, "onStopTrackingTouch: AI Click SB.")

            }

        }
        mRootView.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).setOnSeekBarChangeListener(change)

        val imageView = mRootView.findViewById<ImageView>(ViewIds.iv_show_or_hide)
        imageView.setOnClickListener { view: View ->
            toggleMenuVisibility(view)
        }
        // 按压力度
        val adjustChange = object : SeekBar.OnSeekBarChangeListener {

            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Logger.log(logTag, "Seekbar onProgressChanged, progress = $progress")
                // While the current key is in the key list and straight click is off, the bar is
                // locked. The label is not updated, the drag flag is not set, and on release the
                // bar is reset to 0.
                if (BaseTools.isInKeyList(AppConfig.KEY) && !AppConfig.straightClickEnabled) {
                    return
                }
                // The "*" prefix marks values seen during a user drag. For example, dragging to 35
                // shows "*35", while a value set by code shows "35".
                if (isSightEnabled) {
                    mRootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = "*$progress"
                } else {
                    mRootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = progress.toString()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                if (BaseTools.isInKeyList(AppConfig.KEY) && !AppConfig.straightClickEnabled) {
                    return
                }
                isSightEnabled = true
                Logger.log(logTag, "Seekbar onStartTrackingTouch.")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                if (seekBar != null) {
                    if (BaseTools.isInKeyList(AppConfig.KEY) && !AppConfig.straightClickEnabled) {
                        FloatToast.makeTextRes(getContext(), R.string.ai_click_adjust_tips, Toast.LENGTH_SHORT).show()
                        // setProgress(0) calls onProgressChanged again. The lock condition is
                        // still true, so that call returns before touching the label.
                        mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).setProgress(0)
                        return
                    }
                    if (isSightEnabled) {
                        // Cleared on release so later changes set by code show the plain number.
                        isSightEnabled = false
                    }
                    Logger.log(logTag, "Seekbar onStopTrackingTouch, progress = ${seekBar.progress}")
                }
            }

        }
        val aiweapon_adjust_bar = ViewIds.aiweapon_adjust_bar

        mRootView.findViewById<PressGunSeekbar>(aiweapon_adjust_bar).setOnSeekBarChangeListener(adjustChange)
        mRootView.findViewById<PressGunSeekbar>(aiweapon_adjust_bar).setSubstractOnClickListener { v -> decreaseAdjustLevel(v) }

        mRootView.findViewById<PressGunSeekbar>(aiweapon_adjust_bar).setAddOnClickListener { v -> increaseAdjustLevel(v) }

        //  取消
        mRootView.findViewById<TextView>(ViewIds.tv_cancle).setOnClickListener { syncAdjustBar(it) }

        mRootView.findViewById<TextView>(ViewIds.tv_apply).setOnClickListener { applyAdjust(it) }

        mRootView.findViewById<TextView>(ViewIds.tv_adjust_identify_position).setOnClickListener { restartIdentify(it) }

        // AI识别范围校准  配件名称
        mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (!isChecked) {
                        selectMode(8)
                    } else {
                        selectMode(0)
                    }
                }

            })


        // AI识别范围校准  瞄点
        mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (!isChecked) {
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.GONE
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.GONE

                    } else {
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.VISIBLE
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.VISIBLE

                    }
                }

            })
        // 注册拖拽事件
        WindowManagerHelper.setWeaponView(mAIRectRootView.findViewById(ViewIds.tv_gun_rect1), 0)
        // The indexes 0 and 1 must match between WindowManagerHelper and TouchDragUtils for each
        // of the two gun rects.
        WindowManagerHelper.setWeaponView(mAIRectRootView.findViewById(ViewIds.tv_gun_rect2), 1)
        TouchDragUtils.setWeaponView(mAIRectRootView.findViewById(ViewIds.tv_gun_rect1), 0)
        TouchDragUtils.setWeaponView(mAIRectRootView.findViewById(ViewIds.tv_gun_rect2), 1)
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_gun_rect1))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_gun_rect2))

        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_sight_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_sight1_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_sight2_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_bag_tag_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_muzzle1_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_muzzle2_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_grip1_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_grip2_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_butt1_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_butt2_rect))

        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_sight_ad_rect_tag))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_sight_ad_rect_up))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_sight_ad_rect_down))
        // 注册拖拽事件
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_left_probe_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_right_probe_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_quickSight_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_pa_rect))
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.tv_dun_rect))
        // The calibration menu itself is draggable as well, not just the rectangles.
        TouchDragUtils.setTouchDrag(mAIRectRootView.findViewById(ViewIds.rl_identify_rect_menu))

        // 取消、保存与重置校准
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_cancel).setOnClickListener { v -> onCloseClick(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_peijian_cancel).setOnClickListener { v -> onCloseClick2(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_save).setOnClickListener { v -> saveRect(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_peijian_save).setOnClickListener { v -> savePeijianRect(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_peijian_reset).setOnClickListener { v -> resetPeijianRect(v) }

        // AI识别范围校准菜单
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_peijian_ad).setOnClickListener { v -> showPeijianGunRectWindow(v) }

        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_size_ad).setOnClickListener { v -> showIdentifyRectAdMenu(v) }

        mAIRectRootView.findViewById<TextView>(ViewIds.tv_ai_touch_ad).setOnClickListener { v -> showLightTouchWindow(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_scale_weapon_action).setOnClickListener { v -> showScaleWeaponSight(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_scale_peijian_action).setOnClickListener { v -> showScaleGunAction(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_scale_quicksight_action).setOnClickListener { v -> showScaleAdSight(v) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_scale_exit).setOnClickListener { v -> showScaleAiFlag(v) }

        val progressChange = object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Logger.log(
                    logTag,
                    "AI rect seekbar onProgressChanged: progress = $progress, fromUser = $fromUser"
                )
                // Only user drags resize rectangles. Changes made by code are ignored here, and
                // that includes the clamp just below.
                if (!fromUser) {
                    return
                }
                // 识别框不小于 20
                if (progress < 20) {
                    // Assigning progress here reports fromUser = false, so the call it triggers
                    // returns at the check above instead of recursing.
                    seekBar.progress = 20
                    return
                }

                // 瞄点区域编辑提示显示时，缩放配件识别框
                if (mAIRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_sights_rect_tips).isShown) {
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect),
                        dynamicAdParams,
                        progress,
                        probeX,
                        probeY
                    )

                    // Each attachment rectangle is sized against its own slot layout from
                    // OverlayLayouts, not against its current params.
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect),
                        OverlayLayouts.sight1Slot,
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect),
                        OverlayLayouts.upperNearSlot,
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect),
                        OverlayLayouts.upperMidSlot,
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect),
                        OverlayLayouts.topNearSlot,
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect),
                        OverlayLayouts.midNearSlot,
                        progress,
                        rectY,
                        rectY
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect),
                        OverlayLayouts.lowerNearSlot,
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect),
                        OverlayLayouts.lowerMidSlot,
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect),
                        OverlayLayouts.lowerFarSlot,
                        progress,
                        rectX,
                        rectX
                    )
                    // Without this return the main recognition rectangles would also be resized
                    // while the sight tips are shown.
                    return
                }

                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect),
                    gunRect1Params,
                    progress,
                    sightX,
                    sightX
                )
                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect),
                    gunRect2Params,
                    progress,
                    rectWidthBase,
                    rectWidthBase
                )
                // The three sight rectangles resize only while sightAdEnabled is on. Otherwise
                // they keep their last size.
                if (AppConfig.sightAdEnabled) {
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag),
                        sight1Params,
                        progress,
                        90,
                        90
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up),
                        sight2Params,
                        progress,
                        90,
                        90
                    )

                    WindowManagerHelper.setIdentifyRectSize(
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down),
                        gunRect5Params,
                        progress,
                        90,
                        90
                    )
                }
                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect),
                    gunRect3Params,
                    progress,
                    rectWidthBase,
                    rectWidthBase
                )
                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect),
                    gunRect4Params,
                    progress,
                    rectWidthBase,
                    rectWidthBase
                )

                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect),
                    wzRectParams,
                    progress,
                    sightX,
                    sightX
                )
                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect),
                    gunRect6Params,
                    progress,
                    sightX,
                    sightX
                )
                // The two gun rectangles are the only ones given two different base values,
                // rectMaxWidth and rectScaleBase. All the others pass one value twice.
                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1),
                    leftProbeParams,
                    progress,
                    rectMaxWidth,
                    rectScaleBase
                )
                WindowManagerHelper.setIdentifyRectSize(
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2),
                    rightProbeParams,
                    progress,
                    rectMaxWidth,
                    rectScaleBase
                )

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                Logger.log(logTag, "onStartTrackingTouch.")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Logger.log(logTag, "onStopTrackingTouch.")
            }
        }
        // All resizing goes through this one slider, so a drag scales every visible rectangle in
        // the current mode at once.
        mAIRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar).setOnSeekBarChangeListener(progressChange)
    }

    /**
     * True only between the start and stop of an unlocked user drag on the press force bar. It
     * selects the "*" label format.
     */
    private var isSightEnabled: Boolean = false
    private var aiEnabledCache: Boolean = false
    private var bagTagY: Float = 0f
    /**
     * Gates all three switch prompts. While it is false, toggles change settings without showing
     * any dialog.
     */
    private var recognizing: Boolean = false
    private var isPeijianEnabled: Boolean = false
    private var gunRangeFlag: Boolean = false

    private var sightX: Int = 0
    private var rectWidthBase: Int = 0
    private var rectX: Int = 0
    private var rectY: Int = 0
    private var probeX: Int = 0
    private var probeY: Int = 0
    private var rectMaxWidth: Int = 0

    private var scale: Double = 0.0

    // ai连点提示框标志
    private var promptShown: Boolean = false

    //  AI瞄点提示框标志
    private var sightPromptShown: Boolean = false

    //  AI配件提示框标志
    private var peijianpPromptShown: Boolean = false

    private var lastClickTime: Long = 0

    /**
     * Passed straight to Logger.log by every listener, so it may be null when they fire.
     */
    private var logTag: String? = null
    private var isPaused = false

    private var rectLayoutParams: WindowManager.LayoutParams? = null
    private var floatParams: WindowManager.LayoutParams? = null

    /**
     * One dialog serves all three toggles. Its title and selected index are reset each time before
     * show().
     */
    private var switchTipsDialog: TipsDialog? = null
    private var tipsDialog: TipsDialog? = null
    private var noticeDialog: TipsDialog? = null

    private var peijianPanel: LinearLayout? = null
    private var menuLayout: LinearLayout? = null
    private var tipsLayout: LinearLayout? = null
    private var aiClickTipsView: TextView? = null

    /**
     * Both dimensions wrap their content.
     */
    private val relativeParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
    )

    private var pendingText: String? = null
}

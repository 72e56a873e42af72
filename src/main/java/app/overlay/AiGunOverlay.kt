package app.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import app.gun.AiGunUtils
import com.pelriren.geekgamer.Interface.IPressGunApply
import com.pelriren.geekgamer.global.R
import config.AppConfig
import x2.DeviceInfo
import config.SettingsStore
import c3.Logger
import org.json.JSONObject
import overlay.OverlayLayouts
import com.pelriren.geekgamer.global.R.id as ViewIds

// This file holds the first part of the AiGunOverlay class: its state, its constructor,
// and the code that saves, resets and restores the AI gun rectangle positions.
// Members it uses that are declared in other parts of the class:
//   private fun bindAdNumClicks()
//   private fun initWindowParams()
//   private fun inflateViews()
//   private fun initPromptViews(context: Context)
//   private fun initSightSwitchView(context: Context)
//   private fun initStatusBarView(context: Context)
//   private fun initData()
//   private fun setupListeners()
//   fun saveAiGunPosture()
//   fun initPromptsAndDialog()
//   fun showResetTipsDialog()
//   fun resetAiWeaponView()
class AiGunOverlay(
    private val context: Context,
    private var mAIHandler: Handler,
    private var mAIGunUtilInstance: AiGunUtils,
    private val pressgunApply: IPressGunApply
) {
    private var logTag = "AiGunFloatView"
    private var overlayParams: WindowManager.LayoutParams? = null
    private var rectViewParams: WindowManager.LayoutParams? = null
    private lateinit var mRootView: View
    private lateinit var mAIRectRootView: View
    private lateinit var windowManager: WindowManager
    private var recogState = 0
    private var aiEnabledCache = false
    private var displayMode = 100
    private var devType = 0
    private var displayModeValue = 0
    private val mainHandler = Handler(Looper.getMainLooper())
    private var gunName = ""
    @JvmField
    var aimIndex = 0
    private var scaleFactor = 0.6
    private var aiGunStarted = false
    private var isAiShown = false

    private var buttonWidth = 90
    private var buttonHeight = 90
    private var bagTagWidth = 100
    private var opticWidth = 168
    private var probeSize = 124
    private var baseTop = 300
    private var rectSideSize = 92
    private var gunRectWidth = 268
    private var gunRectHeight = 94
    private var adjustChanged = false
    private val gunRect1Params = RelativeLayout.LayoutParams(gunRectWidth, gunRectHeight)
    private val gunRect2Params = RelativeLayout.LayoutParams(gunRectWidth, gunRectHeight)
    private val gunRect1Params2 = RelativeLayout.LayoutParams(probeSize, probeSize)
    private val gunRect2Params2 = RelativeLayout.LayoutParams(rectSideSize, rectSideSize)
    private val gunRect3Params = RelativeLayout.LayoutParams(rectSideSize, rectSideSize)
    private val gunRect4Params = RelativeLayout.LayoutParams(rectSideSize, rectSideSize)
    private val sight1Params = RelativeLayout.LayoutParams(90, 90)
    private val rootLayoutParams = RelativeLayout.LayoutParams(90, 90)
    private val gunRect5Params = RelativeLayout.LayoutParams(90, 90)
    private val bagTagLayout = RelativeLayout.LayoutParams(bagTagWidth, opticWidth)
    private val gunRect6Params = RelativeLayout.LayoutParams(probeSize, probeSize)
    private val dunLayout = RelativeLayout.LayoutParams(probeSize, probeSize)
    private var touchStartX = 0
    private var touchStartY = 0
    private var isSightEnabled = false
    private var isPeijianEnabled = false
    private var promptParams: WindowManager.LayoutParams? = null
    private var sightLayout: LinearLayout? = null
    private var gunLayout: LinearLayout? = null
    private var titleText: TextView? = null
    private var gunNameText: TextView? = null
    private var sightText: TextView? = null
    private var muzzleText: TextView? = null
    private var gripText: TextView? = null
    private var buttText: TextView? = null
    private var tipsText: TextView? = null
    private var attachLayout: LinearLayout? = null
    private var peijianLayout: LinearLayout? = null
    private var isLocked = false
    private var downRawX = 0f
    private var downRawY = 0f
    private var rectHelper: FloatDialog? = null
    private var initialized = false
    private var aiEnabled = false
    private var rectNameIndex = 0
    private var isEditing = false
    private var isMoving = false
    private var isResizing = false
    private var lastClickTime = 0L
    private lateinit var settings: SettingsStore
    private var isPromptShown = false
    private var statusText: TextView? = null
    private var promptLayout: LinearLayout? = null
    private var statusParams: WindowManager.LayoutParams? = null
    private var statusLayout: LinearLayout? = null
    private var isStatusShown = false
    private var sightSwitchLayout: LinearLayout? = null
    private var sightSwitchParams: WindowManager.LayoutParams? = null
    private var peijianRectHelper: FloatDialog? = null
    private var leftProbeHelper: FloatDialog? = null
    private var isBinded = false

    init {
        if (TextUtils.equals(DeviceInfo.getLanguage(), "zh") && TextUtils.equals(DeviceInfo.getCountry(), "CN")) {
            scaleFactor = 0.4
        }

        settings = SettingsStore.getInstance("ini", context)
        initWindowParams()
        inflateViews()
        setupListeners()
        initData()
        initSightSwitchView(context)
        initPromptViews(context)
        initStatusBarView(context)
        initPromptsAndDialog()
        aiGunStarted = false
        bindAdNumClicks()
    }

    // Click handler: saves the AI identify rect.
    private fun onIdentifyRectSave(view: View) {
        Logger.debug(logTag, "AI Identify Rect save.")
        saveAiGunPosture()
        resetAiWeaponView()
    }

    // Shows the "unknown" text in the recognized gun field.
    private fun showUnknownGunName() {
        mRootView.findViewById<TextView>(ViewIds.tv_recognition_gun_content).text =
            context.getString(R.string.unknown)
    }

    // Click handler: saves the peijian identify rect.
    private fun onPeijianRectSave(view: View) {
        Logger.debug(logTag, "AI Peijian Identify Rect save.")
        saveAiGunPosture()
        resetAiWeaponView()
    }

    private fun resetPeijianRectPositions() {
        Logger.debug(logTag, "resetPeijianRectPosition: Enter.")
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutTopNearSlot(),
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutMidNearSlot(),
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutUpperNearSlot()
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutUpperMidSlot()
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutUpperFarSlot()
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutLowerNearSlot()
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutLowerMidSlot()
            )
        }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutLowerFarSlot()
            )
        }
    }

    // Click handler: resets the peijian identify rect.
    private fun onPeijianRectReset(view: View) {
        Logger.debug(logTag, "AI Peijian Identify Rect reset.")
        showResetTipsDialog()
        peijianRectHelper!!.reset()
        resetAiWeaponView()
    }

    private fun resetRectPositionBySP(data: String) {
        Logger.debug(logTag, "resetRectPositionBySP: positionStr-> $data")
        if (!TextUtils.isEmpty(data)) {
            val json = JSONObject(data)

            mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect1Params2, json.getString("sightRect")))
            mAIRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect)
                .setLayoutParams(OverlayLayouts.applyBounds(dunLayout, json.getString("dunRect")))
            mAIRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect6Params, json.getString("paRect")))

            mAIRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect1Params, json.getString("gunRect1")))
            mAIRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect2Params, json.getString("gunRect2")))
            mAIRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar)
                .setProgress(gunRect2Params.width * 50 / this.gunRectWidth)
            Logger.debug(
                logTag,
                "resetRectPositionBySP: sight rect isChecked-> " + mAIRectRootView.findViewById<CheckBox>(
                    ViewIds.cb_sight_rect
                ).isChecked
            )
            if (mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked) {
                val sight1 = json.getString("sight1Rect")
                if (!TextUtils.isEmpty(sight1)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getTopNearSlot(),
                            json.getString("sight1Rect")
                        )
                    )
                }

                val sight2 = json.getString("sight2Rect")
                if (!TextUtils.isEmpty(sight2)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getMidNearSlot(),
                            json.getString("sight2Rect")
                        )
                    )
                }
            }
            val tag = json.getString("bagTagRect")
            if (!TextUtils.isEmpty(tag)) {
                mAIRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect)
                    .setLayoutParams(
                        OverlayLayouts.applyBounds(
                            bagTagLayout,
                            json.getString("bagTagRect")
                        )
                    )
            }
            if (AppConfig.probeRectEnabled && data.contains("leftProbeRect")) {
                val probeLeft = json.getString("leftProbeRect")
                if (!TextUtils.isEmpty(probeLeft)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect)
                        .setLayoutParams(
                            OverlayLayouts.applyBounds(
                                gunRect4Params,
                                probeLeft
                            )
                        )
                }
                val probeRight = json.getString("rightProbeRect")
                if (!TextUtils.isEmpty(probeRight)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect)
                        .setLayoutParams(
                            OverlayLayouts.applyBounds(
                                gunRect3Params,
                                probeRight
                            )
                        )
                }
            }
            Logger.debug(
                logTag,
                "resetRectPositionBySP: peijian rect isChecked-> " + mAIRectRootView.findViewById<CheckBox>(
                    ViewIds.cb_peijian_rect
                ).isChecked
            )
            if (mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked) {
                val muzzle1 = json.getString("muzzle1Rect")
                if (!TextUtils.isEmpty(muzzle1)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getUpperNearSlot(),
                            json.getString("muzzle1Rect")
                        )
                    )
                }
                val grip1 = json.getString("grip1Rect")
                if (!TextUtils.isEmpty(grip1)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getUpperMidSlot(),
                            json.getString("grip1Rect")
                        )
                    )
                }
                val butt1 = json.getString("butt1Rect")
                if (!TextUtils.isEmpty(butt1)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getUpperFarSlot(),
                            json.getString("butt1Rect")
                        )
                    )
                }
                val muzzle2 = json.getString("muzzle2Rect")
                if (!TextUtils.isEmpty(muzzle2)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getLowerNearSlot(),
                            json.getString("muzzle2Rect")
                        )
                    )
                }
                val grip2 = json.getString("grip2Rect")
                if (!TextUtils.isEmpty(grip2)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getLowerMidSlot(),
                            json.getString("grip2Rect")
                        )
                    )
                }
                val butt2 = json.getString("butt2Rect")
                if (!TextUtils.isEmpty(butt2)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getLowerFarSlot(),
                            json.getString("butt2Rect")
                        )
                    )
                }
            }

            try {
                val quickSight = json.getString("quickSightRect")
                if (!TextUtils.isEmpty(quickSight)) {
                    mAIRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect)
                        .setLayoutParams(
                            OverlayLayouts.applyBounds(
                                gunRect2Params2,
                                json.getString("quickSightRect")
                            )
                        )
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.error(logTag, "resetRectPositionBySP: Exception, msg-> " + e.message)
            }
            if (AppConfig.sightAdRectEnabled) {
                try {
                    val adTop = json.getString("sightAdRectUp")
                    if (!TextUtils.isEmpty(adTop)) {
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up)
                            .setLayoutParams(
                                OverlayLayouts.applyBounds(
                                    rootLayoutParams,
                                    json.getString("sightAdRectUp")
                                )
                            )
                    }
                    val adDown = json.getString("sightAdRectDown")
                    if (!TextUtils.isEmpty(adDown)) {
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down)
                            .setLayoutParams(
                                OverlayLayouts.applyBounds(
                                    gunRect5Params,
                                    json.getString("sightAdRectDown")
                                )
                            )
                    }
                    val adTag = json.getString("sightAdRectTag")
                    if (!TextUtils.isEmpty(adTag)) {
                        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag)
                            .setLayoutParams(
                                OverlayLayouts.applyBounds(
                                    sight1Params,
                                    json.getString("sightAdRectTag")
                                )
                            )
                    }
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    Logger.error(logTag, "resetRectPositionBySP: Exception, msg-> " + e2.message)
                }
            }
        }
    }
}

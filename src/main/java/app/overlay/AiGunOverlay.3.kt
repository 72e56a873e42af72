package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import c3.Logger
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar

import app.gun.AiGunUtils
import com.pelriren.geekgamer.global.R.id as ViewIds
import overlay.OverlayLayouts
import overlay.WindowManagerHelper

import config.AppConfig
import config.SettingsStore

class AiGunOverlay(private val context: Context) {
    private val logTag = "AIGunOverlay"
    private var settings: SettingsStore? = null
    private lateinit var windowManager: WindowManager
    private var baseTop = 0
    private var rectSideSize = 0
    private var gunRectWidth = 0
    private var bagTagWidth = 0
    private var probeSize = 0
    private lateinit var dunLayout: RelativeLayout.LayoutParams
    private lateinit var rootLayoutParams: RelativeLayout.LayoutParams
    private lateinit var gunRect1Params: RelativeLayout.LayoutParams
    private lateinit var gunRect2Params: RelativeLayout.LayoutParams
    private lateinit var gunRect1Params2: RelativeLayout.LayoutParams
    private lateinit var gunRect2Params2: RelativeLayout.LayoutParams
    private lateinit var gunRect3Params: RelativeLayout.LayoutParams
    private lateinit var gunRect4Params: RelativeLayout.LayoutParams
    private lateinit var gunRect5Params: RelativeLayout.LayoutParams
    private lateinit var gunRect6Params: RelativeLayout.LayoutParams
    private lateinit var sight1Params: RelativeLayout.LayoutParams
    private lateinit var bagTagLayout: RelativeLayout.LayoutParams
    private lateinit var rootView: View
    private lateinit var aiRectRootView: View
    private var floatDisabled = false
    private lateinit var menuParams: WindowManager.LayoutParams
    private var buttView: TextView? = null
    private var isAiShown = false
    private var adLayout: LinearLayout? = null
    private var aiWeaponRange = 0
    private lateinit var aiHandler: Handler
    private lateinit var recognizer: AiGunUtils
    private var sightRows = 0
    private var aiGunStarted = false
    private var aiGunPromptView: LinearLayout? = null
    private var overlayParams: WindowManager.LayoutParams? = null
    private var aiGunPromptNoLongerShow = false
    private var aiGunActivePromptView: LinearLayout? = null
    private var pendingText: String? = null
    private var scaleFactor = 0.0
    private var bagTagX = 0f
    private var bagTagY = 0f

    private fun initRectPosition() {
        Logger.log(logTag, "initRectPosition: Enter.")
        // Once the overlay is shown the rect positions are kept as they are and never recomputed
        // here; nothing in this method sets isAiShown.
        if (isAiShown) {
            Logger.log(logTag, "initRectPosition: Already init, just return.")
            return
        }
        val aIGunPosturePosition = settings?.getString("AIGunPosturePosition")
        Logger.log(logTag, "initRectPosition: Posture position: $aIGunPosturePosition")
        val min = Math.min(AppConfig.screenWidth, AppConfig.screenHeight)
        val max = Math.max(AppConfig.screenWidth, AppConfig.screenHeight)
        // Every rect view gets new layout params, so any position set in the XML layout is
        // replaced.
        val sight1Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect)
        sight1Rect.layoutParams = OverlayLayouts.layoutTopNearSlot()
        val sight2Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect)
        sight2Rect.layoutParams = OverlayLayouts.layoutMidNearSlot()
        // max is the longer screen side, so in landscape the bag tag sits 50 px in from the right
        // edge. For example, max 2400 and bagTagWidth 200 give leftMargin 2150. The 550 fallback
        // covers a screen size of zero.
        if (max > 0) {
            bagTagLayout.leftMargin = (max - bagTagWidth) - 50
        } else {
            bagTagLayout.leftMargin = 550
        }
        bagTagLayout.topMargin = 50
        val bagTagRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect)
        bagTagRect.layoutParams = bagTagLayout
        bagTagX = aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect).x
        bagTagY = aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect).y
        val muzzle1Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect)
        muzzle1Rect.layoutParams = OverlayLayouts.layoutUpperNearSlot()
        val grip1Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect)
        grip1Rect.layoutParams = OverlayLayouts.layoutUpperMidSlot()
        val butt1Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect)
        butt1Rect.layoutParams = OverlayLayouts.layoutUpperFarSlot()
        val muzzle2Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect)
        muzzle2Rect.layoutParams = OverlayLayouts.layoutLowerNearSlot()
        val grip2Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect)
        grip2Rect.layoutParams = OverlayLayouts.layoutLowerMidSlot()
        val butt2Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect)
        butt2Rect.layoutParams = OverlayLayouts.layoutLowerFarSlot()
        // The quick sight rect sits 400 px in from the right and 100 px above baseTop. For
        // example, width 2400 and baseTop 300 give (2000, 200).
        gunRect2Params2.leftMargin = AppConfig.screenWidth - 400
        gunRect2Params2.topMargin = baseTop - 100
        val quickSightRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect)
        quickSightRect.layoutParams = gunRect2Params2
        // The probe rects use fixed pixel margins that do not scale with screen size.
        gunRect3Params.leftMargin = 460
        gunRect3Params.topMargin = 360
        val rightProbeRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect)
        rightProbeRect.layoutParams = gunRect3Params
        gunRect4Params.leftMargin = 260
        gunRect4Params.topMargin = 360
        val leftProbeRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect)
        leftProbeRect.layoutParams = gunRect4Params
        // The ad sight rects keep their layout defaults unless sightAdEnabled is set.
        if (AppConfig.sightAdEnabled) {
            sight1Params.leftMargin = AppConfig.screenWidth / 5
            // The tag sits two rect sides above the one-third line and the up rect one side above
            // it. For example, height 1080 and rectSideSize 40 give tops of 280, 320 and 500 for
            // the down rect.
            sight1Params.topMargin = (AppConfig.screenHeight / 3) - (rectSideSize * 2)
            val adTag = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag)
            adTag.layoutParams = sight1Params
            rootLayoutParams.leftMargin = AppConfig.screenWidth / 5
            rootLayoutParams.topMargin = (AppConfig.screenHeight / 3) - rectSideSize
            val adUp = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up)
            adUp.layoutParams = rootLayoutParams
            gunRect5Params.leftMargin = AppConfig.screenWidth / 5
            gunRect5Params.topMargin = (AppConfig.screenHeight / 2) - rectSideSize
            val adDown = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down)
            adDown.layoutParams = gunRect5Params
        }
        // Without a saved posture position the rects get their default places.
        if (TextUtils.isEmpty(aIGunPosturePosition)) {
            // The sight, pa and dun rects form one column at x, spaced probeSize apart. For
            // example, baseTop 300 and probeSize 80 give tops of 300, 380 and 460.
            val x = AppConfig.screenWidth - 400
            val y = baseTop
            gunRect1Params2.leftMargin = x
            gunRect1Params2.topMargin = y
            val sightRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect)
            sightRect.layoutParams = gunRect1Params2
            gunRect6Params.leftMargin = x
            gunRect6Params.topMargin = y + probeSize
            val paRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect)
            paRect.layoutParams = gunRect6Params
            dunLayout.leftMargin = x
            dunLayout.topMargin = y + (probeSize * 2)
            val dunRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect)
            dunRect.layoutParams = dunLayout
            // gunRect1 ends at the screen centre and gunRect2 starts 4 px left of it, so the two
            // overlap by 4 px. For example, width 2400 and gunRectWidth 300 give lefts of 900 and
            // 1196, both 176 px above the bottom.
            val x2 = (AppConfig.screenWidth / 2) - gunRectWidth
            val y2 = AppConfig.screenHeight - 176
            gunRect1Params.leftMargin = x2
            gunRect1Params.topMargin = y2
            val gunRect1 = aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1)
            gunRect1.layoutParams = gunRect1Params
            gunRect2Params.leftMargin = (AppConfig.screenWidth / 2) - 4
            gunRect2Params.topMargin = y2
            val gunRect2 = aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2)
            gunRect2.layoutParams = gunRect2Params
            // This return keeps the saved-position path from also running over the defaults.
            return
        }
        aIGunPosturePosition?.let { restoreRectPositions(it) }
    }

    @SuppressLint("WrongConstant")
    private fun inflateViews() {
        // With a null parent the root's XML layout params are dropped, so these views take their
        // size only from the WindowManager params used when adding them.
        rootView = LayoutInflater.from(context).inflate(R.layout.floatview_ai_press_gun, null)
        aiRectRootView = LayoutInflater.from(context).inflate(R.layout.aigun_identify_rect, null)
    }

    private fun resetRecognitionView() {
        rootView.findViewById<TextView>(ViewIds.tv_recognition_gun_content).text = context.getString(R.string.unknown)
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = 0
        // The menu width is the range scaled to pixels. For example, 200 × 1.5 gives 300. A
        // scaleFactor still at 0.0 gives width 0.
        menuParams.width = (aiWeaponRange * scaleFactor).toInt()
        rootView.findViewById<RelativeLayout>(ViewIds.rl_ai_root).visibility = View.VISIBLE
        rootView.findViewById<ImageView>(ViewIds.iv_show_or_hide).setImageResource(R.mipmap.floatview_hide)
        // Clearing this lets the next start run again from the reset state.
        aiGunStarted = false
    }

    private fun initPromptViews(context: Context) {
        Logger.log(logTag, "initWzAIGunPrompt.")
        // settings must be assigned before this runs, or the !! throws. The key must match the one
        // the choice is saved under. The default false keeps the prompt showing until the user
        // opts out.
        aiGunPromptNoLongerShow = settings!!.getBoolean("AIGUN_PROMPT_NO_LOOGER_SHOW", false)
        overlayParams = OverlayLayouts.getCenterDialogParams()
        // The casts require each layout's root to be a LinearLayout; any other root throws
        // ClassCastException.
        aiGunPromptView = LayoutInflater.from(context).inflate(R.layout.aigun_prompt, null) as LinearLayout
        aiGunActivePromptView = LayoutInflater.from(context).inflate(R.layout.aigun_active_prompt, null) as LinearLayout
        val adjustIdentify = rootView.findViewById<TextView>(ViewIds.tv_adjust_identify_position)
        adjustIdentify.setOnClickListener { view -> onAdjustIdentifyClick(view) }
        val aiGunPromptBtn = aiGunPromptView!!.findViewById<TextView>(ViewIds.aigun_prompt_btn)
        aiGunPromptBtn.setOnClickListener { view -> onGotItClicked(context, view) }
        val aiGunActiveCancel = aiGunActivePromptView!!.findViewById<TextView>(ViewIds.aigun_active_cancel)
        aiGunActiveCancel.setOnClickListener { view -> onRetryClicked(view) }
        val aiGunGoActiveBtn = aiGunActivePromptView!!.findViewById<TextView>(ViewIds.aigun_go_active_btn)
        aiGunGoActiveBtn.setOnClickListener { view -> onHelpClicked(context, view) }
    }

    private fun hideRectView() {
        WindowManagerHelper.removeViewSafely(windowManager, aiRectRootView)
        // The flag is cleared even if the view was not attached.
        floatDisabled = false
    }

    // When several fields report focus, the last one checked wins.
    private fun getFocusedEditText(): EditText? {
        var focused: EditText? = null
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_time1).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_time1)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_range1).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_range1)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_time2).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_time2)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_range2).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_range2)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_time3).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_time3)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_range3).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_range3)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_time4).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_time4)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_range4).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_range4)
        }
        if (aiRectRootView.findViewById<EditText>(ViewIds.edt_time5).isFocused) {
            focused = aiRectRootView.findViewById<EditText>(ViewIds.edt_time5)
        }
        // edt_range5 is checked last, so it wins over every other field. The result is null when
        // no field has focus.
        return if (aiRectRootView.findViewById<EditText>(ViewIds.edt_range5).isFocused) {
            aiRectRootView.findViewById(ViewIds.edt_range5)
        } else {
            focused
        }
    }

    private fun onAdjustIdentifyClick(view: View) {
        Logger.log(logTag, "Now to adjust identify position")
        // The float menu is hidden before the rect page opens, with no delay.
        setFloatViewVisible(false)
        showAiIdentifyRectPage(0L)
    }

}

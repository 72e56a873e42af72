package app.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import c3.Logger
import com.pelriren.geekgamer.Interface.IPressGunApply
import com.pelriren.geekgamer.widget.PressGunSeekbar
import com.pelriren.geekgamer.global.R.id as ViewIds
import overlay.OverlayLayouts
import overlay.WindowManagerHelper
import app.gun.AiGunUtils
import config.AppConfig
import config.SettingsStore

/**
 * AI gun overlay: handles the AI rect views, the sight switch, the prompts and the
 * weapon-accessory text.
 */
class AiGunOverlay(private val context: Context) {
    private var logTag = "AiGunOverlay"

    private var settings: SettingsStore? = null

    private lateinit var aiHandler: Handler
    private lateinit var overlayParams: WindowManager.LayoutParams
    private var aiGunActivePromptView: LinearLayout? = null
    private lateinit var rootView: View
    private var statusSightText: TextView? = null
    private var muzzleView: TextView? = null
    private var gripView: TextView? = null
    private var buttView: TextView? = null
    private var adLayout: LinearLayout? = null
    private var peijianRectHelper: FloatDialog? = null
    private lateinit var aiRectRootView: View
    private lateinit var gunRect1Params2: RelativeLayout.LayoutParams
    private lateinit var gunRect2Params2: RelativeLayout.LayoutParams
    private lateinit var gunRect3Params: RelativeLayout.LayoutParams
    private lateinit var gunRect4Params: RelativeLayout.LayoutParams
    private lateinit var gunRect5Params: RelativeLayout.LayoutParams
    private lateinit var gunRect6Params: RelativeLayout.LayoutParams
    private lateinit var sight1Params: RelativeLayout.LayoutParams
    private lateinit var rootLayoutParams: RelativeLayout.LayoutParams
    private lateinit var dunLayout: RelativeLayout.LayoutParams
    private lateinit var bagTagLayout: RelativeLayout.LayoutParams
    private var sightPanel: LinearLayout? = null
    private var peijianLayout: LinearLayout? = null
    private lateinit var rectLayoutParams: WindowManager.LayoutParams
    private var gameSensitivity = 0
    private var devType = 0
    private lateinit var gunInfo: AiGunUtils
    private lateinit var pressGun: IPressGunApply
    private lateinit var statusBarParams: WindowManager.LayoutParams
    private var pendingText = ""
    private lateinit var windowManager: WindowManager
    private var aiEnabled = false
    private var aiEnabledCache = false
    @JvmField
    var aimOffsetX = 0
    private var aimOffsetY = 0
    private var aiWeaponRange = 0
    private var aimIndex = 0
    private var aiGunStarted = false
    private var aiGunPromptNoLongerShow = false
    private var aiGunPromptView: LinearLayout? = null
    private var probePromptDialog: FloatDialog? = null
    private var probePromptShown = false
    private var bagTagX = 0f
    private var sizeScale = 0.0
    private lateinit var sightSwitchParams: WindowManager.LayoutParams
    private var sightAdPanel: LinearLayout? = null
    private var isLocked = false
    private var isPaused = false
    private var floatDisabled = false

    // Posts view updates to the main thread.
    private val mainHandler = Handler(Looper.getMainLooper())

    fun setTitleText(text: String?) {
        if (text == null) return
        statusSightText!!.setText(text)
    }

    fun showAfterDelay(delay: Long) {
        Logger.d(logTag, "show: delaytime = $delay")
        if (AppConfig.showBlocked) return
        mainHandler.postDelayed({ showMenu() }, delay)
    }

    fun showSightSwitch() {
        Logger.d(logTag, "showSightSwitchBtn: Enter.")
        if (isPaused) return
        if (isStretchedOut) return
        try {
            Logger.d(logTag, "showSightSwitchBtn: to addView.")
            if (!AppConfig.sightSwitchHidden) {
                WindowManagerHelper.addViewSafely(windowManager, sightAdPanel, sightSwitchParams)
            }
            isPaused = true
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.e(logTag, "showSightSwitchBtn: Exception-> " + e.message)
        }
    }

    /**
     * Hides the icon size scale controls and shows the dynamic press-gun adjustment section.
     */
    fun resetAiRectViews() {
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale).setVisibility(View.GONE)
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale_ad).setVisibility(View.GONE)
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_icon_size_scale_tips).setText("动态压枪调节")
        aiRectRootView.findViewById<View>(ViewIds.ll_dynamic_ad).setVisibility(View.VISIBLE)
    }

    /**
     * Lazily creates the reset-tips confirmation dialog.
     */
    fun showResetTipsDialog() {
        if (peijianRectHelper == null) {
            peijianRectHelper = FloatDialog(context).also { dialog ->
                dialog.setTitleGravity(Gravity.CENTER)
                dialog.setTitle(com.pelriren.geekgamer.global.R.string.peijie_rect_reset_tips)
                dialog.setNegativeButton(com.pelriren.geekgamer.global.R.string.cancel) { dismissPeijianTip() }
                dialog.setPositiveButton(com.pelriren.geekgamer.global.R.string.sure) { resetRectChecks() }
            }
        }
    }

    /**
     * Shows the AI gun active prompt.
     */
    fun showAiGunActivePrompt() {
        Logger.d(logTag, "showWzAiGunActivePrompt: Enter.")
        WindowManagerHelper.addViewSafely(windowManager, aiGunActivePromptView, overlayParams)
    }

    fun isGunActive(): Boolean {
        return aiGunStarted
    }

    /**
     * Shows the AI gun prompt unless it was set to no longer show.
     */
    fun showAiGunPrompt() {
        Logger.d(logTag, "showWzAiGunPrompt: Enter. mAIGunPromptNoLoogerShow = $aiGunPromptNoLongerShow")
        if (aiGunPromptNoLongerShow || AppConfig.aiGunState != 0) return
        Logger.d(logTag, "showWzAiGunPrompt: Enter.")
        WindowManagerHelper.addViewSafely(windowManager, aiGunPromptView, overlayParams)
    }

    val isStretchedOut: Boolean
        get() {
            Logger.d(logTag, "floatViewIsStretchOut: mVisiable-> $aiEnabledCache")
            return aiEnabledCache
        }

    fun showAiGunStatusBar() {
        Logger.d(logTag, "showWzAiGunStatusBar: Enter.")
        if (isLocked) return
        WindowManagerHelper.addViewSafely(windowManager, sightPanel, statusBarParams)
        isLocked = true
    }

    fun refreshSettingsText() {
        gameSensitivity = settings!!.getInt("GameSensitivity", 1)
        if (gameSensitivity == 0) {
            rootView.findViewById<TextView>(ViewIds.tv_game_sensitivity).setText(context.getString(com.pelriren.geekgamer.global.R.string.aigun_sensitivity_30))
        } else {
            rootView.findViewById<TextView>(ViewIds.tv_game_sensitivity).setText(context.getString(com.pelriren.geekgamer.global.R.string.aigun_sensitivity_m))
        }
        devType = settings!!.getInt("DroidDevType", 0)
        if (devType == 0) {
            rootView.findViewById<TextView>(ViewIds.tv_dev_phone_pad).setText(context.getString(com.pelriren.geekgamer.global.R.string.device_type_phone))
        } else {
            rootView.findViewById<TextView>(ViewIds.tv_dev_phone_pad).setText(context.getString(com.pelriren.geekgamer.global.R.string.device_type_pad))
        }
    }

    fun toggleAiGunStatusBar() {
        if (isLocked) {
            WindowManagerHelper.removeViewSafely(windowManager, sightPanel)
            isLocked = false
            hideAiGunPrompt()
        } else {
            WindowManagerHelper.addViewSafely(windowManager, sightPanel, statusBarParams)
            isLocked = true
            showAiGunPrompt()
        }
    }

    fun getDynamicAdParams(): RelativeLayout.LayoutParams {
        return bagTagLayout
    }

    fun getContext(): Context {
        return context
    }

    fun initView() {
        Logger.d(logTag, "initView.")
        mainHandler.post { resetRecognitionView() }
        resetAimState()
    }

    fun getDevType(): Int {
        return devType
    }

    fun postHideRectView() {
        mainHandler.post { hideRectView() }
    }

    fun getWzRectParams(): RelativeLayout.LayoutParams {
        return dunLayout
    }

    fun showAiIdentifyRectPage(delay: Long) {
        Logger.e(logTag, "AIIdentifyRectPageShow: Enter.")
        mainHandler.postDelayed({ doShowAiIdentifyRectPage() }, delay)
    }

    fun getGameSensitivity(): Int {
        return gameSensitivity
    }

    fun getGunRect4Params(): RelativeLayout.LayoutParams {
        return gunRect4Params
    }

    fun getGunInfoProvider(): AiGunUtils {
        return gunInfo
    }

    fun applyPressGunProgress() {
        pressGun.apply(
            rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).getProgress()
        )
    }

    fun getUiHandler(): Handler {
        return aiHandler
    }

    fun getGunRect6Params(): RelativeLayout.LayoutParams {
        return gunRect6Params
    }

    fun getGunRect2Params(): RelativeLayout.LayoutParams {
        return gunRect2Params2
    }

    fun isRectEnabled(): Boolean {
        return floatDisabled
    }

    fun getGunRect3Params(): RelativeLayout.LayoutParams {
        return gunRect3Params
    }

    fun isSightSwitchShown(): Boolean {
        return isPaused
    }

    fun getGunRect5Params(): RelativeLayout.LayoutParams {
        return gunRect5Params
    }

    fun setSight1Rect(left: Int, top: Int, width: Int, height: Int) {
        val params = OverlayLayouts.topNearSlot
        params.leftMargin = left
        params.topMargin = top
        params.height = height
        params.width = width
        var v: TextView = aiRectRootView.findViewById(ViewIds.tv_sight1_rect)
        v.setLayoutParams(params)

    }

    fun getSight1Params(): RelativeLayout.LayoutParams {
        return sight1Params
    }

    fun setSight2Rect(left: Int, top: Int, width: Int, height: Int) {
        val params = OverlayLayouts.midNearSlot
        params.leftMargin = left
        params.topMargin = top
        params.height = height
        params.width = width
        var v: TextView = aiRectRootView.findViewById(ViewIds.tv_sight2_rect)
        v.setLayoutParams(params)
    }

    fun getSight2Params(): RelativeLayout.LayoutParams {
        return rootLayoutParams
    }

    fun getGunRect1Params(): RelativeLayout.LayoutParams {
        return gunRect1Params2
    }

    /**
     * Shows the AI probe sight tips once, unless the user chose not to be prompted again.
     * Returns true when the dialog was shown.
     */
    fun showAiProbePrompt(): Boolean {
        if (!settings!!.getBoolean("AIProbePrompt", false) && !probePromptShown) {
            if (probePromptDialog == null) {
                probePromptDialog = FloatDialog(context).also { dialog ->
                    dialog.setTitleGravity(Gravity.CENTER)
                    dialog.setTitle(com.pelriren.geekgamer.global.R.string.ai_probe_sight_tips)
                    dialog.setNegativeButton(com.pelriren.geekgamer.global.R.string.no_longer_prompt) { onProbePromptDismiss() }
                    dialog.setPositiveButton(com.pelriren.geekgamer.global.R.string.sure) { onProbeDismissed() }
                }
            }
            probePromptShown = true
            probePromptDialog!!.show()
            return true
        }

        return false
    }

    fun isAiRectShown(): Boolean {
        if (!rootView.findViewById<RelativeLayout>(ViewIds.rl_ai_root).isShown
            && !aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1).isShown
        ) {
            return false
        }
        return true
    }

    fun hideSightSwitch() {
        Logger.d(logTag, "hideSightSwitchBtn: Enter.")
        if (!isPaused) return
        WindowManagerHelper.removeViewSafely(windowManager, sightAdPanel)
        isPaused = false
    }

    /**
     * Hides the AI gun active prompt.
     */
    fun hideAiGunActivePrompt() {
        Logger.d(logTag, "hideWzAiGunActivePrompt: Enter.")
        WindowManagerHelper.removeViewSafely(windowManager, aiGunActivePromptView)
    }

    /**
     * Posts the AI weapon range update to the main thread.
     */
    fun refreshAiWeaponRange(range: Int) {
        Logger.d(logTag, "refreshAiWeaponRange: range = $range")
        mainHandler.post { setPressGunForce(range) }
    }

    /**
     * Hides AI gun help prompt.
     */
    fun hideAiGunPrompt() {
        Logger.d(logTag, "hideWzAiGunPrompt: Enter. mAIGunPromptNoLoogerShow = $aiGunPromptNoLongerShow")
        if (aiGunPromptNoLongerShow) return
        WindowManagerHelper.removeViewSafely(windowManager, aiGunPromptView)
    }

    /**
     * Hides AI gun status bar.
     */
    fun hideAiGunStatusBar() {
        Logger.d(logTag, "hideWzAiGunStatusBar: Enter.")
        if (!isLocked) {
            Logger.d(logTag, "hideWzAiGunStatusBar: Enter.")
            return
        }
        WindowManagerHelper.removeViewSafely(windowManager, sightPanel)
        isLocked = false
    }

    fun postAiResult(result: String) {
        mainHandler.post { setScaleResult(result) }
    }

    /**
     * Shows the muzzle, grip and butt names of the current weapon's accessories.
     */
    fun refreshWeaponAccessoryText() {
        val weaponId = AppConfig.curGunIndex
        if (weaponId !in 0..1) return
        val slot = gunInfo.attachSlots[AppConfig.curGunIndex]
        var muzzleText = context.getString(com.pelriren.geekgamer.global.R.string.none)
        when (slot.muzzle) {
            0 -> muzzleText = context.getString(com.pelriren.geekgamer.global.R.string.muzzle_bcq)
            1 -> muzzleText = context.getString(com.pelriren.geekgamer.global.R.string.muzzle_xyan)
            2 -> muzzleText = context.getString(com.pelriren.geekgamer.global.R.string.muzzle_xyin)
        }
        muzzleView?.text = muzzleText

        var gripText = context.getString(com.pelriren.geekgamer.global.R.string.none)
        when (slot.grip) {
            0 -> gripText = context.getString(com.pelriren.geekgamer.global.R.string.grip_zjqwb)
            1 -> gripText = context.getString(com.pelriren.geekgamer.global.R.string.grip_czwb)
            2 -> gripText = context.getString(com.pelriren.geekgamer.global.R.string.grip_qxwb)
            3 -> gripText = context.getString(com.pelriren.geekgamer.global.R.string.grip_bjswb)
            4 -> gripText = context.getString(com.pelriren.geekgamer.global.R.string.grip_mzwb)
        }
        gripView?.text = gripText

        var butt = context.getString(com.pelriren.geekgamer.global.R.string.none)
        when (slot.butt) {
            0 -> butt = context.getString(com.pelriren.geekgamer.global.R.string.butt_zsqt)
            1 -> butt = context.getString(com.pelriren.geekgamer.global.R.string.butt_tsb)
            2 -> butt = context.getString(com.pelriren.geekgamer.global.R.string.butt_qt)
        }
        buttView?.text = butt
    }

    /**
     * Posts the recognised weapon name to the main thread.
     */
    fun postWeaponName(weaponName: String) {
        mainHandler.post { showWeaponName(weaponName) }
    }

    /**
     * Resets the aim state and posts the view reset to the main thread.
     */
    fun resetAimState() {
        aimIndex = 0
        aimOffsetY = 0
        aimOffsetX = 0
        pendingText = ""
        mainHandler.post { showUnknownGun() }
    }

}

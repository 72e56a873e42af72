package app.overlay

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.gun.AiGunUtils
import app.gun.BaseTools
import c3.Logger
import com.pelriren.geekgamer.Interface.IPressGunApply
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar
import com.pelriren.geekgamer.global.R.id as ViewIds
import org.json.JSONObject
import overlay.WindowManagerHelper
import config.AppConfig
import config.SettingsStore

// Floating overlay with the AI gun recognition settings and prompts.
class AiGunOverlay(private val context: Context) {
    private var TAG = AiGunOverlay::class.java.simpleName
    private var settings: SettingsStore? = null
    private var aiHandler: Handler
    private val mainHandler: Handler
    private lateinit var windowManager: WindowManager
    private lateinit var rootView: View
    private var rootLayoutParams: RelativeLayout.LayoutParams? = null
    private lateinit var aiRectRootView: View
    private var rectLayoutParams: WindowManager.LayoutParams? = null
    private var promptView: TextView? = null
    private var hintView: TextView? = null
    private var statusRangeText: TextView? = null
    private var gripView: TextView? = null
    private var recognizer: AiGunUtils? = null
    private lateinit var menuParams: WindowManager.LayoutParams
    private var aiWeaponRange = 0
    private var bagTagX = 0f
    private var bagTagY = 0f
    private var sensitivityMode = 0
    private var aiClickTipController: PromptDialog? = null
    private var sensitivity30PromptShown = false
    private var sensitivityMPromptShown = false
    private var aiEnabledCache = false
    private var aiClickPromptShown = false
    private var aiSightPromptShown = false
    private var aiPeijianPromptShown = false
    private var aiGunPromptView: LinearLayout? = null
    private var aiGunPromptNoLongerShow = false
    private var aiGunActivePromptView: LinearLayout? = null
    private var aiClickRangeLabel: TextView? = null
    private var floatDisabled = false
    private var displayMode = 0
    private var devType = 0
    private var gunRangeFlag = 0
    private var adjustChanged = false
    private var pendingText: String? = null
    private var scaleFactor = 0.0
    private var pressGunApply: IPressGunApply? = null


    /**
     * Recognition work gets its own looper thread so it stays off the UI thread; this thread is
     * never quit in the shown code.
     */
    init {
        mainHandler = Handler(context.mainLooper)
        val aiHandlerThread = HandlerThread("ImageRecognitionHandler")
        aiHandlerThread.start()
        aiHandler = Handler(aiHandlerThread.looper)
    }
    /**
     * The reset is posted, so it runs only after the current main-thread task has finished.
     */
    fun refreshAfterLayout() {
        val resetTask = Runnable {
            resetAiWeaponSeekbar(this@AiGunOverlay)
        }
        mainHandler.post(resetTask)
    }
    fun saveAiClickRange() {
        // Writes only when the seekbar progress differs from the cached value, so an unchanged
        // range causes no storage write.
        if (AppConfig.aiClickRange != (rootView.findViewById<View>(ViewIds.sb_ai_click_range) as PressGunSeekbar).progress) {
            AppConfig.aiClickRange = (rootView.findViewById<View>(ViewIds.sb_ai_click_range) as PressGunSeekbar).progress
            settings!!.putInt("AIClickRange", AppConfig.aiClickRange)
        }
    }
    fun saveAiGunPosture() {
        val oldPosture = settings?.getString("AIGunPosturePosition")
        // Starts from the stored JSON, so keys that are not written below are kept. For example,
        // the sightAdRect entries stay saved while sightAdRectEnabled is false.
        val obj = if (!TextUtils.isEmpty(oldPosture)) JSONObject(oldPosture) else JSONObject()
        val sightRect = aiRectRootView.findViewById<View>(ViewIds.tv_sight_rect) as TextView
        BaseTools.putViewRect(obj, "sightRect", sightRect)
        if (AppConfig.sightAdRectEnabled) {
            val sightAdRectTag = aiRectRootView.findViewById<View>(ViewIds.tv_sight_ad_rect_tag) as TextView
            BaseTools.putViewRect(obj, "sightAdRectTag", sightAdRectTag)
            val sightAdRectUp = aiRectRootView.findViewById<View>(ViewIds.tv_sight_ad_rect_up) as TextView
            BaseTools.putViewRect(obj, "sightAdRectUp", sightAdRectUp)
            val sightAdRectDown = aiRectRootView.findViewById<View>(ViewIds.tv_sight_ad_rect_down) as TextView
            BaseTools.putViewRect(obj, "sightAdRectDown", sightAdRectDown)
        }
        if (AppConfig.rightProbeEnabled) {
            val rightProbeRect = aiRectRootView.findViewById<View>(ViewIds.tv_right_probe_rect) as TextView
            BaseTools.putViewRect(obj, "rightProbeRect", rightProbeRect)
            val leftProbeRect = aiRectRootView.findViewById<View>(ViewIds.tv_left_probe_rect) as TextView
            BaseTools.putViewRect(obj, "leftProbeRect", leftProbeRect)
        }
        if (AppConfig.aiQuickSightEnable) {
            val quickSightRect = aiRectRootView.findViewById<View>(ViewIds.tv_quickSight_rect) as TextView
            BaseTools.putViewRect(obj, "quickSightRect", quickSightRect)
        }
        val dunRect = aiRectRootView.findViewById<View>(ViewIds.tv_dun_rect) as TextView
        BaseTools.putViewRect(obj, "dunRect", dunRect)
        val paRect = aiRectRootView.findViewById<View>(ViewIds.tv_pa_rect) as TextView
        BaseTools.putViewRect(obj, "paRect", paRect)
        val gunRect1 = aiRectRootView.findViewById<View>(ViewIds.tv_gun_rect1) as TextView
        BaseTools.putViewRect(obj, "gunRect1", gunRect1)
        val gunRect2 = aiRectRootView.findViewById<View>(ViewIds.tv_gun_rect2) as TextView
        BaseTools.putViewRect(obj, "gunRect2", gunRect2)
        val peijianRect = (aiRectRootView.findViewById<View>(ViewIds.cb_peijian_rect) as CheckBox).isChecked
        settings!!.putBoolean("AiPeijianRectEnable", peijianRect)
        val sightRectEnable = (aiRectRootView.findViewById<View>(ViewIds.cb_sight_rect) as CheckBox).isChecked
        settings!!.putBoolean("AiSightRectEnable", sightRectEnable)
        val ivStart = aiRectRootView.findViewById<View>(ViewIds.tv_bag_tag_rect) as TextView
        val curRectX = ivStart.x
        val curRectY = ivStart.y
        // If the bag tag is still at the recorded bagTagX/bagTagY position, it was not moved, so
        // the rect is stored as null instead of its current coordinates.
        if (bagTagX == curRectX && bagTagY == curRectY) {
            BaseTools.putViewRect(obj, "bagTagRect", null)
        } else {
            BaseTools.putViewRect(obj, "bagTagRect", ivStart)
        }
        // When a checkbox is off, its rects are written as null, so stale positions from an
        // earlier save are cleared.
        if (sightRectEnable) {
            val sight1Rect = aiRectRootView.findViewById<View>(ViewIds.tv_sight1_rect) as TextView
            BaseTools.putViewRect(obj, "sight1Rect", sight1Rect)
            val sight2Rect = aiRectRootView.findViewById<View>(ViewIds.tv_sight2_rect) as TextView
            BaseTools.putViewRect(obj, "sight2Rect", sight2Rect)
        } else {
            BaseTools.putViewRect(obj, "sight1Rect", null)
            BaseTools.putViewRect(obj, "sight2Rect", null)
        }
        if (peijianRect) {
            val muzzle1Rect = aiRectRootView.findViewById<View>(ViewIds.tv_muzzle1_rect) as TextView
            BaseTools.putViewRect(obj, "muzzle1Rect", muzzle1Rect)
            val grip1Rect = aiRectRootView.findViewById<View>(ViewIds.tv_grip1_rect) as TextView
            BaseTools.putViewRect(obj, "grip1Rect", grip1Rect)
            val butt1Rect = aiRectRootView.findViewById<View>(ViewIds.tv_butt1_rect) as TextView
            BaseTools.putViewRect(obj, "butt1Rect", butt1Rect)
            val muzzle2Rect = aiRectRootView.findViewById<View>(ViewIds.tv_muzzle2_rect) as TextView
            BaseTools.putViewRect(obj, "muzzle2Rect", muzzle2Rect)
            val grip2Rect = aiRectRootView.findViewById<View>(ViewIds.tv_grip2_rect) as TextView
            BaseTools.putViewRect(obj, "grip2Rect", grip2Rect)
            val butt2Rect = aiRectRootView.findViewById<View>(ViewIds.tv_butt2_rect) as TextView
            BaseTools.putViewRect(obj, "butt2Rect", butt2Rect)
        } else {
            BaseTools.putViewRect(obj, "muzzle1Rect", null)
            BaseTools.putViewRect(obj, "grip1Rect", null)
            BaseTools.putViewRect(obj, "butt1Rect", null)
            BaseTools.putViewRect(obj, "muzzle2Rect", null)
            BaseTools.putViewRect(obj, "grip2Rect", null)
            BaseTools.putViewRect(obj, "butt2Rect", null)
        }
        // The posture is persisted before it is handed to the recognition thread. Message 88
        // carries a string snapshot, so later edits to obj cannot reach that thread.
        settings!!.putString("AIGunPosturePosition", obj.toString())
        Logger.log(TAG, "Save posture position: $obj")
        val msg = aiHandler.obtainMessage(88)
        msg.obj = obj.toString()
        aiHandler.sendMessage(msg)
        // The success feedback is posted to the main thread, which owns the views.
        mainHandler.post { showSaveSuccess(this@AiGunOverlay) }
    }

    fun dismiss() {
        Logger.log(TAG, "dismiss.")
        // The window removal runs on the main thread, whichever thread calls dismiss.
        mainHandler.post { removeRootView(this@AiGunOverlay) }
    }

    fun postShowSwitch(visible: Boolean) {
        mainHandler.post {
            setAdLayoutVisible(visible, this@AiGunOverlay)
        }
    }

    fun setMessageText(message: String?) {
        // A null message leaves the label unchanged. The label must already be set, or the !!
        // throws.
        if (message != null) {
            aiClickRangeLabel!!.text = message
        }
    }

    fun setFloatViewVisible(visible: Boolean) {
        // When floating is disabled, the call changes nothing, including aiEnabledCache.
        if (floatDisabled) {
            return
        }
        Logger.log(TAG, "floatViewShowSwitch: visiable-> $visible")
        if (visible) {
            (rootView.findViewById<View>(ViewIds.rl_ai_root) as RelativeLayout).visibility = View.VISIBLE
            (rootView.findViewById<View>(ViewIds.iv_show_or_hide) as ImageView).setImageResource(R.mipmap.floatview_hide)
            if (isSightSwitchShown()) {
                hideSightSwitch()
            }
        } else {
            (rootView.findViewById<View>(ViewIds.rl_ai_root) as RelativeLayout).visibility = View.GONE
            (rootView.findViewById<View>(ViewIds.iv_show_or_hide) as ImageView).setImageResource(R.mipmap.floatview_show)
            // While hidden, the menu window shrinks to wrap its content, which is the show/hide
            // icon.
            menuParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        WindowManagerHelper.updateViewSafely(windowManager, rootView, menuParams)
        // Records the last visibility that was actually applied.
        aiEnabledCache = visible
    }

    fun setMessageClickListener(listener: View.OnClickListener?) {
        aiClickRangeLabel!!.setOnClickListener(listener)
    }

    fun setHintText(hint: String?) {
        // The setters below ignore null, so callers can pass optional text. Their views must be
        // set before the first non-null call.
        if (hint == null) {
            return
        }
        hintView!!.text = hint
    }

    fun setPromptText(prompt: String?) {
        if (prompt == null) {
            return
        }
        promptView!!.text = prompt
    }

    fun setStatusText(status: String?) {
        if (status == null) {
            return
        }
        statusRangeText!!.text = status
    }

    fun initPromptsAndDialog() {
        // These flags record which one-time prompts have already been dismissed for good. settings
        // must be assigned before this runs, because the !! throws on null.
        sensitivity30PromptShown = settings!!.getBoolean("GameSensitivityPrompt30", false)
        sensitivityMPromptShown = settings!!.getBoolean("GameSensitivityPromptM", false)
        aiClickPromptShown = settings!!.getBoolean("AIClickPrompt", false)
        aiSightPromptShown = settings!!.getBoolean("AISightPrompt", false)
        aiPeijianPromptShown = settings!!.getBoolean("AIPeijianPrompt", false)
        aiClickTipController = PromptDialog(context)
        aiClickTipController!!.setTitleGravity(Gravity.LEFT)
        aiClickTipController!!.setNegativeButton(
            R.string.close
        ) { dismissGamePrompt(this@AiGunOverlay) }
        aiClickTipController!!.setPositiveButton(
            R.string.aigun_nolooger_prompt
        ) { markPromptShown(this@AiGunOverlay) }
    }

    companion object {
        private fun onSensitivityClick(overlay: AiGunOverlay, v: View) {
            Logger.log(overlay.TAG, "Cur sensitivity " + (overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text)
            // Ignored while the tip dialog is open, so the mode cannot change underneath the
            // prompt for the previous one.
            if (overlay.aiClickTipController != null && overlay.aiClickTipController!!.isShowing) {
                return
            }
            overlay.gunRangeFlag = 0
            var promptText = 0
            // The current mode is read from the label text. Any text other than the 30 string
            // switches to 30.
            if (((overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text
                    == overlay.context.getString(R.string.aigun_sensitivity_30))
            ) {
                (overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text = overlay.context.getString(R.string.aigun_sensitivity_m)
                overlay.sensitivityMode = 1
                // promptText stays 0 when the prompt for the new mode was already marked shown. In
                // that case no dialog appears.
                promptText = if (!overlay.sensitivityMPromptShown) R.string.game_sensitivity_prompt_m else promptText
            } else {
                (overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text = overlay.context.getString(R.string.aigun_sensitivity_30)
                overlay.sensitivityMode = 0
                promptText =
                    if (!overlay.sensitivity30PromptShown) R.string.game_sensitivity_prompt_30 else promptText
            }
            if (promptText != 0) {
                overlay.aiClickTipController!!.title = promptText
                overlay.aiClickTipController!!.show()
                // The float menu is hidden while the tip dialog is showing.
                overlay.setFloatViewVisible(false)
            }
            // The new mode is persisted whether or not a prompt was shown.
            overlay.settings!!.putInt("GameSensitivity", overlay.sensitivityMode)
        }

        private fun onDevTypeClick(overlay: AiGunOverlay, v: View) {
            Logger.log(overlay.TAG, "Cur Droid dev type " + (overlay.rootView.findViewById<View>(ViewIds.tv_dev_phone_pad) as TextView).text)
            // devType toggles between 0 and 1. Any value other than 0 resets to 0.
            if (overlay.devType == 0) {
                overlay.devType = 1
                (overlay.rootView.findViewById<View>(ViewIds.tv_dev_phone_pad) as TextView).text = overlay.context.getString(R.string.device_type_pad)
            } else {
                overlay.devType = 0
                (overlay.rootView.findViewById<View>(ViewIds.tv_dev_phone_pad) as TextView).text = overlay.context.getString(R.string.device_type_phone)
            }
            overlay.settings!!.putInt("DroidDevType", overlay.devType)
        }

        // Shows the recognized weapon name, or the "unknown" text when it is empty.
        private fun showWeaponName(overlay: AiGunOverlay, weapon: String) {
            // pendingText keeps the raw value, including the empty string, rather than the
            // displayed "unknown" text.
            overlay.pendingText = weapon
            if (weapon == "") {
                (overlay.rootView.findViewById<View>(ViewIds.tv_recognition_gun_content) as TextView).text = overlay.context.getString(R.string.unknown)
            } else {
                (overlay.rootView.findViewById<View>(ViewIds.tv_recognition_gun_content) as TextView).text = weapon
            }
        }

        private fun onResetClick(overlay: AiGunOverlay, v: View) {
            overlay.resetAiWeaponView()
        }

    }
}

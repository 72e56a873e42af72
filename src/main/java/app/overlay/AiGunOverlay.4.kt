package app.overlay

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar
import config.AppConfig
import config.SettingsStore
import app.gun.AiGunUtils
import app.gun.BaseTools
import c3.Logger
import overlay.OverlayLayouts
import overlay.WindowManagerHelper
import com.pelriren.geekgamer.global.R.id as ViewIds

class AiGunOverlay(private val context: Context) {
    private var leftProbeHelper: FloatDialog? = null
    private var lastClickTime: Long = 0
    private var gunRectHeight = 0
    private var aiSightPromptShown = false
    private var gunRectWidth = 0
    private var aiPeijianPromptShown = false
    private var opticWidth = 0
    private var sightSwitchParams: WindowManager.LayoutParams
    private var knownGunLayout: LinearLayout? = null
    private var floatDisabled = false
    private var peijianLayout: LinearLayout? = null
    private lateinit var rootView: View
    private var gunNameText: TextView? = null
    private var settings: SettingsStore? = null
    private val gunRectParams: RelativeLayout.LayoutParams
    private val gunRect1Params: RelativeLayout.LayoutParams
    private var scaleFactor: Double
    private var postureText: TextView? = null
    private var displayMode = 0
    private lateinit var aiRectRootView: View
    private var muzzleView: TextView? = null
    private var aiHandler: Handler
    private var bagTagY = 0f
    private lateinit var windowManager: WindowManager
    private var sightSwitchText: TextView? = null
    private var straightClickLayout: LinearLayout? = null
    private var recognizer: AiGunUtils
    private var statusSightText: TextView? = null
    private var statusRangeText: TextView? = null
    private var sightSwitchLayout: LinearLayout? = null
    private var aimOffsetY = 0
    private var pendingText: String? = null
    private var buttonHeight = 0
    private var logTag: String
    private var isLocked = false
    private var aiGunPromptConfirmed = false
    private var bagTagWidth = 0
    private var aimOffsetX = 0
    private var buttonWidth = 0
    private var isAiShown = false
    private var isSightEnabled = false
    private lateinit var rectLayoutParams: WindowManager.LayoutParams
    private var statusBarParams: WindowManager.LayoutParams
    private var probeSize = 0
    private var rectRadius = 0
    private var isPaused = false
    private var statusBarLayout: LinearLayout? = null
    private val gunRect2Params: RelativeLayout.LayoutParams
    private var isPeijianEnabled = false
    private var aiClickPromptShown = false
    private var gripView: TextView? = null
    private var rectSideSize = 0
    private var aiClickTipController: FloatDialog
    private var gunRangeFlag = 0
    private var aiGunPromptView: LinearLayout? = null
    private val mainHandler: Handler
    private var buttView: TextView? = null


    /**
     * The prompt is hidden whether or not the checkbox is ticked. Ticking it also stores the
     * never-show flag.
     */
    private fun onAiGunPromptGotIt(context: Context) {
        Logger.debug(logTag, "AI Gun prompt got it.")
        if (aiGunPromptView!!.findViewById<CheckBox>(R.id.aigun_prompt_cb).isChecked) {
            Logger.debug(logTag, "AI Gun prompt no longer show.")
            settings!!.putBoolean("AIGUN_PROMPT_NO_LOOGER_SHOW", true)
            hideAiGunPrompt()
        } else {
            hideAiGunPrompt()
        }
        // This is set only after the prompt is hidden, whichever branch ran.
        aiGunPromptConfirmed = true
        val posturePositionStr = settings!!.getString("AIGunPosturePosition", "")
        Logger.debug(logTag, "After got prompt, posturePositionStr-> $posturePositionStr")
        // No posture position saved yet: open the rect identification page
        if (posturePositionStr == null || posturePositionStr == "") {
            context.sendBroadcast(Intent("zikway.geekgamer.action.show.IdentifyRectPage"))
        }
    }

    /**
     * A single force value drives both aim offsets, the label and the seekbar, so they always stay
     * equal. The value is applied without range checks.
     */
    private fun setPressGunForce(value: Int) {
        aimOffsetX = value
        aimOffsetY = value
        rootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = value.toString()
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).setProgress(
            value
        )
    }

    private fun showAiIdentifyRectPage() {
        // Any exception while showing the page is logged and swallowed, so the page can be left
        // partly configured.
        try {
            WindowManagerHelper.addViewSafely(windowManager, aiRectRootView, rectLayoutParams)
            // On the first show, initRectPosition runs once more 20 ms after the view is added,
            // giving the new window a layout pass first. isAiShown then skips this delayed repeat
            // on later shows.
            if (!isAiShown) {
                mainHandler.postDelayed({
                    initRectPosition()
                    isAiShown = true
                }, 20L)
            }
            // This runs immediately on every show, before any delayed repeat.
            initRectPosition()
            aiRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_identify_rect_tips)
                .visibility = View.VISIBLE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1).visibility = View.VISIBLE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2).visibility = View.VISIBLE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect).visibility = View.VISIBLE //下蹲
            aiRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect).visibility = View.VISIBLE //趴下
            aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect).visibility = View.VISIBLE //开镜
            if (AppConfig.sightAlignEnabled) {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag).visibility =
                    View.VISIBLE
                aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up).visibility =
                    View.VISIBLE //向上
                aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down).visibility =
                    View.VISIBLE //向下
            } else {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag).visibility = View.GONE
                aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up).visibility = View.GONE
                aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down).visibility =
                    View.GONE
            }
            if (AppConfig.aiQuickSightEnable) {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect).visibility =
                    View.VISIBLE
            } else {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect).visibility = View.GONE
            }
            if (AppConfig.probeEnabled) {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect).visibility =
                    View.VISIBLE
                aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect).visibility =
                    View.VISIBLE
            } else {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect).visibility = View.GONE
                aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect).visibility = View.GONE
            }
            aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad).visibility =
                View.VISIBLE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect).visibility = View.GONE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.GONE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.GONE
            // Only gun, posture, sight and the flag-controlled rects stay visible here. Bag tag,
            // extra sight and peijian rects are hidden on this page.
            setRectVisibility(View.GONE)
            aiRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_sights_rect_tips).visibility =
                View.GONE
            aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad_peijian).visibility =
                View.GONE
            floatDisabled = true
            // Only mode 0 hides the touch adjust hint; every other value shows it.
            if (AppConfig.touchAdMode == 0) {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_touch_ad).visibility = View.GONE
            } else {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_touch_ad).visibility = View.VISIBLE
            }
            val overlaySeekBar = aiRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar)
            // Progress is the second gun rect's width as a share of gunRectWidth, scaled so equal
            // widths give 50. With a width of 120 and gunRectWidth 240, integer math gives 120 *
            // 50 / 240 = 25, and fractions are truncated.
            overlaySeekBar.progress =
                aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2).layoutParams.width * 50 / gunRectWidth
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.error(
                logTag,
                "AIIdentifyRectPageShow: Exception, msg-> " + e.message
            )
        }
    }

    private fun onPromptCancelClicked() {
        dismissTip()
    }

    /**
     * The tip is dismissed right after settings are opened, so it never stays behind the settings
     * screen.
     */
    private fun onPromptConfirmClicked(context: Context) {
        BaseTools.openPermissionSettings(context)
        dismissTip()
    }

    private fun initSightSwitchView(context: Context) {
        sightSwitchParams = OverlayLayouts.sightSwitchParams()
        // Inflating with a null parent drops the XML root's layout params. Window placement comes
        // from sightSwitchParams instead.
        sightSwitchLayout = LayoutInflater.from(context).inflate(R.layout.sight_switch_btn, null) as LinearLayout
        sightSwitchText = sightSwitchLayout!!.findViewById(R.id.tv_sight_switch)
    }

    private fun initStatusBar(context: Context) {
        statusBarParams = OverlayLayouts.statusBarParams()
        // As with the sight switch, window placement comes from statusBarParams, not from the XML
        // root.
        statusBarLayout = LayoutInflater.from(context).inflate(R.layout.aigun_status_bar, null) as LinearLayout
        knownGunLayout = statusBarLayout!!.findViewById(R.id.ll_aigun_status_bar_kownGun)
        gunNameText = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_name)
        postureText = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_gesture)
        statusSightText = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_sight)
        statusRangeText = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_range)
        muzzleView = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_muzzle)
        gripView = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_grip)
        buttView = statusBarLayout!!.findViewById(R.id.tv_aigun_status_bar_butt)
        straightClickLayout = statusBarLayout!!.findViewById(R.id.ll_aigun_bar_straight_click)
        peijianLayout = statusBarLayout!!.findViewById(R.id.ll_aigun_status_bar_peijian)
    }

    /**
     * The key's text is appended to the focused field, and the caret moves to the end. If no field
     * has focus, the click only logs.
     */
    private fun onDigitalKeyClicked(view: TextView) {
        Logger.debug(logTag, "Digital key clicked " + view.text)
        val editText = getFocusedEditText()
        if (editText != null) {
            Logger.debug(logTag, "numEvent: has EditView focused.")
            val text = "" + editText.text + view.text
            editText.setText(text)
            editText.setSelection(text.length)
        }
    }

    /**
     * This matches onProbePromptGotIt, then also stores AIProbePrompt. That flag is written after
     * the rect page is requested.
     */
    private fun onProbePromptNeverShow() {
        leftProbeHelper!!.dismiss()
        // The rect page opens with no delay, and only when no left probe rect has been saved.
        if (!BaseTools.checkAdRectByTag(settings, "leftProbeRect")) {
            showRectPage(0L)
        }
        settings!!.putBoolean("AIProbePrompt", true)
    }

    private fun onProbePromptGotIt() {
        leftProbeHelper!!.dismiss()
        if (!BaseTools.checkAdRectByTag(settings, "leftProbeRect")) {
            showRectPage(0L)
        }
    }
}

/*
 * Builds and runs the floating windows of the recoil helper. These are a side panel with
 * recognition switches and a press strength bar, a full-screen page of draggable recognition
 * rectangles, a status bar, a sight switch bubble, and several prompts and dialogs. Each window is
 * added to and removed from the system WindowManager through WindowManagerHelper. Public methods
 * hand their view work to the main looper through mainHandler. Switch states are written both to
 * SettingsStore and to the static AppConfig, and user actions reach the owning service as numbered
 * messages on mAIHandler. Rectangle bounds are saved as one JSON string under AIGunPosturePosition
 * and laid out again from it.
 */
package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import app.gun.AiGunUtils
import app.gun.BaseTools
import app.gun.TouchDragUtils
import c3.Logger
import com.pelriren.geekgamer.Interface.IPressGunApply
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.global.R.id as ViewIds
import com.pelriren.geekgamer.widget.PressGunSeekbar
import config.AimConfig
import config.AppConfig
import config.SettingsStore
import model.DynamicIntensity
import org.json.JSONObject
import overlay.OverlayLayouts
import overlay.WindowManagerHelper
import x2.DeviceInfo

/**
 * The AI recoil helper's overlay: the recognition rectangles and their editor, the settings
 * menu, the status bar, the sight switch and the prompts. The overlay service creates it with its
 * own handler, so the overlay's messages reach the service.
 */
class AiGunOverlay(
    private val context: Context,
    private var mAIHandler: Handler,
    private var mAIGunUtilInstance: AiGunUtils,
    private val pressgunApply: IPressGunApply
) {

    /**
     * Tag passed to every Logger call in the class; the companion's click handlers read it through
     * the overlay they are given.
     */
    private var logTag = "AiGunFloatView"
    /**
     * Centered dialog params set in initPromptViews; the AI gun prompt and the active prompt
     * windows are both added with this one object.
     */
    private var overlayParams: WindowManager.LayoutParams? = null
    /**
     * Full-screen params from initWindowParams, used to add the rect page window, aiRectRootView.
     */
    private var rectLayoutParams: WindowManager.LayoutParams? = null
    /**
     * Side panel layout, inflated in inflateViews. The rl_ai_root group inside it is what
     * setFloatViewVisible shows and hides, while the show/hide icon sits beside it.
     */
    private lateinit var rootView: View
    /**
     * Rect editing page, inflated in inflateViews. It holds every recognition rectangle, the two
     * rect check boxes, the size slider, the scale buttons and the dynamic table with its number
     * keys.
     */
    private lateinit var aiRectRootView: View
    private lateinit var windowManager: WindowManager
    private var recogState = 0
    /**
     * Whether the side panel is expanded. setFloatViewVisible writes it after each accepted
     * change, isStretchedOut reports it, and showSightSwitch refuses to run while it is true.
     */
    private var aiEnabledCache = false
    private var displayMode = 100
    /**
     * 0 shows the phone label and 1 the pad label. refreshSettingsText reloads it from
     * DroidDevType, and onDevTypeClick flips it and stores it.
     */
    private var devType = 0
    private var displayModeValue = 0
    /**
     * Main-looper handler. Public methods post view work through it, so a caller on another thread
     * never touches the views itself, and posted tasks run in the order they were posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var gunName = ""
    var aimIndex = 0
    /**
     * Factor applied to the screen's long side to get the expanded panel width in
     * resetRecognitionView. Init lowers it to 0.4 only when the device language is zh and the
     * country is CN.
     */
    private var scaleFactor = 0.6
    /**
     * True from showMenuWindow adding the panel until removeRootView or resetRecognitionView
     * clears it; isGunActive returns it.
     */
    private var aiGunStarted = false
    /**
     * Set only by the delayed task in the private showAiIdentifyRectPage. Once it is true,
     * initRectPosition returns at once, so defaults and saved bounds are laid out only while the
     * page is shown for the first time.
     */
    private var isAiShown = false

    private var buttonWidth = 90
    private var buttonHeight = 90
    private var bagTagWidth = 100
    /**
     * Height of the bag tag rectangle, with bagTagWidth as its width. The slider passes both as
     * the tag's base size, so the tag keeps its 100 × 168 shape when resized.
     */
    private var opticWidth = 168
    /**
     * Side of the sight, pa and dun rectangles, and the vertical step between them in the default
     * layout. With baseTop 300 their tops are 300, 424 and 548.
     */
    private var probeSize = 124
    /**
     * Top of the default sight rectangle; the quick sight rectangle defaults to 100 px above it,
     * at 200.
     */
    private var baseTop = 300
    /**
     * Side of the quick sight and both probe rectangles. The sight AD rectangles' default tops are
     * also spaced by it, and so by twice it.
     */
    private var rectSideSize = 92
    /**
     * Width of both gun rectangles, with gunRectHeight as their height. The slider's progress is
     * width × 50 / gunRectWidth in integer division: a 268 wide rect shows 50, and a 134 wide one
     * shows 25.
     */
    private var gunRectWidth = 268
    private var gunRectHeight = 94
    /**
     * Set to true by the bar's plus and minus buttons, and back to false in onAdjustApply.
     */
    private var adjustChanged = false
    /**
     * Params of gun rect 1 and 2. They are kept as fields so the default layout, the saved bounds
     * and the size slider all edit the same objects that the views hold.
     */
    private val gunRect1Params = RelativeLayout.LayoutParams(gunRectWidth, gunRectHeight)
    private val gunRect2Params = RelativeLayout.LayoutParams(gunRectWidth, gunRectHeight)
    /**
     * gunRect1Params2 lays out tv_sight_rect and gunRect2Params2 lays out tv_quickSight_rect,
     * despite the gun prefix. getGunRect1Params and getGunRect2Params return these two objects.
     */
    private val gunRect1Params2 = RelativeLayout.LayoutParams(probeSize, probeSize)
    private val gunRect2Params2 = RelativeLayout.LayoutParams(rectSideSize, rectSideSize)
    /**
     * gunRect3Params lays out the right probe rect and gunRect4Params the left one, both at
     * rectSideSize square.
     */
    private val gunRect3Params = RelativeLayout.LayoutParams(rectSideSize, rectSideSize)
    private val gunRect4Params = RelativeLayout.LayoutParams(rectSideSize, rectSideSize)
    /**
     * The three sight AD rects, each 90 square: sight1Params is the tag, rootLayoutParams the up
     * rect and gunRect5Params the down rect.
     */
    private val sight1Params = RelativeLayout.LayoutParams(90, 90)
    private val rootLayoutParams = RelativeLayout.LayoutParams(90, 90)
    private val gunRect5Params = RelativeLayout.LayoutParams(90, 90)
    /**
     * Bag tag params. initRectPosition puts the tag 50 px in from the far end of the long side and
     * 50 px from the top.
     */
    private val bagTagLayout = RelativeLayout.LayoutParams(bagTagWidth, opticWidth)
    /**
     * gunRect6Params lays out tv_pa_rect and dunLayout lays out tv_dun_rect.
     */
    private val gunRect6Params = RelativeLayout.LayoutParams(probeSize, probeSize)
    private val dunLayout = RelativeLayout.LayoutParams(probeSize, probeSize)
    private var touchStartX = 0
    private var touchStartY = 0
    /**
     * True while the user drags the press strength bar. During the drag the force text gets a
     * leading *, which onAdjustReset reads as an unapplied value.
     */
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
    /**
     * True while the status bar window is added. It keeps showAiGunStatusBar, hideAiGunStatusBar
     * and toggleAiGunStatusBar from adding or removing the bar twice.
     */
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
    /**
     * Time of the last accepted scale click. All three scale buttons share it, so one 4 second
     * wait covers them together.
     */
    private var lastClickTime = 0L
    private lateinit var settings: SettingsStore
    private var isPromptShown = false
    private var statusText: TextView? = null
    private var promptLayout: LinearLayout? = null
    private var statusBarParams: WindowManager.LayoutParams? = null
    private var statusBarLayout: LinearLayout? = null
    private var isStatusShown = false
    private var sightSwitchLayout: LinearLayout? = null
    private var sightSwitchParams: WindowManager.LayoutParams? = null
    private var peijianRectHelper: FloatDialog? = null
    private var leftProbeHelper: FloatDialog? = null
    private var isBinded = false

    private var adjustTips: TextView? = null
    private var gunRangeFlag = 0
    private var rFlag = 0
    private var currentMode = 0
    private var configName: String? = null
    /**
     * True while the rect page is up; setFloatViewVisible returns at once then, so the panel
     * cannot expand or collapse over the page. The private showAiIdentifyRectPage sets it and
     * hideRectView clears it.
     */
    private var floatDisabled = false
    /**
     * Side panel window params from initWindowParams. Its width is switched between the scaled
     * width and WRAP_CONTENT, and it is reapplied by setFloatViewVisible.
     */
    private lateinit var menuParams: WindowManager.LayoutParams
    private var buttView: TextView? = null
    /**
     * Long side of the screen, recomputed in resetRecognitionView just before it sets the panel
     * width.
     */
    private var aiWeaponRange = 0
    private var sightRows = 0
    private var aiGunPromptView: LinearLayout? = null
    private var aiGunPromptNoLongerShow = false
    private var aiGunActivePromptView: LinearLayout? = null
    /**
     * Last weapon name passed to showWeaponName. onAdjustApply refuses to apply while it is empty,
     * and resetAimState empties it.
     */
    private var pendingText: String? = null
    /**
     * Position of the bag tag view read right after initRectPosition lays it out. saveAiGunPosture
     * compares the tag's current position with it to tell whether the user moved the tag.
     */
    private var bagTagX = 0f
    private var bagTagY = 0f

    /**
     * Never-again flags, loaded from settings in initPromptsAndDialog. Each switch listener shows
     * its tip only while its flag is false.
     */
    private var aiSightPromptShown = false
    private var aiPeijianPromptShown = false
    private var knownGunLayout: LinearLayout? = null
    private val gunRectParams = RelativeLayout.LayoutParams(gunRectWidth, gunRectHeight)
    private var postureText: TextView? = null
    private var muzzleView: TextView? = null
    private var sightSwitchText: TextView? = null
    private var straightClickLayout: LinearLayout? = null
    private var statusSightText: TextView? = null
    private var statusRangeText: TextView? = null
    private var aimOffsetY = 0
    private var aiGunPromptConfirmed = false
    /**
     * aimOffsetX holds the value last set by setPressGunForce, which is what onAdjustReset rolls
     * the bar back to.
     */
    private var aimOffsetX = 0
    private var rectRadius = 0
    /**
     * Whether the sight switch bubble is treated as added; isSightSwitchShown returns it.
     */
    private var isPaused = false
    private var aiClickPromptShown = false
    private var gripView: TextView? = null
    /**
     * One dialog shared by the sensitivity, single shot, sight and accessory tips. mPromptType
     * tells its two buttons which tip is being answered.
     */
    private var aiClickTipController: FloatDialog? = null
    private var peijianSwitchParams: WindowManager.LayoutParams ? = null

    private var gameSensitivity: Int = 0

    /**
     * Read by the sight, accessory and single shot listeners; a tip is shown only while it is
     * true.
     */
    private var recognizing: Boolean = false
    // The accessory slots' design size, which the slider scales; 50 keeps it.
    private var rectX: Int = 90
    private var rectY: Int = 90
    private var scale: Double = 0.0

    private var floatParams: WindowManager.LayoutParams? = null

    private var tipsDialog: FloatDialog? = null
    private var noticeDialog: FloatDialog? = null

    private var menuLayout: LinearLayout? = null
    private var tipsLayout: LinearLayout? = null
    private var aiClickTipsView: TextView? = null

    private val relativeParams: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
        RelativeLayout.LayoutParams.WRAP_CONTENT
    )

    /**
     * 0 or 1, set by onSensitivityClick and stored as GameSensitivity. The tip buttons use it to
     * pick which sensitivity flag to set.
     */
    private var sensitivityMode = 0
    private var sensitivity30PromptShown = false
    private var sensitivityMPromptShown = false
    /**
     * Limits the probe prompt to one showing per overlay instance, on top of the stored
     * AIProbePrompt flag.
     */
    private var probePromptShown = false
    private var sizeScale = 0.0
    /**
     * Reports aiEnabledCache and logs it on every read.
     */
    val isStretchedOut: Boolean
        get() {
            Logger.d(logTag, "floatViewIsStretchOut: aiEnabledCache-> $aiEnabledCache")
            return aiEnabledCache
        }

    private var mInputView: TextView? = null
    private var mKeyboardLayout: LinearLayout? = null
    private var mGunIndex: Int = 0
    private var mEditing: Boolean = false
    /**
     * Tip type for aiClickTipController, set through setSelectedIndex: 0 at the sensitivity
     * toggle, 1 at single shot, 2 at sight and 3 at accessory.
     */
    private var mPromptType: Int = 0
    private var mBaseTools: BaseTools? = null
    private var mSelectedLevel: Int = 0
    private var mRectSize: Int = 0
    /**
     * The order matters. initWindowParams gives windowManager and menuParams, and inflateViews
     * gives the two lateinit roots that setupListeners, initData and the number keys look views up
     * in. aiClickTipController only exists after initPromptsAndDialog.
     */
    init {
        // Language and country must both match for the smaller 0.4 panel factor; any other locale
        // keeps 0.6.
        if (TextUtils.equals(DeviceInfo.getLanguage(), "zh") && TextUtils.equals(DeviceInfo.getCountry(), "CN")) {
            scaleFactor = 0.4
        }

        // Must come before every init call below, since settings is lateinit and initData,
        // initPromptViews and initPromptsAndDialog read it.
        settings = SettingsStore.getInstance("ini", context)
        initWindowParams()
        inflateViews()
        setupListeners()
        initData()
        initSightSwitchView(context)
        initPromptViews(context)
        initStatusBar(context)
        initPromptsAndDialog()
        aiGunStarted = false
        // Runs after inflateViews, since the number keys live in aiRectRootView.
        setupDynamicAdNumKeys()
    }

    // Click handler: saves the AI identify rect.
    private fun onIdentifyRectSave(view: View) {
        // Saves before resetAiWeaponView posts the page's removal, so the bounds are read from the
        // rect views as they are laid out on screen.
        Logger.debug(logTag, "AI Identify Rect save.")
        saveAiGunPosture()
        resetAiWeaponView()
    }

    // Shows the "unknown" text in the recognized gun field.
    private fun showUnknownGunName() {
        rootView.findViewById<TextView>(ViewIds.tv_recognition_gun_content).text =
            context.getString(R.string.unknown)
    }

    // Click handler: saves the peijian identify rect.
    private fun onPeijianRectSave(view: View) {
        // Same path as onIdentifyRectSave. Sight and accessory bounds go into the save only when
        // their check boxes are ticked; otherwise their keys are written as null.
        Logger.debug(logTag, "AI Peijian Identify Rect save.")
        saveAiGunPosture()
        resetAiWeaponView()
    }

    private fun resetPeijianRectPositions() {
        // Puts the two sight slots and the six accessory slots back to the layouts OverlayLayouts
        // builds for them. Only positions and sizes change; visibility and the check boxes stay as
        // they are.
        Logger.debug(logTag, "resetPeijianRectPosition: Enter.")
        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutTopNearSlot(),
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutMidNearSlot(),
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutUpperNearSlot()
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutUpperMidSlot()
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutUpperFarSlot()
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutLowerNearSlot()
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutLowerMidSlot()
            )
        }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect).let {
            OverlayLayouts.applyLayoutParams(
                it,
                OverlayLayouts.layoutLowerFarSlot()
            )
        }
    }

    // Click handler: resets the peijian identify rect.
    private fun onPeijianRectReset(view: View) {
        Logger.debug(logTag, "AI Peijian Identify Rect reset.")
        // showResetTipsDialog only builds the dialog on first use, and show() puts it up.
        // Confirming clears both rect check boxes and saves. resetAiWeaponView then hides the page
        // while the dialog is still waiting for an answer.
        showResetTipsDialog()
        peijianRectHelper!!.show()
        resetAiWeaponView()
    }

    private fun resetRectPositionBySP(data: String) {
        // An empty string does nothing. Otherwise OverlayLayouts.applyBounds turns each JSON value
        // into the bounds of one params object, and the result goes onto the view. sightRect,
        // dunRect, paRect, gunRect1, gunRect2 and bagTagRect are read with getString and must
        // exist, or JSONException stops the method part way. Only the quick sight and sight AD
        // reads are caught.
        Logger.debug(logTag, "resetRectPositionBySP: positionStr-> $data")
        if (!TextUtils.isEmpty(data)) {
            val json = JSONObject(data)

            aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect1Params2, json.getString("sightRect")))
            aiRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect)
                .setLayoutParams(OverlayLayouts.applyBounds(dunLayout, json.getString("dunRect")))
            aiRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect6Params, json.getString("paRect")))

            aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect1Params, json.getString("gunRect1")))
            aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2)
                .setLayoutParams(OverlayLayouts.applyBounds(gunRect2Params, json.getString("gunRect2")))
            // Keeps the slider in step with the restored width: a saved width of 268 shows 50, and
            // 201 shows 37, since 10050 / 268 drops its fraction.
            aiRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar)
                .setProgress(gunRect2Params.width * 50 / this.gunRectWidth)
            Logger.debug(
                logTag,
                "resetRectPositionBySP: sight rect isChecked-> " + aiRectRootView.findViewById<CheckBox>(
                    ViewIds.cb_sight_rect
                ).isChecked
            )
            // Sight slots are restored only while cb_sight_rect is ticked. initData sets that box
            // from AiSightRectEnable when the overlay is built, before any page is shown.
            if (aiRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked) {
                val sight1 = json.getString("sight1Rect")
                if (!TextUtils.isEmpty(sight1)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getTopNearSlot(),
                            json.getString("sight1Rect")
                        )
                    )
                }

                val sight2 = json.getString("sight2Rect")
                if (!TextUtils.isEmpty(sight2)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getMidNearSlot(),
                            json.getString("sight2Rect")
                        )
                    )
                }
            }
            val tag = json.getString("bagTagRect")
            if (!TextUtils.isEmpty(tag)) {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect)
                    .setLayoutParams(
                        OverlayLayouts.applyBounds(
                            bagTagLayout,
                            json.getString("bagTagRect")
                        )
                    )
            }
            // The probe block needs both the flag and the key in the raw text. Once it runs,
            // rightProbeRect is read without a guard, so stored text with the left key must also
            // carry the right one.
            if (AppConfig.probeRectEnabled && data.contains("leftProbeRect")) {
                val probeLeft = json.getString("leftProbeRect")
                if (!TextUtils.isEmpty(probeLeft)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect)
                        .setLayoutParams(
                            OverlayLayouts.applyBounds(
                                gunRect4Params,
                                probeLeft
                            )
                        )
                }
                val probeRight = json.getString("rightProbeRect")
                if (!TextUtils.isEmpty(probeRight)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect)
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
                "resetRectPositionBySP: peijian rect isChecked-> " + aiRectRootView.findViewById<CheckBox>(
                    ViewIds.cb_peijian_rect
                ).isChecked
            )
            // Accessory slots are restored the same way, only while cb_peijian_rect is ticked.
            if (aiRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked) {
                val muzzle1 = json.getString("muzzle1Rect")
                if (!TextUtils.isEmpty(muzzle1)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getUpperNearSlot(),
                            json.getString("muzzle1Rect")
                        )
                    )
                }
                val grip1 = json.getString("grip1Rect")
                if (!TextUtils.isEmpty(grip1)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getUpperMidSlot(),
                            json.getString("grip1Rect")
                        )
                    )
                }
                val butt1 = json.getString("butt1Rect")
                if (!TextUtils.isEmpty(butt1)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getUpperFarSlot(),
                            json.getString("butt1Rect")
                        )
                    )
                }
                val muzzle2 = json.getString("muzzle2Rect")
                if (!TextUtils.isEmpty(muzzle2)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getLowerNearSlot(),
                            json.getString("muzzle2Rect")
                        )
                    )
                }
                val grip2 = json.getString("grip2Rect")
                if (!TextUtils.isEmpty(grip2)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getLowerMidSlot(),
                            json.getString("grip2Rect")
                        )
                    )
                }
                val butt2 = json.getString("butt2Rect")
                if (!TextUtils.isEmpty(butt2)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect).setLayoutParams(
                        OverlayLayouts.applyBounds(
                            OverlayLayouts.getLowerFarSlot(),
                            json.getString("butt2Rect")
                        )
                    )
                }
            }

            // Quick sight is read inside its own try, so a missing key only logs and the restore
            // goes on to the AD rects.
            try {
                val quickSight = json.getString("quickSightRect")
                if (!TextUtils.isEmpty(quickSight)) {
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect)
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
            // The three AD reads share one try: a missing sightAdRectUp key also skips the down
            // and tag rects.
            if (AppConfig.sightAdRectEnabled) {
                try {
                    val adTop = json.getString("sightAdRectUp")
                    if (!TextUtils.isEmpty(adTop)) {
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up)
                            .setLayoutParams(
                                OverlayLayouts.applyBounds(
                                    rootLayoutParams,
                                    json.getString("sightAdRectUp")
                                )
                            )
                    }
                    val adDown = json.getString("sightAdRectDown")
                    if (!TextUtils.isEmpty(adDown)) {
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down)
                            .setLayoutParams(
                                OverlayLayouts.applyBounds(
                                    gunRect5Params,
                                    json.getString("sightAdRectDown")
                                )
                            )
                    }
                    val adTag = json.getString("sightAdRectTag")
                    if (!TextUtils.isEmpty(adTag)) {
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag)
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
    private fun resetAiRectViews(view: View?) {
        // Switches the page from the main recognition rects to the bag tag, sight and accessory
        // rects. The slider's isShown test on tv_ai_sights_rect_tips then sends its resizing to
        // this second set.
        aiRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_identify_rect_tips).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect).visibility = View.GONE
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect).visibility = View.GONE
        aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect).visibility = View.VISIBLE
        aiRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_sights_rect_tips).visibility = View.VISIBLE
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad_peijian).visibility = View.VISIBLE
        if (aiRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked) {
            aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.VISIBLE
            aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.VISIBLE
        }
        if (aiRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked) {
            setRectsVisibility(0)
        }
        // Here the slider's progress comes from the upper near slot with 90 as the base: a 90 wide
        // slot shows 50, and a 45 wide one shows 25.
        val params = OverlayLayouts.getUpperNearSlot()
        aiRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar).progress = params.width * 50 / 90
    }

    private fun showScaleIconSize(view: View?) {
        // Swaps the rect editing controls for the icon size panel; hideScaleIconSize swaps them
        // back.
        aiRectRootView.findViewById<RelativeLayout>(ViewIds.rl_identify_rect_root).visibility = View.GONE
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale).visibility = View.VISIBLE
    }

    private fun resetAiWeaponSeekbar() {
        // Zeroes the press bar. refreshAfterLayout and resetWeaponState reach it through
        // mainHandler.
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).setProgress(0)
    }

    private fun saveAndReset(view: View?) {
        // Hides the rect page and shows the touch manager built for the same service handler. Its
        // menu entry is visible only when touchAdMode is not 0.
        val manager = AiTouchManager.getInstance(context, mAIHandler)
        resetAiWeaponView()
        manager.show()
    }

    private fun sendScaleType0(view: View?) {
        // A click within 4000 ms of the last accepted one only toasts, and lastClickTime is not
        // moved. For example, clicks at 0, 3000 and 4500 ms broadcast at 0 and 4500. The broadcast
        // carries type 0, between two vibrations.
        if (System.currentTimeMillis() - lastClickTime < 4000L) {
            FloatToast.makeTextRes(context, R.string.a_moment_tips, 1).show()
            return
        }
        lastClickTime = System.currentTimeMillis()
        BaseTools.vibrate2(context)
        context.sendBroadcast(Intent("zikway.action.scale").putExtra("type", 0))
        BaseTools.vibrate2(context)
    }

    // Copies the five time/range pairs of the dynamic AD table into the shared config.
    private fun readTimeRangeInputs() {
        // Fills five entries in order, each threshold from edt_timeN and each intensity from
        // edt_rangeN. toInt throws NumberFormatException on an empty or non-numeric field. Entries
        // before that field have then already been replaced, and the later ones keep their old
        // objects.
        if (AppConfig.dynamicIntensities == null) {
            AppConfig.dynamicIntensities = arrayOfNulls<DynamicIntensity>(5)
        }
        AppConfig.dynamicIntensities[0] = DynamicIntensity()
        AppConfig.dynamicIntensities[0].threshold = aiRectRootView.findViewById<EditText>(ViewIds.edt_time1).text.toString().toInt()
        AppConfig.dynamicIntensities[0].intensity = aiRectRootView.findViewById<EditText>(ViewIds.edt_range1).text.toString().toInt()
        AppConfig.dynamicIntensities[1] = DynamicIntensity()
        AppConfig.dynamicIntensities[1].threshold = aiRectRootView.findViewById<EditText>(ViewIds.edt_time2).text.toString().toInt()
        AppConfig.dynamicIntensities[1].intensity = aiRectRootView.findViewById<EditText>(ViewIds.edt_range2).text.toString().toInt()
        AppConfig.dynamicIntensities[2] = DynamicIntensity()
        AppConfig.dynamicIntensities[2].threshold = aiRectRootView.findViewById<EditText>(ViewIds.edt_time3).text.toString().toInt()
        AppConfig.dynamicIntensities[2].intensity = aiRectRootView.findViewById<EditText>(ViewIds.edt_range3).text.toString().toInt()
        AppConfig.dynamicIntensities[3] = DynamicIntensity()
        AppConfig.dynamicIntensities[3].threshold = aiRectRootView.findViewById<EditText>(ViewIds.edt_time4).text.toString().toInt()
        AppConfig.dynamicIntensities[3].intensity = aiRectRootView.findViewById<EditText>(ViewIds.edt_range4).text.toString().toInt()
        AppConfig.dynamicIntensities[4] = DynamicIntensity()
        AppConfig.dynamicIntensities[4].threshold = aiRectRootView.findViewById<EditText>(ViewIds.edt_time5).text.toString().toInt()
        AppConfig.dynamicIntensities[4].intensity = aiRectRootView.findViewById<EditText>(ViewIds.edt_range5).text.toString().toInt()
    }

    private fun deleteLastChar() {
        // Drops the last character of the focused table field and puts the caret at the end. With
        // no focused field, or an empty one, nothing changes.
        val focusedEditText = getFocusedEditText()
        if (focusedEditText != null) {
            Logger.debug(logTag, "delEvent: has EditView focused.")
            val current = focusedEditText.text.toString()
            if (current.isNotEmpty()) {
                val next = current.substring(0, current.length - 1)
                focusedEditText.setText(next)
                focusedEditText.setSelection(next.length)
            }
        }
    }

    /**
     * Same 4000 ms wait and vibrations as sendScaleType0, with type 1 in the broadcast.
     */
    private fun sendScaleType1(view: View?) {
        if (System.currentTimeMillis() - lastClickTime < 4000L) {
            FloatToast.makeTextRes(context, R.string.a_moment_tips, 1).show()
            return
        }
        lastClickTime = System.currentTimeMillis()
        BaseTools.vibrate2(context)
        context.sendBroadcast(Intent("zikway.action.scale").putExtra("type", 1))
        BaseTools.vibrate2(context)
    }

    /**
     * Same as sendScaleType0 with type 2.
     */
    private fun sendScaleType2(view: View?) {
        if (System.currentTimeMillis() - lastClickTime < 4000L) {
            FloatToast.makeTextRes(context, R.string.a_moment_tips, 1).show()
            return
        }
        lastClickTime = System.currentTimeMillis()
        BaseTools.vibrate2(context)
        context.sendBroadcast(Intent("zikway.action.scale").putExtra("type", 2))
        BaseTools.vibrate2(context)
    }

    private fun showSaveSuccess() {
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(context.applicationContext, context.getString(R.string.save_success), 1).show()
    }

    private fun removeRootView() {
        // Removes the side panel and clears aiGunStarted, so isGunActive reports false; dismiss
        // posts this.
        WindowManagerHelper.removeViewSafely(windowManager, rootView)
        aiGunStarted = false
    }

    private fun onProbeChecked(button: CompoundButton, isChecked: Boolean) {
        // The choice is always stored under AiProbeSightEnable. Unchecking, or checking while
        // AppConfig.probeSightEnabled is already true, only updates the flag. With a saved
        // leftProbeRect, the panel collapses only if the probe prompt opens. Without one, the
        // panel collapses and the rect page opens unless the prompt opens; in that case the
        // prompt's buttons open the page.
        Logger.debug(logTag, "Probe checked, isChecked = $isChecked")
        settings?.putBoolean("AiProbeSightEnable", isChecked)
        if (!isChecked) {
            AppConfig.probeSightEnabled = isChecked
            return
        }
        if (AppConfig.probeSightEnabled) {
            AppConfig.probeSightEnabled = isChecked
            return
        }
        if (BaseTools.checkAdRectByTag(settings, "leftProbeRect")) {
            if (showAiProbePrompt()) {
                setFloatViewVisible(false)
            }
        } else {
            setFloatViewVisible(false)
            if (!showAiProbePrompt()) {
                showAiIdentifyRectPage(0L)
            }
        }
        AppConfig.probeSightEnabled = isChecked
    }

    private fun setupDynamicAdNumKeys() {
        // Each digit key appends its own label to the focused field through onDigitalKeyClicked,
        // and the delete image removes the last character.
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_0).setOnClickListener { onAdNumClick(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_1).setOnClickListener { onNumKeyClick1(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_2).setOnClickListener { onNumKeyClick2(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_3).setOnClickListener { onNumKeyClick3(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_4).setOnClickListener { onNumKeyClick4(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_5).setOnClickListener { onNumKeyClick5(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_6).setOnClickListener { onNumKeyClick6(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_7).setOnClickListener { onNumKeyClick7(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_8).setOnClickListener { onNumKeyClick8(it) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_9).setOnClickListener { onNumKeyClick9(it) }
        aiRectRootView.findViewById<ImageView>(ViewIds.iv_dynamic_ad_num_del).setOnClickListener { onNumDeleteClick(it) }
    }

    private fun hideScaleIconSize(view: View?) {
        // The table is read only while ll_dynamic_ad is shown. Bad input is logged and the page
        // still closes.
        if (aiRectRootView.findViewById<View>(ViewIds.ll_dynamic_ad).isShown) {
            try {
                readTimeRangeInputs()
            } catch (e: NumberFormatException) {
                Logger.error(logTag, "hideScaleIconSize: invalid time/range input, msg-> " + e.message)
            }
        }
        aiRectRootView.findViewById<RelativeLayout>(ViewIds.rl_identify_rect_root).visibility = View.VISIBLE
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale).visibility = View.GONE
        // resetAiWeaponView hides the whole rect page, so leaving the size panel also ends the
        // editing session.
        resetAiWeaponView()
    }

    private fun setAdLayoutVisible(visible: Boolean) {
        // The status bar's straight-click mark; initStatusBar must have run, or the !! throws.
        straightClickLayout!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onAdNumClick(view: View?) {
        // The cast throws on a view that is not a TextView; the keys are registered through
        // TextView lookups.
        onDigitalKeyClicked(view as TextView)
    }

    private fun onShowOrHideClick(view: View?) {
        // Flips the expanded flag and applies it; a collapse also sends message 97 to the service
        // handler.
        Logger.debug(logTag, "ShowOrHide clicked. aiEnabledCache = $aiEnabledCache")
        aiEnabledCache = !aiEnabledCache
        setFloatViewVisible(aiEnabledCache)
        if (!aiEnabledCache) {
            mAIHandler.sendEmptyMessage(97)
        }
    }
    private fun initRectPosition() {
        // Lays out default bounds for every rect, then overrides them from AIGunPosturePosition
        // when a value is stored. The isAiShown guard keeps later calls from moving rects the user
        // has dragged.
        Logger.log(logTag, "initRectPosition: Enter.")
        if (isAiShown) {
            Logger.log(logTag, "initRectPosition: Already init, just return.")
            return
        }
        val aIGunPosturePosition = settings?.getString("AIGunPosturePosition")
        Logger.log(logTag, "initRectPosition: Posture position: $aIGunPosturePosition")
        val min = Math.min(AppConfig.screenWidth, AppConfig.screenHeight)
        val max = Math.max(AppConfig.screenWidth, AppConfig.screenHeight)
        val sight1Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect)
        sight1Rect.layoutParams = OverlayLayouts.layoutTopNearSlot()
        val sight2Rect = aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect)
        sight2Rect.layoutParams = OverlayLayouts.layoutMidNearSlot()
        // With a known long side the tag's left edge is max - bagTagWidth - 50, so 2400 gives
        // 2250. A zero screen size falls back to 550.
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
        // Quick sight defaults to 400 px in from the right edge and 100 px above baseTop, so its
        // top is 200.
        gunRect2Params2.leftMargin = AppConfig.screenWidth - 400
        gunRect2Params2.topMargin = baseTop - 100
        val quickSightRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect)
        quickSightRect.layoutParams = gunRect2Params2
        // Probe rects get fixed places: right at (460, 360) and left at (260, 360).
        gunRect3Params.leftMargin = 460
        gunRect3Params.topMargin = 360
        val rightProbeRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect)
        rightProbeRect.layoutParams = gunRect3Params
        gunRect4Params.leftMargin = 260
        gunRect4Params.topMargin = 360
        val leftProbeRect = aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect)
        leftProbeRect.layoutParams = gunRect4Params
        if (AppConfig.sightAdEnabled) {
            // On a 2400 × 1080 screen the tag, up and down rects sit at left 480, with tops 360 -
            // 184 = 176, 360 - 92 = 268 and 540 - 92 = 448.
            sight1Params.leftMargin = AppConfig.screenWidth / 5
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
            // Sight, pa and dun stack down one column 400 px from the right edge. On 2400 × 1080
            // that is x 2000, with tops 300, 424 and 548.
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
            // Gun rect 1 ends at the screen center and gun rect 2 starts 4 px before it, so they
            // overlap by 4 px. On 2400 × 1080 their lefts are 932 and 1196, both at top 904, which
            // is 176 px above the bottom.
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
            return
        }
        // Reached only when a saved value exists, and it overrides the defaults just set.
        aIGunPosturePosition?.let { resetRectPositionBySP(it) }
    }

    @SuppressLint("WrongConstant")
    private fun inflateViews() {
        // Both roots are inflated without a parent, so each is later added as its own window.
        rootView = LayoutInflater.from(context).inflate(R.layout.floatview_ai_press_gun, null)
        aiRectRootView = LayoutInflater.from(context).inflate(R.layout.aigun_identify_rect, null)
    }

    private fun resetRecognitionView() {
        // Puts the panel back in its starting look: unknown weapon, bar at 0, expanded with the
        // hide icon.
        rootView.findViewById<TextView>(ViewIds.tv_recognition_gun_content).text = context.getString(R.string.unknown)
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = 0
        // The menu width is the screen's long side scaled. For example, 2400 × 0.6 gives 1440,
        // the side panel's own width.
        aiWeaponRange = Math.max(AppConfig.screenWidth, AppConfig.screenHeight)
        menuParams.width = (aiWeaponRange * scaleFactor).toInt()
        rootView.findViewById<RelativeLayout>(ViewIds.rl_ai_root).visibility = View.VISIBLE
        rootView.findViewById<ImageView>(ViewIds.iv_show_or_hide).setImageResource(R.mipmap.floatview_hide)
        aiGunStarted = false
    }

    private fun initPromptViews(context: Context) {
        Logger.log(logTag, "initWzAIGunPrompt.")
        // The no-longer-show flag is read from settings only here, and showAiGunPrompt and
        // hideAiGunPrompt test this field.
        aiGunPromptNoLongerShow = settings!!.getBoolean("AIGUN_PROMPT_NO_LOOGER_SHOW", false)
        overlayParams = OverlayLayouts.getCenterDialogParams()
        aiGunPromptView = LayoutInflater.from(context).inflate(R.layout.aigun_prompt, null) as LinearLayout
        aiGunActivePromptView = LayoutInflater.from(context).inflate(R.layout.aigun_active_prompt, null) as LinearLayout
        val adjustIdentify = rootView.findViewById<TextView>(ViewIds.tv_adjust_identify_position)
        // setupListeners gives this view the same handler, so it does not matter which
        // registration comes last.
        adjustIdentify.setOnClickListener { view -> onAdjustIdentifyClick(view) }
        val aiGunPromptBtn = aiGunPromptView!!.findViewById<TextView>(ViewIds.aigun_prompt_btn)
        aiGunPromptBtn.setOnClickListener { view -> onAiGunPromptGotIt(context) }
        val aiGunActiveCancel = aiGunActivePromptView!!.findViewById<TextView>(ViewIds.aigun_active_cancel)
        aiGunActiveCancel.setOnClickListener { view -> onPromptCancelClicked() }
        val aiGunGoActiveBtn = aiGunActivePromptView!!.findViewById<TextView>(ViewIds.aigun_go_active_btn)
        aiGunGoActiveBtn.setOnClickListener { view -> onPromptConfirmClicked(context) }
    }

    private fun hideRectView() {
        // Removes the rect page and lets setFloatViewVisible act again.
        WindowManagerHelper.removeViewSafely(windowManager, aiRectRootView)
        floatDisabled = false
    }

    // When several fields report focus, the last one checked wins.
    private fun getFocusedEditText(): EditText? {
        // Checks the ten table fields in the order time1, range1 through time5, range5, and
        // returns null when none has focus.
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
        return if (aiRectRootView.findViewById<EditText>(ViewIds.edt_range5).isFocused) {
            aiRectRootView.findViewById(ViewIds.edt_range5)
        } else {
            focused
        }
    }

    private fun onAdjustIdentifyClick(view: View) {
        // Collapsing comes first because the page, once shown, makes setFloatViewVisible ignore
        // calls until hideRectView runs.
        Logger.log(logTag, "Now to adjust identify position")
        setFloatViewVisible(false)
        showAiIdentifyRectPage(0L)
    }

    private fun onAiGunPromptGotIt(context: Context) {
        // Both branches hide the prompt; a ticked box only adds the stored no-longer-show flag.
        Logger.debug(logTag, "AI Gun prompt got it.")
        if (aiGunPromptView!!.findViewById<CheckBox>(R.id.aigun_prompt_cb).isChecked) {
            Logger.debug(logTag, "AI Gun prompt no longer show.")
            settings!!.putBoolean("AIGUN_PROMPT_NO_LOOGER_SHOW", true)
            hideAiGunPrompt()
        } else {
            hideAiGunPrompt()
        }
        aiGunPromptConfirmed = true
        val posturePositionStr = settings!!.getString("AIGunPosturePosition", "")
        Logger.debug(logTag, "After got prompt, posturePositionStr-> $posturePositionStr")
        // No posture position saved yet: open the rect identification page
        if (posturePositionStr == null || posturePositionStr == "") {
            context.sendBroadcast(Intent("zikway.geekgamer.action.show.IdentifyRectPage"))
        }
    }

    private fun setPressGunForce(value: Int) {
        // One value sets both offsets and is shown without the * mark, so it becomes the value
        // onAdjustReset restores. refreshAiWeaponRange posts this onto the main looper.
        aimOffsetX = value
        aimOffsetY = value
        rootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = value.toString()
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).setProgress(
            value
        )
    }

    private fun showAiIdentifyRectPage() {
        // Adds the full-screen page, lays the rects out, shows the main set and hides the sight
        // and accessory set. The optional rects follow sightAlignEnabled, aiQuickSightEnable and
        // probeEnabled. Any exception is logged, and floatDisabled is set only if the steps before
        // it succeeded.
        try {
            WindowManagerHelper.addViewSafely(windowManager, aiRectRootView, rectLayoutParams)
            if (!isAiShown) {
                // On the first showing initRectPosition runs now and again 20 ms later. Only the
                // delayed run sets isAiShown, and from then on both calls return at once.
                mainHandler.postDelayed({
                    initRectPosition()
                    isAiShown = true
                }, 20L)
            }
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
            // View.GONE hides all six accessory slots until resetAiRectViews switches the page to
            // them.
            setRectsVisibility(View.GONE)
            aiRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_sights_rect_tips).visibility =
                View.GONE
            aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad_peijian).visibility =
                View.GONE
            floatDisabled = true
            // touchAdMode 0 hides the tv_ai_touch_ad entry that opens the touch manager; any other
            // value shows it.
            if (AppConfig.touchAdMode == 0) {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_touch_ad).visibility = View.GONE
            } else {
                aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_touch_ad).visibility = View.VISIBLE
            }
            val overlaySeekBar = aiRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar)
            // The slider starts from gun rect 2's current width against gunRectWidth, the same
            // formula resetRectPositionBySP uses.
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
        hideAiGunActivePrompt()
    }

    private fun onPromptConfirmClicked(context: Context) {
        // Opens the permission settings screen through BaseTools, then removes the active prompt.
        BaseTools.openPermissionSettings(context, null, 0)
        hideAiGunActivePrompt()
    }

    private fun initSightSwitchView(context: Context) {
        // The bubble is only inflated here; showSightSwitch adds it as a window and
        // hideSightSwitch removes it.
        sightSwitchParams = OverlayLayouts.getBottomLeftBubbleParams()
        sightSwitchLayout = LayoutInflater.from(context).inflate(R.layout.sight_switch_btn, null) as LinearLayout
        sightSwitchText = sightSwitchLayout!!.findViewById(R.id.tv_sight_switch)
    }

    private fun initStatusBar(context: Context) {
        // Inflates the status bar and keeps its text views, which refreshWeaponAccessoryText and
        // the set*Text methods write to. showAiGunStatusBar adds it.
        statusBarParams = OverlayLayouts.getTopCenterParams()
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

    private fun onDigitalKeyClicked(view: TextView) {
        // Appends the key's label to the focused field and puts the caret at the end. For example,
        // 1 then 5 on an empty field gives 15. With no focused field the click is dropped.
        Logger.debug(logTag, "Digital key clicked " + view.text)
        val editText = getFocusedEditText()
        if (editText != null) {
            Logger.debug(logTag, "numEvent: has EditView focused.")
            val text = "" + editText.text + view.text
            editText.setText(text)
            editText.setSelection(text.length)
        }
    }

    private fun onProbePromptNeverShow() {
        // Opens the rect page only when no leftProbeRect is saved, then stores AIProbePrompt.
        // While that flag stays set, showAiProbePrompt returns false.
        leftProbeHelper!!.dismiss()
        if (!BaseTools.checkAdRectByTag(settings, "leftProbeRect")) {
            showAiIdentifyRectPage(0L)
        }
        settings!!.putBoolean("AIProbePrompt", true)
    }

    private fun onProbePromptGotIt() {
        // Same as onProbePromptNeverShow but without storing the flag; probePromptShown still
        // keeps the prompt from coming back for this overlay.
        leftProbeHelper!!.dismiss()
        if (!BaseTools.checkAdRectByTag(settings, "leftProbeRect")) {
            showAiIdentifyRectPage(0L)
        }
    }
    /**
     * 初始化数据，恢复控件状态
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initData() {
        // setupListeners has already run, so setting isChecked below calls those listeners
        // whenever the value differs from the box's state. They then also write settings, refresh
        // texts and send their handler messages during construction.
        Logger.debug(logTag, "initData: Enter.")

       //游戏灵敏度
        gameSensitivity = settings.getInt("GameSensitivity", 1)
        if(gameSensitivity == 0){
            rootView!!.findViewById<TextView>(ViewIds.tv_game_sensitivity).text = context.getString(R.string.aigun_sensitivity_30)
        }else{
            rootView!!.findViewById<TextView>(ViewIds.tv_game_sensitivity).text = context.getString(R.string.aigun_sensitivity_m)
        }

        //勾选瞄准识别
        rootView!!.findViewById<CheckBox>(ViewIds.cb_ai_sight_identify).isChecked = AppConfig.aiSightsEnable
        //快速瞄准
        rootView!!.findViewById<CheckBox>(ViewIds.cb_quick_sight).isChecked = AppConfig.aiQuickSightEnable
        //勾选倍镜识别
        rootView!!.findViewById<CheckBox>(ViewIds.cb_ai_probe_identify).isChecked = AppConfig.probeSightEnabled
        //勾选配件识别
        rootView!!.findViewById<CheckBox>(ViewIds.cb_ai_peijian_identify).isChecked = AppConfig.aiPeijianEnable

        //配件框显示控制
        if(AppConfig.aiPeijianEnable){
            peijianLayout?.visibility = View.VISIBLE
        }else{
            peijianLayout?.visibility = View.GONE
        }

        //AI点击范围
        if (BaseTools.isInWhiteList(AppConfig.curGamePkgName)) {
            Logger.debug(logTag, "initData: AI Click range ${AppConfig.aiClickRange}")
            rootView!!.findViewById<LinearLayout>(ViewIds.ll_ai_click_view).visibility = View.VISIBLE
            rootView!!.findViewById<CheckBox>(ViewIds.cb_ai_click).isChecked = AimConfig.aiClickEnabled
            rootView!!.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).setRange(0, 33)
            rootView!!.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).progress = AppConfig.aiClickRange
            rootView!!.findViewById<TextView>(ViewIds.tv_ai_click_range).text = AppConfig.aiClickRange.toString()
            if (AimConfig.aiClickEnabled) {
                rootView!!.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).visibility = View.VISIBLE
            } else {
                rootView!!.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).visibility = View.GONE
            }
            Logger.debug(logTag, "initData: AI Click range ${AppConfig.aiClickRange}")
        } else {
            rootView!!.findViewById<LinearLayout>(ViewIds.ll_ai_click_view).visibility = View.GONE
        }

        // 瞄准矩形面板的两个勾选框
        aiRectRootView!!.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked =
            settings.getBoolean("AiSightRectEnable", false)
        aiRectRootView!!.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked =
            settings.getBoolean("AiPeijianRectEnable", false)

        initialized = true
        Logger.debug(logTag, "initData: Exit.")
    }

    /**
     * Must run after rootView and aiRectRootView are assigned, since both are lateinit and every
     * lookup below goes through them.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        // showMenuWindow calls this method again, so every listener below is set anew each time
        // the panel opens.
        rootView.findViewById<TextView>(ViewIds.tv_game_sensitivity).setOnClickListener { v -> onSensitivityClick(this, v) }

        rootView.findViewById<TextView>(ViewIds.tv_dev_phone_pad).setOnClickListener { v -> onDevTypeClick(this, v) }

        //  瞄点识别
        rootView.findViewById<CheckBox>(ViewIds.cb_ai_sight_identify).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // The tip appears only when the box is unchecked while recognizing is true and
                    // aiSightPromptShown is false. Checking it again never prompts.
                    if (!isChecked && recognizing && !aiSightPromptShown) {
                        setSelectedIndex(2)
                        // aiClickTipController must exist before this listener can fire, or the !!
                        // throws.
                        aiClickTipController!!.setTitle(R.string.ai_sight_switch_tips)
                        aiClickTipController!!.show()
                        setFloatViewVisible(false)
                    }
                    // Whether or not the tip showed, the accessory texts are refreshed, the flag
                    // goes to settings and AppConfig, and message 93 is sent.
                    refreshWeaponAccessoryText()
                    settings?.putBoolean("AiSightsEnable", isChecked)
                    AppConfig.aiSightsEnable = isChecked
                    getUiHandler().sendEmptyMessage(93)
                }
            })

        // 镜头识别
        rootView.findViewById<CheckBox>(ViewIds.cb_quick_sight).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // The flag is written before the rect check. Enabling quick sight without a
                    // saved quickSightRect still turns it on, shows a long toast and opens the
                    // rect page.
                    AppConfig.aiQuickSightEnable = isChecked
                    settings?.putBoolean("AiQuickSightEnable", isChecked)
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
        rootView.findViewById<CheckBox>(ViewIds.cb_ai_probe_identify).setOnCheckedChangeListener { buttonView, isChecked  ->
                onProbeChecked(buttonView, isChecked)
            }


        // 配件名称识别
        rootView.findViewById<CheckBox>(ViewIds.cb_ai_peijian_identify).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Unchecking hides the status bar's accessory row and clears the accessory
                    // state in AiGunUtils before any tip. Message 94 is sent on either change.
                    settings?.putBoolean("AiPeijianEnable", isChecked)
                    AppConfig.aiPeijianEnable = isChecked
                    if (isChecked) {
                        peijianLayout?.visibility = View.VISIBLE
                    } else {
                        peijianLayout?.visibility = View.GONE
                        getGunInfoProvider().resetPeijian()
                        // 识别状态下，第一次关闭时提示
                        if (recognizing && !aiPeijianPromptShown) {
                            setSelectedIndex(3)
                            aiClickTipController!!.setTitle(R.string.ai_peijian_switch_tips)
                            aiClickTipController!!.show()
                            setFloatViewVisible(false)
                        }

                    }
                    getUiHandler().sendEmptyMessage(94)

                }
            })

        // 单点点射
        rootView.findViewById<CheckBox>(ViewIds.cb_ai_click).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    // Unlike the other switches, its tip can show on either change, checked or
                    // unchecked, while recognizing and the flag allow it.
                    if (isChecked) {
                        rootView.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).visibility = View.VISIBLE
                    } else {
                        rootView.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).visibility = View.GONE
                    }
                    AppConfig.straightClickEnabled = isChecked
                    settings?.putBoolean(
                        "straightClickEnabled",
                        isChecked
                    )
                    // 识别状态下，第一次切换时提示
                    if (recognizing && !aiClickPromptShown) {
                        setSelectedIndex(1)
                        aiClickTipController!!.setTitle(R.string.straight_click_switch_tips)
                        aiClickTipController!!.show()
                        setFloatViewVisible(false)
                    }
                }
            })

        // 单点瞄头范围
        val change = object : SeekBar.OnSeekBarChangeListener {
            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The range bar only updates its label and removes any pending message 99 here.
                // saveAiClickRange stores the value, and onAdjustReset rolls it back.
                Logger.log(logTag, "onProgressChanged: AI Click range $progress")
                rootView.findViewById<TextView>(ViewIds.tv_ai_click_range).text = "$progress"
                getUiHandler().removeMessages(99)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                Logger.log(logTag, "onStartTrackingTouch: AI Click SB.")

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                Logger.log(logTag, "onStopTrackingTouch: AI Click SB.")

            }

        }
        rootView.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).setOnSeekBarChangeListener(change)

        val imageView = rootView.findViewById<ImageView>(ViewIds.iv_show_or_hide)
        imageView.setOnClickListener { view: View ->
            onShowOrHideClick(view)
        }
        // 按压力度
        val adjustChange = object : SeekBar.OnSeekBarChangeListener {

            @SuppressLint("SetTextI18n")
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                Logger.log(logTag, "Seekbar onProgressChanged, progress = $progress")
                // When AppConfig.KEY is in the BaseTools key list and straight click is off, drags
                // are ignored here. On release a toast shows and the bar snaps back to 0.
                if (BaseTools.isInKeyList(AppConfig.KEY) && !AppConfig.straightClickEnabled) {
                    return
                }
                if (isSightEnabled) {
                    // Dragging to 12 shows *12. The mark stays until the text is rewritten by
                    // setPressGunForce or onAdjustReset.
                    rootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = "*$progress"
                } else {
                    rootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = progress.toString()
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
                        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).setProgress(0)
                        return
                    }
                    if (isSightEnabled) {
                        isSightEnabled = false
                    }
                    Logger.log(logTag, "Seekbar onStopTrackingTouch, progress = ${seekBar.progress}")
                }
            }

        }
        val aiweapon_adjust_bar = ViewIds.aiweapon_adjust_bar

        rootView.findViewById<PressGunSeekbar>(aiweapon_adjust_bar).setOnSeekBarChangeListener(adjustChange)
        // Minus goes through onAdjustDecrease, which stops at 0, and plus through
        // onAdjustIncrease, which adds 1.
        rootView.findViewById<PressGunSeekbar>(aiweapon_adjust_bar).setSubstractOnClickListener { v -> onAdjustDecrease(v) }

        rootView.findViewById<PressGunSeekbar>(aiweapon_adjust_bar).setAddOnClickListener { v -> onAdjustIncrease(v) }

        //  取消
        rootView.findViewById<TextView>(ViewIds.tv_cancle).setOnClickListener { onAdjustReset(it) }

        rootView.findViewById<TextView>(ViewIds.tv_apply).setOnClickListener { onAdjustApply(it) }

        rootView.findViewById<TextView>(ViewIds.tv_adjust_identify_position).setOnClickListener { onAdjustIdentifyClick(it) }

        // AI识别范围校准  配件名称
        aiRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                // 8 is View.GONE and 0 is View.VISIBLE, applied to the six accessory rects.
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (!isChecked) {
                        setRectsVisibility(8)
                    } else {
                        setRectsVisibility(0)
                    }
                }

            })


        // AI识别范围校准  瞄点
        aiRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).setOnCheckedChangeListener(
            object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
                    if (!isChecked) {
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.GONE
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.GONE

                    } else {
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.VISIBLE
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.VISIBLE

                    }
                }

            })
        // 注册拖拽事件
        WindowManagerHelper.setWeaponView(aiRectRootView.findViewById(ViewIds.tv_gun_rect1), 0)
        WindowManagerHelper.setWeaponView(aiRectRootView.findViewById(ViewIds.tv_gun_rect2), 1)
        TouchDragUtils.setWeaponView(aiRectRootView.findViewById(ViewIds.tv_gun_rect1), 0)
        TouchDragUtils.setWeaponView(aiRectRootView.findViewById(ViewIds.tv_gun_rect2), 1)
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_gun_rect1))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_gun_rect2))

        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_sight_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_sight1_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_sight2_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_bag_tag_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_muzzle1_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_muzzle2_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_grip1_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_grip2_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_butt1_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_butt2_rect))

        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_sight_ad_rect_tag))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_sight_ad_rect_up))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_sight_ad_rect_down))
        // 注册拖拽事件
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_left_probe_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_right_probe_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_quickSight_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_pa_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.tv_dun_rect))
        TouchDragUtils.setTouchDrag(aiRectRootView.findViewById(ViewIds.rl_identify_rect_menu))

        // 取消、保存与重置校准
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_cancel).setOnClickListener { v -> onCloseClick(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_peijian_cancel).setOnClickListener { v -> onCloseClick2(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_save).setOnClickListener { v -> onIdentifyRectSave(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_peijian_save).setOnClickListener { v -> onPeijianRectSave(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_identify_ad_peijian_reset).setOnClickListener { v -> onPeijianRectReset(v) }

        // AI识别范围校准菜单
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_peijian_ad).setOnClickListener { v -> resetAiRectViews(v) }

        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_size_ad).setOnClickListener { v -> showScaleIconSize(v) }

        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_touch_ad).setOnClickListener { v -> saveAndReset(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_scale_weapon_action).setOnClickListener { v -> sendScaleType0(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_scale_peijian_action).setOnClickListener { v -> sendScaleType1(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_scale_quicksight_action).setOnClickListener { v -> sendScaleType2(v) }
        aiRectRootView.findViewById<TextView>(ViewIds.tv_scale_exit).setOnClickListener { v -> hideScaleIconSize(v) }

        // Only user drags resize. A value below 20 is raised to 20, and that call reaches this
        // listener again with fromUser false and returns.
        val progressChange = object : SeekBar.OnSeekBarChangeListener {

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                Logger.log(
                    logTag,
                    "AI rect seekbar onProgressChanged: progress = $progress, fromUser = $fromUser"
                )
                if (!fromUser) {
                    return
                }
                // 识别框不小于 20
                if (progress < 20) {
                    seekBar.progress = 20
                    return
                }

                // 瞄点区域编辑提示显示时，缩放配件识别框
                if (aiRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_sights_rect_tips).isShown) {
                    // In the sight and accessory mode the bag tag keeps its own 100 × 168 base and
                    // the slots share rectX as base. sight2 alone uses rectY, also 90.
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect),
                        bagTagLayout,
                        progress,
                        bagTagWidth,
                        opticWidth
                    )

                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect),
                        OverlayLayouts.getTopNearSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect),
                        OverlayLayouts.getUpperNearSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect),
                        OverlayLayouts.getUpperMidSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect),
                        OverlayLayouts.getUpperFarSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect),
                        OverlayLayouts.midNearSlot,
                        progress,
                        rectY,
                        rectY
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect),
                        OverlayLayouts.getLowerNearSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect),
                        OverlayLayouts.getLowerMidSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect),
                        OverlayLayouts.getLowerFarSlot(),
                        progress,
                        rectX,
                        rectX
                    )
                    return
                }

                // In the main mode all recognition rects resize together; the three AD rects are
                // included only when sightAdEnabled.
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect),
                    gunRect1Params2,
                    progress,
                    probeSize,
                    probeSize
                )
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect),
                    gunRect2Params2,
                    progress,
                    rectSideSize,
                    rectSideSize
                )
                if (AppConfig.sightAdEnabled) {
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag),
                        sight1Params,
                        progress,
                        90,
                        90
                    )
                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up),
                        rootLayoutParams,
                        progress,
                        90,
                        90
                    )

                    WindowManagerHelper.setIdentifyRectSize(
                        aiRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down),
                        gunRect5Params,
                        progress,
                        90,
                        90
                    )
                }
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect),
                    gunRect3Params,
                    progress,
                    rectSideSize,
                    rectSideSize
                )
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect),
                    gunRect4Params,
                    progress,
                    rectSideSize,
                    rectSideSize
                )

                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect),
                    dunLayout,
                    progress,
                    probeSize,
                    probeSize
                )
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect),
                    gunRect6Params,
                    progress,
                    probeSize,
                    probeSize
                )
                // The two gun rectangles are the only ones given two different base values,
                // gunRectWidth and gunRectHeight. All the others pass one value twice.
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1),
                    gunRect1Params,
                    progress,
                    gunRectWidth,
                    gunRectHeight
                )
                WindowManagerHelper.setIdentifyRectSize(
                    aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2),
                    gunRect2Params,
                    progress,
                    gunRectWidth,
                    gunRectHeight
                )

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                Logger.log(logTag, "onStartTrackingTouch.")
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                Logger.log(logTag, "onStopTrackingTouch.")
            }
        }
        aiRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar).setOnSeekBarChangeListener(progressChange)
    }

    fun refreshAfterLayout() {
        // Posts the bar reset to the main looper, so it runs after the work already queued there.
        val resetTask = Runnable {
            resetAiWeaponSeekbar()
        }
        mainHandler.post(resetTask)
    }
    fun saveAiClickRange() {
        // Stores the range bar value only when it differs from AppConfig.aiClickRange, updating
        // AppConfig and the AIClickRange key together.
        if (AppConfig.aiClickRange != (rootView.findViewById<View>(ViewIds.sb_ai_click_range) as PressGunSeekbar).progress) {
            AppConfig.aiClickRange = (rootView.findViewById<View>(ViewIds.sb_ai_click_range) as PressGunSeekbar).progress
            settings!!.putInt("AIClickRange", AppConfig.aiClickRange)
        }
    }
    fun saveAiGunPosture() {
        // Starts from the stored JSON, so keys not written this time keep their old values. The
        // AD, probe and quick sight rects are written only while their flags are on. Both check
        // box states also go to their own keys.
        val oldPosture = settings?.getString("AIGunPosturePosition")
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
        // A bag tag still where initRectPosition put it is written as null instead of its bounds.
        if (bagTagX == curRectX && bagTagY == curRectY) {
            BaseTools.putViewRect(obj, "bagTagRect", null)
        } else {
            BaseTools.putViewRect(obj, "bagTagRect", ivStart)
        }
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
        // The same string is stored, sent to the service as message 88, and followed by a success
        // toast posted to mainHandler.
        settings!!.putString("AIGunPosturePosition", obj.toString())
        Logger.log(logTag, "Save posture position: $obj")
        val msg = mAIHandler.obtainMessage(88)
        msg.obj = obj.toString()
        mAIHandler.sendMessage(msg)
        mainHandler.post { showSaveSuccess() }
    }

    fun dismiss() {
        Logger.log(logTag, "dismiss.")
        // Removal is posted, so it runs on the main looper after the work already queued there.
        mainHandler.post { removeRootView() }
    }

    fun postShowSwitch(visible: Boolean) {
        mainHandler.post {
            // Shows or hides the status bar's straight click mark on the main looper.
            setAdLayoutVisible(visible)
        }
    }

    fun setMessageText(message: String?) {
        if (message != null) {
            // A null message leaves the bubble text unchanged.
            sightSwitchText!!.text = message
        }
    }

    fun setFloatViewVisible(visible: Boolean) {
        // Expanding shows rl_ai_root with the hide icon and removes the sight switch bubble if it
        // is up. Collapsing hides it and sets the panel width to WRAP_CONTENT, so the window
        // shrinks to what stays visible. The params are reapplied in both cases.
        if (floatDisabled) {
            return
        }
        Logger.log(logTag, "floatViewShowSwitch: visiable-> $visible")
        if (visible) {
            (rootView.findViewById<View>(ViewIds.rl_ai_root) as RelativeLayout).visibility = View.VISIBLE
            (rootView.findViewById<View>(ViewIds.iv_show_or_hide) as ImageView).setImageResource(R.mipmap.floatview_hide)
            if (isSightSwitchShown()) {
                hideSightSwitch()
            }
        } else {
            (rootView.findViewById<View>(ViewIds.rl_ai_root) as RelativeLayout).visibility = View.GONE
            (rootView.findViewById<View>(ViewIds.iv_show_or_hide) as ImageView).setImageResource(R.mipmap.floatview_show)
            menuParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        WindowManagerHelper.updateViewSafely(windowManager, rootView, menuParams)
        // Written only after a call passes the floatDisabled check.
        aiEnabledCache = visible
    }

    fun setMessageClickListener(listener: View.OnClickListener?) {
        sightSwitchText!!.setOnClickListener(listener)
    }

    fun setHintText(hint: String?) {
        if (hint == null) {
            return
        }
        // Writes the status bar's posture field; a null hint is ignored.
        postureText!!.text = hint
    }

    fun setPromptText(prompt: String?) {
        if (prompt == null) {
            return
        }
        // Writes the status bar's weapon name field; null is ignored.
        gunNameText!!.text = prompt
    }

    fun setStatusText(status: String?) {
        if (status == null) {
            return
        }
        // Writes the status bar's range field; null is ignored.
        statusRangeText!!.text = status
    }

    fun initPromptsAndDialog() {
        // Loads the stored tip flags and builds the shared tip dialog. Its close button marks only
        // the sensitivity tips, and only in memory. Its other button stores the flag for whichever
        // tip type is showing.
        sensitivity30PromptShown = settings!!.getBoolean("GameSensitivityPrompt30", false)
        sensitivityMPromptShown = settings!!.getBoolean("GameSensitivityPromptM", false)
        aiClickPromptShown = settings!!.getBoolean("AIClickPrompt", false)
        aiSightPromptShown = settings!!.getBoolean("AISightPrompt", false)
        aiPeijianPromptShown = settings!!.getBoolean("AIPeijianPrompt", false)
        aiClickTipController = FloatDialog(context)
        aiClickTipController!!.setTitleGravity(Gravity.LEFT)
        aiClickTipController!!.setNegativeButton(
            R.string.close
        ) { onPromptDismiss() }
        aiClickTipController!!.setPositiveButton(
            R.string.aigun_nolooger_prompt
        ) { onPromptNeverShow() }
    }

    fun setTitleText(text: String?) {
        if (text == null) return
        // Writes the status bar's sight field; null is ignored.
        statusSightText!!.setText(text)
    }

    fun showAfterDelay(delay: Long) {
        Logger.d(logTag, "show: delaytime = $delay")
        // Nothing is scheduled while AppConfig.showBlocked is set. Otherwise showMenuWindow runs
        // after the delay on the main looper.
        if (AppConfig.showBlocked) return
        mainHandler.postDelayed({ showMenuWindow() }, delay)
    }

    fun showSightSwitch() {
        Logger.d(logTag, "showSightSwitchBtn: Enter.")
        // Skipped when the bubble is already marked added or the panel is expanded. isPaused
        // becomes true even when sightSwitchHidden keeps the window from being added.
        if (isPaused) return
        if (isStretchedOut) return
        try {
            Logger.d(logTag, "showSightSwitchBtn: to addView.")
            if (!AppConfig.sightSwitchHidden) {
                WindowManagerHelper.addViewSafely(windowManager, sightSwitchLayout, sightSwitchParams)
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
        // This no-argument overload is separate from the private resetAiRectViews(View?) that the
        // tv_ai_peijian_ad button calls.
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale).setVisibility(View.GONE)
        aiRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale_ad).setVisibility(View.GONE)
        aiRectRootView.findViewById<TextView>(ViewIds.tv_ai_icon_size_scale_tips).setText("动态压枪调节")
        aiRectRootView.findViewById<View>(ViewIds.ll_dynamic_ad).setVisibility(View.VISIBLE)
    }

    /**
     * Lazily creates the reset-tips confirmation dialog.
     */
    fun showResetTipsDialog() {
        // Built once and reused afterwards; this method does not show it, onPeijianRectReset does.
        if (peijianRectHelper == null) {
            peijianRectHelper = FloatDialog(context).also { dialog ->
                dialog.setTitleGravity(Gravity.CENTER)
                dialog.setTitle(com.pelriren.geekgamer.global.R.string.peijie_rect_reset_tips)
                dialog.setNegativeButton(com.pelriren.geekgamer.global.R.string.cancel) { onRectDialogCancel() }
                dialog.setPositiveButton(com.pelriren.geekgamer.global.R.string.sure) { onRectDialogConfirm() }
            }
        }
    }

    /**
     * Shows the AI gun active prompt.
     */
    fun showAiGunActivePrompt() {
        Logger.d(logTag, "showWzAiGunActivePrompt: Enter.")
        // Shares overlayParams with the AI gun prompt.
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
        // Skipped when the user chose no-longer-show or AppConfig.aiGunState is not 0.
        if (aiGunPromptNoLongerShow || AppConfig.aiGunState != 0) return
        Logger.d(logTag, "showWzAiGunPrompt: Enter.")
        WindowManagerHelper.addViewSafely(windowManager, aiGunPromptView, overlayParams)
    }

    fun showAiGunStatusBar() {
        Logger.d(logTag, "showWzAiGunStatusBar: Enter.")
        if (isLocked) return
        WindowManagerHelper.addViewSafely(windowManager, statusBarLayout, statusBarParams)
        isLocked = true
    }

    fun refreshSettingsText() {
        // Rewrites both toggle labels from stored settings, so each label matches its stored value
        // after the panel opens or a page closes. devType is reloaded here too.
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
        // The AI gun prompt follows the status bar: removing the bar hides it, and adding the bar
        // offers it again, subject to showAiGunPrompt's checks.
        if (isLocked) {
            WindowManagerHelper.removeViewSafely(windowManager, statusBarLayout)
            isLocked = false
            hideAiGunPrompt()
        } else {
            WindowManagerHelper.addViewSafely(windowManager, statusBarLayout, statusBarParams)
            isLocked = true
            showAiGunPrompt()
        }
    }

    fun getDynamicAdParams(): RelativeLayout.LayoutParams {
        // Returns the bag tag's params object itself, so a caller's change shows at the tag's next
        // layout.
        return bagTagLayout
    }

    fun getContext(): Context {
        return context
    }

    fun initView() {
        Logger.d(logTag, "initView.")
        // The view reset is posted, but resetAimState's field resets run at once on the caller's
        // thread.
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
        // Returns the dun rect's params object.
        return dunLayout
    }

    fun showAiIdentifyRectPage(delay: Long) {
        Logger.e(logTag, "AIIdentifyRectPageShow: Enter.")
        // Posts the private no-argument page display after delay ms; a delay of 0 still defers it
        // to the main looper.
        mainHandler.postDelayed({ showAiIdentifyRectPage() }, delay)
    }

    fun getGameSensitivity(): Int {
        return gameSensitivity
    }

    fun getGunRect4Params(): RelativeLayout.LayoutParams {
        // Returns the left probe rect's params object.
        return gunRect4Params
    }

    fun getGunInfoProvider(): AiGunUtils {
        return mAIGunUtilInstance
    }

    fun applyPressGunProgress() {
        pressgunApply.apply(
            rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).getProgress()
        )
    }

    fun getUiHandler(): Handler {
        return mAIHandler
    }

    fun getGunRect6Params(): RelativeLayout.LayoutParams {
        // Returns the pa rect's params object.
        return gunRect6Params
    }

    fun getGunRect2Params(): RelativeLayout.LayoutParams {
        // Returns gunRect2Params2, which lays out the quick sight rect.
        return gunRect2Params2
    }

    fun isRectEnabled(): Boolean {
        // True while the rect page is shown, since it returns floatDisabled.
        return floatDisabled
    }

    fun getGunRect3Params(): RelativeLayout.LayoutParams {
        // Returns the right probe rect's params object.
        return gunRect3Params
    }

    fun isSightSwitchShown(): Boolean {
        return isPaused
    }

    fun getGunRect5Params(): RelativeLayout.LayoutParams {
        // Returns the sight AD down rect's params object.
        return gunRect5Params
    }

    fun setSight1Rect(left: Int, top: Int, width: Int, height: Int) {
        // Writes the given bounds into the object that OverlayLayouts.topNearSlot returns and
        // applies it to the sight1 rect.
        val params = OverlayLayouts.topNearSlot
        params.leftMargin = left
        params.topMargin = top
        params.height = height
        params.width = width
        var v: TextView = aiRectRootView.findViewById(ViewIds.tv_sight1_rect)
        v.setLayoutParams(params)

    }

    fun getSight1Params(): RelativeLayout.LayoutParams {
        // Returns the sight AD tag rect's params object.
        return sight1Params
    }

    fun setSight2Rect(left: Int, top: Int, width: Int, height: Int) {
        // Like setSight1Rect, with the object from OverlayLayouts.midNearSlot and the sight2 rect.
        val params = OverlayLayouts.midNearSlot
        params.leftMargin = left
        params.topMargin = top
        params.height = height
        params.width = width
        var v: TextView = aiRectRootView.findViewById(ViewIds.tv_sight2_rect)
        v.setLayoutParams(params)
    }

    fun getSight2Params(): RelativeLayout.LayoutParams {
        // Returns rootLayoutParams, which lays out the sight AD up rect.
        return rootLayoutParams
    }

    fun getGunRect1Params(): RelativeLayout.LayoutParams {
        // Returns gunRect1Params2, the sight rect's params.
        return gunRect1Params2
    }

    /**
     * Shows the AI probe sight tips once, unless the user chose not to be prompted again.
     * Returns true when the dialog was shown.
     */
    fun showAiProbePrompt(): Boolean {
        // Both the stored AIProbePrompt flag and probePromptShown must be false. A later check of
        // the probe box in the same session therefore returns false, and onProbeChecked then opens
        // the rect page directly when no leftProbeRect is saved.
        if (!settings!!.getBoolean("AIProbePrompt", false) && !probePromptShown) {
            if (leftProbeHelper == null) {
                leftProbeHelper = FloatDialog(context).also { dialog ->
                    dialog.setTitleGravity(Gravity.CENTER)
                    dialog.setTitle(com.pelriren.geekgamer.global.R.string.ai_probe_sight_tips)
                    dialog.setNegativeButton(com.pelriren.geekgamer.global.R.string.no_longer_prompt) { onProbePromptNeverShow() }
                    dialog.setPositiveButton(com.pelriren.geekgamer.global.R.string.sure) { onProbePromptGotIt() }
                }
            }
            probePromptShown = true
            leftProbeHelper!!.show()
            return true
        }

        return false
    }

    fun isAiRectShown(): Boolean {
        // False only when neither the panel's rl_ai_root nor gun rect 1 on the page is shown.
        if (!rootView.findViewById<RelativeLayout>(ViewIds.rl_ai_root).isShown
            && !aiRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1).isShown
        ) {
            return false
        }
        return true
    }

    fun hideSightSwitch() {
        Logger.d(logTag, "hideSightSwitchBtn: Enter.")
        // Removes the bubble only when isPaused says it was marked added.
        if (!isPaused) return
        WindowManagerHelper.removeViewSafely(windowManager, sightSwitchLayout)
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
        // The value goes through setPressGunForce, so it also becomes the value onAdjustReset
        // rolls back to.
        mainHandler.post { setPressGunForce(range) }
    }

    /**
     * Hides AI gun help prompt.
     */
    fun hideAiGunPrompt() {
        Logger.d(logTag, "hideWzAiGunPrompt: Enter. mAIGunPromptNoLoogerShow = $aiGunPromptNoLongerShow")
        // Does nothing while the no-longer-show flag read in initPromptViews is set.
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
        WindowManagerHelper.removeViewSafely(windowManager, statusBarLayout)
        isLocked = false
    }

    fun postAiResult(result: String) {
        // Puts the result text on the rect page through the companion's setScaleResult, on the
        // main looper.
        mainHandler.post { setScaleResult(this, result) }
    }

    /**
     * Shows the muzzle, grip and butt names of the current weapon's accessories.
     */
    fun refreshWeaponAccessoryText() {
        // Only weapon indexes 0 and 1 have slots here, and any other index leaves the texts
        // unchanged. A slot value outside a when's cases shows the none string, so a grip of 5 or
        // -1 shows none.
        val weaponId = AppConfig.curGunIndex
        if (weaponId !in 0..1) return
        val slot = mAIGunUtilInstance.attachSlots[AppConfig.curGunIndex]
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
        mainHandler.post { showWeaponName(this, weaponName) }
    }

    /**
     * Resets the aim state and posts the view reset to the main thread.
     */
    fun resetAimState() {
        // Emptying pendingText makes onAdjustApply refuse until a new weapon name arrives.
        aimIndex = 0
        aimOffsetY = 0
        aimOffsetX = 0
        pendingText = ""
        mainHandler.post { showUnknownGunName() }
    }

    private fun onNumKeyClick1(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    // Lowers the adjust bar by one step, never below zero
    private fun onAdjustDecrease(view: View?) {
        // In AI click mode without aiClickAdjustEnabled the button only toasts. Otherwise progress
        // 5 becomes 4, and 0 stays 0.
        if (AiGunUtils.isAiClickMode(AppConfig.gameMode) && !AppConfig.aiClickAdjustEnabled) {
            FloatToast.makeTextRes(context, R.string.ai_click_adjust_tips, 0).show()
            return
        }
        var progress = rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        if (!adjustChanged) {
            adjustChanged = true
        }
        var newProgress = 0
        if (--progress >= 0) {
            newProgress = progress
        }
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = newProgress
    }

    private fun onNumKeyClick2(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onAdjustIncrease(view: View?) {
        // Same gate as onAdjustDecrease. The new value is progress + 1, with no upper check in
        // this method.
        if (AiGunUtils.isAiClickMode(AppConfig.gameMode) && !AppConfig.aiClickAdjustEnabled) {
            FloatToast.makeTextRes(context, R.string.ai_click_adjust_tips, 0).show()
            return
        }
        val progress = rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        if (!adjustChanged) {
            adjustChanged = true
        }
        val newProgress = progress + 1
        rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = newProgress
    }

    private fun setRectsVisibility(visibility: Int) {
        // Applies one visibility to the six accessory rects; sight1 and sight2 follow their own
        // check box instead.
        aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect).visibility = visibility
        aiRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect).visibility = visibility
        aiRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect).visibility = visibility
        aiRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect).visibility = visibility
        aiRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect).visibility = visibility
        aiRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect).visibility = visibility
    }

    private fun onNumKeyClick3(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    // Restores unsaved values; when nothing was restored, toggles the panel instead
    private fun onAdjustReset(view: View?) {
        val text = rootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text
        var restored = false
        // A "*" in the force text is taken as the mark of an unsaved value, which is rolled back
        // to aimOffsetX.
        if (text.contains("*")) {
            rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = aimOffsetX
            rootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = aimOffsetX.toString()
            restored = true
        }
        // The range bar is rolled back only while its row is shown. For example, a stored range of
        // 10 with the bar at 14 puts the bar back to 10.
        if (rootView.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).isShown) {
            if (AppConfig.aiClickRange != rootView.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).progress) {
                rootView.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).progress = AppConfig.aiClickRange
                restored = true
            }
        }
        if (!restored) {
            rootView.findViewById<ImageView>(ViewIds.iv_show_or_hide).performClick()
        }
    }

    private fun onNumKeyClick4(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onAdjustApply(view: View?) {
        // Sends the bar's progress as arg1 of message 96, collapses the panel, toasts, and
        // refreshes the toggle labels through onApplyDone.
        if (TextUtils.isEmpty(pendingText)) {
            FloatToast.makeTextRes(context, R.string.pick_up_weapon_tips, 1).show()
            return
        }
        // AI_SEEKBAR_ADJUST_DONE
        val message = mAIHandler.obtainMessage(96)
        message.arg1 = rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        mAIHandler.sendMessage(message)
        Logger.d(
            logTag,
            "Adjust apply, target range " + rootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        )
        setFloatViewVisible(false)
        FloatToast.makeTextRes(context, R.string.apply_success, 1).show()
        if (adjustChanged) {
            adjustChanged = false
        }
        onApplyDone()
    }

    private fun onNumKeyClick5(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onNumKeyClick6(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onCloseClick(view: View?) {
        resetAiWeaponView()
    }

    // Closes the peijian rect page after putting its rects back in their slots.
    private fun onCloseClick2(view: View?) {
        resetPeijianRectPositions()
        onCloseClick(view)
    }

    // Hides the rect page and shows the current settings on the weapon panel again.
    fun resetAiWeaponView() {
        // Both steps are posted, so they run in this order on the main looper, whichever thread
        // calls.
        postHideRectView()
        mainHandler.post { refreshSettingsText() }
    }

    private fun onApplyDone() {
        refreshSettingsText()
    }

    // Selects which prompt the shared tip dialog is answering (see onPromptNeverShow).
    private fun setSelectedIndex(index: Int) {
        mPromptType = index
    }

    // A new weapon starts from an unadjusted press-gun bar.
    fun resetWeaponState() {
        mainHandler.post { resetAiWeaponSeekbar() }
    }

    private fun onNumKeyClick7(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onNumKeyClick8(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onPromptDismiss() {
        // Must only run while aiClickTipController is set; the non-null assertion throws otherwise.
        aiClickTipController!!.dismiss()
        // Only the sensitivity tip, type 0, is marked as seen, and only in memory. The other tips
        // can show again on their next change.
        if (mPromptType == 0) {
            if (sensitivityMode == 0) {
                sensitivity30PromptShown = true
            } else {
                sensitivityMPromptShown = true
            }
        }
        // Reopens the panel that the tip's caller collapsed.
        setFloatViewVisible(true)
    }

    private fun onNumKeyClick9(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    // Same as onPromptDismiss, but also remembers that the prompt must not be shown again
    private fun onPromptNeverShow() {
        aiClickTipController!!.dismiss()
        // Types 0 to 3 each persist their own settings key; type 0 picks its key by
        // sensitivityMode, and any other type is only dismissed.
        when (mPromptType) {
            0 -> if (sensitivityMode == 0) {
                sensitivity30PromptShown = true
                settings!!.putBoolean("GameSensitivityPrompt30", true)
            } else {
                sensitivityMPromptShown = true
                settings!!.putBoolean("GameSensitivityPromptM", true)
            }
            1 -> {
                aiClickPromptShown = true
                settings!!.putBoolean("AIClickPrompt", aiClickPromptShown)
            }
            2 -> {
                aiSightPromptShown = true
                settings!!.putBoolean("AISightPrompt", aiSightPromptShown)
            }
            3 -> {
                aiPeijianPromptShown = true
                settings!!.putBoolean("AIPeijianPrompt", aiPeijianPromptShown)
            }
        }
        // Reopens the panel that the tip's caller collapsed, as onPromptDismiss does.
        setFloatViewVisible(true)
    }

    private fun showMenuWindow() {
        // Refreshes the labels, sets the listeners again, adds the panel window and then collapses
        // it. The collapse does nothing while the rect page is up.
        refreshSettingsText()
        setupListeners()
        WindowManagerHelper.addViewSafely(windowManager, rootView, menuParams)
        aiGunStarted = true
        setFloatViewVisible(false)
    }

    private fun onNumDeleteClick(view: View?) {
        Logger.d(logTag, "Num del clicked.")
        deleteLastChar()
    }

    private fun initWindowParams() {
        // Must run first in init, since every window method uses windowManager, and menuParams is
        // lateinit.
        windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        menuParams = OverlayLayouts.getSidePanelParams()
        rectLayoutParams = OverlayLayouts.getFullScreenParams()
    }

    private fun onRectDialogCancel() {
        peijianRectHelper!!.dismiss()
    }

    private fun onRectDialogConfirm() {
        peijianRectHelper!!.dismiss()
        // Both boxes are cleared before saveAiGunPosture so the saved state has them off.
        aiRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked = false
        aiRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked = false
        saveAiGunPosture()
        // Reopens the panel once the save with both boxes off is done.
        setFloatViewVisible(true)
    }
    companion object {
        /** 写入 scale 校准结果 */
        fun setScaleResult(overlay: AiGunOverlay, result: String) {
            // Static helper given the overlay; postAiResult calls it on the main looper.
            overlay.aiRectRootView!!
                .findViewById<TextView>(ViewIds.tv_scale_result).text = result
        }

        /** 获取 aimRect 根视图 */
        fun getAiRectRootView(overlay: AiGunOverlay): View? {
            return overlay.aiRectRootView
        }
    

        private fun onSensitivityClick(overlay: AiGunOverlay, v: View) {
            // Ignored while the tip dialog is up. The label toggles between the 30 and M texts by
            // comparing the current text. The new mode is stored either way, and the tip shows
            // only while that mode's flag is false. For example, going from 30 to M with
            // sensitivityMPromptShown false gives mode 1, shows the M tip, collapses the panel and
            // stores GameSensitivity 1.
            Logger.log(overlay.logTag, "Cur sensitivity " + (overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text)
            if (overlay.aiClickTipController != null && overlay.aiClickTipController!!.isShowing) {
                return
            }
            overlay.gunRangeFlag = 0
            var promptText = 0
            if (((overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text
                    == overlay.context.getString(R.string.aigun_sensitivity_30))
            ) {
                (overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text = overlay.context.getString(R.string.aigun_sensitivity_m)
                overlay.sensitivityMode = 1
                promptText = if (!overlay.sensitivityMPromptShown) R.string.game_sensitivity_prompt_m else promptText
            } else {
                (overlay.rootView.findViewById<View>(ViewIds.tv_game_sensitivity) as TextView).text = overlay.context.getString(R.string.aigun_sensitivity_30)
                overlay.sensitivityMode = 0
                promptText =
                    if (!overlay.sensitivity30PromptShown) R.string.game_sensitivity_prompt_30 else promptText
            }
            if (promptText != 0) {
                overlay.setSelectedIndex(0)
                overlay.aiClickTipController!!.setTitle(promptText)
                overlay.aiClickTipController!!.show()
                overlay.setFloatViewVisible(false)
            }
            overlay.settings!!.putInt("GameSensitivity", overlay.sensitivityMode)
        }

        private fun onDevTypeClick(overlay: AiGunOverlay, v: View) {
            Logger.log(overlay.logTag, "Cur Droid dev type " + (overlay.rootView.findViewById<View>(ViewIds.tv_dev_phone_pad) as TextView).text)
            // Flips devType between 0 (phone label) and 1 (pad label), updates the label and
            // stores DroidDevType.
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
            // pendingText gets the raw name, so an empty name also makes onAdjustApply refuse.
            overlay.pendingText = weapon
            if (weapon == "") {
                (overlay.rootView.findViewById<View>(ViewIds.tv_recognition_gun_content) as TextView).text = overlay.context.getString(R.string.unknown)
            } else {
                (overlay.rootView.findViewById<View>(ViewIds.tv_recognition_gun_content) as TextView).text = weapon
            }
        }

        private fun onResetClick(overlay: AiGunOverlay, v: View) {
            // Hides the rect page and refreshes the toggle labels, through resetAiWeaponView.
            overlay.resetAiWeaponView()
        }

    
    }
}

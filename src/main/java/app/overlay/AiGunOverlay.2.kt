package app.overlay

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.view.View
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
import c3.Logger
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar
import app.gun.AiGunUtils
import app.gun.BaseTools
import config.AppConfig
import config.SettingsStore
import model.DynamicIntensity
import com.pelriren.geekgamer.global.R.id as ViewIds
import overlay.OverlayLayouts
import overlay.WindowManagerHelper

class AiGunOverlay(private val context: Context, private var aiHandler: Handler) {
    private var aiEnabledCache = false
    private var devType = 0
    private var displayMode = 0
    private var adjustChanged = false
    private var adjustTips: TextView? = null
    private var adLayout: LinearLayout? = null
    private var rectLayoutParams: WindowManager.LayoutParams? = null
    private lateinit var mRootView: View
    private lateinit var mAIRectRootView: View
    private lateinit var mWm: WindowManager
    private var mVisiable = false
    private var gunRangeFlag = 0
    private var rFlag = 0
    private var lastClickTime = 0L
    private var recognizer: AiGunUtils? = null
    private var logTag: String? = null
    private var currentMode = 0
    private var configName: String? = null
    private var scaleFactor = 0.0
    private var settings: SettingsStore? = null
    private var aiGunStarted = false

    /**
     * Hides every per-rect view and shows the bag tag, the sight tips and the peijian panel.
     */
    private fun resetAiRectViews(view: View?) {
        mAIRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_identify_rect_tips).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect1).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_gun_rect2).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dun_rect).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_pa_rect).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_rect).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_quickSight_rect).visibility = View.GONE
        mAIRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_tag).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_up).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight_ad_rect_down).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_left_probe_rect).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_right_probe_rect).visibility = View.GONE
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_bag_tag_rect).visibility = View.VISIBLE
        mAIRectRootView.findViewById<LinearLayout>(ViewIds.tv_ai_sights_rect_tips).visibility = View.VISIBLE
        mAIRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_identify_ad_peijian).visibility = View.VISIBLE
        // The two sight rects are shown only while their checkbox is checked. They are never
        // hidden here.
        if (mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked) {
            mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight1_rect).visibility = View.VISIBLE
            mAIRectRootView.findViewById<TextView>(ViewIds.tv_sight2_rect).visibility = View.VISIBLE
        }
        if (mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked) {
            setRectVisibility(0)
        }
        val params = OverlayLayouts.getGunRectAdParams()
        // Maps the ad rect width onto the seekbar at 50/90 with integer division. For example, a
        // width of 90 gives 50, 180 gives 100, and 10 gives 5.
        mAIRectRootView.findViewById<SeekBar>(ViewIds.identify_gun_rect_ad_seekbar).progress = params.width * 50 / 90
    }

    private fun showScaleIconSize(view: View?) {
        // This swaps the rect root for the icon-size panel. hideScaleIconSize swaps them back.
        mAIRectRootView.findViewById<RelativeLayout>(ViewIds.rl_identify_rect_root).visibility = View.GONE
        mAIRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale).visibility = View.VISIBLE
    }

    private fun resetAiWeaponSeekbar() {
        mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).setProgress(0)
    }

    private fun saveAndReset(view: View?) {
        val manager = AiTouchManager.getInstance(context, aiHandler)
        // The weapon view is reset before the touch manager is shown.
        resetAiWeaponView()
        manager.show()
    }

    private fun sendScaleType0(view: View?) {
        // The 4-second window is shared by all three scale actions through one lastClickTime, so
        // any accepted tap blocks the other types too. Rejected taps leave the timestamp alone, so
        // tapping again does not extend the wait.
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
        // The array is created only once and always has five slots. Each slot gets a fresh
        // DynamicIntensity, so no old values are carried over.
        if (AppConfig.dynamicIntensities == null) {
            AppConfig.dynamicIntensities = arrayOfNulls<DynamicIntensity>(5)
        }
        AppConfig.dynamicIntensities[0] = DynamicIntensity()
        // toInt() throws on empty or non-numeric text. Slots filled before the failing field keep
        // their new values, and the later slots keep their old ones.
        AppConfig.dynamicIntensities[0].threshold = mAIRectRootView.findViewById<EditText>(ViewIds.edt_time1).text.toString().toInt()
        AppConfig.dynamicIntensities[0].intensity = mAIRectRootView.findViewById<EditText>(ViewIds.edt_range1).text.toString().toInt()
        AppConfig.dynamicIntensities[1] = DynamicIntensity()
        AppConfig.dynamicIntensities[1].threshold = mAIRectRootView.findViewById<EditText>(ViewIds.edt_time2).text.toString().toInt()
        AppConfig.dynamicIntensities[1].intensity = mAIRectRootView.findViewById<EditText>(ViewIds.edt_range2).text.toString().toInt()
        AppConfig.dynamicIntensities[2] = DynamicIntensity()
        AppConfig.dynamicIntensities[2].threshold = mAIRectRootView.findViewById<EditText>(ViewIds.edt_time3).text.toString().toInt()
        AppConfig.dynamicIntensities[2].intensity = mAIRectRootView.findViewById<EditText>(ViewIds.edt_range3).text.toString().toInt()
        AppConfig.dynamicIntensities[3] = DynamicIntensity()
        AppConfig.dynamicIntensities[3].threshold = mAIRectRootView.findViewById<EditText>(ViewIds.edt_time4).text.toString().toInt()
        AppConfig.dynamicIntensities[3].intensity = mAIRectRootView.findViewById<EditText>(ViewIds.edt_range4).text.toString().toInt()
        AppConfig.dynamicIntensities[4] = DynamicIntensity()
        AppConfig.dynamicIntensities[4].threshold = mAIRectRootView.findViewById<EditText>(ViewIds.edt_time5).text.toString().toInt()
        AppConfig.dynamicIntensities[4].intensity = mAIRectRootView.findViewById<EditText>(ViewIds.edt_range5).text.toString().toInt()
    }

    private fun deleteLastChar() {
        val focusedEditText = getFocusedEditText()
        if (focusedEditText != null) {
            Logger.debug(logTag, "delEvent: has EditView focused.")
            val current = focusedEditText.text.toString()
            // Empty text is left as it is. Otherwise one trailing character is removed.
            if (current.isNotEmpty()) {
                val next = current.substring(0, current.length - 1)
                focusedEditText.setText(next)
                // Puts the caret back at the end of the shortened text.
                focusedEditText.setSelection(next.length)
            }
        }
    }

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
        // A duration of 1 is Toast.LENGTH_LONG. The application context keeps the toast
        // independent of this overlay.
        Toast.makeText(context.applicationContext, context.getString(R.string.save_success), 1).show()
    }

    private fun removeRootView() {
        WindowManagerHelper.removeViewSafely(mWm, mRootView)
        // The flag is cleared after the root view is taken out of the window manager.
        aiGunStarted = false
    }

    /**
     * The preference is stored first, whatever path follows.
     */
    private fun onProbeChecked(button: CompoundButton, isChecked: Boolean) {
        Logger.debug(logTag, "Probe checked, isChecked = $isChecked")
        settings?.putBoolean("AiProbeSightEnable", isChecked)
        // Unchecking clears the flag at once without any prompt.
        if (!isChecked) {
            AppConfig.probeSightEnabled = isChecked
            return
        }
        // If the flag is already enabled, the prompt flow is skipped.
        if (AppConfig.probeSightEnabled) {
            AppConfig.probeSightEnabled = isChecked
            return
        }
        // With a stored left probe rect, the float view hides only when the prompt is shown.
        // Without one, it always hides, and the identify-rect page opens when no prompt is shown.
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
        // The flag is set last, so it is still false while the prompt and page logic run.
        AppConfig.probeSightEnabled = isChecked
    }

    private fun setupDynamicAdNumKeys() {
        // Only key 0 goes through onAdNumClick to onDigitalKeyClicked. Each other key has its own
        // handler.
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_0).setOnClickListener { onAdNumClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_1).setOnClickListener { onRangeTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_2).setOnClickListener { onForceTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_3).setOnClickListener { onSightTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_4).setOnClickListener { onApplyTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_5).setOnClickListener { onPeijianTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_6).setOnClickListener { onCheckTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_7).setOnClickListener { onHideTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_8).setOnClickListener { onTipTextClick(it) }
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_dynamic_ad_num_9).setOnClickListener { onTitleTextClick(it) }
        mAIRectRootView.findViewById<ImageView>(ViewIds.iv_dynamic_ad_num_del).setOnClickListener { onDeleteNumClick(it) }
    }

    private fun hideScaleIconSize(view: View?) {
        // Inputs are read only while the dynamic AD panel is on screen, before this method hides
        // it.
        if (mAIRectRootView.findViewById<View>(ViewIds.ll_dynamic_ad).isShown) {
            readTimeRangeInputs()
        }
        mAIRectRootView.findViewById<RelativeLayout>(ViewIds.rl_identify_rect_root).visibility = View.VISIBLE
        mAIRectRootView.findViewById<LinearLayout>(ViewIds.ll_ai_icon_size_scale).visibility = View.GONE
        resetAiWeaponView()
    }

    private fun setAdLayoutVisible(visible: Boolean) {
        // adLayout must be assigned before this call, or the !! throws.
        adLayout!!.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun onAdNumClick(view: View?) {
        onDigitalKeyClicked(view as TextView)
    }

    private fun onShowOrHideClick(view: View?) {
        Logger.debug(logTag, "ShowOrHide clicked. mVisiable = $mVisiable")
        // Flips the stored state first, so the float view follows the new value.
        mVisiable = !mVisiable
        setFloatViewVisible(mVisiable)
        if (!mVisiable) {
            // Message 97 is sent only when the view becomes hidden.
            aiHandler.sendEmptyMessage(97)
        }
    }
}

package app.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import c3.Logger

import com.pelriren.geekgamer.Interface.IPressGunApply
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar

import app.gun.AiGunUtils
import app.gun.BaseTools

import config.AppConfig
import config.SettingsStore

import com.pelriren.geekgamer.global.R.id as ViewIds

import overlay.OverlayLayouts
import overlay.WindowManagerHelper

class AiGunOverlay(
    private val context: Context,
    private val pressGunApply: IPressGunApply,
    private val gunRect2Params: RelativeLayout.LayoutParams
) {
    private var mPromptDialog: PromptDialog? = null
    private var mRectDialog: PromptDialog? = null
    private var mTipsDialog: PromptDialog? = null
    private var mSensitivityMode: Int = 0
    private var mAdjustChanged: Boolean = false
    private var mInputView: TextView? = null
    private lateinit var MenuParams: WindowManager.LayoutParams
    private var mKeyboardLayout: LinearLayout? = null
    private lateinit var mRectParams: WindowManager.LayoutParams
    private lateinit var mRootView: View
    private lateinit var mAIRectRootView: View
    private lateinit var mWm: WindowManager
    private var mGunIndex: Int = 0
    private var mEditing: Boolean = false
    private var mSensitivity30PromptShown: Boolean = false
    private var mSensitivityMPromptShown: Boolean = false
    private var mPromptType: Int = 0
    private var mDefaultForce: Int = 0
    private var mAIClickPromptShown: Boolean = false
    private var mAISightPromptShown: Boolean = false
    private var mAIPeijianPromptShown: Boolean = false
    /**
     * Bound to the main looper so AI messages are handled on the UI thread.
     */
    private var mAIHandler: Handler = Handler(Looper.getMainLooper())
    private var mBaseTools: BaseTools? = null
    private var TAG: String = AiGunOverlay::class.java.simpleName
    private var mSelectedLevel: Int = 0
    private var mWeaponName: String? = null
    private var mRectSize: Int = 0
    private var mSettings: SettingsStore? = null
    private var mMenuShown: Boolean = false

    /**
     * Each number key handler casts to TextView, so binding one to another view type throws
     * ClassCastException.
     */
    private fun onNumKeyClick1(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    // Lowers the adjust bar by one step, never below zero
    private fun onAdjustDecrease(view: View?) {
        // In AI click mode with adjusting disabled, both step buttons only show a tip and leave
        // the bar unchanged.
        if (AiGunUtils.isAiClickMode(AppConfig.gameMode) && !AppConfig.aiClickAdjustEnabled) {
            FloatToast.makeText(context, R.string.ai_click_adjust_tips, 0).show()
            return
        }
        var progress = mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        // Marks the adjust value as unapplied until onAdjustApply clears it.
        if (!mAdjustChanged) {
            mAdjustChanged = true
        }
        var newProgress = 0
        // Pre-decrement: at 0 the value becomes -1, fails the test, and the bar stays at 0; at 5
        // it becomes 4.
        if (--progress >= 0) {
            newProgress = progress
        }
        mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = newProgress
    }

    private fun onNumKeyClick2(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    private fun onAdjustIncrease(view: View?) {
        if (AiGunUtils.isAiClickMode(AppConfig.gameMode) && !AppConfig.aiClickAdjustEnabled) {
            FloatToast.makeText(context, R.string.ai_click_adjust_tips, 0).show()
            return
        }
        val progress = mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        if (!mAdjustChanged) {
            mAdjustChanged = true
        }
        val newProgress = progress + 1
        mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = newProgress
    }

    private fun setRectsVisibility(visibility: Int) {
        // Both sets of muzzle, grip and butt labels are always shown or hidden together.
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle1_rect).visibility = visibility
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip1_rect).visibility = visibility
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt1_rect).visibility = visibility
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_muzzle2_rect).visibility = visibility
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_grip2_rect).visibility = visibility
        mAIRectRootView.findViewById<TextView>(ViewIds.tv_butt2_rect).visibility = visibility
    }

    private fun onNumKeyClick3(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    // Restores unsaved values; when nothing was restored, toggles the panel instead
    private fun onAdjustReset(view: View?) {
        val text = mRootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text
        var restored = false
        // A "*" in the force text is taken as the mark of an unsaved value, which is rolled back
        // to mDefaultForce.
        if (text.contains("*")) {
            mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress = mDefaultForce
            mRootView.findViewById<TextView>(ViewIds.tv_pressgun_force).text = mDefaultForce.toString()
            restored = true
        }
        // The click-range bar is only compared and restored while its panel is on screen.
        if (mRootView.findViewById<LinearLayout>(ViewIds.ll_ai_click_ad_view).isShown) {
            if (AppConfig.aiClickRange != mRootView.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).progress) {
                mRootView.findViewById<PressGunSeekbar>(ViewIds.sb_ai_click_range).progress = AppConfig.aiClickRange
                restored = true
            }
        }
        if (!restored) {
            // Goes through performClick so the icon's own listener does the toggling.
            mRootView.findViewById<ImageView>(ViewIds.iv_show_or_hide).performClick()
        }
    }

    private fun onNumKeyClick4(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    private fun onAdjustApply(view: View?) {
        // Applying without a picked-up weapon only shows a tip and sends nothing.
        if (TextUtils.isEmpty(mWeaponName)) {
            FloatToast.makeText(context, R.string.pick_up_weapon_tips, 1).show()
            return
        }
        // AI_SEEKBAR_ADJUST_DONE
        val message = mAIHandler.obtainMessage(96)
        // arg1 carries the bar progress; the handler runs on the main looper, so the message is
        // handled after this method returns.
        message.arg1 = mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        mAIHandler.sendMessage(message)
        Logger.d(
            TAG,
            "Adjust apply, target range " + mRootView.findViewById<PressGunSeekbar>(ViewIds.aiweapon_adjust_bar).progress
        )
        updateMenuState(false)
        FloatToast.makeText(context, R.string.apply_success, 1).show()
        if (mAdjustChanged) {
            mAdjustChanged = false
        }
        onApplyDone()
    }

    private fun onNumKeyClick5(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    private fun onAdjustIdentifyPosition(view: View?) {
        Logger.d(TAG, "Now to adjust identify position")
        updateMenuState(false)
        showIdentifyRect(0L)
    }

    private fun onNumKeyClick6(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    private fun onCloseClick(view: View?) {
        dismissMenu()
    }

    private fun onNumKeyClick7(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    private fun onNumKeyClick8(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    private fun onPromptDismiss() {
        // Must only run while mPromptDialog is set; the non-null assertion throws otherwise.
        mPromptDialog!!.dismiss()
        // Only the sensitivity prompt is marked as shown for this session, and nothing is written
        // to settings.
        if (mPromptType == 0) {
            if (mSensitivityMode == 0) {
                mSensitivity30PromptShown = true
            } else {
                mSensitivityMPromptShown = true
            }
        }
        updateMenuState(true)
    }

    private fun onNumKeyClick9(view: View?) {
        onNumKeyClicked(view as TextView)
    }

    // Same as onPromptDismiss, but also remembers that the prompt must not be shown again
    private fun onPromptNeverShow() {
        mPromptDialog!!.dismiss()
        // Types 0 to 3 each persist their own settings key; type 0 picks its key by
        // mSensitivityMode, and any other type is only dismissed.
        when (mPromptType) {
            0 -> if (mSensitivityMode == 0) {
                mSensitivity30PromptShown = true
                mSettings!!.putBoolean("GameSensitivityPrompt30", true)
            } else {
                mSensitivityMPromptShown = true
                mSettings!!.putBoolean("GameSensitivityPromptM", true)
            }
            1 -> {
                mAIClickPromptShown = true
                mSettings!!.putBoolean("AIClickPrompt", mAIClickPromptShown)
            }
            2 -> {
                mAISightPromptShown = true
                mSettings!!.putBoolean("AISightPrompt", mAISightPromptShown)
            }
            3 -> {
                mAIPeijianPromptShown = true
                mSettings!!.putBoolean("AIPeijianPrompt", mAIPeijianPromptShown)
            }
        }
        updateMenuState(true)
    }

    private fun showMenuWindow() {
        // Views are refreshed and listeners bound before the window is added, so the first frame
        // shows current values.
        refreshViews()
        initListeners()
        WindowManagerHelper.addView(mWm, mRootView, MenuParams)
        mMenuShown = true
        updateMenuState(false)
    }

    private fun onNumDeleteClick(view: View?) {
        Logger.d(TAG, "Num del clicked.")
        deleteLastNum()
    }

    private fun initWindowParams() {
        // Must run before showMenuWindow or any dialog handler, because reading an unset lateinit
        // property throws.
        mWm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        MenuParams = OverlayLayouts.getAIWeaponFViewLParams()
        mRectParams = OverlayLayouts.getAIIdentifyRectLParam()
    }

    private fun onRectDialogCancel() {
        mRectDialog!!.dismiss()
    }

    private fun onRectDialogConfirm() {
        mRectDialog!!.dismiss()
        // Both boxes are cleared before saveRectState so the saved state has them off.
        mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_peijian_rect).isChecked = false
        mAIRectRootView.findViewById<CheckBox>(ViewIds.cb_sight_rect).isChecked = false
        saveRectState()
        showMenuView()
    }
}

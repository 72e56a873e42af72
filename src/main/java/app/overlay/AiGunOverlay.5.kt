package app.overlay

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.TextView
import c3.Logger
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.widget.PressGunSeekbar
import app.gun.BaseTools
import config.SettingsStore
import config.AimConfig
import config.AppConfig
import com.pelriren.geekgamer.global.R.id as ViewIds

/**
 * settings is lateinit and rootView/aiRectRootView are nullable. All three must be assigned before
 * initData runs, or it throws.
 */
class AiGunOverlay(private val context: Context) {

    private var initialized = false

    private var rootView: View? = null

    private var aiRectRootView: View? = null

    private var peijianLayout: LinearLayout? = null

    private lateinit var settings: SettingsStore

    private var sightSwitchParams: WindowManager.LayoutParams ? = null
    private var peijianSwitchParams: WindowManager.LayoutParams ? = null

    private var gameSensitivity: Int = 0

    private var pendingText: String = ""

    //日志TAG
    private val logTag = "AIGunOverlay"
    /**
     * 初始化数据，恢复控件状态
     */
    @SuppressLint("UseCompatLoadingForDrawables")
    private fun initData() {
        Logger.debug(logTag, "initData: Enter.")

       //游戏灵敏度
        gameSensitivity = settings.getInt("GameSensitivity", 1)
        // Only 0 selects the 30 label. Any other value, including the default 1 when the key is
        // unset, shows the other label.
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
            // Safe call: if the accessory layout is not yet set, its visibility is left as is.
            peijianLayout?.visibility = View.VISIBLE
        }else{
            peijianLayout?.visibility = View.GONE
        }

        //AI点击范围
        if (BaseTools.isInWhiteList(AppConfig.curGamePkgName)) {
            Logger.debug(logTag, "initData: AI Click range ${AppConfig.aiClickRange}")
            rootView!!.findViewById<LinearLayout>(ViewIds.ll_ai_click_view).visibility = View.VISIBLE
            rootView!!.findViewById<CheckBox>(ViewIds.cb_ai_click).isChecked = AimConfig.aiClickEnabled
            // Stored click range is expected within 0..33. The range is set before the progress is
            // assigned.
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

        // Set only after every view is restored. If any !! above throws, this stays false.
        initialized = true
        Logger.debug(logTag, "initData: Exit.")
    }

    companion object {
        /** 写入 scale 校准结果 */
        fun setScaleResult(overlay: AiGunOverlay, result: String) {
            // Throws NullPointerException if the rect view has not been created yet.
            overlay.aiRectRootView!!
                .findViewById<TextView>(ViewIds.tv_scale_result).text = result
        }

        /** 获取 aimRect 根视图 */
        fun getAiRectRootView(overlay: AiGunOverlay): View? {
            // Null until the rect view is created.
            return overlay.aiRectRootView
        }
    }

}

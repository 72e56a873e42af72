/*
 * Runs the firmware update screen: it shows the current and newest firmware version with change
 * notes and offers to upgrade now, open a trial version screen or browse a history of releases.
 * onCreate builds two dialogs (a GPS prompt and a bottom sheet for history), creates an
 * OtaUpdater, registers a broadcast receiver, then fills the views in initData and wires listeners
 * in initEvent. Version data comes from the shared OtaDownloader.otaList, while the history sheet
 * is filled from a separate fetchOtaList call. Upgrades run on plain background threads through
 * OtaUpdater.startUpgrade. For models whose name starts with ZN or ZJ, the GPS prompt is shown
 * instead while the GPS provider is off.
 */
package com.pelriren.geekgamer.activity

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import c3.Logger
import c3.ReceiverRegistrar

import com.pelriren.geekgamer.Interface.IOtaListStatus
import com.pelriren.geekgamer.Interface.IOtaUdate
import com.pelriren.geekgamer.adapter.OtaHistory_VersionAdapter
import com.pelriren.geekgamer.bean.OTAListBean
import com.pelriren.geekgamer.global.R

import app.gun.BaseTools
import app.gun.OtaDownloader
import app.gun.OtaUpdater

import com.pelriren.geekgamer.global.R.id as ViewIds

import config.AppConfig
import x2.DeviceInfo

class OTAUpdateActivity : BaseActivity() {

    /**
     * Created in onCreate before initData, which may call checkOldMcu on it, and stopped in
     * onDestroy.
     */
    var mOtaUtil: OtaUpdater? = null
    /**
     * Bottom sheet that hosts mLlHistoryView; shown after a successful history fetch and dismissed
     * by its back icon or once upgradeAction has updated the screen.
     */
    var mHistoryDlg: AlertDialog? = null
    val TAG = "OTAUpdateActivity"

    /**
     * GPS prompt dialog; its content view is set to mOpenGpsView only after each show call.
     */
    private var mAlertDialog: AlertDialog? = null
    private var mOpenGpsView: View? = null
    private var mLocationManager: LocationManager? = null
    /**
     * Inflated in onCreate before initData runs, because initData reads its RecyclerView when no
     * version list is loaded.
     */
    var mLlHistoryView: LinearLayout? = null

    /**
     * 初始化无法跳转GPS设置的对话框
     */
    private fun initAlterDialog(){
        // Dims what lies behind the dialog to 0.2 and makes it non-cancelable, so only the refuse
        // and allow buttons in mOpenGpsView close it.
        mAlertDialog=AlertDialog.Builder(this,R.style.MyDialog).create()
        val mWindow=mAlertDialog!!.window
        val wlParams=mWindow!!.attributes
        wlParams.dimAmount=0.2f
        mAlertDialog!!.window!!.attributes=wlParams
        mAlertDialog!!.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        mAlertDialog!!.setCancelable(false)
    }
    /**
     * 初始化开启gps需要使用的View.
     */
    private fun initOpenGpsView(){
        mOpenGpsView=View.inflate(this,R.layout.open_gps_dialog,null)
    }
    @SuppressLint("SetTextI18n")
    private fun initData(){
        // Errors from the old MCU check are only logged, so the rest of the screen is still
        // filled.
        if(AppConfig.CheckOldMcu){
            try {
                mOtaUtil!!.checkOldMcu()
            }
            catch (e: java.lang.Exception){
                Logger.error(TAG, "checkOldMcu exception, msg-> ${e.message}")
                e.printStackTrace()
            }
        }

        // With no list loaded, all three fields are blanked and any history entries from an
        // earlier fetch are cleared.
        if(OtaDownloader.otaList != null){
            findViewById<TextView>(ViewIds.tv_current_version).text = AppConfig.firmwareVersion
            if (OtaDownloader.otaList!!.version_list.size > 0) {
                // The first entry of version_list is shown as the newest version; with an empty
                // list the field keeps its previous text.
                findViewById<TextView>(ViewIds.tv_new_version).text = "" + OtaDownloader.otaList!!.version_list.get(0)
            }

            val language: String = DeviceInfo.getLanguage()
            val country: String = DeviceInfo.getCountry()

            // Notes fall back to the no_firmware string, become the English journal of the first
            // ota_list entry, and switch to the Chinese journal only when the language is zh and
            // the country is CN; for example zh with TW keeps the English text.
            var update_content: String = getString(R.string.no_firmware)
            if (OtaDownloader.otaList!!.ota_list.size > 0) {
                update_content = OtaDownloader.otaList!!.ota_list.get(0).journal_en
            }

            if (TextUtils.equals(language, "zh") && TextUtils.equals(country, "CN") && OtaDownloader.otaList!!.ota_list.size > 0) {
                update_content = OtaDownloader.otaList!!.ota_list.get(0).journal_cn
            }

            findViewById<TextView>(ViewIds.tv_update_content).text = update_content
        }
        else{
            findViewById<TextView>(ViewIds.tv_current_version).text = ""
            findViewById<TextView>(ViewIds.tv_new_version).text = ""
            findViewById<TextView>(ViewIds.tv_update_content).text = ""

            val rv: RecyclerView = mLlHistoryView!!.findViewById<RecyclerView>(ViewIds.history_version_recyclerview)
            if(rv.adapter != null){
                // Only reached when an adapter was set by an earlier successful history fetch.
                val adapter: OtaHistory_VersionAdapter = mLlHistoryView!!.findViewById<RecyclerView>(ViewIds.history_version_recyclerview).adapter as OtaHistory_VersionAdapter
                adapter.clear()
            }

        }
    }
    /**
     * 初始化一些监听
     */
    private fun initEvent(){
        // Kept so the anonymous callbacks below can reach the activity's members.
        val activity = this@OTAUpdateActivity

        /**
         * “无法跳转GPS设置”对话框的 拒绝 按钮被点击的监听
         */
        mOpenGpsView!!.findViewById<TextView>(ViewIds.tv_refuse).setOnClickListener{
            mAlertDialog!!.dismiss()
        }

        /**
         * “无法跳转GPS设置”对话框的 允许 按钮被点击的监听
         */
        mOpenGpsView!!.findViewById<TextView>(ViewIds.tv_allow).setOnClickListener{
            mAlertDialog!!.dismiss()
            // 跳转到 GPS设置 界面
            val intent=Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }

        /**
         * 尝鲜版按钮 的 点击监听
         */
        findViewById<TextView>(ViewIds.tv_showTrialVersion).setOnClickListener{
            // An empty model name makes the button do nothing.
            if(TextUtils.isEmpty(AppConfig.modelName)){
                return@setOnClickListener
            }
            if(AppConfig.modelName.equals("")){
                return@setOnClickListener
            }
            activity.jumpTrialVerActivity()
        }
        /**
         * 查看历史版本 的 点击监听
         */
        findViewById<TextView>(ViewIds.tv_view_historyVersion).setOnClickListener{
            // Without a model name no history request is made.
            if(TextUtils.isEmpty(AppConfig.modelName)){
                return@setOnClickListener
            }
            if(AppConfig.modelName.equals("")){
                return@setOnClickListener
            }

            val otaPath:String=BaseTools.getOtaChannel(activity)
            val modelName:String=AppConfig.modelName
            Logger.info(TAG, "Now to download rls list. otaPath-> $otaPath, modelName-> $modelName")
            // The failure callback posts its toast to the main looper, since it may run off the UI
            // thread.
            OtaDownloader.fetchOtaList(otaPath, modelName, object : IOtaListStatus {
                override fun downloadFailed(e: Throwable) {
                    Handler(Looper.getMainLooper()).post {
                        Toast.makeText(activity.applicationContext, "下载版本信息失败", Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                @SuppressLint("WrongConstant")
                override fun downloadSuccess(bean: OTAListBean) {
                    activity.runOnUiThread(Runnable {
                        // Skips the views and the dialog once the screen is finishing or
                        // destroyed, because the fetch can finish after the user has left.
                        if (activity.isFinishing || activity.isDestroyed) return@Runnable

                        val llm = LinearLayoutManager(activity)
                        llm.orientation = LinearLayoutManager.VERTICAL
                        mLlHistoryView!!.findViewById<RecyclerView>(ViewIds.history_version_recyclerview).layoutManager =
                            llm
                        // A new adapter is built from the fetched bean on each success; choosing
                        // an entry in it leads to upgradeAction with that entry.
                        mLlHistoryView!!.findViewById<RecyclerView>(ViewIds.history_version_recyclerview).adapter =
                            OtaHistory_VersionAdapter(activity, bean, object : IOtaUdate {
                                override fun update(bean: OTAListBean.OtaBean?) {
                                    activity.upgradeAction(bean)
                                }
                            })
                        mHistoryDlg!!.show()
                    })// end runOnUiThread

                }
            })// end fetchVersionList


        }

        val iv_back = mLlHistoryView!!.findViewById<ImageView>(ViewIds.iv_back)
        iv_back.setOnClickListener { v: View? -> mHistoryDlg!!.dismiss() }

        findViewById<Button>(ViewIds.bt_now_update).setOnClickListener {
            val modelName:String=AppConfig.modelName
            // Models whose name starts with ZN or ZJ need the GPS provider enabled before an upgrade
            // may start. Otherwise the prompt offering the location settings screen is shown
            // instead.
            if(modelName.startsWith("ZN") || modelName.startsWith("ZJ")){
                // The show call is wrapped so a failure is only printed; the GPS view is set as
                // content after it and the upgrade is not started.
                if(!mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                    try {
                        mAlertDialog!!.show()
                    }
                    catch (e:Exception){
                        e.printStackTrace()
                    }
                    mAlertDialog!!.setContentView(mOpenGpsView!!)
                    return@setOnClickListener
                }
            }

            // Only the first ota_list entry is upgraded, and nothing happens when the list is
            // missing or empty; a separate thread keeps startUpgrade off the UI thread.
            if(OtaDownloader.otaList != null && OtaDownloader.otaList!!.ota_list.size > 0){
                object : Thread(){

                    override fun run() {
                        mOtaUtil!!.startUpgrade(OtaDownloader.otaList!!.ota_list.get(0))
                    }

                }.start()
            }
        }
    }

    /**
     * Opens TrialVersionActivity.
     */
    fun jumpTrialVerActivity(){
        val activity=TrialVersionActivity()
        startActivity(Intent(this,TrialVersionActivity::class.java))

    }
    /**
     * 注册需要的广播.
     */
    private fun registerBC(){
        // mReceiver handles both actions: the firmware version broadcast reloads the screen and
        // connectivity changes toggle the content.
        val filter=IntentFilter()
        filter.addAction("zikway.geekgamer.action.BLE_FirmwareVersion")
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        // Registration goes through ReceiverRegistrar, while onDestroy removes the receiver with
        // unregisterReceiver.
        ReceiverRegistrar.register(this,mReceiver,filter)
    }
    /**
     * These BaseActivity callbacks are left empty on this screen.
     */
    override fun LoadDataFinish() {
    }

    override fun exception(errorType: Int) {
    }

    override fun notifyDataSetChanged(adapter: BaseAdapter?) {
    }

    override fun setListViewAdapter(adapter: BaseAdapter?) {
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The order below matters: the dialogs, location manager, history view and mOtaUtil must
        // exist before initData and initEvent dereference them.
        setContentView(R.layout.activity_ota_update)

        initAlterDialog()
        initOpenGpsView()

        mLocationManager = getSystemService(LOCATION_SERVICE) as LocationManager

        mLlHistoryView = LayoutInflater.from(this).inflate(R.layout.ll_history_ota, null) as LinearLayout
        mHistoryDlg = AlertDialog.Builder(this).create()
        // Zero view spacing together with the zero decor padding and screen-wide width below lets
        // the sheet span the full width at the bottom.
        mHistoryDlg!!.setView(mLlHistoryView, 0, 0, 0, 0)

        mHistoryDlg!!.window?.also {
            it.setWindowAnimations(R.style.ota_animation) //设置窗口弹出动画
            it.setGravity(Gravity.BOTTOM)

            // 满屏显示
            it.decorView.setPadding(0, 0, 0, 0)
            it.attributes.width = AppConfig.screenWidth
        }

        mOtaUtil = OtaUpdater(this)
        registerBC()
        initData()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the receiver and stops any running upgrade when the screen goes away.
        unregisterReceiver(mReceiver)
        mOtaUtil!!.stopUpgrade()
    }

    /**
     * As a property initializer this runs at construction, so it is set before onCreate registers
     * it even though it is declared later.
     */
    private val mReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            Logger.info(TAG, "onReceive: action-> $action")
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                val networkInfo =
                    (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo
                // Wi-Fi and mobile data both show the content; any other type, or no active
                // network (null), hides it and shows the network error image.
                if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_WIFI) {
                    findViewById<TextView>(ViewIds.tv_showTrialVersion).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(ViewIds.rl_ota_root).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.iv_networkerror).visibility =
                        View.GONE
                } else if (networkInfo != null && networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
                    findViewById<TextView>(ViewIds.tv_showTrialVersion).visibility = View.VISIBLE
                    findViewById<RelativeLayout>(ViewIds.rl_ota_root).visibility = View.VISIBLE
                    findViewById<ImageView>(ViewIds.iv_networkerror).visibility =
                        View.GONE
                } else {
                    findViewById<TextView>(ViewIds.tv_showTrialVersion).visibility = View.GONE
                    findViewById<RelativeLayout>(ViewIds.rl_ota_root).visibility = View.GONE
                    findViewById<ImageView>(ViewIds.iv_networkerror).visibility = View.VISIBLE
                }
            } else if (action.equals("zikway.geekgamer.action.BLE_FirmwareVersion")) {
               if(AppConfig.CheckOldMcu){
                   // With CheckOldMcu on, the reload waits 200 ms on the main looper; otherwise it
                   // runs at once.
                   Handler(Looper.getMainLooper()).postDelayed({
                       initData()
                   }, 200)
               }
                else{
                   initData()
               }
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it simply finishes the activity.
     */
    fun onUpdateBack(v: View) {
        finish()
    }
    /**
     * Applies the same GPS rule as the upgrade-now button, then runs startUpgrade on a background
     * thread for the entry picked in the history list.
     */
    private fun upgradeAction(b: OTAListBean.OtaBean?){
        Logger.info(TAG,"upgradeAction: "+b)

        val modelName:String=AppConfig.modelName
        if(modelName.startsWith("ZN") || modelName.startsWith("ZJ")){
            if(!mLocationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)){
                try {
                    mAlertDialog!!.show()
                }
                catch (e:Exception){
                    e.printStackTrace()
                }
                mAlertDialog!!.setContentView(mOpenGpsView!!)
                return
            }
        }

        object: Thread(){
            @SuppressLint("SetTextI18n")
            override fun run() {
                Logger.info(TAG, "upgradeAction: Now to start OTA.")
                mOtaUtil!!.startUpgrade(b)

                // The screen is updated only after startUpgrade returns: it shows the chosen
                // entry's version and notes, then closes the history sheet.
                runOnUiThread{
                    findViewById<TextView>(ViewIds.tv_new_version).text = "" +b!!.version

                    val language: String = DeviceInfo.getLanguage()
                    val country: String = DeviceInfo.getCountry()

                    var update_content: String = b.journal_en
                    // Same rule as initData: Chinese notes only for language zh with country CN,
                    // English notes otherwise.
                    if (TextUtils.equals(language, "zh") && TextUtils.equals(country, "CN")) {
                        update_content = b.journal_cn
                    }

                    findViewById<TextView>(ViewIds.tv_update_content).text = update_content

                    mHistoryDlg!!.dismiss()
                }
            }
        }.start()
    }
}

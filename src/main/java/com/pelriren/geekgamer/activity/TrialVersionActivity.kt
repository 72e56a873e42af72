/*
 * Shows the firmware versions available for the connected device and starts an upgrade when a
 * row's update button is tapped. onCreate builds the updater, the GPS dialog and its view, and
 * registers two broadcast receivers before loading the list. The firmware-version broadcast
 * reloads the list, and the network broadcast switches between the content and an error image. The
 * list is fetched only while AppConfig.bleConnected is true, and otherwise an existing list is
 * emptied. For models whose name starts with ZN or ZJ, an upgrade starts only while the GPS
 * provider is enabled; otherwise a non-cancelable dialog offers the location settings, and
 * onDestroy unregisters both receivers and calls stopUpgrade.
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
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import c3.ReceiverRegistrar
import com.pelriren.geekgamer.Interface.IOtaListStatus
import com.pelriren.geekgamer.Interface.IOtaUdate
import com.pelriren.geekgamer.adapter.OtaHistory_VersionAdapter
import com.pelriren.geekgamer.bean.OTAListBean
import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamer.global.R.id as ViewIds
import app.gun.BaseTools
import app.gun.OtaDownloader
import app.gun.OtaUpdater
import config.AppConfig

class TrialVersionActivity : BaseActivity() {
    /**
     * Public so OtaUpdateThread can reach it; it is set in onCreate before any receiver is
     * registered, which the !! uses in the receiver and the thread rely on.
     */
    var otaUpdateUtil: OtaUpdater? = null
    private lateinit var mOpenGpsView: View//开启GPS弹窗
    private lateinit var mAlertDialog: AlertDialog//开启GPS对话框
    private lateinit var mLocationManager: LocationManager//定位服务
    val bleFirmwareVersionReceiver = BleFirmwareVersionReceiver()//固件版本校验广播
    val networkReceiver = NetworkReceiver()//网络连接状态
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_trial_version)
        // Must come before registerBC, since the firmware-version receiver dereferences
        // otaUpdateUtil with !!.
        otaUpdateUtil = OtaUpdater(this)
        initAlterDialog()
        // Must precede initEvent, which looks up the buttons inside mOpenGpsView; reading this
        // lateinit field earlier would throw.
        initOpenGpsView()
        registerBC()
        initdata()
        initEvent()
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(bleFirmwareVersionReceiver)
        unregisterReceiver(networkReceiver)
        otaUpdateUtil!!.stopUpgrade()
    }

    inner class BleFirmwareVersionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            initdata()
            if (AppConfig.bleConnected) {
                otaUpdateUtil!!.checkOldMcu()
            }
        }
    }

    private fun initAlterDialog() {
        mAlertDialog = AlertDialog.Builder(this, R.style.MyDialog).create()
        val windowManager = mAlertDialog.window!!
        val layoutParams = windowManager.attributes
        layoutParams.dimAmount = 0.2f//设置背景变暗程度
        mAlertDialog.window!!.attributes = layoutParams
        mAlertDialog.window!!.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)//对话框背后变暗
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // wired in initEvent dismiss it.
        mAlertDialog!!.setCancelable(false)//设置对话框不可被取消
    }

    private fun initEvent() {
        mOpenGpsView.findViewById<TextView>(ViewIds.tv_refuse).setOnClickListener {
            mAlertDialog.dismiss()
        }
        mOpenGpsView.findViewById<TextView>(ViewIds.tv_allow).setOnClickListener {
            mAlertDialog.dismiss()
            // Opens the system location settings so GPS can be enabled; the upgrade is not retried
            // afterwards, so update must be tapped again.
            val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
        }
    }

    private fun initOpenGpsView() {
        mOpenGpsView = View.inflate(this, R.layout.open_gps_dialog, null)
    }

    private fun initdata() {
        if (AppConfig.bleConnected) {
            OtaDownloader.requestOtaList(BaseTools.getOtaChannel(this), AppConfig.modelName, object : IOtaListStatus {
                // A failed request is ignored, leaving whatever list is already shown.
                override fun downloadFailed(e: Throwable?) {

                }

                @SuppressLint("WrongConstant")
                override fun downloadSuccess(bean: OTAListBean?) {
                    // Each success builds a new layout manager and adapter on the UI thread,
                    // replacing the previous ones; the adapter throws if bean is null.
                    runOnUiThread {
                        val linearLayoutManager = LinearLayoutManager(this@TrialVersionActivity)
                        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
                        findViewById<RecyclerView>(ViewIds.trial_recycler).layoutManager =
                            linearLayoutManager
                        findViewById<RecyclerView>(ViewIds.trial_recycler).adapter =
                            OtaHistory_VersionAdapter(
                                this@TrialVersionActivity,
                                bean,
                                object : IOtaUdate {
                                    override fun update(otaBean: OTAListBean.OtaBean?) {
                                        // For example, a model name starting with ZN needs GPS
                                        // first, while any other prefix goes straight to the
                                        // upgrade thread.
                                        if (AppConfig.modelName.startsWith("ZN") || AppConfig.modelName.startsWith(
                                                "ZJ"
                                            )
                                        ) {
                                            //判断是否打开了GPS
                                            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                                try {
                                                    // A failure to show is only logged; the content is
                                                    // still set and the upgrade is skipped either way.
                                                    mAlertDialog.show()
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                                if (mOpenGpsView != null) {
                                                    mAlertDialog.setContentView(mOpenGpsView)
                                                }
                                                return
                                            }
                                        }
                                        // A new thread is started per tap, so the upgrade does not
                                        // run on the UI thread.
                                        OtaUpdateThread(this@TrialVersionActivity, otaBean).start()
                                    }
                                })
                    }
                }
            })
        } else {
            // When disconnected, the current list is emptied in place; the cast assumes only
            // OtaHistory_VersionAdapter is ever set here.
            if (findViewById<RecyclerView>(ViewIds.trial_recycler).adapter != null) {
                (findViewById<RecyclerView>(ViewIds.trial_recycler).adapter as OtaHistory_VersionAdapter).clear()
            }
        }
        // Assigned on every call; the update callback reads it only on a later tap, after this has
        // run.
        mLocationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun registerBC() {
        // Matches only the firmware-version action, whose broadcasts trigger a list reload.
        val intentFilter =
            IntentFilter("zikway.geekgamer.action.BLE_FirmwareVersion")
        ReceiverRegistrar.register(this, bleFirmwareVersionReceiver, intentFilter)

        val intentfilter = IntentFilter()
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        ReceiverRegistrar.register(this, networkReceiver, intentfilter)
    }

    fun onTrailBack(v: View) {
        finish()
    }

    /**
     * 监听网络连接状态变化，切换内容与网络错误提示的显示
     */
    inner class NetworkReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // 获得网络连接服务
            val connManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val netinfow = connManager.activeNetworkInfo
            // Wi-Fi or mobile shows the content root and hides the error image; no active network
            // or any other type, such as Ethernet, shows the error instead.
            if (netinfow != null && netinfow.type == ConnectivityManager.TYPE_WIFI) {
                findViewById<LinearLayout>(ViewIds.ll_root).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.iv_networkerror).visibility = View.GONE
            } else if (netinfow != null && netinfow.type == ConnectivityManager.TYPE_MOBILE) {
                //当前使用2G/3G/4G网络
                findViewById<LinearLayout>(ViewIds.ll_root).visibility = View.VISIBLE
                findViewById<ImageView>(ViewIds.iv_networkerror).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(ViewIds.ll_root).visibility = View.GONE
                findViewById<ImageView>(ViewIds.iv_networkerror).visibility = View.VISIBLE
            }
        }

    }

    /**
     * These BaseActivity callbacks do nothing on this screen.
     */
    override fun LoadDataFinish() {
    }

    override fun setListViewAdapter(e: BaseAdapter?) {
    }

    override fun notifyDataSetChanged(e: BaseAdapter?) {
    }

    override fun exception(e: Int) {
    }
}

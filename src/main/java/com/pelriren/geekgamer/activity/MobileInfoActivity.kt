/*
 * Fills one information screen with facts about the phone, the connected controller and several
 * system permissions, and lets the user copy them as text. onCreate inflates the layout and, only
 * when a BaseTools check passes, reveals an extra system-version row. onResume then runs the three
 * fill methods in turn and attaches the copy button. The fill methods read global state from
 * AppConfig, Build and DeveloperSettings and write it straight into TextViews. The copy handler
 * reads those TextViews back, so it reports whatever the last refresh left on screen.
 */
package com.pelriren.geekgamer.activity

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.pelriren.geekgamer.global.R
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData

import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Locale

import com.pelriren.geekgamer.global.R.id as ViewIds

import app.gun.BaseTools
import tools.ClipboardUtils
import tools.DeveloperSettings
import app.gun.TitleBarUtils

import config.AppConfig

import c3.FileUtils

class MobileInfoActivity : AppCompatActivity() {
    var content=""
    /**
     * Writes the phone's brand, model, Android release, CPU string and screen size into their
     * labels. The size comes from AppConfig.screenWidth and screenHeight, so for example 1080 and
     * 2400 give "1080 * 2400".
     */
    @SuppressLint("SetTextI18n")
    private fun executeMobileInfo(){
        val tvMobileBrand = findViewById<TextView>(ViewIds.mobile_brands_content)
        tvMobileBrand.setText(Build.BRAND)
        val tvMobileModel = findViewById<TextView>(ViewIds.mobile_model_content)
        tvMobileModel.setText(Build.MODEL)
        val tvMobileSystem = findViewById<TextView>(ViewIds.mobile_system_content)
        tvMobileSystem.setText("Android ${Build.VERSION.RELEASE}")
        val tvMobileCPU = findViewById<TextView>(ViewIds.mobile_cpu_content)
        // This runs on every onResume, so the CPU lookup (a shell process or a file read) is
        // repeated each time the screen comes back.
        tvMobileCPU.setText(getCpuInfo())
        val tvMobileDisplay = findViewById<TextView>(ViewIds.mobile_display_content)
        tvMobileDisplay.setText("${AppConfig.screenWidth} * ${AppConfig.screenHeight}")
    }

    /**
     * Model, name and firmware use the Bluetooth values whenever AppConfig.bleConnected is true
     * and use the USB values only otherwise. When neither link is up, those three labels keep
     * whatever text they already had.
     */
    private fun executeDevicesInfo(){
        if(AppConfig.bleConnected){
            val tvDevicesModel=findViewById<TextView>(ViewIds.devices_model_content)
            tvDevicesModel.setText(AppConfig.modelName)
        }
        else if(AppConfig.usbConnected||AppConfig.usbConnected){
            val tvDevicesModel=findViewById<TextView>(ViewIds.devices_model_content)
            tvDevicesModel.setText(AppConfig.modelName)
        }

        if(AppConfig.bleConnected){
            val tvDevicesName=findViewById<TextView>(ViewIds.devies_name_content)
            tvDevicesName.setText(AppConfig.bleDeviceName)
        }
        else if(AppConfig.usbConnected||AppConfig.usbConnected){
            val tvDevicesName=findViewById<TextView>(ViewIds.devies_name_content)
            tvDevicesName.setText(AppConfig.usbDeviceName)
        }

        if(AppConfig.bleConnected){
            val tvDevicesFirmware=findViewById<TextView>(ViewIds.devies_firmware_content)
            tvDevicesFirmware.setText(AppConfig.bleFirmwareVersion)
        }
        else if(AppConfig.usbConnected||AppConfig.usbConnected){
            val tvDevicesFirmware=findViewById<TextView>(ViewIds.devies_firmware_content)
            tvDevicesFirmware.setText(AppConfig.usbFirmwareVersion)
        }

        // Picks the mode label from deviceModeType and, for types 0 and 2, also from workMode. For
        // example, type 0 with workMode equal to androidMappingMode shows mapping_mode and reveals
        // the activation row and its divider. A workMode matching none of the listed constants
        // leaves the label unchanged.
        if(AppConfig.deviceModeType.toInt()==0){
            if(AppConfig.workMode==JavaParserBLEData.androidMtMode){
                val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
                tvDevicesMode.setText(R.string.direct_play_mode)
            }
            else if(AppConfig.workMode==JavaParserBLEData.androidMappingMode){
                val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
                tvDevicesMode.setText(R.string.mapping_mode)
                // Nothing in this class sets the activation row or its divider back to GONE, so
                // once revealed they stay visible across later onResume calls.
                val rlActivateContainer=findViewById<RelativeLayout>(ViewIds.devices_activation_container)
                rlActivateContainer.visibility=View.VISIBLE
                val viewActivateLine=findViewById<View>(ViewIds.devices_activation_line)
                viewActivateLine.visibility=View.VISIBLE
            }
            else if(AppConfig.workMode==JavaParserBLEData.androidMcuMtMode){
                val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
                tvDevicesMode.setText(R.string.bluetooth_mt_mode)
            }
        }
        else if(AppConfig.deviceModeType.toInt()==1||AppConfig.deviceModeType.toInt()==3){
            val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
            tvDevicesMode.setText(R.string.mut_contorl_mode)
            val rlActivateContainer=findViewById<RelativeLayout>(ViewIds.devices_activation_container)
            rlActivateContainer.visibility=View.VISIBLE
            val viewActivateLine=findViewById<View>(ViewIds.devices_activation_line)
            viewActivateLine.visibility=View.VISIBLE
        }
        else if(AppConfig.deviceModeType.toInt()==2){
            if(AppConfig.workMode==JavaParserBLEData.androidMtMode){
                val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
                tvDevicesMode.setText(R.string.direct_play_mode)
            }
            else if(AppConfig.workMode==JavaParserBLEData.androidMappingMode){
                val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
                tvDevicesMode.setText(R.string.mapping_mode)
                val rlActivateContainer=findViewById<RelativeLayout>(ViewIds.devices_activation_container)
                rlActivateContainer.visibility=View.VISIBLE
                val viewActivateLine=findViewById<View>(ViewIds.devices_activation_line)
                viewActivateLine.visibility=View.VISIBLE
            }
        }

        // This runs after the mode block so that a USB-only link overrides any label chosen above
        // with usb_line_mode. With both links up, neither branch applies and the earlier choice
        // stays.
        if(!AppConfig.bleConnected&&AppConfig.usbConnected){
            val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
            tvDevicesMode.setText(R.string.usb_line_mode)
        }
        else if(!AppConfig.usbConnected){
            val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
            if(TextUtils.equals(tvDevicesMode.text.toString(),getString(R.string.usb_line_mode))){
                val tvDevicesMode=findViewById<TextView>(ViewIds.devies_mode_content)
                tvDevicesMode.setText(R.string.usb_disconnect)
            }
        }

        // Activation uses black text when activated and the platform light red otherwise, the same
        // colour pair every on/off row in executePermissionInfo uses.
        if(AppConfig.activated){
            val tvDevicesActivation=findViewById<TextView>(ViewIds.devies_activation_content)
            tvDevicesActivation.setText(getString(R.string.activated))
            tvDevicesActivation.setTextColor(ContextCompat.getColor(this, R.color.black))
        }
        else{
            val tvDevicesActivation=findViewById<TextView>(ViewIds.devies_activation_content)
            tvDevicesActivation.setText(getString(R.string.inactivated))
            tvDevicesActivation.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
        }

        val tvAppVersion=findViewById<TextView>(ViewIds.app_version_content)
        tvAppVersion.setText(AppConfig.versionName)
    }

    /**
     * Shows the status of developer options, USB debugging, the manufacturer-specific secure
     * debugging switch, overlay permission, usage access and battery optimization.
     * DeveloperSettings.get(this) is called again for each check rather than kept in a variable.
     */
    private fun executePermissionInfo(){
        if (DeveloperSettings.get(this).isDeveloperOptionsEnabled()) {
            val mobieDeveloperOption = findViewById<TextView>(ViewIds.mobile_developer_option_content)
            mobieDeveloperOption.setTextColor(ContextCompat.getColor(this, R.color.black))
            mobieDeveloperOption.setText(mobieDeveloperOption.context.getString(R.string.turn_on))
        }  else {
            val mobieDeveloperOption = findViewById<TextView>(ViewIds.mobile_developer_option_content)
            mobieDeveloperOption.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
            mobieDeveloperOption.setText(mobieDeveloperOption.context.getString(R.string.turn_off))
        }

        if (DeveloperSettings.get(this).isUsbDebuggingEnabled()) {
            val mobileUsbDebuging = findViewById<TextView>(ViewIds.mobile_usb_debugging_content)
            mobileUsbDebuging.setTextColor(ContextCompat.getColor(this, R.color.black))
            mobileUsbDebuging.setText(mobileUsbDebuging.context.getString(R.string.turn_on))
        }  else {
            val mobileUsbDebuging = findViewById<TextView>(ViewIds.mobile_usb_debugging_content)
            mobileUsbDebuging.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
            mobileUsbDebuging.setText(mobileUsbDebuging.context.getString(R.string.turn_off))
        }

        // The secure USB debugging setting only exists on these manufacturers' devices
        val manufacturer = android.os.Build.MANUFACTURER.lowercase(Locale.getDefault())
        // The manufacturer is lower-cased with the default locale and compared exactly, so only
        // these two names show the row. The else branch hides it again, so the row matches the
        // current device on every refresh.
        if (manufacturer == "xiaomi"||manufacturer=="blackshark") {
            val layout=findViewById<RelativeLayout>(ViewIds.mobile_usb_debugging_secure_layout)
            layout.visibility=View.VISIBLE

            val line = findViewById<View>(ViewIds.mobile_usb_debugging_secure_dividing_line)
            line.visibility=View.VISIBLE

            if (DeveloperSettings.get(this).isUsbDebuggingSecureEnabled()) {
                val mobileUsbDebuging = findViewById<TextView>(ViewIds.mobile_usb_debugging_secure_content)
                mobileUsbDebuging.setTextColor(ContextCompat.getColor(this, R.color.black))
                mobileUsbDebuging.setText(mobileUsbDebuging.context.getString(R.string.turn_on))
            }  else {
                val mobileUsbDebuging = findViewById<TextView>(ViewIds.mobile_usb_debugging_secure_content)
                mobileUsbDebuging.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
                mobileUsbDebuging.setText(mobileUsbDebuging.context.getString(R.string.turn_off))
            }
        } else {
            val layout=findViewById<RelativeLayout>(ViewIds.mobile_usb_debugging_secure_layout)
            layout.visibility=View.GONE

            val line = findViewById<View>(ViewIds.mobile_usb_debugging_secure_dividing_line)
            line.visibility=View.GONE
        }

        // Overlay, usage access and battery rows use already_owned or not_owned style wording,
        // with black meaning the app holds what it needs and light red meaning it does not.
        if (hasFloatViewPermission()) {
            val mobileFloatViewPermission = findViewById<TextView>(ViewIds.mobile_floatview_content)
            mobileFloatViewPermission.setTextColor(ContextCompat.getColor(this, R.color.black))
            mobileFloatViewPermission.setText(mobileFloatViewPermission.context.getString(R.string.already_owned))
        }
        else {
            val mobileFloatViewPermission = findViewById<TextView>(ViewIds.mobile_floatview_content)
            mobileFloatViewPermission.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
            mobileFloatViewPermission.setText(mobileFloatViewPermission.context.getString(R.string.not_owned))
        }

        if (BaseTools.hasUsageAccess(this)) {
            val mobileUsageStats = findViewById<TextView>(ViewIds.mobile_usage_stats)
            mobileUsageStats.setTextColor(ContextCompat.getColor(this, R.color.black))
            mobileUsageStats.setText(mobileUsageStats.context.getString(R.string.already_owned))
        }
        else {
            val mobileUsageStats = findViewById<TextView>(ViewIds.mobile_usage_stats)
            mobileUsageStats.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
            mobileUsageStats.setText(mobileUsageStats.context.getString(R.string.not_owned))
        }

        // The wording runs opposite to the check's name. Being exempt from battery optimization
        // shows not_optimized in black, and being subject to it shows optimized in red.
        if (BaseTools.isIgnoringBatteryOptimization(this)) {
            val mobilebatteryOptimation = findViewById<TextView>(ViewIds.mobile_attery_optimization_content)
            mobilebatteryOptimation.setTextColor(ContextCompat.getColor(this, R.color.black))
            mobilebatteryOptimation.setText(mobilebatteryOptimation.context.getString(R.string.not_optimized))
        }
        else {
            val mobilebatteryOptimation = findViewById<TextView>(ViewIds.mobile_attery_optimization_content)
            mobilebatteryOptimation.setTextColor(ContextCompat.getColor(this, android.R.color.holo_red_light))
            mobilebatteryOptimation.setText(mobilebatteryOptimation.context.getString(R.string.optimized))
        }
    }


    /**
     * On the manufacturer matched below, returns the vendor brand property. Otherwise it returns
     * the text after the last colon on the final line of /proc/cpuinfo. For a final line
     * "Hardware\t: ABC" the result is " ABC" with its leading space, since nothing is trimmed, and
     * a final line with no colon comes back whole.
     */
    private fun getCpuInfo():String{
        val manufacturer = android.os.Build.MANUFACTURER.lowercase(Locale.getDefault())
        // Huawei devices report the chip vendor through a system property instead of /proc/cpuinfo
        if(manufacturer== "huawei"){
            // Starts a getprop process and reads only its first output line. The use block closes
            // the reader, and the process is destroyed before that line is returned.
            val cpuName = Runtime.getRuntime().exec("getprop ro.product.vendor.brand")
            val process=BufferedReader(InputStreamReader(cpuName.inputStream)).use { it.readLine() }
            cpuName.destroy()
            return process
        }
        else return FileUtils.readFileByLine("/proc/cpuinfo").last().split(":").last()

    }

    /**
     * Below API 23 Settings has no runtime overlay check, so the method reports the permission as
     * held.
     */
    private fun hasFloatViewPermission ():Boolean{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(this)
        }

        return true
    }

    /**
     * Sets up the layout and title bar once. The extra system row is made visible and filled only
     * when BaseTools' system check returns true; otherwise it keeps its layout-defined visibility
     * and text.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mobile_info)
        TitleBarUtils.setupTitleBar(this,getString(R.string.mobile_local_information),true)

        if(BaseTools.isHarmonyOs()){
            val rlHarmony=findViewById<RelativeLayout>(ViewIds.rv_harmony_system)
            rlHarmony.visibility=View.VISIBLE
            val tvHarmonyVer=findViewById<TextView>(ViewIds.tv_harmony_ver)
            tvHarmonyVer.text=BaseTools.getPlatformVersion()
        }
    }

    /**
     * Refreshes all three sections each time the activity returns to the foreground, so changes
     * made in system settings while it was hidden show up. The fill methods run before the
     * listener is attached because the copy text is read back from the labels they set.
     */
    override fun onResume() {
        super.onResume()
        executeMobileInfo()
        executeDevicesInfo()
        executePermissionInfo()

        val btnMobileInfoCopy=findViewById<Button>(ViewIds.mobile_info_copy)
        // Setting the listener on each onResume replaces the previous one. The text is built at
        // click time, one "label : value ; " entry per line. The brand comes from
        // Build.MANUFACTURER rather than the Build.BRAND shown on screen, and the CPU is looked up
        // again. Every other value is read back from its label, including the secure-debugging and
        // extra system rows even when those rows are hidden.
        btnMobileInfoCopy.setOnClickListener {
            val info=applicationContext.getString(R.string.mobile_brands)+ " : " +android.os.Build.MANUFACTURER+" ; \n"+
                    applicationContext.getString(R.string.mobile_model)+ " : " +android.os.Build.MODEL+" ; \n"+
                    applicationContext.getString(R.string.mobile_system)+ " : " + "Android ${Build.VERSION.RELEASE}"+" ; \n"+
                    applicationContext.getString(R.string.harmony_system_ver)+" : "+findViewById<TextView>(ViewIds.tv_harmony_ver).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_cpu)+ " : " + getCpuInfo()+" ; \n"+
                    applicationContext.getString(R.string.mobile_display)+ " : " +AppConfig.screenWidth + " * " + AppConfig.screenHeight+" ; \n"+
                    applicationContext.getString(R.string.devices_model)+ " : " + findViewById<TextView>(ViewIds.devices_model_content).text+" ; \n"+
                    applicationContext.getString(R.string.devices_name)+ " : " + findViewById<TextView>(ViewIds.devies_name_content).text+" ; \n"+
                    applicationContext.getString(R.string.devices_firmware)+ " : " + findViewById<TextView>(ViewIds.devies_firmware_content).text+" ; \n"+
                    applicationContext.getString(R.string.devices_mode)+ " : " + findViewById<TextView>(ViewIds.devies_mode_content).text+" ; \n"+
                    applicationContext.getString(R.string.devices_activation)+ " : " + findViewById<TextView>(ViewIds.devies_activation_content).text+" ; \n"+
                    applicationContext.getString(R.string.app_version)+ " : " +findViewById<TextView>(ViewIds.app_version_content).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_developer_option)+ " : " + findViewById<TextView>(ViewIds.mobile_developer_option_content).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_usb_debugging)+ " : " +findViewById<TextView>(ViewIds.mobile_usb_debugging_content).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_usb_debugging_secure)+ " : " +findViewById<TextView>(ViewIds.mobile_usb_debugging_secure_content).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_floatview_permission)+ " : " +findViewById<TextView>(ViewIds.mobile_floatview_content).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_usage_stats)+ " : " + findViewById<TextView>(ViewIds.mobile_usage_stats).text+" ; \n"+
                    applicationContext.getString(R.string.mobile_battery_optimization)+ " : " + findViewById<TextView>(ViewIds.mobile_attery_optimization_content).text+" ; \n"
            // The clipboard write happens before the toast, so the confirmation appears only after
            // ClipboardUtils.copyToClipboard returns without throwing.
            ClipboardUtils.copyToClipboard(this, info)
            Toast.makeText(this,getString(R.string.copy_success),Toast.LENGTH_LONG).show()
        }
    }
}

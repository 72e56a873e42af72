/*
 * Shows the connected controller's model, name and firmware version, and lets the user rename it
 * over Bluetooth, start an OTA device scan, or check for a firmware update. Every value displayed
 * comes from static AppConfig fields and the static OtaDownloader.otaList. initData rewrites the
 * labels on each resume and on the firmware-version and disconnect broadcasts. The OTA-list
 * broadcast only re-evaluates the "new version" badge. A single AlertDialog is reused by swapping
 * its content view between the rename layout and the open-Bluetooth layout. Scanning and update
 * checks both wait for the "locationPermissionTag" flag in SettingsStore, which
 * onRequestPermissionsResult sets once every location permission is granted.
 */
package com.pelriren.geekgamer.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.gun.OtaDownloader;
import app.gun.TitleBarUtils;
import app.overlay.FloatToast;

import c3.Logger;
import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.global.R;

import java.util.ArrayList;

import config.AppConfig;
import x2.CommandCodec;
import config.SettingsStore;

public class DeviceInfoActivity extends BaseActivity {
    private static final String TAG = "DevInfoActivity";

    /**
     * Both permissions are requested together under request code 1100, which
     * onRequestPermissionsResult checks.
     */
    private final String[] LOCATION_PERMISSION_ARR = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private LocationManager mLocationManager;
    private EditText mEt_bluetoothname;

    private View mEdit_bluetoothname_dialog;

    private TextView mTv_equipment_type;
    private TextView mTv_equipment_name;
    private TextView mTv_check_type;
    private View mScanningDeviceUpgrade;
    private View mll_open_gps;
    private View openBluetoothDialog;
    private BleFirmwareVersionReceiver bleFirmwareVersionReceiver;
    private BleDisconnectReceiver bleDisconnectReceiver;
    private TextView mTv_new;

    /**
     * One dialog shared by the rename prompt and the open-Bluetooth prompt. Whichever layout was
     * last passed to setContentView is what it shows.
     */
    private AlertDialog mAlertDialog;

    /**
     * The dialog is not cancelable, so the back key and outside taps do not close it. Only its own
     * buttons or the dismiss at the start of initData close it.
     */
    private void initAlterDialog(Context context) {
        mAlertDialog = new AlertDialog.Builder(context, R.style.MyDialog).create();
        WindowManager.LayoutParams attributes = mAlertDialog.getWindow().getAttributes();
        // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window reach the activity behind
        // it, while FLAG_DIM_BEHIND dims that activity by 0.2.
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        attributes.dimAmount = 0.2f;
        mAlertDialog.getWindow().setAttributes(attributes);
        mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mAlertDialog.setCancelable(false);
    }

    /**
     * BaseActivity callbacks left empty; this screen does not use them.
     */
    @Override
    public void LoadDataFinish() {

    }

    @Override
    public void setListViewAdapter(BaseAdapter baseAdapter) {

    }

    @Override
    public void notifyDataSetChanged(BaseAdapter baseAdapter) {

    }

    @Override
    public void exception(int type) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_info);
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The order matters. initView must create the dialog views before initEvent attaches
        // listeners to them. The receivers are registered last because their callbacks touch those
        // views and mAlertDialog.
        initAlterDialog(this);
        initView();
        initEvent();
        registerBoradcast();
    }


    private OtaVersionReceiver flushOtaVersion;
    /**
     * The action strings must match the ones the senders broadcast, or the receivers never fire.
     * All three receivers are unregistered in onDestroy.
     */
    private void registerBoradcast() {
        IntentFilter ble = new IntentFilter("zikway.geekgamer.action.BLE_FirmwareVersion");
        bleFirmwareVersionReceiver = new BleFirmwareVersionReceiver();
        ReceiverRegistrar.register(this,bleFirmwareVersionReceiver, ble);

        bleDisconnectReceiver = new BleDisconnectReceiver();
        IntentFilter intentFilterDisconnect = new IntentFilter("zikway.geekgamer.action.BLE_Disconnect");
        ReceiverRegistrar.register(this,bleDisconnectReceiver, intentFilterDisconnect);

        flushOtaVersion = new OtaVersionReceiver();
        IntentFilter intentFilterOta = new IntentFilter("zikway.geekgamer.action.OTAListBeandownloadSuccess");
        ReceiverRegistrar.register(this,flushOtaVersion, intentFilterOta);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bleFirmwareVersionReceiver);
        bleFirmwareVersionReceiver = null;
        unregisterReceiver(bleDisconnectReceiver);
        bleDisconnectReceiver = null;
        unregisterReceiver(flushOtaVersion);
        flushOtaVersion = null;
    }

    /**
     * Wires the rename dialog's buttons and the GPS prompt's buttons once; the views are reused
     * for the activity's lifetime.
     */
    private void initEvent() {
        mEdit_bluetoothname_dialog.findViewById(R.id.tv_dialog_negative).setOnClickListener(v -> {
            mAlertDialog.dismiss();
        });
        mEdit_bluetoothname_dialog.findViewById(R.id.tv_dialog_positive).setOnClickListener(v -> {
            String name_1 = mEt_bluetoothname.getText().toString().trim();
            // The name is trimmed before checking, so "ab  " becomes "ab" (length 2) and is
            // rejected with a toast while the dialog stays open. The 16-character upper limit
            // comes from the LengthFilter set in initData.
            if (TextUtils.isEmpty(name_1) || name_1.length() < 4) {
                FloatToast.makeTextRes(geekgamer, R.string.et_bluetoothname_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            mAlertDialog.dismiss();
            // geekgamer is assigned in initData, which onResume runs before any click can arrive.
            // The name's bytes use the platform default charset.
            geekgamer.getBlueToothService().sendFrameAndRetry(name_1.getBytes());
        });
        mll_open_gps.findViewById(R.id.tv_refuse).setOnClickListener(v -> {
            mll_open_gps.setVisibility(View.GONE);
        });
        mll_open_gps.findViewById(R.id.tv_allow).setOnClickListener(v -> {
            mll_open_gps.setVisibility(View.GONE);
            // Hides the prompt and opens the system location settings; the user must tap the scan
            // entry again on return.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        });
    }

    /**
     * On a firmware-version broadcast, hides the scan-for-upgrade entry while BLE or USB is
     * connected. Otherwise it shows that entry and hides the GPS prompt, then refreshes the
     * labels.
     */
    class BleFirmwareVersionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            if (AppConfig.bleConnected || AppConfig.usbConnected) {
                mScanningDeviceUpgrade.setVisibility(View.GONE);
            } else {
                mScanningDeviceUpgrade.setVisibility(View.VISIBLE);
                mll_open_gps.setVisibility(View.GONE);
            }
            initData();
        }
    }

    /**
     * Only refreshes the labels; the scan entry's visibility is left as is until the next resume
     * or firmware broadcast.
     */
    class BleDisconnectReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent arg1) {
            initData();
        }
    }

    /**
     * Null until the first initData call.
     */
    private GeekGamer geekgamer;
    private void initData() {
        // Any open dialog, rename or open-Bluetooth, is closed on every resume and on each
        // firmware or disconnect broadcast.
        mAlertDialog.dismiss();
        geekgamer = (GeekGamer) getApplication();

        // Only when USB is connected without BLE is deviceModel shown as the name. With BLE, or
        // with nothing connected, bleDeviceName is shown.
        if (!AppConfig.bleConnected && AppConfig.usbConnected) {
            mTv_equipment_type.setText(AppConfig.modelName);
            mTv_equipment_name.setText(AppConfig.deviceModel);
            mTv_check_type.setText(AppConfig.firmwareVersion);
        } else {
            mTv_equipment_type.setText(AppConfig.modelName);
            mTv_equipment_name.setText(AppConfig.bleDeviceName);
            mTv_check_type.setText(AppConfig.firmwareVersion);
        }

        mEt_bluetoothname.setFilters(new InputFilter[]{new InputFilter.LengthFilter(16)});
        refreshVersion();
    }

    /**
     * Both dialog layouts are inflated once without a parent and kept for reuse by mAlertDialog.
     */
    private void initView() {
        mll_open_gps = findViewById(R.id.ll_open_gps);
        openBluetoothDialog = View.inflate(this, R.layout.dialog_open_bluetooth, null);
        mEdit_bluetoothname_dialog = View.inflate(this, R.layout.dialog_edit_bluetoothname, null);
        mEt_bluetoothname = (EditText) mEdit_bluetoothname_dialog.findViewById(R.id.et_bluetoothname);
        mTv_equipment_type = (TextView) findViewById(R.id.tv_equipment_type);
        mTv_equipment_name = (TextView) findViewById(R.id.tv_equipment_name);
        mTv_check_type = (TextView) findViewById(R.id.tv_cversion);
        mScanningDeviceUpgrade = findViewById(R.id.ScanningDeviceUpgrade);
        mTv_new = (TextView) findViewById(R.id.tv_new);
        TitleBarUtils.setupTitleBar(this,getString(R.string.device_info),true);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
        // Same visibility rule as BleFirmwareVersionReceiver, but the GPS prompt is left unchanged
        // here.
        if (!AppConfig.bleConnected && !AppConfig.usbConnected) {
            mScanningDeviceUpgrade.setVisibility(View.VISIBLE);
        } else {
            mScanningDeviceUpgrade.setVisibility(View.GONE);
        }
    }

    /**
     * Without the stored permission flag on API 23+, it only requests permissions and returns, so
     * the user must tap again after granting. With the flag, GPS off shows the in-page prompt and
     * GPS on starts the OTA scan.
     */
    public void scanDeviceForUpgrade(View view) {
        if (Build.VERSION.SDK_INT >= 23 && !SettingsStore.getDefault(this).getBoolean("locationPermissionTag", false)) {
            requestPermissions(LOCATION_PERMISSION_ARR, 1100);
            return;
        }
        //判断当前手机GPS是否开启
        boolean gps = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Logger.debug(TAG, "checkVersion: gps-> " + gps);
        if (!gps) {
            mll_open_gps.setVisibility(View.VISIBLE);
        } else {
            geekgamer.getBlueToothService().startOtaScan(this,null,"");
        }
    }

    /**
     * Runs the same permission gate as scanDeviceForUpgrade, then may show the open-Bluetooth
     * dialog. Execution continues past that block, so the OTA list checks below still run.
     */
    public void CheckOTA(View view) {
        Logger.debug(TAG, "CheckOTA: modelName-> " + AppConfig.modelName + ", fwVer-> " + AppConfig.firmwareVersion);
        if (Build.VERSION.SDK_INT >= 23 && !SettingsStore.getDefault(this).getBoolean("locationPermissionTag", false)) {
            requestPermissions(LOCATION_PERMISSION_ARR, 1100);
            return;
        }
        if (AppConfig.modelName.equals("CH-AAB") && !AppConfig.bleConnected) {
            mAlertDialog.show();
            // Called after show() so it replaces the layout the AlertDialog installs when it is
            // first shown.
            mAlertDialog.setContentView(openBluetoothDialog);
            View open_assessory_bluetooth_position = openBluetoothDialog.findViewById(R.id.open_assessory_bluetooth_position);

            // The listener is reassigned on each call, replacing the previous one on the same
            // reused view.
            open_assessory_bluetooth_position.setOnClickListener(k->{
                mAlertDialog.dismiss();
                if(GeekGamer.instance.getUsbService()!=null){
                    // Sends the Bluetooth-settings command over USB only when the USB service
                    // exists. The system Bluetooth settings screen opens either way.
                    GeekGamer.instance.getUsbService().writeData(CommandCodec.BLUETOOTH_SETTINGS_OPEN);
                }
                Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            });

            View openAssessoryBluetoothNevigation = openBluetoothDialog.findViewById(R.id.open_assessory_bluetooth_nevigation);
            openAssessoryBluetoothNevigation.setOnClickListener(j->{
                mAlertDialog.dismiss();
            });
        }

        // Null until OtaDownloader has fetched the list; its completion is what OtaVersionReceiver
        // listens for.
        OTAListBean otaListBean = OtaDownloader.otaList;
        if (otaListBean == null) {
            Logger.warn(TAG, "OTA list is null !!!");
            if (!AppConfig.usbConnected) {
                Logger.warn(TAG, "USB Mode.");
                Toast.makeText(this, R.string.VerListNoDowned, Toast.LENGTH_LONG).show();
            }
        } else {
            ArrayList<?> list = otaListBean.getOta_list();
            if (list != null) {
                Logger.debug(TAG, "OTA list size " + list.size());
            } else {
                Logger.debug(TAG, "OTA list null !!!");
            }
            // -1 marks an unparsable version. A non-numeric or null firmwareVersion throws, is
            // caught, and falls into the unsupported toast below.
            int version = -1;
            try {
                version = Integer.parseInt(AppConfig.firmwareVersion);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // For example, firmware "105" parses to 105; if the unsupported list contains 105, the
            // unsupported toast appears and the update screen is not opened.
            if (OtaDownloader.otaList.getUnsupported_version_list().contains(version) || version == -1) {
                FloatToast.makeTextRes(this,R.string.unsupport_ota_update, Toast.LENGTH_SHORT).show();
            } else {
                // Only a BLE connection opens OTAUpdateActivity; a USB-only connection gets the
                // please-connect toast.
                if (AppConfig.bleConnected) {
                    Intent intent = new Intent(DeviceInfoActivity.this, OTAUpdateActivity.class);
                    startActivity(intent);
                } else {
                    FloatToast.makeTextRes(this,R.string.please_connect_device, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Logger.debug(TAG, "onRequestPermissionsResult: requestCode = " + requestCode + ", length = " + grantResults.length);
        // 1100 is the request code used by both scanDeviceForUpgrade and CheckOTA. Any single
        // denial counts as refusal. An empty grantResults also counts as refusal.
        if (requestCode == 1100) {
            boolean agreeAll = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    agreeAll = false;
                    break;
                }
            }
            // Storing the flag lets later taps skip the request. The action the user tapped is not
            // re-run automatically.
            if (agreeAll) {
                SettingsStore.getDefault(this).putBoolean("locationPermissionTag", true);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(this, R.string.location_deny_tips, Toast.LENGTH_LONG).show());
            }
        }
    }

    /**
     * Only the badge is re-evaluated when the OTA list arrives; the labels are not rewritten.
     */
    class  OtaVersionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshVersion();
        }
    }

    /**
     * Shows the "new" badge only when element 0 of version_list is greater than the parsed
     * firmware version and that version is not in the unsupported list. For example, list [110, …]
     * with firmware "105" shows it, while firmware "110" hides it. Any exception hides the badge,
     * including a non-numeric version or an empty list.
     */
    private void refreshVersion() {
        Logger.debug(TAG, "refreshVersion.");
        if (OtaDownloader.otaList != null) {
            int version;
            try {
                version = Integer.parseInt(AppConfig.firmwareVersion);
                if (OtaDownloader.otaList.getVersion_list().get(0) > version) {
                    if (OtaDownloader.otaList.getUnsupported_version_list().contains(version)) {
                        mTv_new.setVisibility(View.GONE);
                    } else {
                        mTv_new.setVisibility(View.VISIBLE);
                    }
                } else {
                    mTv_new.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
                mTv_new.setVisibility(View.GONE);
            }
        } else {
            mTv_new.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing unless BLE is connected. The field is prefilled with the current name and still
     * passes through the 16-character filter.
     */
    public void ChangeBlueName(View view) {
        if (AppConfig.bleConnected) {
            mEt_bluetoothname.setText(AppConfig.bleDeviceName);
            mAlertDialog.show();
            mAlertDialog.setContentView(mEdit_bluetoothname_dialog);
            // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard appear for the EditText placed
            // into the AlertDialog's window.
            mAlertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }
}

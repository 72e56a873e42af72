/*
 * Bridges the app's Bluetooth service to the OTA SDK base class as a lazily created singleton.
 * Outgoing SDK data goes through sendDataToDevice, which slices it into packet-sized writes on the
 * service. GattReceiver feeds incoming characteristic values back, and DeviceListener forwards
 * connect, disconnect and MTU events. startScan arms isScan so the next connection downloads a
 * firmware list and image from object storage before starting OTA. startUpgrade takes the image
 * directly and polls up to five seconds for connectionCallback to report a connection.
 * UpgradeListener relays progress and outcome to the listener stored by whichever entry ran last.
 */
package ota;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;

import com.jieli.jl_bt_ota.impl.BluetoothOTAManager;
import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;
import com.jieli.jl_bt_ota.util.JL_Log;
import com.pelriren.geekgamer.Interface.IOtaListStatus;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.service.BlueToothManagerService;

import ble.GattDataListener;

import c3.Logger;

import oss.OssClient;

import app.gun.BaseTools;
import app.gun.OtaDownloader;

import config.AimConfig;

public class OtaManager extends BluetoothOTAManager {

    /**
     * Set by startScan or startUpgrade and called directly from every listener below, so one of
     * those must run before device or SDK events arrive.
     */
    private OtaStatusListener callback;
    Context context;
    /**
     * One configuration object reused across runs: configureOta hands it to configure(), and
     * firmware bytes are later set on this same instance.
     */
    BluetoothOTAConfigure configure = new BluetoothOTAConfigure();
    /**
     * Kept only so onNeedReconnect can pass it to the service's rescan.
     */
    private String modelName;
    @SuppressLint("StaticFieldLeak")
    private static OtaManager instance;
    /**
     * Written by connectionCallback and read by startUpgrade's wait loop; volatile makes a write
     * from another thread visible to the loop.
     */
    private volatile boolean connected = false;

    private OtaManager(Context context) {
        super(context);
        this.context = context;
        // SDK logging and log-file saving follow the app's own logging switch; when it is off the
        // SDK's defaults are left alone.
        if (Logger.isLogEnabled()) {
            JL_Log.setLog(true);
            JL_Log.setIsSaveLogFile(context, true);
        }
    }

    /**
     * Double-checked locking on the class: only the first caller's context is used, and later
     * arguments are ignored.
     */
    public static OtaManager getInstance(Context context) {
        if (instance == null) {
            synchronized (OtaManager.class) {
                if (instance == null) {
                    instance = new OtaManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Resets the SDK with release() and applies a fixed configuration: priority 0, reconnect on,
     * device auth off, and a scan filter string. It then installs DeviceListener and GattReceiver
     * on the service. Without a service nothing is installed, so no device events reach the SDK.
     */
    private void configureOta() {
        release();
        // Cleared here so that only startScan, which sets it after this method returns, arms the
        // download path.
        isScan = false;
        configure.setPriority(0);
        configure.setUseReconnect(true);
        configure.setUseAuthDevice(false);
        configure.setScanFilterData("JLAISDK");
        configure(configure);
        BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
        if (manager != null) {
            manager.setStatusListener(new DeviceListener());
            manager.setConfigChangeListener(new GattReceiver());
            // An existing GATT link is reported to the SDK at once so it starts in step with it;
            // the service's gattStatus field is passed as the MTU value.
            if (manager.gatt != null) {
                Logger.log("JLOtaManager", "GeekGamer.mInstance.btmservice.Mtu:" + manager.gattStatus);
                onBtDeviceConnection(manager.gatt.getDevice(), 1);
                onMtuChanged(manager.gatt, manager.gattStatus, 0);
            }
        }
    }

    /**
     * Undoes configureOta and startUpgrade: releases the SDK, detaches both service listeners and
     * unregisters connectionCallback.
     */
    public void cleanup() {
        release();
        BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
        if (manager != null) {
            manager.setStatusListener(null);
            manager.setConfigChangeListener(null);
        }
        unregisterBluetoothCallback(connectionCallback);
    }

    /**
     * Set by startScan and cleared by configureOta; decides whether a device connection triggers a
     * firmware download or a not-upgradable notice.
     */
    boolean isScan;

    /**
     * Receives link events from the service and forwards them to the SDK, using isScan to choose
     * between the download path and a plain connection report.
     */
    class DeviceListener implements BluetoothDeviceListener {

        @Override
        public void onMtuChanged2(BluetoothGatt gatt, int mtu) {
            OtaManager.this.onMtuChanged(gatt, mtu, 0);
        }

        @Override
        public void onDeviceConnected(final BluetoothDevice device) {
            Logger.log("JLOtaManager", "onDeviceConnected: isScan = " + isScan + ", address-> " + device.getAddress());
            // Scan path: fetch the OTA list asynchronously, then download the first entry's image
            // and start OTA.
            if (isScan) {
                final String ossBase = BaseTools.getOtaChannel(context);
                OtaDownloader.fetchOtaList(ossBase, AimConfig.otaDirectory, new IOtaListStatus() {
                    @Override
                    public void downloadSuccess(OTAListBean otaListBean) {
                        // A null bean or an empty list ends with only a log; the status listener
                        // receives no callback.
                        if (otaListBean == null) {
                            Logger.log("JLOtaManager", "onDeviceConnected: downloadSuccess bean is null !!!");
                            return;
                        }
                        if(otaListBean.getOta_list().size() == 0) {
                            Logger.log("JLOtaManager", "onDeviceConnected: downloadSuccess otaList size is 0 !!!");
                            return;
                        }
                        String directory = AimConfig.otaDirectory;
                        // Only the first list entry is ever used.
                        OTAListBean.OtaBean bean = otaListBean.getOta_list().get(0);

                        OssClient ossClient = new OssClient(context, "https://oss-cn-shenzhen.aliyuncs.com");
                        // Example: base "b", directory "fw" and OTA_A "a.bin" give "b/fw/a.bin".
                        String ossPath = ossBase + "/" + directory + "/" + bean.getOTA_A();
                        // A '*' in the directory selects the MCU binary instead of the OTA image
                        if (directory.contains("*")) {
                            // Example: directory "fw*" becomes "fw", so the path is the base, "fw"
                            // and the MCU file name joined by slashes.
                            directory = directory.replace("*", "");
                            ossPath = ossBase + "/" + directory + "/" + bean.getMcu_bin();
                        }
                        Logger.log("JLOtaManager", "onDeviceConnected: downloadSuccess, Now to get buff from ossPath-> " + ossPath);
                        // Downloads the whole image into memory from the fixed bucket; null is
                        // reported to the listener as an error.
                        final byte[] ossBuff = ossClient.getObjectBuff("ota-public", ossPath);
                        if (ossBuff != null) {
                            Logger.log("JLOtaManager", "onDeviceConnected: downloadSuccess buff size " + ossBuff.length);
                            // The image is set on the shared configuration before startOTA, the
                            // connection is reported to the SDK right after, and the version
                            // notice comes last.
                            configure.setFirmwareFileData(ossBuff);
                            OtaManager.this.startOTA(new UpgradeListener());
                            onBtDeviceConnection(device, 1);
                            Logger.log("JLOtaManager", "ossPath-> " + ossPath);

                            callback.onUpgradeVersion(bean.getVersion());
                        } else {
                            Logger.log("JLOtaManager", "onDeviceConnected: downloadSuccess Boot ota failed !!! get oss buff null !!!");
                            callback.onUpgradeError("Get OSS Bin Failed");
                        }
                    }

                    @Override
                    public void downloadFailed(Throwable throwable) {
                        Logger.log("JLOtaManager", "downloadFailed: msg-> " + throwable.getMessage());
                        callback.onUpgradeError("Download File Failed");
                    }
                });
            } else {
                // Outside a scan the link is still reported to the SDK, but the listener is told
                // the device is not upgradable.
                onBtDeviceConnection(device, 1);
                callback.onDeviceNotUpgradable();
            }
        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device) {
            Logger.log("JLOtaManager", "onDeviceDisConnected");

            // Status 0 reports the disconnect, matching the 1 used for connects above.
            onBtDeviceConnection(device, 0);

        }
    }

    /**
     * Order matters: configureOta clears isScan, so it must be set true afterwards; the download
     * itself waits for the next connection the service reports.
     */
    public void startScan(OtaStatusListener callback) {
        Logger.log("JLOtaManager", "startScan.");
        this.callback = callback;
        configureOta();

        isScan = true;
    }

    /**
     * Blocks the calling thread for up to five seconds. Firmware bytes go onto the shared
     * configuration after configureOta's reset, and the outcome of the connection wait decides
     * between starting OTA and reporting a registration failure.
     */
    public void startUpgrade(byte[] data, OtaStatusListener callback, String modelName) {
        Logger.log("JLOtaManager", "checkJLOta: model-> " + modelName);
        this.modelName = modelName;
        this.callback = callback;
        configureOta();
        configure.setFirmwareFileData(data);
        // Reset before registering so a true left over from an earlier run cannot end the wait
        // early.
        connected = false;
        registerBluetoothCallback(connectionCallback);
        // Wait up to 5 seconds for the SDK to report the device as connected
        long startTime = System.currentTimeMillis();
        // Sleeps 200 ms per check, so about 25 checks happen before the timeout; a connection
        // reported mid-sleep is seen on the next check.
        while(!connected && System.currentTimeMillis() - startTime < 5000L) {
            SystemClock.sleep(200);
        }
        if(connected) {
            Logger.log("JLOtaManager", "Now to startOTA.");
            startOTA(new UpgradeListener());
        } else {
            Logger.log("JLOtaManager", "Register failed !!!");
            callback.onUpgradeError("JL Register Failed");
        }
    }

    /**
     * Maps SDK upgrade events onto the status listener; stop, cancel and error each detach the
     * service's status listener and release the SDK before notifying.
     */
    class UpgradeListener implements IUpgradeCallback {

        @Override
        public void onStartOTA() {
            Logger.log("JLOtaManager", "onStartOTA");
        }

        @Override
        public void onProgress(int type, float progress) {
            // Type 0 is reported as download progress; any other type is reported as upgrade
            // progress.
            if (type == 0) {
                callback.onDownloadProgress(progress);
            } else {
                callback.onUpgradeProgress(progress);
            }
        }

        @Override
        public void onStopOTA() {
            Logger.log("JLOtaManager", "onStopOTA");
            BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
            // Only the status listener is detached here; GattReceiver stays installed until
            // cleanup.
            if (manager != null) {
                manager.setStatusListener(null);
            }
            release();
            callback.onUpgradeStopped();
        }

        @Override
        public void onCancelOTA() {
            Logger.log("JLOtaManager", "onCancelOTA");
            BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
            if (manager != null) {
                manager.setStatusListener(null);
            }
            release();
            // Cancellation reaches the listener as an error, not as a stop.
            callback.onUpgradeError("Cancel OTA");
        }

        @Override
        public void onError(BaseError baseError) {
            Logger.log("JLOtaManager", "onError: errCode = " + baseError.getCode() + ", msg-> " + baseError.getMessage());
            BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
            if (manager != null) {
                manager.setStatusListener(null);
            }
            release();
            callback.onUpgradeError(baseError.getMessage());
        }

        @Override
        public void onNeedReconnect(String s) {
            Logger.log("JLOtaManager", "onNeedReconnect: address-> " + s + ", mModelName-> " + modelName);
            callback.onReconnectNeeded();
            BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
            if (manager != null) {
                manager.startOtaScan(null, null, modelName);
            }
        }
    }

    /**
     * Feeds each characteristic value the service receives into the SDK as data from that
     * characteristic's device.
     */
    class GattReceiver implements GattDataListener {
        @Override
        public void onDataReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onReceiveDeviceData(gatt.getDevice(), characteristic.getValue());
        }
    }

    @Override
    public void connectBluetoothDevice(BluetoothDevice device) {
        Logger.log("JLOtaManager", "connectBluetoothDevice");
    }

    @Override
    public void disconnectBluetoothDevice(BluetoothDevice device) {
        Logger.log("JLOtaManager", "disconnectBluetoothDevice");
        BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
        if (manager != null) {
            manager.closeGatt(device.getAddress());
        }
    }

    @Override
    public BluetoothGatt getConnectedBluetoothGatt() {
        BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
        if (manager != null) {
            return manager.gatt;
        }
        return null;
    }

    @Override
    public BluetoothDevice getConnectedDevice() {
        BlueToothManagerService manager = GeekGamer.instance.getBlueToothService();
        if (manager != null) {
            return manager.connectedDevice;
        }
        return null;
    }

    @Override
    public boolean sendDataToDevice(BluetoothDevice device, byte[] data) {
        if (device == null) return false;
        BlueToothManagerService service = GeekGamer.instance.getBlueToothService();
        // The value returned by getDeviceHandle is used as the packet size.
        int mtu = service.getDeviceHandle(device.getAddress());
        if (mtu <= 0) {
            Logger.log("JLOtaManager", "sendDataToDevice: mtu <= 0 !!!");
            return false;
        }
        // Send the data in MTU-sized packets, then the remainder
        boolean result = true;
        int length = data.length;
        int count = length / mtu;
        // offset counts the bytes already sent and is used only in the failure logs.
        int offset = 0;
        for (int i = 0; i < count; i++) {
            byte[] buff = new byte[mtu];
            System.arraycopy(data, i * mtu, buff, 0, buff.length);
            result = service.sendOtaBytes(buff);
            if (!result) {
                Logger.log("JLOtaManager", "sendDataToDevice: sendOtaInstructions failed !!! (" + offset + "/" + length + ")");
                // A failed full packet stops at once, and later packets are not sent.
                return false;
            }
            offset += mtu;
        }
        int remain = length % mtu;
        if (remain != 0) {
            byte[] buff = new byte[remain];
            int startIndex = length - remain;
            System.arraycopy(data, startIndex, buff, 0, buff.length);
            // A failed tail is logged, and its false result is returned.
            result = service.sendOtaBytes(buff);
            if (!result) {
                Logger.log("JLOtaManager", "sendDataToDevice: sendOtaInstructions failed !!! (" + offset + "/" + length + ")");
            }
        }
        return result;
    }

    @Override
    public void errorEventCallback(BaseError baseError) {
        Logger.log("JLOtaManager", "errorEventCallback: msg-> " + baseError.getMessage());
    }

    /**
     * Drives connected for startUpgrade's wait: status 1 sets it, 0 and 2 clear it, and any other
     * status leaves it unchanged.
     */
    private BtEventCallback connectionCallback = new BtEventCallback() {

        @Override
        public void onConnection(BluetoothDevice device, int status) {
            Logger.log("JLOtaManager", "onConnection: status = " + status);
            if (device != null) {
                Logger.log("JLOtaManager", "onConnection: btName-> " + device.getName());
            }
            if (status == 1) {
                connected = true;
            } else if (status == 2) {
                connected = false;
            } else if (status == 0) {
                connected = false;
            }
        }

    };

}

/*
 * Decides whether the connected device's firmware needs an over-the-air update and drives that
 * update. startUpgrade rate-limits and filters calls, parses the device's version string and hands
 * it to checkUpgrade. checkUpgrade, on a worker thread, compares that version with the server
 * entry, downloads MCU and Bluetooth images from object storage and picks an OtaUpgradeController
 * routine by device model. For some models OtaUpdateListener handles the device's replies and
 * continues the upgrade from the version parts and buffers that checkUpgrade left in fields, so
 * those fields must be set before replies arrive. checkOldMcu separately tests the current version
 * against published version lists and handles MCU upgrade events through McuUpdateListener.
 */
package app.gun;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import com.pelriren.geekgamer.activity.BaseActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.global.R;

import c3.Logger;
import d0.McuChangeListener;
import d0.OtaResponseListener;
import oss.OssClient;
import config.AppConfig;
import x2.CommandCodec;

/**
 * OTA升级工具类
 */
public class OtaUpdater {

    /**
     * Used for toasts, string lookups and broadcasts; the constructor stores a BaseActivity here.
     */
    private Activity activity;//Activity
    /**
     * Every upgrade step is delegated to this controller; the listeners below attach to it.
     */
    private OtaUpgradeController controller;//OTA升级控制
    /**
     * Set by checkUpgrade from the server entry before any download starts.
     */
    private int serverVersion;//服务器版本号
    /**
     * Object key of the latest download attempt, in the form channel dir/model/file name; the
     * download-failure toasts append it.
     */
    private String firmwarePath;//固件路径
    /**
     * MCU image set by checkUpgrade; null means no MCU update. OtaUpdateListener may null it again
     * when the main versions already match.
     */
    byte[] mcuFirmware = null;
    /**
     * Bluetooth image; only OtaUpdateListener fills it, after the device reports which slot to
     * use.
     */
    byte[] btFirmware = null;
    private OssClient ossClient;
    /**
     * Channel directory that prefixes every object key, taken from BaseTools.getOtaChannel.
     */
    private String ossDir;
    /**
     * Server entry saved by startUpgrade so OtaUpdateListener can read its OTA_A/OTA_B file names
     * later.
     */
    private OTAListBean.OtaBean otaBean;
    /**
     * Set true while an upgrade request is being debounced; startUpgrade reads and writes it only
     * under updatingLock.
     */
    public static Boolean sUpdating = false;
    /** Guards sUpdating, which is reassigned and so can't be its own lock. */
    public static final Object updatingLock = new Object();
    /**
     * The version halves below are split in checkUpgrade and read back by OtaUpdateListener, so
     * they hold the values from the most recent check.
     */
    int serverMain;
    private int localMain, serverSub, localSub;

    /**
     * Builds the storage client and the controller once; both are reused for every check and
     * download made through this instance.
     */
    public OtaUpdater(BaseActivity activity) {
        this.activity = activity;
        ossDir = BaseTools.getOtaChannel(this.activity);
        ossClient = new OssClient(this.activity, "https://oss-cn-shenzhen.aliyuncs.com");
        controller = new OtaUpgradeController(activity);
    }

    /**
     * 显示通知
     *
     * @param e 异常
     */
    private void showError(Exception e) {
        Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
    }

    /**
     * 判断是否升级
     *
     * @param bean 升级返回信息
     * @param v    当前版本号
     */
    private void checkUpgrade(OTAListBean.OtaBean bean, final int v) {
        // Downloads and device commands run on this worker thread; every toast is posted back to
        // the main looper because Toast must be shown from a looper thread.
        new Thread() {

            private void showNoUpgradeRequired() {
                Toast.makeText(activity, R.string.no_upgrade_required, Toast.LENGTH_LONG).show();
            }

            private void showMcuDownloadFailed() {
                Toast.makeText(activity, activity.getString(R.string.downloadfailed) + firmwarePath, Toast.LENGTH_LONG).show();
            }

            private void showBtDownloadFailed() {
                Toast.makeText(activity, activity.getString(R.string.downloadfailed) + firmwarePath, Toast.LENGTH_LONG).show();
            }

            private void showNoUpgradeRequiredBt() {
                Toast.makeText(activity, R.string.no_upgrade_required, Toast.LENGTH_LONG).show();
            }

            @Override
            public void run() {
                try {
                    // Model name with every '*' removed; it is used for the object keys and the
                    // model checks, while the raw AppConfig.deviceModel is still tested for '*'
                    // further down.
                    String tmp = AppConfig.deviceModel;
                    if (tmp.contains("*")) {
                        tmp = AppConfig.deviceModel.replace("*", "");
                    }
                    serverVersion = bean.getVersion();
                    // An identical version ends the check here, with nothing downloaded and the
                    // controller not called.
                    if (v == serverVersion) {
                        new Handler(Looper.getMainLooper()).post(() -> showNoUpgradeRequired());
                        return;
                    }
                    Logger.debug("OtaUpdateUtil", "parserData: mServerVer = " + serverVersion +
                        ", localVer = " + v +
                        ", model-> " + AppConfig.deviceModel + ", mcuType = " + AppConfig.mcuType);
                    // The server version is published globally and to the controller before any
                    // download, so it is recorded even if a later step fails.
                    AppConfig.serverFirmwareVersion = serverVersion;
                    controller.postVersion(serverVersion);
                    // Versions pack two two-digit parts, with the order depending on the model.
                    // Example: server 1203 on a "ZN" model gives main 12, sub 3; on any other
                    // model, main 3, sub 12.
                    if (tmp.contains("ZN")) {
                        serverMain = serverVersion / 100;
                        localMain = v / 100;
                        serverSub = serverVersion % 100;
                        localSub = v % 100;
                    } else {
                        serverMain = serverVersion % 100;
                        localMain = v % 100;
                        serverSub = serverVersion / 100;
                        localSub = v / 100;
                    }

                    String mcuStr = bean.getMcu_bin();
                    Logger.debug("OtaUpdateUtil", "parserData: " + bean.toString());
                    byte[] buffer = null;
                    // An MCU image is downloaded only when the entry names a file and the main
                    // parts differ; otherwise mcuFirmware is cleared so no stale image from an
                    // earlier check is flashed.
                    if (!mcuStr.equals("")) {
                        if (localMain != serverMain) {
                            firmwarePath = ossDir + "/" + tmp + "/" + mcuStr;
                            mcuFirmware = ossClient.getObjectBuff("ota-public", firmwarePath);
                            if (mcuFirmware != null) {
                                Logger.debug("OtaUpdateUtil", "parserData: Download mcu buffer ok. size = " + mcuFirmware.length);
                            }
                        } else {
                            Logger.debug("OtaUpdateUtil", "parserData: Mcu version no change.");
                            mcuFirmware = null;
                        }
                    } else {
                        Logger.debug("OtaUpdateUtil", "parserData: Mcu version no change.");
                        mcuFirmware = null;
                    }
                    // The first matching model rule wins; "ZN" and "CH" are tested with contains,
                    // "ZJ" only as a prefix.
                    if (tmp.contains("ZN")) {
                        controller.startOtaWithBean(bean);
                    } else if (tmp.contains("CH")) {
                        // This path flashes only the OTA_A image and ignores any MCU image
                        // downloaded above.
                        firmwarePath = ossDir + "/" + tmp + "/" + bean.getOTA_A();
                        Logger.debug("OtaUpdateUtil", "parserData: bucket-> " + "ota-public" + ", filePath-> " + firmwarePath);
                        byte[] btBuf = ossClient.getObjectBuff("ota-public", firmwarePath);
                        if (btBuf != null) {
                            controller.sendBtFirmware(btBuf);
                        } else {
                            Logger.error("OtaUpdateUtil", "parserData: AliyunOSS getObjectBuff failed !!!");
                            new Handler(Looper.getMainLooper()).post(() -> showMcuDownloadFailed());
                        }
                    } else if (tmp.startsWith("ZJ")) {
                        // The Bluetooth image is fetched only when the sub versions differ and the
                        // local sub part is positive; otherwise buffer stays null.
                        if (localSub != serverSub && localSub > 0) {//只有当前连接的是主蓝牙时 才需要下载
                            firmwarePath = ossDir + "/" + tmp + "/" + bean.getOTA_A();
                            buffer = ossClient.getObjectBuff("ota-public", firmwarePath);
                            if (buffer == null) {
                                Logger.error("OtaUpdateUtil", "parserData: AliyunOSS getObjectBuff failed !!!");
                                new Handler(Looper.getMainLooper()).post(() -> showBtDownloadFailed());
                            } else {
                                Logger.debug("OtaUpdateUtil", "parserData: Download BT buffer ok. size = " + buffer.length);
                            }
                        }
                        // With an MCU image present, mcuType picks the routine: 1 sends both
                        // images, 2 depends on which Bluetooth side is connected, any other value
                        // needs '*' in the raw model name.
                        if (mcuFirmware != null) {
                            OtaUpdater.this.controller.setScanListener(new OtaUpdateListener());
                            Logger.error("OtaUpdateUtil", "parserData: To upgrade mcu and bt.");
                            // The Bluetooth buffer may still be null here if it was skipped or
                            // failed to download; it is passed on as-is.
                            if (AppConfig.mcuType == 1) {
                                controller.runJlOtaAndMcuCheck(buffer, mcuFirmware, serverMain);
                            } else if (AppConfig.mcuType == 2) {
                                // A non-positive local sub part is taken to mean the secondary
                                // Bluetooth side is connected, so only the MCU image is sent and
                                // subBtUpgrade is flagged.
                                if (localSub <= 0) {//当前连接的是副蓝牙
                                    AppConfig.subBtUpgrade = true;
                                    Logger.error("OtaUpdateUtil", "parserData: To upgrade mcu bt.");
                                    controller.runJlOtaCheck(mcuFirmware);
                                } else {
                                    controller.runJlOtaDoubleBt(buffer, mcuFirmware);
                                }
                            } else {
                                // Tests the raw model name, since tmp has already had its '*'
                                // removed.
                                if (AppConfig.deviceModel.contains("*")) {
                                    Logger.error("OtaUpdateUtil", "parserData: To upgrade mcu bt.");
                                    controller.runJlOtaCheck(mcuFirmware);
                                } else {
                                    Logger.error("OtaUpdateUtil", "parserData: No upgrade match, exit.");
                                }
                            }
                        } else if (buffer != null) {
                            Logger.error("OtaUpdateUtil", "parserData: To upgrade bt.");
                            controller.runJlOtaCheck(buffer);
                        } else {
                            Logger.error("OtaUpdateUtil", "parserData: Cur connected is sub bt, No need upgrade.");
                            new Handler(Looper.getMainLooper()).post(() -> showNoUpgradeRequiredBt());
                        }
                    } else {
                        // Models matching no rule do not pick a routine here; the status request's
                        // reply arrives in OtaUpdateListener, which continues from the fields set
                        // above.
                        controller.setScanListener(new OtaUpdateListener());
                        controller.requestStatus();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the steps above, such as a missing entry field, ends the
                    // check with a toast of the exception message.
                    new Handler(Looper.getMainLooper()).post(() -> showError(e));
                }
            }
        }.start();
    }

    /**
     * 停止升级
     */
    public void stopUpgrade() {
        // Only cancels through the controller; the fields and the sUpdating flag are left
        // unchanged.
        controller.cancelJlOta();
    }

    /**
     * Returns at once, starting no thread, if firmwareVersion is not an integer.
     */
    public void checkOldMcu() {
        int curVer;
        try {
            curVer = Integer.parseInt(AppConfig.firmwareVersion);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new Thread() {
            @Override
            public void run() {
                Logger.debug("OtaUpdateUtil", "checkOldMcu: run start.");
                // Both version lists are fetched under the raw model name, and the check goes on
                // only if both downloads return data.
                byte[] releaseBuf = ossClient.getObjectBuff("ota-public", ossDir + "/" + AppConfig.deviceModel + "/" + "release_ota_update_android.json");
                byte[] trialBuf = ossClient.getObjectBuff("ota-public", ossDir + "/" + AppConfig.deviceModel + "/" + "trial_version_ota_update_android.json");
                if (trialBuf != null && releaseBuf != null) {
                    com.google.gson.Gson gson = new com.google.gson.Gson();
                    OTAListBean releaseBean = gson.fromJson(new String(releaseBuf), OTAListBean.class);
                    OTAListBean trialBean = gson.fromJson(new String(trialBuf), OTAListBean.class);
                    // The current version must appear in neither the release list nor the trial
                    // list for the prompt to be considered.
                    if (!releaseBean.getVersion_list().contains(curVer) && !trialBean.getVersion_list().contains(curVer)) {
                        //不在版本列表内的主控需要升级
                        if (AppConfig.mcuType == 0 && !AppConfig.deviceModel.equals("ZW-JYVR") && AppConfig.deviceModel.contains("ZW")) {
                            //JYVR 不需要检测升级 和新主控不需要检测升级
                            controller.setConnectListener(new McuUpdateListener());
                            // The listener is attached before the dialog is shown, so the MCU's
                            // reply events reach McuUpdateListener.
                            controller.showEnterDialog();
                        }
                    }
                    Logger.debug("OtaUpdateUtil", "checkOldMcu: run done.");
                } else {
                    Logger.debug("OtaUpdateUtil", "checkOldMcu: Release or trial json null !!!");
                }
            }
        }.start();
    }

    /**
     * MCU更新监听器
     */
    class McuUpdateListener implements McuChangeListener {
        /**
         * @param data 返回内容
         */
        @Override
        public void onChange(byte[] data) {

            // Handles only frames whose first byte is 0xa5 and third byte is 0x80; it reads
            // data[3], so such a frame must hold at least four bytes.
            if (data[0] == (byte) 0xa5 && data[2] == (byte) 0x80) {
                Logger.debug("OtaUpdateUtil", "MCUUpdateListener.onChange: event = " + data[3]);
                // Event 0 shows the log dialog, 1 finishes the upgrade and 2 reports failure; any
                // other value is ignored.
                switch (data[3]) {
                    case 0://显示日志框
                        controller.showLogDialog();
                        break;
                    case 1:
                        //移除监听器
                        controller.setConnectListener(null);
                        // The listener is detached before success is reported, so later frames on
                        // the connection are no longer handled here.
                        controller.onUpgradeSuccess();
                        // The version query and the version broadcast are sent off the calling
                        // thread, so that callback is not held up.
                        new Thread() {
                            @Override
                            public void run() {
                                ((GeekGamer)activity.getApplication()).getBlueToothService().sendBleData(CommandCodec.versionQueryCmd);
                                Intent intent = new Intent("zikway.geekgamer.action.BLE_FirmwareVersion");
                                activity.sendBroadcast(intent);
                            }
                        }.start();
                        break;
                    case 2:
                        controller.showFailedMcu();
                        break;
                }
            }
        }
    }

    /**
     * Entry point for an upgrade request; a call is ignored if another came within the last 1.5
     * seconds, and many device states end it silently before any check runs.
     */
    public void startUpgrade(OTAListBean.OtaBean ota) {
        // The check and the set happen under one lock, so only one of several concurrent callers
        // gets past this point.
        synchronized (updatingLock) {
            if (sUpdating) {
                return;
            }
            sUpdating = true;
        }
        // The flag is cleared by time rather than when the upgrade ends, so a new request is
        // accepted 1.5 s later even if an upgrade is still running.
        new Thread() {
            @Override
            public void run() {
                SystemClock.sleep(1500);
                synchronized (updatingLock) {
                    sUpdating = false;
                }
            }
        }.start();

        // This and every later early return happen after the reset thread has started, so the flag
        // still clears.
        if (AppConfig.firmwareVersion.equals("")) {
            return;
        }

        // unrestrictedOta skips both the otaDisabled switch and the per-model version rule below.
        if (!AppConfig.unrestrictedOta) {
            if (AppConfig.otaDisabled) {
                return;
            }

            // For this model, any firmware version other than the exact listed string ends the
            // request.
            if (TextUtils.equals(AppConfig.deviceModel, "CJ007-P13") && !TextUtils.equals(AppConfig.firmwareVersion, "3919")) {
                return;
            }
        }

        // A non-numeric version string is shown to the user and ends the request.
        int version;
        try {
            version = Integer.parseInt(AppConfig.firmwareVersion);
        } catch (Exception e) {
            new Handler(Looper.getMainLooper()).post(() -> showError(e));
            e.printStackTrace();
            return;
        }

        // For this device name, a version whose last two digits are not 19 ends the request when
        // the model also matches.
        if (version % 100 != 19 && AppConfig.deviceName.contains("ZYL-G5")) {
            if (TextUtils.equals(AppConfig.deviceModel, "CJ007-P13")) {
                return;
            }
        }

        // Saved before the check starts, so OtaUpdateListener can resolve the OTA_A/OTA_B file
        // names.
        otaBean = ota;

        // Returns at once; the comparison and downloads continue on checkUpgrade's own thread.
        checkUpgrade(ota, version);

    }

    /**
     * OTA更新监听器
     */
    class OtaUpdateListener implements OtaResponseListener {

        /**
         * Ota升级回调
         *
         * @param data 返回内容
         */
        @Override
        public void onResponse(byte[] data) {
            // Frames shorter than five bytes are dropped because later branches read up to
            // data[4].
            if (data.length < 5) return;
            // Each frame is handled on a new thread, because the 0x00 branch downloads firmware.
            new Thread() {
                @Override
                public void run() {
                    // The command byte is masked to an unsigned value so that it can be compared
                    // with 0x88 and 0x86.
                    int cmd = data[2] & 0xff;
                    Logger.debug("OtaUpdateUtil", "OTAUpdateListener: run start.");
                    if (cmd == 0x88) {
                        Logger.debug("OTA_Listener", "receive 0x88");
                        controller.setScanListener(null);
                        // data[3] of 0 pauses the Bluetooth upgrade; any other value switches to
                        // an MCU version check.
                        if (data[3] == (byte) 0x00) {
                            Logger.debug("OTA_Listener", "receive 0x88, send 0x88 data package success");
                            controller.pauseJlOta();
                        } else {
                            Logger.error("OTA_Listener", "receive 0x88, send 0x88 data package fail");
                            controller.checkMcuVersion();
                        }
                    } else if (cmd == 0x86) {
                        // With mcuType 0, every image whose version part already matches is
                        // dropped, and the rest go to startOta in one call.
                        if (AppConfig.mcuType == 0) {
                            Logger.debug("OTA_Listener", "receive 0x86, is old mcu ota");
                            // btFirmware is never filled on this path, so only the MCU image can
                            // be sent.
                            if (localSub == serverSub) {
                                btFirmware = null;
                            }
                            if (localMain == serverMain) {
                                mcuFirmware = null;
                                controller.setScanListener(null);
                            }
                            // serverMain is the value split by the last checkUpgrade run, so a
                            // reply that arrives before any check sees its default of zero.
                            controller.startOta(btFirmware, mcuFirmware, serverMain);
                        } else {
                            Logger.debug("OTA_Listener", "receive 0x86, is new mcu ota");
                            //触发升级
                            controller.notifyOtaLock();
                        }
                    } else if (cmd == 0x0) {
                        Logger.debug("OTA_Listener", "receive 0x00");
                        // Byte 0x41 ('A') makes it fetch the OTA_B file; any other value fetches
                        // OTA_A. The object key uses the raw model name, not the '*'-stripped one.
                        if (data[4] == (byte) 0x41) {//'A'
                            btFirmware = ossClient.getObjectBuff("ota-public", ossDir + "/" + AppConfig.deviceModel + "/" + otaBean.getOTA_B());
                        } else {
                            btFirmware = ossClient.getObjectBuff("ota-public", ossDir + "/" + AppConfig.deviceModel + "/" + otaBean.getOTA_A());
                        }
                        // mcuType 1 repeats the drop-unchanged-parts step before startOta; the
                        // JYVR model sends only the MCU file header, and only when the main parts
                        // differ.
                        if (AppConfig.mcuType == 1) {
                            if (localSub == serverSub) {
                                btFirmware = null;
                            }
                            if (localMain == serverMain) {
                                mcuFirmware = null;
                                controller.setScanListener(null);
                            }
                            controller.startOta(btFirmware, mcuFirmware, serverMain);
                        } else if (AppConfig.deviceModel.equals("ZW-JYVR")) {//如果是JYVR 且mcu和当前版本不一致就需要升级
                            if (localMain != serverMain) {
                                //JYVR独立一味升级流程
                                controller.sendFileHeader(mcuFirmware, serverMain);
                            }
                        } else {
                            // BLE upgrade
                            controller.setScanListener(null);
                            // A null result from the download above ends this path without any
                            // message.
                            if (btFirmware != null) {
                                controller.startJlOtaBt(btFirmware);
                            }
                        }
                    }

                    Logger.debug("OtaUpdateUtil", "OTAUpdateListener: run done.");
                }
            }.start();

        }
    }
}

/*
 * Runs several firmware-upgrade flows for the connected Bluetooth device and shows their state in
 * one reusable dialog. Public entry points start work through TransferManager, OtaManager, raw BLE
 * packets or the Nordic DFU library. Their callbacks, and a CH_OTA_STATE broadcast receiver, turn
 * results into Messages for a main-looper Handler, which swaps the dialog's content view by
 * message code. The progressBar, stepCount and mcuStepTotal fields are shared between the flows
 * and that handler. runJlOtaDoubleBt blocks its caller with sleep and polling loops, and the retry
 * path runs runJlOtaAndMcuCheck on a worker thread.
 */
package app.gun;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import c3.Logger;
import c3.ReceiverRegistrar;
import com.pelriren.geekgamer.activity.BaseActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.DFUService;
import d0.McuChangeListener;
import d0.OtaResponseListener;
import d0.TransferCallback;
import peripheral.PeripheralDevice;
import ble.transfer.PacketSender;
import ble.transfer.TransferManager;
import app.overlay.FloatToast;
import ota.OtaManager;
import ota.OtaStatusListener;
import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;
import config.AppConfig;
import x2.BKPacketBuilder;
import config.SettingsStore;

public class OtaUpgradeController {

    /**
     * Tag passed to every Logger.debug call in this class.
     */
    private static final String LOG_TAG = "CheckOTAandMCU";

    private final BaseActivity activity;
    /**
     * Runs chunked transfers for startOta, startJlOtaBt, runJlOtaAndMcuCheck and the retry
     * actions, and reports back through OtaCallbackListener, which bindListeners installs.
     */
    private TransferManager otaCallback;
    private OtaManager jlOtaManager;
    /**
     * Session taken once from otaCallback in initBluetooth. It is passed to every otaCallback
     * transfer, paused and resumed by pauseJlOta and checkMcuVersion, and used as the monitor in
     * notifyOtaLock. Failure messages also carry it so that a retry can act on it.
     */
    private PacketSender jlOtaConnector;
    private BlueToothManagerService bluetoothService;
    /**
     * Stays null if the Bluetooth service was missing at construction; setConnectListener and
     * setScanListener repeat the lookup.
     */
    private cn.com.heaton.blelibrary.ble.BleManager<PeripheralDevice> bleConnection;

    /**
     * The single dialog for every screen. Each handler message replaces its content view instead
     * of creating a new dialog.
     */
    public AlertDialog otaDialog;
    /**
     * Images are kept so the retry actions can resend them. runJlOtaAndMcuCheck sets mcuFirmware
     * to null after a successful MCU pass, so a later retry with action 3 redoes only the
     * Bluetooth part.
     */
    private byte[] btFirmware;
    private byte[] mcuFirmware;

    /**
     * Message codes for the handler's switch. Every code except MSG_CONNECT_TIMEOUT also shows
     * otaDialog before its case runs.
     */
    private final int MSG_SHOW_ENTER = 1;
    private final int MSG_SHOW_UPDATE = 2;
    private final int MSG_SHOW_FAILED_BT = 3;
    private final int MSG_SHOW_SUCCESS = 4;
    private final int MSG_SHOW_ROTATE = 5;
    private final int MSG_SHOW_FAILED_MCU = 6;
    private final int MSG_SHOW_INFO = 7;
    private final int MSG_SHOW_STEP = 8;
    private final int MSG_SHOW_REBOOT = 9;
    private final int MSG_RESERVED = 10;
    private final int MSG_CONNECT_TIMEOUT = 11;

    private final int STATE_IDLE = 0;
    private final int STATE_BT = 1;
    private final int STATE_MCU = 2;
    private final int STATE_FAILED = 3;
    /**
     * Holds the what of the last message the handler accepted, so onBackClick can post it again
     * and redraw the same screen.
     */
    private int dialogState = 0;

    public View updateSeekBarView;
    public View rotateSeekBarView;
    private View enterDialogView;
    private View failedDialogView;
    private View updateOverView;
    private View infoDialogView;
    private View updateLogView;
    private View rotateView;

    private TextView tvProgress;
    private TextView tvVersion;
    private TextView tvUpdateTitle;
    private TextView tvUpdateOver;
    private TextView dialogTitle;
    private TextView negativeButton;
    private TextView positiveButton;
    private TextView cancelRepeatPrompt;
    private SeekBar progressBar;
    public TextView tvUpdate;
    private ImageView ivRotateLoading;
    private View ivRotate;
    private TextView failedTitle;
    private TextView failedNegativeButton;
    private TextView failedPositiveButton;

    /**
     * Stored by runJlOtaAndMcuCheck so that retry action 3 reruns it with the same mode.
     */
    private int otaMode;

    /**
     * Set by JlOtaStatusListener when the sub-Bluetooth phase stops (true) or fails (false).
     * runJlOtaDoubleBt reads it after its wait loop to decide whether to upgrade the master.
     */
    private boolean subBtUpgradeOk = true;
    private JlOtaStatusListener jlOtaStatusListener;

    private Animation rotateAnimation;

    /**
     * Bound to the main looper so all dialog and view changes happen on the UI thread; worker
     * threads and library callbacks only post messages here.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        @SuppressLint("SetTextI18n")
        @Override
        public void handleMessage(Message msg) {

            // While the activity is not resumed, the message is dropped completely: dialogState is
            // unchanged and nothing is shown. This includes delayed failure and timeout messages.
            if (!activity.isResume) {
                return;
            }

            dialogState = msg.what;

            // The dialog is shown first and its content is replaced inside the switch. The timeout
            // case only toasts and leaves the dialog as it is.
            if (dialogState != MSG_CONNECT_TIMEOUT) {
                try {
                    otaDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // The step title is hidden by default. Only MSG_SHOW_UPDATE (when mcuStepTotal > 0)
            // and MSG_SHOW_STEP make it visible again.
            tvUpdateTitle.setVisibility(View.GONE);
            Logger.debug(LOG_TAG, "handleMessage: what = " + dialogState);
            switch (dialogState) {
                case MSG_CONNECT_TIMEOUT: {
                    // Posted 10 s after onReconnectNeeded unless onDeviceNotUpgradable removes it
                    // first.
                    FloatToast.makeTextRes(activity, R.string.boot_device_connect_timeout, 1).show();
                    break;
                }
                case MSG_SHOW_ROTATE: {
                    otaDialog.setCancelable(false);
                    otaDialog.setContentView(rotateSeekBarView);
                    break;
                }
                case MSG_SHOW_REBOOT: {
                    otaDialog.setCancelable(false);
                    ivRotate.setAnimation(rotateAnimation);
                    otaDialog.setContentView(rotateView);
                    break;
                }
                case MSG_SHOW_ENTER: {
                    otaDialog.setCancelable(false);
                    // A new listener is attached on each entry, so the enter screen's positive
                    // button always starts the MCU path, even after other screens reused similar
                    // buttons.
                    positiveButton.setOnClickListener(new McuUpdateClickListener()); // 重新绑定点击事件
                    dialogTitle.setText(R.string.MCU_update);
                    cancelRepeatPrompt.setVisibility(View.GONE);
                    otaDialog.setContentView(enterDialogView);
                    break;
                }
                case MSG_SHOW_FAILED_MCU:{
                    otaDialog.setCancelable(false);
                    failedPositiveButton.setOnClickListener(new McuUpdateClickListener()); // 重试 for MCU
                    failedTitle.setText(R.string.MCU_update_failed);
                    otaDialog.setContentView(failedDialogView);
                    break;
                }
                case MSG_SHOW_FAILED_BT:{
                    otaDialog.setCancelable(false);
                    PacketSender callback;
                    // arg1 selects the retry action. Codes 0 and 2 carry a PacketSender in obj and
                    // need it for sendData or resumeTransfer. Code 1 resends btFirmware and code 3
                    // reruns runJlOtaAndMcuCheck, so their obj is ignored.
                    if (msg.arg1 == 2 || msg.arg1 == 0) {
                        callback = (PacketSender) msg.obj;
                    } else {
                        callback = null;
                    }
                    failedPositiveButton.setOnClickListener(new RetryClickListener(msg.arg1, callback)); // 重试 for BT
                    failedTitle.setText(R.string.OTA_update_failed);
                    otaDialog.setContentView(failedDialogView);
                    break;
                }
                case MSG_SHOW_UPDATE: {
                    otaDialog.setCancelable(false);
                    // The maximum comes from the sender: the firmware length in sendBtFirmware,
                    // the step value from onOtaStep, or 100 for DFU.
                    progressBar.setMax(msg.arg1);
                    progressBar.setProgress(0);
                    tvProgress.setText("0%");
                    // For example, stepCount 1 and mcuStepTotal 3 append "(1/3)" to the
                    // upgrade_title string. mcuStepTotal stays 0 until one of the run methods sets
                    // it, and until then no title is shown.
                    if (mcuStepTotal > 0) {
                        tvUpdateTitle.setVisibility(View.VISIBLE);
                        String str = activity.getString(R.string.upgrade_title) + "(" + stepCount + "/" + mcuStepTotal + ")";
                        tvUpdateTitle.setText(str);
                    }
                    otaDialog.setContentView(updateSeekBarView);
                    break;
                }
                case MSG_SHOW_SUCCESS: {
                    // arg1 0 marks a real success and schedules a firmware-version refresh 2 s
                    // later. onUpgradeError and showDfuFailed send arg1 1 to reuse this screen for
                    // failure text without the refresh.
                    int versionCode = msg.arg1;
                    String msgStr = (String) msg.obj;
                    tvUpdateOver.setText(msgStr);
                    if (versionCode == 0) {
                        postDelayed(() -> requestVersion(), 2000);
                    }
                    // This result screen is the only one the user can dismiss with back or an
                    // outside tap.
                    otaDialog.setCancelable(true);
                    otaDialog.setContentView(updateOverView);
                    break;
                }
                case MSG_SHOW_INFO: {
                    otaDialog.setCancelable(false);
                    otaDialog.setContentView(infoDialogView);
                    break;
                }
                case MSG_SHOW_STEP: {
                    otaDialog.setCancelable(false);
                    // Step screens always arrive with arg1 100, matching the percent values that
                    // JlOtaStatusListener writes to the bar.
                    progressBar.setMax(msg.arg1);
                    progressBar.setProgress(0);
                    tvProgress.setText("0%");
                    tvUpdateTitle.setVisibility(View.VISIBLE);
                    // Raises the total so the title never reads like "(3/2)". The counts shown
                    // come from the fields, not from msg.arg2.
                    if (mcuStepTotal < stepCount) {
                        mcuStepTotal = stepCount;
                    }
                    String str = activity.getString(R.string.upgrade_title)
                            + "("
                            + stepCount
                            + "/"
                            + mcuStepTotal
                            + ")";
                    tvUpdateTitle.setText(str);
                    otaDialog.setContentView(updateSeekBarView);
                    break;
                }
                default:
                    break;
            }
        }

        // On a new thread, rewrites the firmware data through the Bluetooth service, then
        // broadcasts the firmware-version action so that listeners read the new version.
        private void requestVersion() {
            new Thread() {
                public void run() {
                    GeekGamer.instance.getBlueToothService().rewriteFirmwareData();
                    //查看版本号
                    Intent intent = new Intent("zikway.geekgamer.action.BLE_FirmwareVersion");
                    activity.sendBroadcast(intent);
                }
            }.start();
        }
    };

    public OtaUpgradeController(BaseActivity activity) {
        // The order matters: the views must exist before bindListeners attaches to progressBar and
        // the buttons, and otaCallback must exist before bindListeners sets its listener.
        this.activity = activity;
        jlOtaStatusListener = new JlOtaStatusListener();
        initDialog(activity);
        initViews(activity);
        initBluetooth(activity);
        bindListeners();
    }

    // 初始化对话框
    private void initDialog(Activity context) {
        // The dim amount is set to 0.2 and FLAG_DIM_BEHIND is added so the dimming takes effect.
        otaDialog = new AlertDialog.Builder(context, R.style.MyDialog).create();
        WindowManager.LayoutParams params = otaDialog.getWindow().getAttributes();
        params.dimAmount = 0.2f;
        otaDialog.getWindow().setAttributes(params);
        otaDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        otaDialog.setOnShowListener(dialog -> onDialogShow(dialog));
    }

    // 初始化蓝牙相关配置
    private void initBluetooth(Activity context) {
        // The service may be null here; the public listener setters look it up again later.
        bluetoothService = GeekGamer.instance.getBlueToothService();
        if (bluetoothService != null) {
            bleConnection = bluetoothService.getBleManager();
        }
        otaCallback = new TransferManager();
        jlOtaConnector = otaCallback.obtainSession();
        // Every CH_OTA_STATE broadcast reaches OtaStateReceiver, which ends the raw sendBtFirmware
        // flow.
        IntentFilter intentFilter = new IntentFilter("CH_OTA_STATE");
        ReceiverRegistrar.register(context, new OtaStateReceiver(), intentFilter);

        // Process-wide OtaManager obtained with the application context rather than the activity.
        jlOtaManager = OtaManager.getInstance(context.getApplicationContext());

        // One Animation object is shared by ivRotate and ivRotateLoading.
        rotateAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_circle_rotate);
    }

    // 绑定事件监听器
    private void bindListeners() {
        otaCallback.setListener(new OtaCallbackListener());
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Shows two decimals. For example, progress 512 of max 2048 gives "25.00%". This
                // also runs for progress set from code, because the bar itself is disabled.
                float currentPercent = progress * 100.0f / seekBar.getMax();
                tvProgress.setText(String.format("%.2f", currentPercent) + "%");
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        // The negative buttons of the enter and failed screens, and the info screen's positive
        // button, only dismiss the dialog.
        negativeButton.setOnClickListener(view -> onNegativeClick(view));
        failedNegativeButton.setOnClickListener(view -> onCancelClick(view));
        infoDialogView.findViewById(R.id.tv_dialog_positive).setOnClickListener(view -> onPositiveClick(view));
        // Back from the update-log view dismisses the dialog and replays the last message code,
        // which shows the dialog again with the previous screen.
        updateLogView.findViewById(R.id.iv_back).setOnClickListener(view -> onBackClick(view));
        updateOverView.findViewById(R.id.tv_sure).setOnClickListener(view -> onCloseClick(view));
    }

    // 初始化视图组件
    private void initViews(Activity context) {
        // 加载布局文件
        enterDialogView = View.inflate(context, R.layout.dialog_ota_enter, null);
        failedDialogView = View.inflate(context, R.layout.dialog_ota_failed, null);
        updateSeekBarView = View.inflate(context, R.layout.updateseekbar, null);
        // The warning line is made visible on both progress layouts.
        updateSeekBarView.findViewById(R.id.tv_waring).setVisibility(View.VISIBLE);
        tvVersion = updateSeekBarView.findViewById(R.id.tv_version);
        tvUpdateTitle = updateSeekBarView.findViewById(R.id.tv_update_title);

        rotateSeekBarView = View.inflate(context, R.layout.rotateseekbar, null);
        rotateSeekBarView.findViewById(R.id.tv_waring).setVisibility(View.VISIBLE);
        // A second copy of the rotate layout with the "reconnecting" text. MSG_SHOW_REBOOT uses
        // it, while MSG_SHOW_ROTATE uses rotateSeekBarView.
        rotateView = View.inflate(context, R.layout.rotateseekbar, null);
        ((TextView)rotateView.findViewById(R.id.tv_update)).setText(R.string.jl_boot_device_reconnecting);
        ivRotate = rotateView.findViewById(R.id.iv_rotate);

        updateOverView = View.inflate(context, R.layout.updateover, null);
        infoDialogView = View.inflate(context, R.layout.info_dialog, null);
        ((TextView)infoDialogView.findViewById(R.id.tv_dialog_title)).setText(R.string.device_version_is_new);

        ivRotateLoading = rotateSeekBarView.findViewById(R.id.iv_rotate);
        dialogTitle = enterDialogView.findViewById(R.id.tv_dialog_title);
        negativeButton = enterDialogView.findViewById(R.id.tv_dialog_negative);
        positiveButton = enterDialogView.findViewById(R.id.tv_dialog_positive);
        cancelRepeatPrompt = enterDialogView.findViewById(R.id.tv_dialog_cancel_repeat_prompt);

        progressBar = updateSeekBarView.findViewById(R.id.seekbar);
        tvProgress = updateSeekBarView.findViewById(R.id.tv_progress);
        tvUpdateOver = updateOverView.findViewById(R.id.updateover);

        tvUpdate = rotateSeekBarView.findViewById(R.id.tv_update);
        updateLogView = View.inflate(context, R.layout.dialog_ota_update_log, null);

        // The bar is display-only. Disabling it keeps the user from dragging, so progress changes
        // come only from code.
        progressBar.setClickable(false);
        progressBar.setEnabled(false);
        progressBar.setSelected(false);
        progressBar.setFocusable(false);

        failedTitle = failedDialogView.findViewById(R.id.tv_dialog_title);
        failedNegativeButton = failedDialogView.findViewById(R.id.tv_dialog_negative);
        failedPositiveButton = failedDialogView.findViewById(R.id.tv_dialog_positive);
        failedPositiveButton.setText(R.string.retry);
        // The failed screen's title and both buttons are drawn in grey.
        failedTitle.setTextColor(Color.parseColor("#808080"));
        failedNegativeButton.setTextColor(Color.parseColor("#808080"));
        failedPositiveButton.setTextColor(Color.parseColor("#808080"));
    }


    // 对话框显示时的回调
    private void onDialogShow(DialogInterface dialog) {
        // Each time the dialog is shown, a worker waits 1 s and then clears OtaUpdater.sUpdating
        // while holding OtaUpdater.updatingLock.
        new Thread() {
            public void run() {
                SystemClock.sleep(1000);
                synchronized (OtaUpdater.updatingLock) {
                    OtaUpdater.sUpdating = false;
                }
            }
        }.start();
    }

    private void onNegativeClick(View view) {
        otaDialog.dismiss();
    }

    private void onCancelClick(View view) {
        otaDialog.dismiss();
    }

    private void onPositiveClick(View view) {
        otaDialog.dismiss();
    }

    private void onBackClick(View view) {
        otaDialog.dismiss();
        handler.obtainMessage(dialogState).sendToTarget();
    }

    private void onCloseClick(View view) {
        try {
            otaDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 设置版本号显示
    private void setVersionText(int versionCode) {
        // Prefixing an empty string turns the int into text for setText.
        tvVersion.setText("" + versionCode);
    }

    /**
     * 8-bit sum of btFirmware that wraps on overflow: bytes 0x80 and 0x90 give (byte) 0x110 =
     * 0x10. It needs btFirmware set, which sendBtFirmware does before its worker calls this.
     */
    private byte calcChecksum() {
        byte checksum = 0;
        for (byte b : btFirmware) {
            checksum += b;
        }
        return checksum;
    }

    /**
     * Adds each byte as an unsigned 0..255 value by adding 256 to negative bytes. For example
     * {0xFF, 0x01} sums to 255 + 1 = 256.
     */
    private int sumUnsignedBytes(byte[] data) {
        int sum = 0;
        for (byte b : data) {
            sum += b;
            if (b < 0) {
                sum += 256;
            }
        }
        return sum;
    }

    public void requestStatus() {
        // Sends the fixed status-request bytes on the OTA data path rather than through
        // sendBleData.
        bluetoothService.sendOtaBytes(BKPacketBuilder.statusRequest);
    }

    // 发送固件头信息
    public void sendFileHeader(byte[] data, int arg1) {
        int total = sumUnsignedBytes(data);
        // cmd is the builder's own array, so the bytes written below stay in it until the next
        // call overwrites them.
        byte[] cmd = BKPacketBuilder.fileHeader;
        // Byte 3 takes the low byte of arg1. Bytes 4–5 take the unsigned sum and bytes 6–7 the
        // length, both big-endian and cut to 16 bits. For example, length 300 with sum 0x1234
        // gives 0x12 0x34 0x01 0x2C.
        cmd[3] = (byte) arg1;
        cmd[4] = (byte) (total >> 8);
        cmd[5] = (byte) total;
        cmd[6] = (byte) (data.length >> 8);
        cmd[7] = (byte) data.length;
        byte[] packet = BKPacketBuilder.build(cmd);
        bluetoothService.sendBleData(packet);
    }

    // 开始OTA升级
    public void startOta(byte[] btData, byte[] jlData, int mode) {
        // Both images go to TransferManager. Steps, progress, errors and completion come back
        // through OtaCallbackListener.
        Logger.debug(LOG_TAG, "BKNewOtaStart");
        btFirmware = btData;
        mcuFirmware = jlData;
        otaCallback.startTransfer(jlOtaConnector, bluetoothService.getConnectedDevice(), bleConnection, btFirmware, mcuFirmware, mode);
    }

    // 开始蓝牙OTA
    public void startJlOtaBt(byte[] btData) {
        btFirmware = btData;
        // A record in the "ini" settings store, in the form
        // "Version:<firmwareVersion>;<modelName>_cancel_ota:version:<otaVersionCode>", is written
        // before the asynchronous send starts.
        SettingsStore.getInstance("ini", activity).write("Version:" + AppConfig.firmwareVersion + ";" + AppConfig.modelName + "_cancel_ota:version:" + AppConfig.otaVersionCode);
        otaCallback.startAsyncSend(jlOtaConnector, bluetoothService.getConnectedDevice(), bleConnection, btFirmware);
    }

    // 发送蓝牙固件
    public void sendBtFirmware(byte[] firmwareData) {
        // A null image is ignored: no screen change and no transfer.
        if (firmwareData == null) {
            return;
        }
        btFirmware = firmwareData;
        // The progress screen is queued with max = image length, so progress can be counted in
        // bytes sent.
        Message msg = handler.obtainMessage(MSG_SHOW_UPDATE, firmwareData.length, 0);
        msg.sendToTarget();
        new Thread() {
            int offset = 0;
            public void run() {
                if (bleConnection == null) {
                    return;
                }
                // The abort state on the BLE service is reset before the start command goes out.
                bleConnection.getService().resetOtaAbort();
                byte[] startCmd = BKPacketBuilder.otaStart;
                // Bytes 3–6 carry the length little-endian, unlike sendFileHeader. Length 70000
                // (0x00011170) gives 0x70 0x11 0x01 0x00. Byte 7 carries calcChecksum.
                startCmd[3] = (byte) btFirmware.length;
                startCmd[4] = (byte) (btFirmware.length >> 8);
                startCmd[5] = (byte) (btFirmware.length >> 16);
                startCmd[6] = (byte) (btFirmware.length >> 24);
                startCmd[7] = calcChecksum();
                byte[] writeCmd = BKPacketBuilder.build(startCmd);
                bluetoothService.sendBleData(writeCmd);
                offset = 0;
                // One 20-byte buffer is refilled for every full chunk.
                byte[] chunk = new byte[20];
                // length / 20 full chunks go out first. For 45 bytes, two chunks bring offset to
                // 40, and the 5-byte remainder goes out below, ending at 45.
                for (int i = 0; i < (btFirmware.length / 20); i++) {
                    offset += 20;
                    System.arraycopy(btFirmware, i * 20, chunk, 0, 20);
                    // A failed send stops the thread and shows the failed screen with action 1,
                    // whose retry restarts sendBtFirmware from byte 0.
                    if (!bluetoothService.sendOtaBytes(chunk)) {
                        handler.obtainMessage(MSG_SHOW_FAILED_BT, 1, 0, null).sendToTarget();
                        return;
                    } else {
                        // The posted lambda reads offset when it runs on the UI thread.
                        handler.post(() -> {
                            progressBar.setProgress(offset);
                        });
                    }
                }
                int remain = btFirmware.length - offset;
                if (remain > 0) {
                    byte[] lastChunk = new byte[remain];
                    System.arraycopy(btFirmware, offset, lastChunk, 0, remain);
                    offset += remain;
                    if (!bluetoothService.sendOtaBytes(lastChunk)) {
                        handler.obtainMessage(MSG_SHOW_FAILED_BT, 1, 0, null).sendToTarget();
                        return;
                    } else {
                        handler.post(() -> {
                            progressBar.setProgress(offset);
                        });
                    }
                }
                // The built start packet is changed (byte 2 set, byte 8 incremented) and sent
                // again as the closing command.
                writeCmd[2] = 0x24;
                writeCmd[8] += 1;
                // The failure screen is scheduled 3 s ahead. Any CH_OTA_STATE broadcast removes it
                // in OtaStateReceiver, so a device answer within that window replaces it with
                // success or an explicit failure.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_SHOW_FAILED_BT, 1, 0, null), 3000);
                bluetoothService.sendBleData(writeCmd);
            }
        }.start();
    }

    /**
     * Step counters: the run methods set them, JlOtaStatusListener advances them, and the handler
     * prints them as "(step/total)".
     */
    private int mcuStepTotal = 0;
    private int stepCount = 0;

    // 运行杰里OTA和MCU检查
    public void runJlOtaAndMcuCheck(byte[] btData, byte[] mcuData, int mode) {
        Logger.debug(LOG_TAG, "JLOtaAndMucCheck: Enter.");
        btFirmware = btData;
        otaMode = mode;
        mcuFirmware = mcuData;
        mcuStepTotal = 1;
        stepCount = 1;
        if (btData != null) {
            mcuStepTotal = 3;
        }

        boolean upgradeSuccess;
        if (mcuData != null) {
            Logger.debug(LOG_TAG, "JLOtaAndMucCheck: mcuBin size " + mcuData.length);
            upgradeSuccess = otaCallback.transferSync(jlOtaConnector, bluetoothService.getConnectedDevice(), bleConnection, mcuFirmware, mode);
        } else {
            Logger.debug(LOG_TAG, "JLOtaAndMucCheck: mcuBin is null !!!");
            upgradeSuccess = true;
        }

        if (upgradeSuccess) {
            if (mcuData != null) {
                Logger.debug(LOG_TAG, "JLOtaAndMucCheck: MCU upgrade success, now to check BT upgrade.");
                // Cleared so that a retry with action 3 skips the MCU image that already went
                // through.
                mcuFirmware = null;
            }
            if (btData != null) {
                Logger.debug(LOG_TAG, "JLOtaAndMucCheck: jlBtBin size " + btData.length);
                ++stepCount;
                handler.obtainMessage(MSG_SHOW_STEP, 100, stepCount).sendToTarget();
                jlOtaManager.startUpgrade(btFirmware, jlOtaStatusListener, AppConfig.modelName);
            } else {
                Logger.debug(LOG_TAG, "JLOtaAndMucCheck: Bt version no change.");
                // With neither image, or with only the MCU image done, the flow goes straight to
                // the success screen.
                onUpgradeSuccess();
            }
        } else {
            Logger.debug(LOG_TAG, "JLOtaAndMucCheck: MCU upgrade failed !!!");
            // Action 3 in the failure message makes Retry rerun this whole method on a new thread
            // with the stored images and otaMode.
            Message msg = handler.obtainMessage(MSG_SHOW_FAILED_BT, 3, 0, jlOtaConnector);
            msg.sendToTarget();
        }
        Logger.debug(LOG_TAG, "JLOtaAndMucCheck: Exit.");
    }

    // 运行杰里OTA检查
    public void runJlOtaCheck(byte[] btBin) {
        Logger.debug(LOG_TAG, "JLOtaCheck: Enter.");
        mcuFirmware = null;
        btFirmware = btBin;
        // Bluetooth-only flow: the total is 2, starting at "(1/2)"; onDeviceNotUpgradable can
        // advance it to "(2/2)".
        mcuStepTotal = 2;
        stepCount = 1;
        Message msg = handler.obtainMessage(MSG_SHOW_STEP, 100, stepCount);
        msg.sendToTarget();
        jlOtaManager.startUpgrade(btBin, jlOtaStatusListener, AppConfig.modelName);
        Logger.debug(LOG_TAG, "JLOtaCheck: Exit.");
    }

    // 运行杰里双蓝牙OTA
    public void runJlOtaDoubleBt(byte[] jlBin, byte[] mcuData) {
        Logger.debug(LOG_TAG, "JLOtaDoubleBt: Enter.");
        btFirmware = jlBin;
        mcuFirmware = mcuData;
        // The total is 2 for the sub device alone and 4 when a master image follows.
        if (jlBin == null) {
            mcuStepTotal = 2;
        } else {
            mcuStepTotal = 4;
        }
        stepCount = 1;

        Logger.debug(LOG_TAG, "JLOtaDoubleBt: mJlOtaStepTotal = " + mcuStepTotal);
        if (mcuFirmware != null) {
            Message msg = handler.obtainMessage(MSG_SHOW_STEP, 100, stepCount);
            msg.sendToTarget();
            // The enter command is followed by a fixed 3 s pause before the master link is closed.
            byte[] cmd = BKPacketBuilder.build(BKPacketBuilder.enterSubBtOta);
            bluetoothService.sendBleData(cmd);
            SystemClock.sleep(3000);

            // The sub device is scanned for by the model name with a "*" suffix. For example, "X1"
            // becomes "X1*".
            String targetDevice = AppConfig.modelName;
            if (!targetDevice.contains("*")) {
                targetDevice = AppConfig.modelName + "*";
            }
            // JlOtaStatusListener clears this flag on stop or error, which ends the wait loop
            // below.
            AppConfig.subBtUpgrading = true;
            AppConfig.masterAddress = bluetoothService.getConnectedDevice().getAddress();
            Logger.debug(LOG_TAG, "JLOtaDoubleBt: To close master Gatt by address-> " + AppConfig.masterAddress);
            bluetoothService.getBleManager().disconnect(AppConfig.masterAddress);

            SystemClock.sleep(600);
            bluetoothService.startOtaScan(null, null, targetDevice);
            Logger.debug(LOG_TAG, "JLOtaDoubleBt: To wait connect MCU BT. subBtMode-> " + targetDevice);
            int connectWaitCount = 0;
            // Polls once a second and gives up after about 101 s, when the counter passes 100.
            while (bluetoothService.connectedDevice == null) {
                SystemClock.sleep(1000);
                if (++connectWaitCount > 100) break;
            }

            if (bluetoothService.connectedDevice == null) {
                Logger.debug(LOG_TAG, "JLOtaDoubleBt: Connect MCU BT failed !!!");
                AppConfig.subBtUpgrading = false;
                // Reports through the same listener, so the user sees the failure text on the
                // result screen.
                jlOtaStatusListener.onUpgradeError("Connect MCU BT Failed");
                return;
            }

            Logger.debug(LOG_TAG, "JLOtaDoubleBt: MCU BT connected, now to OTA. model");
            jlOtaManager.startUpgrade(mcuFirmware, jlOtaStatusListener, targetDevice);
            if (jlBin != null) {
                // Busy-waits until JlOtaStatusListener ends the sub phase.
                while (AppConfig.subBtUpgrading) {
                    Logger.debug(LOG_TAG, "JLOtaDoubleBt: Wait mcu ota.");
                    SystemClock.sleep(1000);
                }
                Logger.debug(LOG_TAG, "JLOtaDoubleBt: mSubBtUpgradeOk = " + subBtUpgradeOk);
                if (subBtUpgradeOk) {
                    Logger.debug(LOG_TAG, "JLOtaDoubleBt: Wait master BT connect.");
                    int masterWaitCount = 0;
                    // Waits while modelName is empty or still has the "*" suffix, up to 11 polls
                    // of 2 s (about 22 s), then pauses a fixed 2 s more.
                    while (AppConfig.modelName.contains("*") || TextUtils.isEmpty(AppConfig.modelName)) {
                        Logger.debug(LOG_TAG, "JLOtaDoubleBt: Wait master BT connect.");
                        SystemClock.sleep(2000);
                        if (++masterWaitCount > 10) break;
                    }
                    SystemClock.sleep(2000);
                    Logger.debug(LOG_TAG, "JLOtaDoubleBt: DataReading = " + AppConfig.dataReading + ", modelName-> " + AppConfig.modelName);
                    // The master image is started only when modelName has no "*"; otherwise the
                    // reconnect is reported as an error.
                    if (!AppConfig.modelName.contains("*")) {
                        Logger.debug(LOG_TAG, "JLOtaDoubleBt: Now to start master BT OTA.");
                        jlOtaManager.startUpgrade(jlBin, jlOtaStatusListener, AppConfig.modelName);
                    } else {
                        Logger.debug(LOG_TAG, "JLOtaDoubleBt: Master BT reconnect timeout !!!");
                        jlOtaStatusListener.onUpgradeError("Reconnect Master BT Timeout");
                    }
                }
            } else {
                Logger.debug(LOG_TAG, "JLOtaDoubleBt: Master BT no need OTA.");
            }
        }
        Logger.debug(LOG_TAG, "JLOtaDoubleBt: Exit.");
    }

    // 取消杰里OTA升级
    public void cancelJlOta() {
        jlOtaManager.cleanup();
    }

    // 恢复传输会话并显示带重试操作的失败对话框
    public void checkMcuVersion() {
        // Resumes the session and shows the failed screen. A model name containing "ZJ" uses
        // action 3 (full rerun); any other name uses action 2 (resumeTransfer on this session).
        jlOtaConnector.resume();
        if (AppConfig.modelName.contains("ZJ")) {
            handler.obtainMessage(MSG_SHOW_FAILED_BT, 3, 0, jlOtaConnector).sendToTarget();
        } else {
            handler.obtainMessage(MSG_SHOW_FAILED_BT, 2, 0, jlOtaConnector).sendToTarget();
        }
    }

    public void pauseJlOta() {
        jlOtaConnector.pause();
    }

    // 数据传输结果回调
    class OtaCallbackListener implements TransferCallback {

        @Override
        public void onOtaError(PacketSender callback) {
            // Action 0: Retry hands the given PacketSender back to otaCallback.sendData.
            handler.obtainMessage(MSG_SHOW_FAILED_BT, 0, 0, callback).sendToTarget();
        }

        @Override
        public void onOtaProgress(int progress) {
            // The bar shows one more than reported: a reported 0 shows as 1.
            progressBar.setProgress(progress + 1);
        }

        @Override
        public void onOtaStep(int step) {
            // Each step reopens the progress screen with the step value as the new maximum and
            // progress reset to 0.
            handler.obtainMessage(MSG_SHOW_UPDATE, step, 0).sendToTarget();
        }

        @Override
        public void onOtaFinished() {
            onUpgradeSuccess();
        }
    }

    public void setConnectListener(McuChangeListener listener) {
        // Looks up the service again if the earlier lookup failed. If there is still no
        // connection, the listener is not installed.
        if (bleConnection == null) {
            bluetoothService = GeekGamer.instance.getBlueToothService();
            if (bluetoothService != null) {
                bleConnection = bluetoothService.getBleManager();
            }
        }
        if (bleConnection != null) {
            bleConnection.getService().setRawDataListener(listener);
        }
    }

    public void startOtaWithBean(OTAListBean.OtaBean bean) {
        // Sends the enter-OTA command, then starts a scan with the given bean and an empty name
        // filter.
        bluetoothService.sendBleData(BKPacketBuilder.enterOta);
        bluetoothService.startOtaScan(activity, bean, "");
    }

    public void setScanListener(OtaResponseListener listener) {
        if (bleConnection == null) {
            bluetoothService = GeekGamer.instance.getBlueToothService();
            if (bluetoothService != null) {
                bleConnection = bluetoothService.getBleManager();
            }
        }
        if (bleConnection != null) {
            bleConnection.getService().setNotifyCallback(listener);
        }
    }

    public void scanJlOtaDevice() {
        Logger.debug(LOG_TAG, "ScanJLOtaDevice.");
        jlOtaManager.startScan(jlOtaStatusListener);
    }

    // OTA状态广播接收器
    class OtaStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handler.removeMessages(MSG_SHOW_FAILED_BT);
            byte state = intent.getByteExtra("state", (byte) 1);
            Logger.debug(LOG_TAG, "CHOtaState.onReceive: state = " + state);
            if (state != 0) {
                if (state == 1) {
                    handler.obtainMessage(MSG_SHOW_FAILED_BT, 1, 0, null).sendToTarget();
                }
            } else {
                onUpgradeSuccess();
            }
        }
    }

    // 杰里OTA状态结果
    class JlOtaStatusListener implements OtaStatusListener {

        /**
         * Used only to avoid logging the same whole percent twice; the bar is updated on every
         * call.
         */
        private int lastProgress;

        private void setProgressValueAlt(int progress) {
            progressBar.setProgress(progress);
        }

        private void setProgressValue(int progress) {
            progressBar.setProgress(progress);
        }

        private void showScanSuccess() {
            FloatToast.makeTextRes(activity, R.string.scan_success, 0).show();
        }

        @Override
        public void onUpgradeStopped() {
            // Treated as completion. In the sub-Bluetooth phase it ends that phase as successful
            // and, when a master image is waiting, moves to the next step so runJlOtaDoubleBt can
            // continue.
            Logger.debug(LOG_TAG, "MyJLOtaStatus.JLOtaSuccess.");
            AppConfig.otaRunning = false;
            if (AppConfig.subBtUpgrading) {
                AppConfig.subBtUpgrading = false;
                subBtUpgradeOk = true;
                if (btFirmware == null) {
                    onUpgradeSuccess();
                } else {
                    ++stepCount;
                    handler.obtainMessage(MSG_SHOW_STEP, 100, stepCount).sendToTarget();
                }
            } else {
                onUpgradeSuccess();
            }
        }

        @Override
        public void onDeviceNotUpgradable() {
            Logger.debug(LOG_TAG, "MyJLOtaStatus.JLOtaUpdate.");
            // Cancels the 10 s reconnect timeout set by onReconnectNeeded before showing the scan
            // toast and the next step.
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
            handler.post(() -> showScanSuccess());
            ++stepCount;
            handler.obtainMessage(MSG_SHOW_STEP, 100, 0).sendToTarget();
        }

        @Override
        public void onUpgradeProgress(float progress) {
            // The fraction is cut off, so 47.9 becomes 47. otaRunning is set on the first progress
            // above 0.
            int progressInt = (int) progress;
            if (progress > 0.0f && !AppConfig.otaRunning) {
                AppConfig.otaRunning = true;
            }
            // Logs at multiples of 5 and at each value above 95, once per distinct value. For
            // example, 45 is logged once and 46 is not logged.
            if (progressInt % 5 == 0 || progressInt > 95) {
                if (lastProgress != progressInt) {
                    lastProgress = progressInt;
                    Logger.debug(LOG_TAG, "MyJLOtaStatus.sendJLOtaProgress: progress = " + progress);
                }
            }
            handler.post(() -> setProgressValueAlt(progressInt));
        }

        @Override
        public void onUpgradeError(String error) {
            Logger.debug(LOG_TAG, "MyJLOtaStatus.JLOtaStop.");
            // An error during the sub phase marks it as failed, so runJlOtaDoubleBt skips the
            // master upgrade.
            if (AppConfig.subBtUpgrading) {
                AppConfig.subBtUpgrading = false;
                subBtUpgradeOk = false;
            }
            AppConfig.otaRunning = false;
            // The failure text reuses the result screen with arg1 1, so no version refresh
            // follows. When error is non-null, it is added on a new line.
            Message msg = handler.obtainMessage(MSG_SHOW_SUCCESS);
            if (error != null) {
                msg.obj = activity.getString(R.string.jl_ota_stop) + "\n" + error;
            } else {
                msg.obj = activity.getString(R.string.jl_ota_stop);
            }
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }

        @Override
        public void onDownloadProgress(float progress) {
            // Same truncation and logging rule as onUpgradeProgress, here for download progress.
            int progressInt = (int) progress;
            if (progress > 0.0f && !AppConfig.otaRunning) {
                AppConfig.otaRunning = true;
            }
            if (progressInt % 5 == 0 || progressInt > 95) {
                if (lastProgress != progressInt) {
                    lastProgress = progressInt;
                    Logger.debug(LOG_TAG, "MyJLOtaStatus.checkJLOta: progress = " + progressInt);
                }
            }
            handler.post(() -> setProgressValue(progressInt));
        }

        @Override
        public void onUpgradeVersion(int versionCode) {
            Logger.debug(LOG_TAG, "MyJLOtaStatus.JLOtaUpdate: verCode = " + versionCode);
            // Shows the reported version on the progress screen and resets the counter to "(1/1)".
            postVersion(versionCode);
            stepCount = 1;
            mcuStepTotal = 1;
            handler.obtainMessage(MSG_SHOW_STEP, 100, 0).sendToTarget();
        }

        @Override
        public void onReconnectNeeded() {
            Logger.debug(LOG_TAG, "MyJLOtaStatus.onConnectJLBootDevice.");
            // If onDeviceNotUpgradable does not arrive within 10 s, the handler shows the
            // connect-timeout toast.
            handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, 10000);
        }
    }

    public void postVersion(int version) {
        // Posted so the TextView is updated on the UI thread whatever thread reports the version.
        handler.post(() -> setVersionText(version));
    }

    // MCU升级按钮点击事件
    class McuUpdateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!AppConfig.bleConnected) {
                FloatToast.makeTextRes(activity, R.string.device_disconnect, 1).show();
                return;
            }
            otaDialog.dismiss();
            // Starts the shared rotate animation on the loading icon of rotateSeekBarView.
            ivRotateLoading.setAnimation(rotateAnimation);
            new Thread() {
                public void run() {
                    bluetoothService.sendBleData(BKPacketBuilder.enterMcuUpdate);
                }
            }.start();
        }
    }

    // 重试按钮点击事件
    class RetryClickListener implements View.OnClickListener {
        int action;
        private PacketSender callback;

        public RetryClickListener(int arg1, PacketSender cb) {
            action = arg1;
            callback = cb;
        }

        public void onClick(View view) {
            // No retry is tried while disconnected; a toast is shown and the failed screen stays.
            if (!AppConfig.bleConnected) {
                FloatToast.makeTextRes(activity, R.string.device_disconnect, 1).show();
                return;
            }
            switch (action) {
                case 0:
                    otaCallback.sendData(callback);
                    break;
                case 1:
                    // 重新发送蓝牙固件
                    sendBtFirmware(btFirmware);
                    break;
                case 2:
                    otaCallback.resumeTransfer(callback);
                    break;
                case 3:
                    // 重新执行MCU和蓝牙升级
                    new Thread() {
                        public void run() {
                            runJlOtaAndMcuCheck(btFirmware, mcuFirmware, otaMode);
                        }
                    }.start();
                    break;
            }
        }
    }

    public void showLogDialog() {
        // Shows rotateSeekBarView through MSG_SHOW_ROTATE.
        handler.obtainMessage(MSG_SHOW_ROTATE).sendToTarget();
    }

    public void showEnterDialog() {
        handler.obtainMessage(MSG_SHOW_ENTER).sendToTarget();
    }

    public void showFailedMcu() {
        handler.obtainMessage(MSG_SHOW_FAILED_MCU).sendToTarget();
    }

    public void startDfuUpgrade(String address, String name, String filePath) {
        // Configures the Nordic DFU service for the zip at filePath. It keeps the bond, disables
        // resume and allows buttonless secure DFU. On Android O and later it runs without a
        // foreground notification.
        final DfuServiceInitiator starter = new DfuServiceInitiator(address)
                .setDeviceName(name)
                .setKeepBond(true);
        starter.setZip(filePath);
        starter.disableResume();
        starter.setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            starter.setForeground(false);
            starter.setDisableNotification(true);
        }
        // Opens the progress screen with max 100, so the percent values from onProgressChanged
        // fill the bar directly.
        Message msg = handler.obtainMessage(MSG_SHOW_UPDATE, 100, 0);
        msg.sendToTarget();
        // The listener unregisters itself on disconnect, completion, abort or error. Abort and
        // error show the failure text on the closable result screen.
        DfuServiceListenerHelper.registerProgressListener(activity, dfuProgressListener);
        // The DFU service class reads its activity from this static field, so it is set before
        // start.
        DFUService.activity = activity;
        starter.start(activity, DFUService.class);
    }

    public void notifyOtaLock() {
        // notify() requires holding the session's monitor. It wakes one thread waiting on
        // jlOtaConnector.
        synchronized (jlOtaConnector) {
            jlOtaConnector.notify();
        }
    }

    /**
     * Can be called from any thread because it only queues a message. arg1 0 makes the handler
     * refresh the firmware version 2 s after the success screen appears.
     */
    public void onUpgradeSuccess() {
        String successMsg = activity.getString(R.string.upgrade_success);
        Message msg = handler.obtainMessage(MSG_SHOW_SUCCESS);
        msg.obj = successMsg;
        msg.arg1 = 0;
        handler.sendMessage(msg);
    }

    // DFU进度监听器
    private DfuProgressListener dfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDeviceConnecting");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDeviceConnected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDfuProcessStarting");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDfuProcessStarted");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onEnablingDfuMode");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int totalParts) {
            Logger.debug(LOG_TAG, "DfuProgressListener:" + percent);
            // DFU percent is 0–100 and matches the max of 100 set by startDfuUpgrade.
            handler.post(() -> updateProgress(percent));
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDeviceDisconnected");
            DfuServiceListenerHelper.unregisterProgressListener(activity, this);
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Logger.debug(LOG_TAG, "DfuProgressListener:onDfuCompleted");
            // Unregisters before reporting success, so later events from the service no longer
            // reach this listener.
            DfuServiceListenerHelper.unregisterProgressListener(activity, dfuProgressListener);
            onUpgradeSuccess();
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            // Logged, then the failure text is shown on the closable result screen.
            Logger.debug(LOG_TAG, "DfuProgressListener:onDfuAborted");
            showDfuFailed();
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Logger.debug(LOG_TAG, "DfuProgressListener onError:" + error + " " + errorType + " " + message);
            showDfuFailed();
        }

        // Unregisters, then shows OTA_update_failed on the closable result screen with arg1 1, so
        // no version refresh follows.
        private void showDfuFailed() {
            DfuServiceListenerHelper.unregisterProgressListener(activity, dfuProgressListener);
            Message msg = handler.obtainMessage(MSG_SHOW_SUCCESS);
            msg.obj = activity.getString(R.string.OTA_update_failed);
            msg.arg1 = 1;
            handler.sendMessage(msg);
        }

        private void updateProgress(int percent) {
            progressBar.setProgress(percent);
        }
    };
}

/*
 * Runs as a foreground service that links to a wired controller as USB host or accessory, chosen
 * per send by hostMode, and writes game key configs to it. Controller bytes go from
 * AoaCallback.onDataReceived to bleParser, whose BleCallback events either post overlay updates to
 * the main-thread handler or drive a config write. A write passes writeConfig or writeUseConfig,
 * then WriteCallback.onWriteConfig (arms a 10-second timeout, sends the header), then body frames
 * with one retry per stage, and ends in onSynConfigSuccess. Link and display state live in static
 * AppConfig fields shared with other services. onCreate starts both engines, a device probe and
 * two endless polling threads.
 */
package com.pelriren.geekgamer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.widget.Toast;

import c3.Logger;
import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.Interface.IAdapter;
import com.pelriren.geekgamer.Interface.IWriteCfgStateEvent;
import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.utils.AccessoryEngine;
import com.pelriren.geekgamer.utils.UsbEngine;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.overlay.FloatKeyboardManager;
import app.overlay.FloatToast;
import app.overlay.FloatViewMenuManager;
import app.overlay.ScreenLayout;
import app.overlay.VirtualMouseWindow;

import app.home.ConfigLoader;

import app.gun.BaseTools;
import app.gun.ConfigSyncHelper;
import app.gun.ProgressEvent;

import v2.BleProtocolCallback;
import app.configapi.ConfigApplier;
import app.configapi.ConfigCallback;

import app.config.LocalConfigManager;
import app.config.OfficialConfigManager;

import config.AppConfig;
import x2.CommandCodec;
import x2.DeviceInfo;
import app.common.GameConfig;
import x2.HexUtil;
import x2.KeyConfig;
import x2.ServerConfigSync;
import config.SettingsStore;

import static config.AppConfig.accessoryModel;
import static config.AppConfig.analyticsSent;
import static config.AppConfig.aoaConnected;
import static config.AppConfig.configFlags;
import static config.AppConfig.connectionType;
import static config.AppConfig.currentGameConfig;
import static config.AppConfig.bleConnected;
import static config.AppConfig.curGamePkgName;
import static config.AppConfig.deviceType;
import static config.AppConfig.firmwareVersion;
import static config.AppConfig.hdmiPlugged;
import static config.AppConfig.hostMode;
import static config.AppConfig.lastModelName;
import static config.AppConfig.lastRotation;
import static config.AppConfig.screenOrientation;
import static config.AppConfig.lockConnection;
import static config.AppConfig.modelName;
import static config.AppConfig.projectionWanted;
import static config.AppConfig.readingSent;
import static config.AppConfig.rotationMode;
import static config.AppConfig.screenHeight;
import static config.AppConfig.screenWidth;
import static config.AppConfig.usbConnected;
import static x2.CommandCodec.cmd0B;
import static x2.CommandCodec.cmdB7;
import static x2.CommandCodec.cmdD0;
import static x2.CommandCodec.cmdIntermediate;
import static x2.CommandCodec.configFrame;
import static x2.CommandCodec.preCmdB7;
import static x2.CommandCodec.rotateFrame;
import static x2.CommandCodec.syncFrame;

public class USBManagerService extends Service {
    private static final String TAG = "USBMService";
    /**
     * Frame stride used to count body frames in BleCallback.onWriteConfig and returned from
     * keyFrameSize; a 168-byte config gives (168 - 40) / 64 + 1 = 3 frames.
     */
    private static final int NormalBytes = 64;
    /**
     * Delay in milliseconds before the timeout message fires. onWriteConfig arms it and each
     * success or failure path removes it, so it only reaches the handler when a write gets no
     * final answer.
     */
    static final int WriteTimeOut = 10000;

    /**
     * Message codes for the main-thread handler below; the callbacks post them from other threads
     * and handleMessage decodes them.
     */
    private final int keyMsgWhat = 0x02;
    private final int keyboardMsgWhat = 0x03;
    private final int progressMsgWhat = 0x06;
    private final int hideMouseMsgWhat = 0x07;
    private final int timeoutMsgWhat = 0x09;
    private final int updateMsgWhat = 0x0A;

    /**
     * Pool of four threads created in onCreate; loadConfigData, the device probe and the AIGun
     * broadcast queue their work here, so they need onCreate to have run.
     */
    private ExecutorService executor = null;
    /**
     * Host-mode and accessory-mode transports; each send picks one of them by the shared hostMode
     * flag.
     */
    public UsbEngine usbEngine ;
    public AccessoryEngine accessoryEngine ;
    private JavaParserBLEData bleParser;

    private GeekGamer gamerApp;
    private ConfigSyncHelper configHelper ;
    public ConfigLoader configLoader;
    /**
     * Whole encoded config from the last onWriteConfig: the first configBleData[1] bytes are the
     * header that sendC0 sends, and body frames start at offset 40.
     */
    private byte[] configBleData;
    /**
     * Listener from the last writeConfig or writeUseConfig call, replaced on each call and told
     * the final outcome; when null, as with writeUseConfig(null, 0), the outcome is only shown as
     * a toast.
     */
    private IWriteCfgStateEvent writeStateListener;
    /**
     * True from onWriteConfig until success, a send failure or a spent retry; the timeout branch
     * of the handler acts only while it is still true.
     */
    public boolean writing = false;
    /**
     * Config being written; it becomes currentGameConfig only once onSynConfigSuccess arrives.
     */
    private GameConfig pendingConfig;
    private String configName;
    private int configIndex;
    /**
     * Read position for body frames in configBleData; set to 40 by each new write and by the one
     * body retry, and advanced by each frame's length.
     */
    private int dataOffset = 40;
    /**
     * Retry allowances, one for the header and one for the body, spent by onRetryWriteC0 and
     * onRetryWriteConfig and restored to 1 at every onWriteConfig.
     */
    private int c0RetryCount = 1;
    private int writeRetryCount = 1;

    /**
     * One callback instance is handed to both the loader and the appliers, so every write reports
     * through the same state fields.
     */
    private WriteCallback writeCallback = new WriteCallback();

    /**
     * Main-looper handler through which background callbacks reach overlay views. The float view
     * service may be absent, so most branches check the managers they use before touching them.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {

        private void showWriteExceptionToast() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_write_exception, Toast.LENGTH_SHORT);
            toast.show();
            if (gamerApp.getFloatViewService() != null) {
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
            }
        }
        // Looks up the keyboard and pointer managers afresh for each message, since the float view
        // service can appear or go away between messages.
        @Override
        public void handleMessage(Message msg) {
            FloatViewManagerService window = gamerApp.getFloatViewService();
            VirtualMouseWindow pane = null;
            FloatKeyboardManager km = null;
            if (window != null) {
                km = window.getKeyboardManager();
                pane = window.getRuleManager();
            }
            switch (msg.what) {
                // Key events: arg1 carries the key code and obj the icon name; a null icon shows
                // the key error toast instead.
                case keyMsgWhat:
                    if (km == null) {
                        return;
                    }
                    if (msg.obj == null) {
                        FloatToast.makeTextRes(USBManagerService.this,
                                R.string.key_exception, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    km.changeMark(msg.arg1, (String) msg.obj);
                    // Code 0 and codes 253 and 254 only update the mark; every other code is also
                    // broadcast with keycode and icon extras. onRoller posts only obj, so arg1 is
                    // 0: changeMark(0, "ic_roller") runs and nothing is broadcast.
                    if (msg.arg1 != 0) {
                        if (msg.arg1 != 253 && msg.arg1 != 254) {
                            Intent intent = new Intent("zikway.geekgamer.action.KEY");
                            intent.putExtra("keycode", msg.arg1);
                            intent.putExtra("icon", (String) msg.obj);
                            sendBroadcast(intent);
                        }
                    }
                    break;
                // Posted when a write completes or when the loader asks for the keyboard: hides
                // the status icon and the pointer, then shows the keyboard with configName as its
                // pending icon.
                case keyboardMsgWhat:
                    if (km == null) {
                        return;
                    }
                    window.sightManager.hideStatusIcon();
                    window.adjustFloatVisibility(0);
                    window.floatMenuManager.scheduleStatusRefresh(0);
                    km.setPendingIcon(configName);
                    km.setVisible(false);
                    km.showKeyboardAsync(false, false);
                    gamerApp.getFloatViewService().getRuleManager().hidePointer();
                    break;
                // Pointer moves for progress types 4 and 5, with coordinates already scaled to
                // screen pixels by onProgress.
                case progressMsgWhat:
                    if (pane != null) {
                        ProgressEvent p = (ProgressEvent) msg.obj;
                        pane.moveWindowView(p.type, p.x, p.y);
                    }
                    break;
                case hideMouseMsgWhat:
                    // Types 4 and 5 hide the pointer; any other type hides the sight layout
                    // instead.
                    if (msg.arg1 == 4 || msg.arg1 == 5) {
                        if (pane != null) {
                            pane.hidePointer();
                        }
                    } else {
                        ScreenLayout sm = window.aiSightsManager;
                        if (sm != null){
                           sm.hide();
                        }
                    }
                    break;
                // Arrives WriteTimeOut ms after onWriteConfig unless a success or failure path
                // removed it first; it clears the keyboard overlay and reports the write exception
                // to the user and the listener.
                case timeoutMsgWhat:
                    if (writing) {
                        if (km != null) {
                            km.clearKeys();
                            km.clearMarks();
                        }
                        new Handler(Looper.getMainLooper()).post(
                                this::showWriteExceptionToast);
                        if (writeStateListener != null)
                            writeStateListener.WriteConfigState(false,
                                    getString(R.string.Config_write_exception));
                    }
                    break;

                // Type 3 progress moves the sight layout rather than the pointer.
                case updateMsgWhat:
                    ScreenLayout sm = window != null ? window.aiSightsManager : null;
                    if (sm != null) {
                        ProgressEvent p = (ProgressEvent) msg.obj;
                        sm.moveTo(p.x, p.y);
                    }
                    break;
            }
        }
    };

    /**
     * Binding returns a fresh empty binder; other components reach the service itself through
     * GeekGamer.instance.usbService, set in onCreate.
     */
    public class LocalBinder extends Binder {

    }
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Called every 500 ms by the rotation thread in onCreate while usbConnected, and returns at
     * once while the display rotation equals lastRotation. On a change it sends touch setup
     * strings to the Bluetooth service, the set depending on deviceType, then records the rotation
     * and sends CommandCodec.initFrame to the controller if still usbConnected.
     */
    private void updateScreenRotation() {
        Display display = gamerApp.getDisplay();

        int rotation = display.getRotation();
        if (lastRotation == rotation){
            return;
        }

        BlueToothManagerService blueToothManagerService = gamerApp.getBlueToothService();

        Logger.d(TAG, "changeInterceptScreen: rotation = " + rotation);

        if (deviceType == 83){
            if (blueToothManagerService != null) {
                // The size string always puts the shorter side first, so a 1080x2340 screen sends
                // "s 1080_2340\n" in either orientation.
                blueToothManagerService.sendTouchCommand("s " + Math.min(screenWidth, screenHeight) + "_" + Math.max(screenWidth, screenHeight) + "\n");

                if (rotation == 0) {
                    blueToothManagerService.sendTouchCommand("i 0\n");
                    blueToothManagerService.sendTouchCommand("q\n");

                    blueToothManagerService.sendTouchCommand("r " + rotation + "\n");
                } else if (rotation == 1 || rotation == 3) {
                    // Rotations 1 and 3 send the rotation first and then an "i" string chosen by
                    // rotationMode.
                    blueToothManagerService.sendTouchCommand("r " + rotation + "\n");

                    // Returning here leaves lastRotation unchanged, so the next poll sees the same
                    // rotation as new and sends these strings again.
                    if (FloatViewMenuManager.suppressed) {
                        return;
                    }

                    // rotationMode 1 or 3 sends "i 1", any other mode "i 0".
                    if (rotationMode == 1 || rotationMode == 3) {
                        blueToothManagerService.sendTouchCommand("i 1\n");
                    } else {
                        blueToothManagerService.sendTouchCommand("i 0\n");
                    }
                }
            }
        } else {
            // Every deviceType other than 83 gets the same two strings whatever the rotation.
            if (blueToothManagerService != null) {
                blueToothManagerService.sendTouchCommand("q\n");
                blueToothManagerService.sendTouchCommand("i 0\n");
            }
        }

        // lastRotation is recorded only here, so a rotation seen just as usbConnected drops is
        // handled again on a later poll.
        if (usbConnected) {
            lastRotation = rotation;
            writeData(CommandCodec.initFrame);
        }
    }

    /**
     * Makes the service foreground with notification id 1 and content as text and ticker. From
     * Android O a channel is required, so channel "12345" is created at minimum importance;
     * creating the same channel id again does not make a second channel.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void startForegroundNotice(String content) {

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("12345", USBManagerService.class.getName(), NotificationManager.IMPORTANCE_MIN);
            mNotificationManager.createNotificationChannel(notificationChannel);
            builder = new Notification.Builder(this, "12345");
        } else {
            builder = new Notification.Builder(this);
        }
        Notification notification = builder
                .setContentTitle(getString(com.umeng.umzid.R.string.app_name))
                .setContentText(content)

                .setTicker(content)
                .setSmallIcon(R.mipmap.logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                .build();

        startForeground(1, notification);

    }

    /**
     * Rebuilds AppConfig.configList as the official games for the device country and language
     * followed by the local configs; runs in onCreate and again after a server download, both
     * times with the false flag.
     */
    private void initConfigProperties() {
        Logger.d(TAG, "initAllConfigProperties 已执行");

        LocalConfigManager mLcm = new LocalConfigManager();

        AppConfig.configList = OfficialConfigManager.loadGameList(this,
                DeviceInfo.getCountry(),DeviceInfo.getLanguage(), false);
        AppConfig.configList.addAll(mLcm.listConfigs(this, false));
    }

    /**
     * Must run before loadConfigData, changeUsing or deleteLocalConfig, which use configLoader
     * without a null check; writeConfig checks for null and only hides the status icon.
     */
    public void initConfigLoader(Context context, IAdapter configAdapter) {
        Logger.d(TAG, "initSelectConfigLoadDataRunnable 已执行");
        configLoader = new ConfigLoader(context, configAdapter);
    }

    /**
     * Sets the position, then runs the loader on the executor; it reports back through the adapter
     * given to initConfigLoader.
     */
    public void loadConfigData(int position) {
        Logger.d(TAG, "loadConfigData 已执行");
        configLoader.setPosition(position);
        executor.execute(configLoader);
    }

    /**
     * Runs on the executor: polls every 50 ms until the home activity reports resumed, then starts
     * the host engine on the first attached device that has the vendor id or whose manufacturer
     * and product names are both "Controller". Since && binds tighter than ||, either test alone
     * is enough; with no match nothing is started here.
     */
    private void detectDeviceWhenReady() {
        while (!HomeActivity.HomeActIsResume) {
            SystemClock.sleep(50);
        }
        SystemClock.sleep(5);
        Vector<UsbDevice> deviceVector = usbEngine.getDevices();
        Logger.d(TAG, "onCreate: deviceVector.size = " + deviceVector.size());
        for (UsbDevice device :
                deviceVector) {
            Logger.d(TAG, "onCreate: productId = " + device.getProductId());
            if (device.getVendorId() == 0x413D || "Controller".equals(device.getManufacturerName()) && "Controller".equals(device.getProductName())) {
                usbEngine.start(device);
                break;
            }
        }
    }

    /**
     * Posted to the main looper from sendC0 when the header send throws.
     */
    private void showWriteException() {
        FloatToast toast = FloatToast
                .makeTextRes(gamerApp, R.string.Config_write_exception, Toast.LENGTH_SHORT);
        toast.show();
        gamerApp.getFloatViewService().sightManager.hideStatusIcon();
    }

    /**
     * Sends the header of configBleData, whose length is the byte at index 1: with
     * configBleData[1] = 40, bytes 0 to 39 go out. A send exception ends the write at once:
     * writing is cleared, the timeout removed, the keyboard emptied, a toast posted and the
     * listener told.
     */
    private void sendC0() {
        Logger.d(TAG, "sendC0");
        byte[] data = new byte[configBleData[1]];
        System.arraycopy(this.configBleData, 0, data, 0, data.length);
        try {
            if (hostMode) {
                usbEngine.sendPackage(data);
            } else {
                accessoryEngine.sendData(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
            writing = false;
            handler.removeMessages(timeoutMsgWhat);
            FloatViewManagerService manager = gamerApp.getFloatViewService();

            FloatKeyboardManager km = manager.getKeyboardManager();
            km.clearKeys();
            km.clearMarks();
            new Handler(Looper.getMainLooper()).post(
                    this::showWriteException);
            if (writeStateListener != null) {
                writeStateListener
                        .WriteConfigState(false,
                                getString(R.string.Config_write_exception));
            }
        }
    }

    /**
     * Handles the two actions that registerHdmiReceiver registers it for.
     */
    private class HdmiReceiver extends BroadcastReceiver {

        private void sendBytes(byte[] output) {
            writeData(output);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d(TAG, "HDMIBroadcastReceiver: action-> " + action);

            // AIGun setting: ignored unless rotationMode is 0; the switch and value extras, 0 when
            // absent, are built into a touch command and sent on the executor so onReceive does
            // not wait for the transport.
            if (action.equals("zikway.geekgamer.action.AIGun.Setting")) {
                if (rotationMode != 0) {
                    return;
                }
                int r = intent.getIntExtra("switch", 0);
                int g = intent.getIntExtra("value", 0);
                byte[] b = BaseTools.buildTouchCommand(r, g);
                executor.execute(() -> sendBytes(b));
            }
            // While lockConnection is set, HDMI broadcasts change nothing.
            if (!lockConnection) {
                if ("android.intent.action.HDMI_PLUGGED".equals(action)) {
                    boolean isHDMIPlugged = intent.getBooleanExtra("state", false);
                    // Acts on any plug, but on an unplug only when hdmiPlugged was true, so
                    // repeated unplug broadcasts send nothing.
                    if (isHDMIPlugged || hdmiPlugged) {
                        hdmiPlugged = isHDMIPlugged;
                        Logger.d(TAG, "mIsHDMIPlugged = " + hdmiPlugged);
                        synchronized (AppConfig.class) {
                            // The value 4 bit of configFlags follows HDMI: set when plugged and
                            // deviceType differs from androidMappingMode, cleared with mask 0xfb
                            // otherwise; flags 0x14 become 0x10 on unplug.
                            if (hdmiPlugged && deviceType != JavaParserBLEData.androidMappingMode) {
                                configFlags |= 4;
                            } else {
                                configFlags &= 0xfb;
                            }

                            sendConfigPacket();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies configFlags into byte 3 of configFrame, then packs and sends the frame on a new
     * thread. Nothing is sent unless usbConnected, and an accessory send failure is only printed.
     */
    public void sendConfigPacket() {
        // configFrame is a shared static array, so byte 3 is set before the thread packs it.
        configFrame[3] = (byte) configFlags;

        new Thread() {
            @Override
            public void run() {
                byte[] b = CommandCodec.pack(configFrame);
                if (hostMode && usbConnected) {
                    usbEngine.sendPackage(b);
                } else if (usbConnected) {
                    try {
                        accessoryEngine.sendData(b);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Shows the status icon; writeUseConfig posts this to the main looper before starting its
     * thread.
     */
    private void showWaitDialog() {
        gamerApp.getFloatViewService().sightManager.showStatusIcon();
    }

    /**
     * Hands the selection at position to the loader.
     */
    public void changeUsing(int position) {
        Logger.d(TAG, "changeusing 已执行");
        configLoader.applyConfig(position);
    }

    /**
     * Hands the removal at position to the loader.
     */
    public void deleteLocalConfig(int position) {
        Logger.d(TAG, "deleteLocalConfig 已执行");
        configLoader.removeConfig(position);
    }

    /**
     * Writes the config the loader holds: shows the status icon, stores the listener, then on a
     * new thread under the GeekGamer.class lock, which writeUseConfig also takes, refuses when not
     * usbConnected and otherwise lets the loader encode the config. The loader answers through
     * writeCallback, whose onWriteConfig starts the transfer.
     */
    public void writeConfig(IWriteCfgStateEvent writeCfgStateEvent) {
        Logger.d(TAG, "WriteConfig floatview 已执行");

          gamerApp.getFloatViewService().sightManager.showStatusIcon();

        this.writeStateListener = writeCfgStateEvent;
        new Thread() {

            private void showPleaseConnect() {
                FloatToast toast = FloatToast
                        .makeTextRes(gamerApp, R.string.please_connect_device, Toast.LENGTH_SHORT);
                toast.show();
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
            }

            private void hideAfterWrite() {
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
            }

            @Override
            public void run() {
                synchronized (GeekGamer.class) {
                    if (!usbConnected) {
                        new Handler(Looper.getMainLooper()).post(
                                this::showPleaseConnect);
                        if (writeStateListener != null) {
                            writeStateListener
                                    .WriteConfigState(
                                            false,
                                            getString(R.string.please_connect_device));
                        }
                        return;
                    }
                    if (configLoader == null) {
                        new Handler(Looper.getMainLooper()).post(
                                this::hideAfterWrite);
                        return;
                    }
                    configLoader.writeConfig(writeCallback);
                    // Checked again because the link can drop while the loader works; the keyboard
                    // is then unlocked and emptied.
                    if (!usbConnected) {
                        FloatViewManagerService ms = gamerApp.getFloatViewService();

                        FloatKeyboardManager km = ms.getKeyboardManager();
                        km.setLocked(false);
                        km.clearKeys();
                        km.clearMarks();
                    }
                }
            }
        }.start();
    }

    /**
     * Picks and writes the config for the current game, passing mode through to the applier.
     * onBluetoothKeyboardInit calls it with a null listener and mode 0 once a game is open.
     */
    public void writeUseConfig(IWriteCfgStateEvent writeCfgStateEvent, int mode) {
        new Handler(Looper.getMainLooper()).post(
                this::showWaitDialog);

        this.writeStateListener = writeCfgStateEvent;
        new Thread() {
            private void showPleaseConnect() {
                FloatToast toast = FloatToast
                        .makeTextRes(gamerApp, R.string.please_connect_device, Toast.LENGTH_SHORT);
                toast.show();
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
            }

            // Posted on each pass of the wait loop below, so the status icon stays hidden while
            // waiting.
            private void showWaiting() {
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
            }

            private void showSelectConfig() {
                gamerApp.getFloatViewService().sightManager.showStatusIcon();
            }

            private void showDeviceNotReady() {
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
            }

            private void showMissingConfig() {
                gamerApp.getFloatViewService().sightManager.hideStatusIcon();
                gamerApp.getFloatViewService().getFloatMenuManager().scheduleStatusRefresh( 0);
                FloatToast toast = FloatToast
                        .makeTextRes(gamerApp, R.string.config_does_not_exist, Toast.LENGTH_SHORT);
                toast.show();
            }

            @Override
            public void run() {
                synchronized (GeekGamer.class) {
                    Logger.d(TAG, "writeUseConfig");
                    if (!usbConnected) {
                        new Handler(Looper.getMainLooper()).post(
                                this::showPleaseConnect);
                        if (writeStateListener != null) {
                            writeStateListener
                                    .WriteConfigState(
                                            false,
                                            getString(R.string.please_connect_device));
                        }
                        return;
                    }

                    // Waits in 50 ms steps while no game package is set and screenOrientation is 90,
                    // posting a hide on every pass. The wait ends when a game is set or screenOrientation
                    // changes.
                    while (curGamePkgName.equals("") && screenOrientation == 90) {
                        configHelper.pause(50);
                        new Handler(Looper.getMainLooper()).post(
                                this::showWaiting);
                    }

                    // A known game package shows the status icon again before the write goes on.
                    if (!curGamePkgName.equals("")) {
                        new Handler(Looper.getMainLooper()).post(
                                this::showSelectConfig);
                    }

                    // Only screenOrientation 90 goes on to write.
                    if (screenOrientation != 90) {
                        new Handler(Looper.getMainLooper()).post(
                                this::showDeviceNotReady);
                        return;
                    }

                    // Fresh list of official configs followed by local ones, loaded with the true
                    // flag; list.get(0) below serves as the fallback choice.
                    LocalConfigManager mLcm = new LocalConfigManager();

                    Vector<GameConfig> list = OfficialConfigManager.loadGameList(USBManagerService.this, DeviceInfo.getCountry(),DeviceInfo.getLanguage(), true);
                    list.addAll(mLcm.listConfigs(USBManagerService.this, true));

                    // Per-model choices are stored under packageName + "_ModelName:" + model name,
                    // the same key onSynConfigSuccess writes.
                    SettingsStore settings = SettingsStore.get("ini", USBManagerService.this);

                    // With no current config, the loop takes the first package with a stored entry
                    // for this model; when none has one, every pass set list.get(0), so that
                    // remains. Entries stored only for the third package give that stored config;
                    // none stored gives the first list item; an empty list leaves
                    // currentGameConfig null.
                    if (currentGameConfig == null) {
                        String key = usbConnected ? modelName : lastModelName;
                        for (GameConfig config : list) {
                            String configString = settings.getString(config.packageName + "_ModelName:" + key);
                            if (!configString.equals("")) {
                                currentGameConfig = new GameConfig(configString);
                                break;
                            } else {
                                currentGameConfig = list.get(0);
                            }
                        }
                    } else if (!(curGamePkgName + ".").contains(currentGameConfig.packageName)) {
                        // The same search runs when currentGameConfig.packageName is not found in
                        // curGamePkgName plus a trailing dot; checked stays false only for an
                        // empty list, which clears currentGameConfig.
                        boolean checked = false;
                        String key = usbConnected ? modelName : lastModelName;
                        for (GameConfig config : list) {
                            String configString = settings.getString(config.packageName + "_ModelName:" + key);

                            if (!configString.equals("")) {
                                currentGameConfig = new GameConfig(configString);
                                checked = true;
                                break;
                            } else {
                                currentGameConfig = list.get(0);
                                checked = true;
                            }
                        }
                        if (!checked) {
                            currentGameConfig = null;
                        }
                    }
                    FloatViewManagerService ms = gamerApp.getFloatViewService();
                    FloatKeyboardManager km = ms.getKeyboardManager();

                    // With no config to write, the missing-config toast is shown and the keyboard
                    // unlocked and emptied.
                    if (currentGameConfig == null) {
                        new Handler(Looper.getMainLooper()).post(
                                this::showMissingConfig);
                        km.setLocked(false);
                        km.clearKeys();
                        km.clearMarks();
                        return;
                    }

                    // A negative configId falls back to the first list entry.
                    if (currentGameConfig.configId < 0) {
                        currentGameConfig = list.get(0);
                    }

                    GameConfig gcp = currentGameConfig;

                    ConfigApplier configApplier;

                    // Ids up to 0x3FFFFFFF are written by the official manager and larger ones by
                    // the local manager; onSynConfigSuccess uses the same split for the key it
                    // saves.
                    if (gcp.configId <= 0x3FFFFFFF) {
                        configApplier = new OfficialConfigManager();
                    } else {
                        configApplier = new LocalConfigManager();
                    }

                    // While analyticsSent is false, an event keyed by model name records 1 for an
                    // official config and 0 for a local one.
                    if (!analyticsSent) {
                        Map<String, Object> sendStats = new HashMap<>();
                        sendStats.put(modelName + "_UseConfig", gcp.configId > 0x3FFFFFFF ? 0 : 1);
                        MobclickAgent.onEventObject(USBManagerService.this, "Android", sendStats);
                    }
                    // The applier encodes gcp and answers through writeCallback, just as the
                    // loader does in writeConfig.
                    configApplier.writeConfig(gcp, USBManagerService.this, writeCallback, mode);
                    if (!usbConnected) {
                        km.setLocked(false);
                        km.clearKeys();
                        km.clearMarks();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers itself on the application first, so other components can reach this service,
        // then goes foreground.
        GeekGamer.instance.usbService = this;
        startForegroundNotice(getString(R.string.Foreground_service_waring));

        executor = Executors.newFixedThreadPool(4);
        // The parser reports decoded controller events to a BleCallback.
        bleParser = new JavaParserBLEData(new BleCallback());
        gamerApp = GeekGamer.instance;

        configHelper = new ConfigSyncHelper(gamerApp);
        initConfigProperties();

        // Both engines get their own AoaCallback instance, and both instances act on the same
        // service state.
        accessoryEngine = new AccessoryEngine(GeekGamer.instance, new AoaCallback());
        usbEngine = new UsbEngine(GeekGamer.instance, new AoaCallback());

        // Runs on the executor because it blocks until the home activity resumes.
        executor.execute(this::detectDeviceWhenReady);

        // Calls accessoryEngine.start() every 500 ms for the life of the process; this thread has
        // no exit.
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    //noinspection InfiniteLoopStatement
                    accessoryEngine.start();
                    SystemClock.sleep(500);
                }
            }
        }.start();

        // Rotation thread: polls every 500 ms and calls updateScreenRotation only while
        // usbConnected.
        new Thread() {
            @Override
            public void run() {
                while (true) {
                    //noinspection InfiniteLoopStatement
                    if (!usbConnected) {
                        SystemClock.sleep(500);
                        continue;
                    }

                    updateScreenRotation();

                    SystemClock.sleep(500);
                }
            }
        }.start();

        registerHdmiReceiver();
    }

    /**
     * Registers one receiver for both the HDMI plug action and the AIGun setting action through
     * ReceiverRegistrar.
     */
    private void registerHdmiReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.HDMI_PLUGGED");
        intentFilter.addAction("zikway.geekgamer.action.AIGun.Setting");

        BroadcastReceiver hdmiBroadcastReceiver = new HdmiReceiver();
        ReceiverRegistrar.register(this, hdmiBroadcastReceiver, intentFilter);
    }

    /**
     * Sends through the engine chosen by hostMode. A null engine or a send exception is only
     * logged, so callers never see a failure.
     */
    public void writeData(byte[] result) {
        Logger.d(TAG, "WriteData :" + HexUtil.toHexString(result));
        try {
            if (hostMode) {
                if (usbEngine != null) {
                    Logger.d(TAG, "WriteData : usbEngine-> " + HexUtil.toHexString(result));
                    usbEngine.sendPackage(result);
                } else {
                    Logger.d(TAG, "WriteData : usbEngine is null.");
                }
            } else {
                if (accessoryEngine != null) {
                    Logger.d(TAG, "WriteData : accessoryEngine-> " + HexUtil.toHexString(result));
                    accessoryEngine.sendData(result);
                } else {
                    Logger.d(TAG, "WriteData : accessoryEngine is null.");
                }
            }
        } catch (Exception e) {
            Logger.d(TAG, "WriteData : Exception, msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Gets the steps of a config write from ConfigLoader or a ConfigApplier. onWriteConfig hands
     * the encoded data to the transfer; the other methods clear or fill the keyboard overlay or
     * report failures that come before any transfer.
     */
    class WriteCallback implements ConfigCallback {

        private void showWriteFail() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_write_fail, Toast.LENGTH_SHORT);
            toast.show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        private void showConfigNotExist() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_File_No_Exists, Toast.LENGTH_SHORT);
            toast.show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        private void hideWaitDialog() {
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        private void toastAndHide(String str) {
            Toast.makeText(gamerApp, str, Toast.LENGTH_LONG).show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        /**
         * Shows str as a long toast, hides the status icon and passes state and str on to the
         * listener.
         */
        @Override
        public void WriteConfigState(boolean state, String str) {
            Logger.d(TAG, "WriteConfigState 已执行");
            new Handler(Looper.getMainLooper()).post(
                    () -> toastAndHide(str));
            if (writeStateListener != null)
                writeStateListener.WriteConfigState(state, str);
        }

        /**
         * Unlocks and empties the keyboard overlay before new keys arrive through onKeyConfig.
         */
        @Override
        public void onWriteInit() {
            Logger.d(TAG, "WriteConfigInit.");
            FloatViewManagerService ms = gamerApp.getFloatViewService();
            FloatKeyboardManager km = ms.getKeyboardManager();
            km.setLocked(false);
            km.clearKeys();
            km.clearMarks();
        }

        /**
         * Adds each decoded key to the keyboard overlay.
         */
        @Override
        public void onKeyConfig(KeyConfig kc) {
            Logger.d(TAG, "ParserConfigKBtn.");
            gamerApp.getFloatViewService().getKeyboardManager().addKeyAsync(kc, false);
        }

        @Override
        public void onConfigFileMissing() {
            Logger.d(TAG, "ConfigFileNoExists 已执行");
            new Handler(Looper.getMainLooper()).post(
                    this::showConfigNotExist);
            if (writeStateListener != null)
                writeStateListener.WriteConfigState(false,
                        getString(R.string.Config_File_No_Exists));
        }

        /**
         * Starts the transfer: marks gameConfig in use, sets writing, arms the timeout, resets the
         * offset to 40 and both retry allowances to 1, stores data and name, then sends the
         * header. The body goes out when the parser later reports BleCallback.onWriteConfig.
         */
        @Override
        public void onWriteConfig(byte[] writeData, GameConfig gameConfig, String name, int index) {
            Logger.d(TAG, "WriteConfig.");
            pendingConfig = gameConfig;
            pendingConfig.inUse = true;
            writing = true;
            // Armed before sendC0, so a device that never answers still ends in the timeout branch
            // after WriteTimeOut ms.
            handler.sendEmptyMessageDelayed(timeoutMsgWhat,
                    WriteTimeOut);
            configIndex = index;
            dataOffset = 40;
            writeRetryCount = 1;
            c0RetryCount = 1;
            configBleData = writeData;
            configName = name;
            sendC0();
        }

        /**
         * Hides the status icon and posts the keyboard message with name as the pending icon.
         */
        @Override
        public void onShowKeyboard(String name) {
            Logger.d(TAG, "ShowKeyboradView.");
            new Handler(Looper.getMainLooper()).post(
                    this::hideWaitDialog);
            configName = name;
            handler.obtainMessage(keyboardMsgWhat, 0, 0)
                    .sendToTarget();
        }

        /**
         * Frame size the loaders use when encoding keys, equal to NormalBytes.
         */
        @Override
        public int keyFrameSize() {
            return NormalBytes;
        }

        /**
         * Reports a failed write; writing and the timeout are left as they are.
         */
        @Override
        public void onConfigOverflow() {
            Logger.d(TAG, "ConfigBtnMorethan.");
            new Handler(Looper.getMainLooper()).post(
                    this::showWriteFail);
            if (writeStateListener != null)
                writeStateListener.WriteConfigState(false,
                        getString(R.string.Config_write_fail));
        }
    }

    /**
     * Events that bleParser decodes from controller data. Key and pointer events are passed to the
     * handler; write-protocol events send the sync frame, body frames or retries;
     * onSynConfigSuccess ends a write.
     */
    class BleCallback implements BleProtocolCallback {
        private void showWriteOver() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_write_over, Toast.LENGTH_SHORT);
            toast.show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        private void showWriteFailed() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_write_fail, Toast.LENGTH_SHORT);
            toast.show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        private void showWriteFailedAfterC0() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_write_fail, Toast.LENGTH_SHORT);
            toast.show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        private void showWriteExceptionDialog() {
            FloatToast toast = FloatToast
                    .makeTextRes(gamerApp, R.string.Config_write_exception, Toast.LENGTH_SHORT);
            toast.show();
            gamerApp.getFloatViewService().sightManager.hideStatusIcon();
        }

        /**
         * Parameters arrive as type, y, x. Maps a 0 to 4096 device scale to screen pixels and
         * flips y: on a 1080x2340 screen, x = 2048 gives 1080 * 2048 / 4096 = 540 and y = 1024
         * gives 2340 - 585 = 1755. Types 4 and 5 move the pointer, type 3 the sight layout, others
         * are dropped.
         */
        @Override
        public void onProgress(int type, int y, int x) {
            ProgressEvent p = new ProgressEvent();
            p.type = type;
            p.x = x * AppConfig.screenWidth / 4096;
            p.y = AppConfig.screenHeight - y * AppConfig.screenHeight / 4096;
            if (type == 4 || type == 5) {
                handler.obtainMessage(progressMsgWhat, p)
                        .sendToTarget();
            } else if (type == 3) {
                handler.obtainMessage(updateMsgWhat, p)
                        .sendToTarget();
            }
        }

        /**
         * These parser events need no action in this service.
         */
        @Override
        public void onSwitchAndroid() {
        }

        @Override
        public void onResumeSignal() {
        }

        @Override
        public void onPauseSignal() {
        }

        @Override
        public void onStopSignal() {
        }

        /**
         * Function keys go to the handler's key branch with the code in arg1.
         */
        @Override
        public void onFunKey(short value, String name) {
            Logger.d(TAG, "ProcessBLE Funkey 已执行");
            handler.obtainMessage(keyMsgWhat, (int) value, 0, name).sendToTarget();
        }

        /**
         * type goes into arg1, where handleMessage chooses between hiding the pointer and hiding
         * the sight layout.
         */
        @Override
        public void onHideMouse(int type) {
            Logger.d(TAG, "ProcessBLE hideMouse 已执行");
            handler.obtainMessage(hideMouseMsgWhat, type, 0).sendToTarget();
        }

        @Override
        public void onNormalKey(short value, String name) {
            Logger.d(TAG, "ProcessBLE Normalkey 已执行");
            handler.obtainMessage(keyMsgWhat, (int) value, 0, name).sendToTarget();
        }

        /**
         * The device confirmed the write: stops the timeout, adopts pendingConfig and configName
         * as current, reloads the configs, saves the choice and shows the keyboard. It reads
         * pendingConfig, so it needs an earlier onWriteConfig.
         */
        @Override
        public void onSynConfigSuccess() {
            Logger.d(TAG, "ProcessBLE SynConfigSuccess 已执行");
            writing = false;
            handler.removeMessages(timeoutMsgWhat);
            currentGameConfig = pendingConfig;
            AppConfig.currentConfigName = configName;
            SettingsStore settings = SettingsStore.get("ini", USBManagerService.this);
            // This is the static loader in app.config, not the configLoader field.
            app.config.ConfigLoader.loadConfigs(USBManagerService.this);

            Logger.d(TAG, "SynConfigSuccess: mGcp.configid = " + pendingConfig.configId);

            // Official ids are keyed by gameId; local ids are keyed by curGamePkgName.
            if (pendingConfig.configId <= 0x3FFFFFFF) {
                settings.putBoolean(pendingConfig.packageName + "_configid:"
                        + pendingConfig.configId, true);
            } else {
                settings.putBoolean(AppConfig.curGamePkgName + "_configid:"
                        + pendingConfig.configId, true);
            }

            // The model key is modelName while linked and lastModelName otherwise; writeUseConfig
            // builds the same key to restore this choice.
            String key = usbConnected ? modelName : lastModelName;
            settings.putString(pendingConfig.packageName + "_ModelName:" + key, pendingConfig.toString());

            AppConfig.selectedConfig = configIndex;

            new Handler(Looper.getMainLooper()).post(
                    this::showWriteOver);
            if (writeStateListener != null)
                writeStateListener.WriteConfigState(true,
                        getString(R.string.Config_write_over));
            // Same keyboard refresh that onShowKeyboard triggers.
            handler.obtainMessage(keyboardMsgWhat, 0, 0)
                    .sendToTarget();
        }

        /**
         * On a new thread, downloads the server configs and then rebuilds configList; each step's
         * exception is printed and does not stop the other.
         */
        @Override
        public void onDownloadServerConfig() {
            Logger.d(TAG, "ProcessBLE DownLoadServerConfig 已执行");
            new Thread() {
                @Override
                public void run() {
                    try {
                        Logger.d(TAG, "BTMService DownLoadServerConfig");
                        ServerConfigSync.download(USBManagerService.this);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    try {
                        initConfigProperties();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();

        }

        @Override
        public void onRoller() {
            Logger.d(TAG, "ProcessBLE Roller 已执行");
            // Only obj is set, so arg1 is 0 and the handler marks the roller icon without a
            // broadcast.
            handler.obtainMessage(keyMsgWhat, "ic_roller")
                    .sendToTarget();
        }

        @Override
        public void onHandlerKeyIconName(int value, String name) {
            Logger.d(TAG, "ProcessBLE HandlerKeyIconName 已执行");
            handler.obtainMessage(keyMsgWhat, value, 0, name).sendToTarget();
        }

        @Override
        public void onMouseWeight() {
            Logger.d(TAG, "ProcessBLE MouseWeight 已执行");
            // Like onRoller, marks the mouse icon with key code 0.
            handler.obtainMessage(keyMsgWhat, "ic_mouse")
                    .sendToTarget();
        }

        /**
         * Marks the controller ready: usbConnected becomes true here, not in onConnected. When a
         * game is open it replays the touch setup for lastRotation, sends initFrame on a new
         * thread and starts writeUseConfig with no listener; the firmware-version broadcast goes
         * out either way.
         */
        @Override
        public void onBluetoothKeyboardInit() {
            Logger.d(TAG, "initLoadBlueToothkeyboard 已执行");

            // Both flags change under the AppConfig.class lock, the same lock clearLinkState and
            // onConnected take.
            synchronized (AppConfig.class) {
                usbConnected = true;
                aoaConnected = false;
            }

            FloatViewMenuManager menuManager = gamerApp.getFloatViewService().getFloatMenuManager();
            if (menuManager != null && menuManager.getGameOpen()) {
                BlueToothManagerService bts = gamerApp.getBlueToothService();
                if (bts == null) {
                    Logger.w(TAG, "BTM service is null !!!");
                } else if (deviceType == 83) {
                    // Same strings updateScreenRotation sends, built from the stored lastRotation,
                    // with the rotation sent first.
                    bts.sendTouchCommand("r " + lastRotation + "\n");
                    int width = Math.min(screenWidth, screenHeight);
                    int height = Math.max(screenWidth, screenHeight);
                    bts.sendTouchCommand("s " + width + "_" + height + "\n");
                    if (lastRotation == 0) {
                        bts.sendTouchCommand("i 0\n");
                    } else if (lastRotation == 1 || lastRotation == 3) {
                        if (rotationMode == 1 || rotationMode == 3) {
                            bts.sendTouchCommand("i 1\n");
                        } else {
                            bts.sendTouchCommand("i 0\n");
                        }
                    }
                } else {
                    bts.sendTouchCommand("i 0\n");
                }

                new Thread() {
                    @Override
                    public void run() {
                        if (hostMode) {
                            usbEngine.sendPackage(CommandCodec.initFrame);
                        } else {
                            try {
                                accessoryEngine.sendData(CommandCodec.initFrame);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();

                // Writes the config for the current game automatically once the link is ready.
                writeUseConfig(null, 0);
            }

            Intent intent = new Intent("zikway.geekgamer.action.BLE_FirmwareVersion");
            sendBroadcast(intent);
        }

        /**
         * Skipped while HDMI is plugged. For lastRotation 1, a frame with bytes 3 and 4 at 1 and 0
         * gets byte 3 set to 0 and byte 5 lowered by 1; for lastRotation 3, bytes 0 and 0 become 1
         * with byte 5 raised by 1. Bytes 3 to 5 at 1, 0, 7 under rotation 1 send 0, 0, 6; a frame
         * already changed is not resent.
         */
        @Override
        public void onConfigRotateResult() {
            Logger.d(TAG, "ProcessBLE ConfigRotateResult 已执行");
            if (hdmiPlugged) {
                return;
            }
            if (lastRotation == 1) {
                if (rotateFrame[3] == 0x01 && rotateFrame[4] == 0X00) {
                    rotateFrame[3] = 0X00;
                    rotateFrame[5] -= 1;
                    writeData(rotateFrame);
                }
            }
            if (lastRotation == 3) {
                if (rotateFrame[3] == 0x00 && rotateFrame[4] == 0X00) {
                    rotateFrame[3] = 0X01;
                    rotateFrame[5] += 1;
                    writeData(rotateFrame);
                }
            }
        }

        /**
         * Sends syncFrame on the hostMode transport; a failure is only printed.
         */
        @Override
        public void onWriteSynConfig() {
            Logger.d(TAG, "ProcessBLE start_writeSynConfig 已执行");
            try {
                if (hostMode) {
                    usbEngine.sendPackage(syncFrame);
                } else {
                    accessoryEngine.sendData(syncFrame);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Splits the body of configBleData into frames and sends them in one call. Frames start at
         * dataOffset, and each frame's length is the byte just after its first byte; the count is
         * fixed at (length - 40) / NormalBytes + 1, so 3 frames for 168 bytes.
         */
        @Override
        public void onWriteConfig() {
            Logger.d(TAG, "ProcessBLE start_writeConfig 已执行");
            try {
                // Ignored until an onWriteConfig has stored data.
                if (configBleData == null) {
                    Logger.d(TAG, "start_writeConfig: mConfigBledata is null !!!");
                    return;
                }

                int loopNum = (configBleData.length - 40) / NormalBytes + 1;

                byte[][] sendData = new byte[loopNum][];

                // dataOffset moves past each frame, so a second call needs it reset to 40, which
                // onRetryWriteConfig does.
                for (int i = 0; i < ((configBleData.length - 40) / NormalBytes + 1); i++) {
                    // A length byte that points past the array throws
                    // ArrayIndexOutOfBoundsException, which the outer catch only prints; writing
                    // stays true, so the pending timeout reports the failure.
                    byte length = configBleData[dataOffset + 1];
                    sendData[i] = new byte[length];

                    System.arraycopy(configBleData, dataOffset, sendData[i], 0, length);
                    dataOffset += length;
                }

                // A send failure ends the write as in sendC0, and here the keyboard is also
                // unlocked.
                try {
                    if (hostMode) {
                        usbEngine.sendMultiPackage(sendData);
                    } else {
                        accessoryEngine.sendAllData(sendData);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    writing = false;
                    handler.removeMessages(timeoutMsgWhat);
                    FloatViewManagerService manager = gamerApp.getFloatViewService();

                    FloatKeyboardManager km = manager.getKeyboardManager();
                    km.setLocked(false);
                    km.clearKeys();
                    km.clearMarks();
                    new Handler(Looper.getMainLooper()).post(
                            this::showWriteExceptionDialog);
                    if (writeStateListener != null)
                        writeStateListener.WriteConfigState(false,
                                getString(R.string.Config_write_exception));
                }
            } catch (ArrayIndexOutOfBoundsException aioobE) {
                aioobE.printStackTrace();
            }
        }

        /**
         * Passes cmd to the Bluetooth service only when that service, the float view service and
         * its menu manager all exist and a game is open; otherwise the text is dropped.
         */
        @Override
        public void onSendText(String cmd) {
            BlueToothManagerService blueToothManagerService = gamerApp.getBlueToothService();
            if (blueToothManagerService == null) {
                return;
            }

            FloatViewManagerService ms = gamerApp.getFloatViewService();
            if (ms == null) {
                return;
            }

            FloatViewMenuManager menuManager = ms.getFloatMenuManager();

            if (menuManager == null) {
                return;
            }

            if (!menuManager.getGameOpen()) {
                return;
            }

            blueToothManagerService.sendTouchCommand(cmd);
        }

        @Override
        public void onSilentEvent() {

        }

        @Override
        public void onMouseKey(short value, String name) {
            Logger.d(TAG, "ProcessBLE Mousekey 已执行");
            // The short value widens to int for arg1, as in the other key callbacks.
            handler.obtainMessage(keyMsgWhat, value, 0, name).sendToTarget();
        }

        /**
         * The device asked for the header again. The first request after each onWriteConfig
         * resends it and spends the allowance; a second one ends the write as failed with the
         * timeout removed.
         */
        @Override
        public void onRetryWriteC0() {
            Logger.d(TAG, "ProcessBLE retrywriteC0 已执行");
            if (c0RetryCount > 0) {
                c0RetryCount = 0;
                sendC0();
            } else {
                writing = false;
                handler.removeMessages(timeoutMsgWhat);
                new Handler(Looper.getMainLooper()).post(
                        this::showWriteFailedAfterC0);
                if (writeStateListener != null)
                    writeStateListener.WriteConfigState(false,
                            getString(R.string.Config_write_fail));
            }
        }

        /**
         * Same once-only rule for the body; the retry rewinds dataOffset to 40 so every frame goes
         * out again.
         */
        @Override
        public void onRetryWriteConfig() {
            Logger.d(TAG, "ProcessBLE retry_writeConfig 已执行");
            if (writeRetryCount > 0) {
                writeRetryCount = 0;
                dataOffset = 40;
                onWriteConfig();
            } else {
                writing = false;
                handler.removeMessages(timeoutMsgWhat);
                new Handler(Looper.getMainLooper()).post(
                        this::showWriteFailed);
                if (writeStateListener != null)
                    writeStateListener.WriteConfigState(false,
                            getString(R.string.Config_write_fail));
            }
        }
    }

    /**
     * Connection events from both engines: onConnected records device identity and sends the start
     * sequence, onDataReceived feeds the parser, onDisconnected clears the link state.
     */
    public class AoaCallback implements AccessoryEngine.AccessoryCallback {

        /**
         * Zeroes rotateFrame, clears the link flags and broadcasts the firmware-version action.
         * With a Bluetooth service present, the touch strings and the clearing run on a new
         * thread, so the broadcast can go out before the flags change.
         */
        @Override
        public void onDisconnected() {
            Logger.d(TAG, "AOACallback onDeviceDisconnected. 已执行");
            Arrays.fill(rotateFrame, (byte) 0);

            if (gamerApp.getBlueToothService() == null) {
                Logger.w(TAG, "BTM service is null !!!");
                clearLinkState();
                sendBroadcast(new Intent("zikway.geekgamer.action.BLE_FirmwareVersion"));
                return;
            }


            new Thread() {
                @Override
                public void run() {
                    gamerApp.getBlueToothService().sendTouchCommand("q\n");
                    if (deviceType == 83) {
                        FloatViewMenuManager menuManager = gamerApp.getFloatViewService().getFloatMenuManager();
                        if (menuManager != null && menuManager.getGameOpen()) {
                            gamerApp.getBlueToothService().sendTouchCommand("i 0\n");
                        }
                    }

                    clearLinkState();
                }
            }.start();

            Intent intent = new Intent("zikway.geekgamer.action.BLE_FirmwareVersion");
            sendBroadcast(intent);
        }

        /**
         * Resets both link flags and deviceType together under the AppConfig.class lock.
         */
        private void clearLinkState() {
            synchronized (AppConfig.class) {
                usbConnected = false;
                aoaConnected = false;
                deviceType = 0;
            }
        }

        /**
         * Takes model and firmware version from the accessory, or from the USB device when no
         * accessory is given, unless lockConnection holds; then sets connectionType 0x10 and
         * aoaConnected. UsbDevice.getVersion exists only from Android M, so earlier versions keep
         * the previous firmwareVersion.
         */
        @Override
        public void onConnected(UsbAccessory accessory, UsbDevice device) {
            Logger.d(TAG, "AOACallback onConnectionEstablished.");
            // 已锁定不再读取
            synchronized (AppConfig.class) {
                connectionType = 0x10;
                if (accessory != null) {
                    if (!lockConnection) {
                        accessoryModel = accessory.getModel();
                        modelName = accessory.getModel();
                        firmwareVersion = accessory.getVersion();
                        AppConfig.usbDeviceName = modelName;
                        AppConfig.usbFirmwareVersion = firmwareVersion;
                    }
                } else if (device != null) {
                    if (!lockConnection) {
                        accessoryModel = device.getProductName();
                        modelName = device.getProductName();

                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            firmwareVersion = device.getVersion();
                        }
                        AppConfig.usbDeviceName = modelName;
                        AppConfig.usbFirmwareVersion = firmwareVersion;
                    }
                }

                Logger.d(TAG, "UsbFirmwareVersion-> " + firmwareVersion);

                // usbConnected stays false until the parser reports onBluetoothKeyboardInit.
                usbConnected = false;
                aoaConnected = true;
            }

            // While analyticsSent is false, sends an event mapping the model name to the connect
            // time formatted to the hour.
            if (!analyticsSent) {
                Map<String, Object> sendStats = new HashMap<>();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy年MM月dd日 HH时");
                Date curDate = new Date(System.currentTimeMillis());
                String str = formatter.format(curDate);
                sendStats.put(modelName, str);
                MobclickAgent.onEventObject(USBManagerService.this, "Android", sendStats);
            }

            // Broadcasts the reading action unless readingSent is set.
            if (!readingSent) {
                Intent intent = new Intent("zikway.geekgamer.action.BLE_Data_Reading");
                sendBroadcast(intent);
            }

            // Start sequence in fixed order: preCmdB7, cmdB7, cmdIntermediate, cmdD0, cmd0B, then
            // the packed config frame. Host mode logs whether the B7, D0 and 0B sends returned -1;
            // accessory mode sends the same sequence without results.
            try {
                if (hostMode) {
                    usbEngine.sendPackage(preCmdB7);
                    int b7Result = usbEngine.sendPackage(cmdB7);
                    if (b7Result != -1) {
                        Logger.d(TAG, "AOACallback B7 发送成功");
                        Logger.d(TAG, "AOACallback b7Result == " + b7Result);
                    } else {
                        Logger.d(TAG, "AOACallback B7 发送失败");
                        Logger.d(TAG, "AOACallback b7Result == " + b7Result);
                    }

                    usbEngine.sendPackage(cmdIntermediate);
                    int d0Result = usbEngine.sendPackage(cmdD0);
                    if (d0Result != -1) {
                        Logger.d(TAG, "AOACallback D0 发送成功");
                        Logger.d(TAG, "AOACallback d0Result == " + d0Result);
                    } else {
                        Logger.d(TAG, "AOACallback D0 发送失败");
                        Logger.d(TAG, "AOACallback d0Result == " + d0Result);
                    }

                    int b0Result = usbEngine.sendPackage(cmd0B);
                    if (b0Result != -1) {
                        Logger.d(TAG, "AOACallback 0B 发送成功");
                        Logger.d(TAG, "AOACallback b0Result == " + b0Result);
                    } else {
                        Logger.d(TAG, "AOACallback 0B 发送失败");
                        Logger.d(TAG, "AOACallback b0Result == " + b0Result);
                    }

                    // configFlags is rebuilt from HDMI or projectionWanted (value 4, unless
                    // deviceType is 83) and the suitable_projection setting (value 0x10); HDMI
                    // plugged on another device type with the setting on gives flags with 0x14
                    // set.
                    synchronized (AppConfig.class) {
                        if ((hdmiPlugged || projectionWanted) && deviceType != 83) {
                            configFlags |= 4;
                        } else {
                            configFlags &= 0xfb;
                        }
                        SettingsStore store = SettingsStore.get("ini", GeekGamer.instance);
                        if (store.getBoolean("suitable_projection",false)) {
                            configFlags |= 0x10;
                        } else {
                            configFlags &= 0xef;
                        }
                        configFrame[3] = (byte) configFlags;
                        byte[] result = CommandCodec.pack(configFrame);
                        usbEngine.sendPackage(result);
                    }
                } else {
                    // Any exception in this sequence stops the sends that follow; the catch below
                    // only prints it.
                    Logger.d(TAG, "AOACallback isAOAMode 已发送");
                    accessoryEngine.sendData(preCmdB7);
                    accessoryEngine.sendData(cmdB7);
                    accessoryEngine.sendData(cmdIntermediate);
                    accessoryEngine.sendData(cmdD0);
                    accessoryEngine.sendData(cmd0B);

                    synchronized (AppConfig.class) {
                        if ((hdmiPlugged || projectionWanted) && deviceType != 83) {
                            configFlags |= 4;
                        } else {
                            configFlags &= 0xfb;
                        }
                        SettingsStore store = SettingsStore.get("ini", GeekGamer.instance);
                        if (store.getBoolean("suitable_projection",false)) {
                            configFlags |= 0x10;
                        } else {
                            configFlags &= 0xef;
                        }
                        configFrame[3] = (byte) configFlags;
                        byte[] result = CommandCodec.pack(configFrame);
                        accessoryEngine.sendData(result);
                    }
                }

                Logger.d(TAG, "AOACallback 初始化指令发送完毕");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Hands each non-null buffer to the parser, whose decoded events arrive in BleCallback; a
         * null buffer is only logged.
         */
        @Override
        public void onDataReceived(byte[] buffer) {
            Logger.d(TAG, "AOACallback onDataReceived.");
            if (buffer != null) {
                bleParser.parse(buffer, USBManagerService.this);
                Logger.d(TAG, "AOACallback onDataReceived data size is " + buffer.length);
                Logger.d(TAG, "AOACallback onDataReceived data-> " + HexUtil.toHexString(buffer));
            } else {
                Logger.d(TAG, "AOACallback onDataRecieved byte[] is null");
            }
        }
    }
}

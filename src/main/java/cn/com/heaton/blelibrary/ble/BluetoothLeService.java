/*
 * Keeps GATT connections to several BLE peripherals, keyed by device address, and moves command,
 * read, OTA and notification traffic over them. connectDevice starts a connection. On connect,
 * gattCallback registers the gatt and posts service discovery to the main handler with a timeout.
 * A successful discovery picks the command and OTA characteristics, then a single background
 * thread negotiates the MTU, enables notifications and either reports success or disconnects.
 * Every send, read and descriptor write blocks its caller on per-connection monitors until the
 * matching callback or disconnect calls notify. Incoming notifications are routed to listeners by
 * characteristic UUID and command byte. setup must run before connectDevice.
 */
package cn.com.heaton.blelibrary.ble;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import c3.Logger;
import ble.GattDataListener;
import d0.McuChangeListener;
import d0.OtaResponseListener;
import peripheral.PeripheralDevice;
import f0.NotifyAdapter;
import f0.OnConnectionStateChangeListener;
import f0.ReadAdapter;
import k0.UuidUtils;
import x2.HexUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {
    private static final String TAG = "BLEService";

    /**
     * Per-connection monitors. packageLock serialises whole operations (a multi-frame send, a
     * read, a descriptor write) on one gatt. responseLock is held while one GATT request is
     * issued, and the caller waits on it until the matching callback or disconnect calls notify.
     * mtuLock pairs the MTU request in the setup task with onMtuChanged.
     */
    class GattLocks {
        //multiPackage锁
        public final Object packageLock = new Object();
        //多线程发送数据，接受数据锁
        public final Object responseLock = new Object();
        //获取最大传输单元锁
        public final Object mtuLock = new Object();
    }

    /**
     * Status of the most recent onCharacteristicWrite for each gatt. When there is no entry,
     * lastWriteSucceeded reports failure. Entries are cleared on a successful discovery and on
     * disconnect.
     */
    private final ConcurrentHashMap<BluetoothGatt, Integer> writeStatuses = new ConcurrentHashMap<>();
    /**
     * Holds the status of the last descriptor write on any connection. It starts at -1 and is set
     * to GATT_FAILURE when discovery succeeds, so only a descriptor write that completes
     * afterwards can let the setup task report success.
     */
    private int lastDescriptorStatus = -1;
    /**
     * Status of the last onCharacteristicRead whose UUID matched the requested characteristic;
     * readCharacteristic returns whether it equals GATT_SUCCESS.
     */
    private int lastReadStatus;

    /**
     * Descriptor that setNotification writes the enable or disable value into; a characteristic
     * without it only gets the local setCharacteristicNotification call.
     */
    private final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothManager bluetoothManager;
    //根据地址维护的蓝牙连接集合
    private Map<String, BluetoothGatt> gattByAddress = Collections.synchronizedMap(new HashMap<>());
    /**
     * Addresses counted as connected. isConnected reads this list, and every write and read retry
     * loop polls it, so removing an address in disconnect stops retries on other threads.
     */
    private Vector<String> connectedAddresses = new Vector<>();
    /**
     * Set to true for a gatt once one of its notifications passes the command filter in
     * onCharacteristicChanged; the entry is dropped on disconnect.
     */
    private HashMap<BluetoothGatt, Boolean> connectedFlags = new HashMap<>();

    //写数据特征  主通道
    private HashMap<BluetoothGatt, BluetoothGattCharacteristic> commandCharacteristics = new HashMap<>();
    //写数据特征  OTA通道
    private HashMap<BluetoothGatt, BluetoothGattCharacteristic> otaCharacteristicPrimary = new HashMap<>();
    /**
     * OTA characteristics per gatt: the primary map holds the match from otaCharacteristicUuids
     * and this one the match from dataCharacteristicUuids. writeOtaData picks between them by its
     * primary flag.
     */
    private HashMap<BluetoothGatt, BluetoothGattCharacteristic> otaCharacteristicSecondary = new HashMap<>();
    /**
     * Command byte of the last notification accepted for each gatt, used to drop a repeat of the
     * same command.
     */
    private HashMap<BluetoothGatt, Integer> lastReceivedCommand = new HashMap<>();
    /**
     * Command bytes (byte 2) of sent frames longer than three bytes that are still waiting for a
     * reply. The list is created when a gatt first connects. A notification whose command is
     * outside the fixed set in onCharacteristicChanged is delivered only if it consumes one
     * matching entry here.
     */
    private HashMap<BluetoothGatt, Vector<Integer>> pendingCommands = new HashMap<>();

    //读取的蓝牙连接数据描述符集合
    private HashMap<BluetoothGatt, BluetoothGattCharacteristic> readCharacteristics = new HashMap<>();

    //蓝牙通讯一次传送的最大单元
    private HashMap<BluetoothGatt, Integer> mtuSizes = new HashMap<>();

    /**
     * One thread, so the setup tasks of several connections run one after another. The MTU wait
     * and each notification descriptor write block this thread, so the callbacks that notify must
     * arrive on another thread.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    //每个连接的同步锁
    private HashMap<BluetoothGatt, GattLocks> gattLocks = new HashMap<>();
    //蓝牙数据订阅
    private HashMap<BluetoothGatt, Boolean> notificationEnabled = new HashMap<>();

    /**
     * Receives onNotifySuccess when a connection finishes setup, and changes on notify
     * characteristics.
     */
    private NotifyAdapter serviceCallback;
    /**
     * Replaced on every readCharacteristic call; onCharacteristicRead passes it the characteristic
     * on success.
     */
    private ReadAdapter readCallback;
    /**
     * Set by setup. onConnectionStateChange and disconnect call it without a null check.
     */
    private OnConnectionStateChangeListener connectionListener;
    /**
     * Gets every notification from a dataCharacteristicUuids characteristic, before any length or
     * command filtering.
     */
    private GattDataListener characteristicListener;
    /**
     * Gets the raw bytes of accepted frames from notify characteristics.
     */
    private McuChangeListener rawDataListener;
    /**
     * Gets accepted frames from OTA characteristics or with command 134 or 136. While it is null,
     * such frames fall through to the notify-characteristic routing.
     */
    private OtaResponseListener notifyCallback;
    /**
     * writeOtaData reports failure while this is true; resetOtaAbort clears it.
     */
    private boolean otaAborted;//ota数据发送时的状态
    /**
     * Runs on the main looper. Message 0 carries a gatt, starts discovery and schedules message 1
     * carrying that gatt's address 3000 ms later. Message 1 disconnects the address. A successful
     * onServicesDiscovered removes message 1 for the address first, so the timeout only fires when
     * discovery never succeeds within the window.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    BluetoothGatt gatt = (BluetoothGatt) msg.obj;
                    Logger.i(TAG, "Now to GATT_DISCOVERY " + gatt.discoverServices());
                    // Post time out request.
                    Message msg2 = mainHandler.obtainMessage(1);
                    // The address, not the gatt, is the token: onServicesDiscovered cancels with
                    // removeMessages(1, address), and disconnect looks the gatt up again by
                    // address.
                    msg2.obj = gatt.getDevice().getAddress();
                    mainHandler.sendMessageDelayed(msg2, 3000L);
                    break;
                case 1:
                    String address = (String) msg.obj;
                    Logger.d(TAG, "GATT_DISCOVERY_TIMEOUT: address-> " + address);
                    // Tears down the whole connection, including its listener callback and all
                    // per-gatt state.
                    disconnect(address);
                    break;
            }
        }
    };

    /**
     * Runs on the executor during setup. Services outside both serviceUuids and otaServiceUuids
     * are skipped. Each writable characteristic is switched to no-response writes, and each
     * notifying one goes through setNotification, which blocks until its descriptor write
     * completes. Each setNotification call overwrites notificationEnabled, so afterwards the entry
     * reflects the last notifying characteristic handled.
     */
    private void openAllNotifications(BluetoothGatt gatt) {
        List<BluetoothGattService> gattServices = gatt.getServices();
        Logger.d(TAG, "openAllCharacteristicNotify: gattServices size " + gattServices.size());
        for (BluetoothGattService gattService : gattServices) {
            UUID uuid = gattService.getUuid();
            if (!UuidUtils.contains(uuidConfig.serviceUuids, uuid)
                    && !UuidUtils.contains(uuidConfig.otaServiceUuids, uuid))  //过滤
                continue;
            Logger.d(TAG, "openAllCharacteristicNotify: UUID-> " + uuid);
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                int properties = gattCharacteristic.getProperties();
                // Bit test of the property mask, so characteristics with write plus other
                // properties also qualify.
                if ((properties & BluetoothGattCharacteristic.PROPERTY_WRITE) == BluetoothGattCharacteristic.PROPERTY_WRITE)
                    gattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    setNotification(gatt, gattCharacteristic, true);
            }
        }
    }

    /**
     * Shared by every connection; each method finds per-connection state by the gatt instance it
     * receives.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            BluetoothDevice bluetoothDevice = gatt.getDevice();
            String address = bluetoothDevice.getAddress();
            Log.e(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);
            Logger.d(TAG, "onConnectionStateChange: status = " + status + ", newState = " + newState);
            //连接通知
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.d(TAG, "onConnectionStateChange: CONNECTED, deviceName-> " + bluetoothDevice.getName());
                // Only the first connected event for an address registers it; a repeat for an
                // address already in connectedAddresses just logs.
                if (!isConnected(bluetoothDevice.getAddress())) {
                    Logger.d(TAG, "onConnectionStateChange: New gatt comes.");
                    connectedAddresses.add(address);
                    gattByAddress.put(address, gatt);
                    pendingCommands.put(gatt, new Vector<Integer>());
                    // The listener learns of the connection before discovery starts, so setup may
                    // still fail and produce onDisconnect later.
                    connectionListener.onConnect(new PeripheralDevice(bluetoothDevice));
                    //请求GATT服务，并发送超时校验
                    Message msg = mainHandler.obtainMessage(0);
                    msg.obj = gatt;
                    // Discovery is started from the main thread through message 0, which also arms
                    // the 3000 ms timeout.
                    mainHandler.sendMessage(msg);
                }
                Logger.d(TAG, "onConnectionStateChange: CONNECTED gattMap size " + gattByAddress.size() + ", addrList size " + connectedAddresses.size());
                //断开连接通知
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.d(TAG, "onConnectionStateChange: DISCONNECTED, now to disconnect. deviceName-> " + bluetoothDevice.getName());
                // disconnect only closes the gatt held in gattByAddress. A gatt that is not the
                // mapped one for this address is closed here so it is not left open.
                if (gattByAddress.get(address) != gatt) gatt.close();
                disconnect(bluetoothDevice.getAddress());
                Logger.d(TAG, "onConnectionStateChange: DISCONNECTED gattMap size " + gattByAddress.size() + ", addrList size " + connectedAddresses.size());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Logger.d(TAG, "onServicesDiscovered: status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                //SERVICE_DISCOVERY_SUCCESS
                mainHandler.removeMessages(1, gatt.getDevice().getAddress());
                // Resets the shared statuses so values left from an earlier connection cannot be
                // read as success by the setup task or by lastWriteSucceeded.
                lastDescriptorStatus = BluetoothGatt.GATT_FAILURE;
                writeStatuses.remove(gatt);
                lastReadStatus = BluetoothGatt.GATT_FAILURE;
                List<BluetoothGattService> gattServices = gatt.getServices();
                Logger.d(TAG, "onServicesDiscovered: Services size " + gattServices.size());
                BluetoothGattService gattService = null;
                // serviceUuids is searched in array order and the first service present wins; the
                // same rule picks the write characteristic below.
                for (UUID uuid : uuidConfig.serviceUuids) {
                    gattService = gatt.getService(uuid);
                    if (gattService != null) break;
                }
                if (gattService != null) {
                    Logger.d(TAG, "onServicesDiscovered: Now to get gatt characteristic.");
                    //获取写对向
                    BluetoothGattCharacteristic bgc = null;
                    for (UUID uuid : uuidConfig.writeCharacteristicUuids) {
                        bgc = gattService.getCharacteristic(uuid);
                        if (bgc != null) break;
                    }
                    if (bgc == null) {
                        Logger.d(TAG, "onServicesDiscovered: Get gatt characteristic failed !!!");
                        // Without a command characteristic the OTA lookup and the setup task are
                        // skipped. The timeout is already cancelled, so the address stays
                        // registered without onNotifySuccess.
                        return;
                    }

                    if ((bgc.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)
                            == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                        bgc.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }

                    commandCharacteristics.put(gatt, bgc);
                } else {
                    Logger.d(TAG, "onServicesDiscovered: Get gattService failed !!!");
                }

                //获取OTA写对向
                for (UUID otaServiceUuid : uuidConfig.otaServiceUuids) {
                    BluetoothGattService otaService = gatt.getService(otaServiceUuid);
                    if(otaService!=null)
                    {
                        //OTA 主通道
                        BluetoothGattCharacteristic bgcw = null;
                        for (UUID uuid : uuidConfig.otaCharacteristicUuids) {
                            bgcw = otaService.getCharacteristic(uuid);
                            if (bgcw != null) break;
                        }
                        if(bgcw!=null){
                            if ((bgcw.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)
                                    == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                                bgcw.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            otaCharacteristicPrimary.put(gatt, bgcw);
                        }

                        //OTA 次通道
                        BluetoothGattCharacteristic bgcn = null;
                        for (UUID uuid : uuidConfig.dataCharacteristicUuids) {
                            bgcn = otaService.getCharacteristic(uuid);
                            if (bgcn != null) break;
                        }
                        if(bgcn!=null){
                            if ((bgcn.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE)
                                    == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                                bgcn.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            }
                            otaCharacteristicSecondary.put(gatt, bgcn);
                        }
                    }
                }


                executor.execute(() -> {
                    // The per-connection locks are created only here. Until then, callbacks find
                    // no lock and skip their notify, and getMtu, readCharacteristic, sendBleData
                    // and setNotification return early.
                    GattLocks gattLock = new GattLocks();
                    gattLocks.put(gatt, gattLock);
                    // requestMtu is issued while mtuLock is held, so onMtuChanged cannot notify
                    // before wait releases the monitor, and the wake-up is not lost. If the
                    // request is refused there is no wait, and getMtu later falls back to 20.
                    synchronized (gattLock.mtuLock) {
                        //请求设置蓝牙与手机信号传送最大的单元
                        Logger.d(TAG, "requestMtu");
                        boolean mtuRequested = gatt.requestMtu(512);
                        try {
                            //使线程等待，唤醒代码在回调onMtuChanged方法中执行mtuLock.notify()
                            if (mtuRequested) gattLock.mtuLock.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Cleared first, so only the setNotification results from openAllNotifications
                    // can make it true.
                    notificationEnabled.put(gatt, false);
                    openAllNotifications(gatt);

                    // Both the last descriptor write and the last setCharacteristicNotification
                    // must have succeeded. For example, descriptor status 0 with
                    // notificationEnabled true calls onNotifySuccess, while status 0 with false
                    // drops the connection.
                    if (lastDescriptorStatus == BluetoothGatt.GATT_SUCCESS && Boolean.TRUE.equals(notificationEnabled.get(gatt))) {
                        serviceCallback.onNotifySuccess(gatt);
                    } else {
                        Logger.d(TAG, "onServicesDiscovered: app 主动 disconnect 通知打开失败");
                        disconnect(gatt.getDevice().getAddress());
                    }
                });
            } else {
                // A failed discovery leaves the timeout message queued; disconnect here removes
                // the gatt first, so the later timeout finds nothing to close.
                Logger.d(TAG, "onServicesDiscovered: Gatt failed, now to disconnect.");
                disconnect(gatt.getDevice().getAddress());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the characteristic registered by readCharacteristic counts, compared by UUID
            // string. Reads of any other characteristic neither set the status nor wake the
            // reader.
            BluetoothGattCharacteristic bluetoothGattCharacteristic = readCharacteristics.get(gatt);
            if (bluetoothGattCharacteristic == null) return;
            if ((bluetoothGattCharacteristic.getUuid().toString()).compareTo(characteristic.getUuid().toString()) != 0)
                return;

            Logger.d(TAG, "onCharacteristicRead: value-> " + HexUtil.toHexString(characteristic.getValue()) + ", status = " + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                readCallback.onReadSuccess(characteristic);
            }
            // Recorded even on failure, so readCharacteristic returns false for a failed read.
            lastReadStatus = status;
            GattLocks gattLock = gattLocks.get(gatt);
            if (gattLock == null) return;
            synchronized (gattLock.responseLock) {
                gattLock.responseLock.notify();
            }
        }

        //发送数据回调
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Logger.d(TAG, "onCharacteristicWrite: " + HexUtil.toHexString(characteristic.getValue()) + ", status = " + status);

            // Recorded for whichever characteristic completed, and the waiter is woken, so the
            // status read after wait belongs to the latest completed write on this gatt.
            writeStatuses.put(gatt, status);
            GattLocks gattLock = gattLocks.get(gatt);
            if (gattLock == null) return;
            synchronized (gattLock.responseLock) {
                gattLock.responseLock.notify();
            }
        }

        //获取最大传输单元时的回调
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            GattLocks gattLock = gattLocks.get(gatt);
            // Usable bytes per packet. For example, a negotiated mtu of 512 stores 509 and one of
            // 23 stores 20; the listener still receives the raw mtu.
            int payloadSize = mtu - 3;
            Logger.d(TAG, "onMtuChanged: " + payloadSize + ", status = " + status);
            // With no lock (setup not started, or already disconnected) the size is not stored and
            // getMtu keeps returning its fallback.
            if (gattLock == null) return;
            synchronized (gattLock.mtuLock) {
                mtuSizes.put(gatt, payloadSize);
                gattLock.mtuLock.notify();
            }
            if (connectionListener != null)
                connectionListener.onMTUChange(gatt, mtu);
        }

        //当读取到底层传发送过来的蓝牙数据(character)时调用
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] mBytes = characteristic.getValue();
            if (mBytes == null){
                Logger.i(TAG, "onCharacteristicChanged: value is null !!!");
                return;
            }
            Logger.d(TAG, "onCharacteristicChanged: value-> " + HexUtil.toHexString(mBytes) + ", address-> " + gatt.getDevice().getAddress());
            //采集数据
            if(UuidUtils.contains(uuidConfig.dataCharacteristicUuids, characteristic.getUuid()))
            {
                // Data-characteristic frames skip the length and command filters and go only to
                // this listener.
                if(characteristicListener!=null){
                    characteristicListener.onDataReceived(gatt,characteristic);
                }
                return;
            }
            // Byte 2 is the command id, so shorter frames cannot be classified and are dropped.
            if (mBytes.length < 3) {
                Logger.i(TAG, "onCharacteristicChanged: value too short, length = " + mBytes.length);
                return;
            }
            int commandId = mBytes[2] & 0xFF;
            // These command ids are accepted without a pending request and without the repeat
            // check. Any other id must answer a sent frame.
            if(commandId!=0 && commandId!=1
                    && commandId!=3 && commandId!=10
                    && commandId!=128
                    && commandId!=179
                    && commandId!=184
                    && commandId!=7
                    && commandId!=8)
            {
                // For example, sending a frame whose byte 2 is 32 queues 32. The first reply with
                // 32 removes it and is accepted, and a second reply with 32 is dropped because the
                // list no longer holds it.
                Vector<Integer> pendingList = pendingCommands.get(gatt);
                if (pendingList == null || pendingList.size() == 0) return;
                //只处理已发送命令的回复
                boolean find = false;
                for (int i = 0; i < pendingList.size(); i++) {
                    if (commandId == pendingList.get(i)) {
                        pendingList.remove(i);
                        find = true;
                        break;
                    }
                }
                if (!find) return;

                //相同命令重复到达时不再回调
                Integer lastCommand = lastReceivedCommand.get(gatt);
                // A reply with the same command as the last accepted one is dropped, after its
                // pending entry has already been consumed. Command 182 is the exception and is
                // always passed on.
                if (lastCommand != null && lastCommand == commandId) {
                    if(commandId != 182){
                        lastReceivedCommand.put(gatt, commandId);
                        return;
                    }
                }
            }

            // Reached by frames with an id from the fixed set and by accepted replies; the command
            // becomes the new last-received value used for the repeat check.
            connectedFlags.put(gatt, true);
            lastReceivedCommand.put(gatt, commandId);
            Logger.d(TAG, "onCharacteristicChanged: address-> "  + gatt.getDevice().getAddress());
            // OTA frames stop here when notifyCallback is set. Otherwise they continue and reach
            // the listeners below only if their characteristic is also in
            // notifyCharacteristicUuids.
            if((UuidUtils.contains(uuidConfig.otaCharacteristicUuids, characteristic.getUuid()) || commandId == 134
                    || commandId == 136) && notifyCallback != null)
            {
                //OTA 通道数据
                notifyCallback.onResponse(mBytes);
                return;
            }

            //数据回调处理
            if (UuidUtils.contains(uuidConfig.notifyCharacteristicUuids, characteristic.getUuid())) {
                // Both listeners get the same frame: rawDataListener gets the bytes and
                // serviceCallback the characteristic.
                if (rawDataListener != null) {
                    rawDataListener.onChange(mBytes);
                }

                if(serviceCallback!=null){
                    serviceCallback.onCharacteristicChanged(characteristic);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Logger.d(TAG, "onDescriptorWrite: uuid-> " + descriptor.getUuid() + ", status = " + status);
            // The status is stored only while the connection has locks. The notify then wakes
            // setNotification, which is waiting on responseLock.
            GattLocks gattLock = gattLocks.get(gatt);
            if (gattLock == null) return;
            lastDescriptorStatus = status;
            synchronized (gattLock.responseLock) {
                gattLock.responseLock.notify();
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Logger.d(TAG, "onDescriptorRead.");
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // Wakes whatever operation is waiting on this connection's responseLock.
            GattLocks gattLock = gattLocks.get(gatt);
            if (gattLock == null) return;
            synchronized (gattLock.responseLock) {
                gattLock.responseLock.notify();
            }
        }
    };

    /**
     * Only starts the attempt: the returned gatt is not stored, and registration happens in
     * onConnectionStateChange. From API 23 the LE transport is requested explicitly. Returns
     * whether the platform created a gatt object.
     */
    public boolean connectDevice(PeripheralDevice bleDevice){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            BluetoothGatt gatt = bleDevice.getDevice().connectGatt(this,
                    uuidConfig.autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
            return gatt!=null;
        } else {
            BluetoothGatt gatt = bleDevice.getDevice().connectGatt(this,
                    uuidConfig.autoConnect, gattCallback);
            return gatt!=null;
        }
    }

    /**
     * Removing the address comes first, so retry loops on other threads stop polling. The mapped
     * gatt is then disconnected and closed, the listener is told, and waiters on both monitors are
     * woken. The write status is removed before the responseLock notify, so a woken sender finds
     * no status and returns false. An address with no mapped gatt only leaves the address list.
     */
    public void disconnect(String address) {
        Logger.d(TAG, "disconnect.");
        connectedAddresses.remove(address);
        BluetoothGatt bluetoothGatt = gattByAddress.get(address);
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            gattByAddress.remove(address);
            connectionListener.onDisconnect(new PeripheralDevice(bluetoothGatt.getDevice()));
            connectedFlags.remove(bluetoothGatt);
            writeStatuses.remove(bluetoothGatt);
            GattLocks gattLock = gattLocks.get(bluetoothGatt);
            if (gattLock != null) {
                synchronized (gattLock.mtuLock) {
                    mtuSizes.remove(bluetoothGatt);
                    gattLock.mtuLock.notify();
                }
                synchronized (gattLock.responseLock) {
                    gattLock.responseLock.notify();
                    gattLocks.remove(bluetoothGatt);
                }
            }
            notificationEnabled.remove(bluetoothGatt);
            lastReceivedCommand.remove(bluetoothGatt);
            pendingCommands.remove(bluetoothGatt);
            readCharacteristics.remove(bluetoothGatt);
            Logger.d(TAG, "disconnect: close gatt " + bluetoothGatt.getDevice().getName());
            commandCharacteristics.remove(bluetoothGatt);
            otaCharacteristicPrimary.remove(bluetoothGatt);
            otaCharacteristicSecondary.remove(bluetoothGatt);
        }
    }

    /**
     * Returns 0 when the address has no locks (unknown, or setup not yet started), 20 when locks
     * exist but no MTU was recorded, and otherwise the negotiated mtu minus 3.
     */
    public int getMtu(String bleAddr) {
        BluetoothGatt bluetoothGatt = gattByAddress.get(bleAddr);
        GattLocks mtuLock = gattLocks.get(bluetoothGatt);
        int mtuSize = 0;
        if (mtuLock == null) return 0;
        synchronized (mtuLock.mtuLock) {
            Integer integer = mtuSizes.get(bluetoothGatt);
            if (integer == null) return 20;
            mtuSize = integer;
        }
        return mtuSize;
    }

    public boolean isConnected(String addr) {
        return connectedAddresses.contains(addr);
    }

    /**
     * A missing status counts as failure, as does any non-success code.
     */
    private boolean lastWriteSucceeded(BluetoothGatt gatt) {
        Integer status = writeStatuses.get(gatt);
        return status != null && status == BluetoothGatt.GATT_SUCCESS;
    }

    /**
     * Sends the frames one at a time on the command characteristic, and each write waits for its
     * callback before the next frame. packageLock keeps other operations from interleaving with
     * the sequence. The loop stops at the first frame whose write status is not success, and the
     * result is the status of the last completed write. An empty array writes nothing and returns
     * whatever status was last recorded.
     */
    public boolean sendLongPackage(String address, byte[][] data) {
        BluetoothGatt bluetoothGatt = gattByAddress.get(address);
        if(bluetoothGatt==null) return false;
        GattLocks gattLock = gattLocks.get(bluetoothGatt);
        boolean result = false;
        synchronized (gattLock.packageLock) {
            // Checked again under packageLock, because a disconnect may have run while this thread
            // waited for the lock.
            if (!isConnected(address)) return false;
            Logger.d(TAG, "multiSendBleData LongPackageLock");

            for (byte[] b : data) {
                synchronized (gattLock.responseLock) {
                    Logger.d(TAG, "send " + HexUtil.toHexString(b));
                    BluetoothGattCharacteristic wc = commandCharacteristics.get(bluetoothGatt);
                    if (wc == null) return false;
                    wc.setValue(b);
                    // Frames longer than three bytes register their command byte, so the device's
                    // reply can pass the pending filter in onCharacteristicChanged.
                    if (b.length > 3) {
                        pendingCommands.get(bluetoothGatt).add(b[2] & 0xFF);
                    }

                    // writeCharacteristic returns false when it cannot start the write; the frame
                    // is retried every 15 ms until it is accepted or the address is removed by
                    // disconnect.
                    Logger.d(TAG, "multiSendBleData synchronized");
                    //循环再次发送未发送成功的数据包
                    while (!bluetoothGatt.writeCharacteristic(wc) && connectedAddresses.contains(address)) {
                        Logger.d(TAG, "multiSendBleData failed");
                        SystemClock.sleep(15);
                    }

                    if (!connectedAddresses.contains(address)) return false;

                    // wait releases responseLock, so onCharacteristicWrite can take it and notify.
                    // The 15 ms pause after waking spaces consecutive frames.
                    try {
                        //发送结束后，使线程等待。
                        // 唤醒方法在onCharacteristicWrite回调中执行notify。
                        gattLock.responseLock.wait();
                        SystemClock.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.d(TAG, "multiSendBleData synchronized release");
                // The status is checked outside responseLock; a failed frame ends the sequence,
                // and the rest are not sent.
                if (!lastWriteSucceeded(bluetoothGatt))
                    break;
            }
        }
        Logger.d(TAG, "multiSendBleData LongPackage unLock");
        result = lastWriteSucceeded(bluetoothGatt);
        return result;
    }

    /**
     * Registers the callback and target characteristic, then issues the read, retrying every 15
     * ms, and waits until onCharacteristicRead for the same UUID or disconnect wakes it. Returns
     * whether the last recorded read status is success.
     */
    public boolean readCharacteristic(String address, BluetoothGattCharacteristic character, ReadAdapter callback) {
        BluetoothGatt bluetoothGatt = gattByAddress.get(address);
        if(bluetoothGatt==null) {
            Logger.d(TAG, "readCharacteristic: gatt is null !!!");
            return false;
        }
        GattLocks gattLock = gattLocks.get(bluetoothGatt);
        if (gattLock == null) return false;
        boolean result = false;
        synchronized (gattLock.packageLock) {
            if (!isConnected(address)) {
                Logger.d(TAG, "readCharacteristic: gatt is not connect !!!");
                return false;
            }
            Logger.d(TAG, "readCharacteristic: multiPackageLock");
            synchronized (gattLock.responseLock) {
                Logger.d(TAG, "readCharacteristic: synchronized");
                readCallback = callback;
                readCharacteristics.put(bluetoothGatt, character);
                //读取失败时循环重试
                while (!bluetoothGatt.readCharacteristic(character) && connectedAddresses.contains(address)) {
                    //重试 读操作
                    Logger.d(TAG, "readCharacteristic: read operator failed !!!");
                    SystemClock.sleep(15);
                }
                Logger.d(TAG, "readCharacteristic: read operator success.");
                if (!connectedAddresses.contains(address)) return false;

                try {
                    //使线程等待。
                    gattLock.responseLock.wait();
                    SystemClock.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.d(TAG, "readCharacteristic: synchronized release");
        }
        Logger.d(TAG, "readCharacteristic: multiPackage unLock");
        result = lastReadStatus == BluetoothGatt.GATT_SUCCESS;
        return result;
    }

    /**
     * Sends one frame with the same retry-then-wait pattern as sendLongPackage. data must hold at
     * least three bytes, because byte 2 is read before any length check.
     */
    public boolean sendBleData(String address, byte[] data) {
        BluetoothGatt bluetoothGatt = gattByAddress.get(address);
        if(bluetoothGatt==null) return false;
        GattLocks gattLock = gattLocks.get(bluetoothGatt);
        if (gattLock == null) return false;
        synchronized (gattLock.packageLock) {
            if (!isConnected(address)) return false;
            Logger.d(TAG, "sendBleData: LongPackageLock");
            synchronized (gattLock.responseLock) {
                BluetoothGattCharacteristic wc = commandCharacteristics.get(bluetoothGatt);
                if (wc == null) return false;
                wc.setValue(data);
                int commandId = data[2] & 0xFF;
                if (data.length > 3) {
                    pendingCommands.get(bluetoothGatt).add(commandId);
                }

                Logger.d(TAG, "sendBleData synchronized");
                //循环再次发送未发送成功的数据包
                while (!bluetoothGatt.writeCharacteristic(wc) && connectedAddresses.contains(address)) {
                    // 操作失败重试
                    Logger.d(TAG, "sendBleData failed");
                    // Frames with command 136 use 30 ms spacing, both between retries and after
                    // the write completes; all others use 15 ms.
                    if(commandId==136){
                        SystemClock.sleep(30);
                    }else {
                        SystemClock.sleep(15);
                    }
                }

                Logger.d(TAG, "sendBleData: " + HexUtil.toHexString(data));

                if (!connectedAddresses.contains(address)) return false;

                try {
                    //发送结束后，使线程等待。
                    // 唤醒方法在onCharacteristicWrite回调中执行notify。
                    gattLock.responseLock.wait();
                    if(commandId==136) {
                        SystemClock.sleep(30);
                    }else {
                        SystemClock.sleep(15);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.d(TAG, "sendBleData synchronized release");
        }
        Logger.d(TAG, "sendBleData LongPackage unLock");
        return lastWriteSucceeded(bluetoothGatt);
    }

    /**
     * Must be called before connectDevice: connectDevice reads uuidConfig.autoConnect, and the
     * callbacks read the UUID arrays and call the listener without null checks.
     */
    public void setup(GattUuids uuidConfig, OnConnectionStateChangeListener listener) {
        this.connectionListener = listener;
        this.uuidConfig = uuidConfig;
    }

    /**
     * Returned from onBind so bound clients can call this service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * When the characteristic has the config descriptor, writes the enable or disable value and
     * blocks until onDescriptorWrite or disconnect wakes it, so it must not run on the thread that
     * delivers GATT callbacks. Without the descriptor, only the local subscription is changed. If
     * the connection has no locks or the address is gone, it returns without the local call.
     */
    public void setNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(clientConfigUuid);
        if (clientConfig != null) {
            if (enable) {
                clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            }

            GattLocks gattLock = gattLocks.get(gatt);
            if (gattLock == null) return;
            synchronized (gattLock.packageLock) {
                if (!connectedAddresses.contains(gatt.getDevice().getAddress())) return;
                Logger.d(TAG, "Notification multiPackage Lock");
                synchronized (gattLock.responseLock) {
                    Logger.d(TAG, "Notification synchronized");
                    Logger.d(TAG, "setCharacteristicNotification: writeDescriptor " + gatt.writeDescriptor(clientConfig));
                    //等待写数据完成
                    try {
                        gattLock.responseLock.wait();
                        SystemClock.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                Logger.d(TAG, "Notification synchronized release");
            }
            Logger.d(TAG, "Notification multiPackage unLock");
        }
        // The boolean from the local subscription call is what the setup task later checks through
        // notificationEnabled.
        notificationEnabled.put(gatt, gatt.setCharacteristicNotification(characteristic, enable));
    }

    public void setServiceCallback(NotifyAdapter callback) {
        serviceCallback = callback;
    }

    public void setCharacteristicListener(GattDataListener characteristicListener){
        this.characteristicListener = characteristicListener;
    }

    public void setRawDataListener(McuChangeListener rawDataListener) {
        this.rawDataListener = rawDataListener;
    }

    public void setNotifyCallback(OtaResponseListener notifyCallback) {this.notifyCallback = notifyCallback; }

    /**
     * UUID arrays are searched in order. otaServiceUuids and dataCharacteristicUuids default to
     * empty, so loops over them do nothing when unset. serviceUuids and writeCharacteristicUuids
     * are looped over directly in onServicesDiscovered, so they need values before any connection
     * reaches that step.
     */
    public static class GattUuids{
        public UUID[] serviceUuids =null;
        public UUID[] writeCharacteristicUuids=null;
        public UUID[] writeCharacteristicUuidsAlt=null;
        public UUID primaryUuid =null;
        public UUID secondaryUuid =null;
        public UUID[] notifyServiceUuids=null;
        public UUID[] otaCharacteristicUuids=null;
        public UUID[] notifyCharacteristicUuids=null;
        public UUID[] otaServiceUuids=new UUID[0];
        public UUID[] dataCharacteristicUuids=new UUID[0];
        public boolean autoConnect;
    }

    private GattUuids uuidConfig;

    public void resetOtaAbort() {
        otaAborted = false;
    }

    /**
     * Writes to the primary or secondary OTA characteristic chosen by primary, using the same
     * retry-and-wait steps as sendBleData. Succeeds only when the last write status is success and
     * otaAborted is false.
     */
    public boolean writeOtaData(String address, byte[] data,boolean primary) {
        BluetoothGatt bluetoothGatt = gattByAddress.get(address);
        if(bluetoothGatt==null)
        {
            Logger.d(TAG, "writeOtaData: There is no gatt in the gatt map !!! address-> " + address);
            return false;
        }
        GattLocks gattLock = gattLocks.get(bluetoothGatt);
        boolean result = false;
        synchronized (gattLock.packageLock) {
            if (!isConnected(address)) {
                Logger.d(TAG, "writeOtaData: gatt is not connect, address-> "  + address);
                return false;
            }
            Logger.d(TAG, "writeOtaData: multiPackage Lock");
            synchronized (gattLock.responseLock) {
                BluetoothGattCharacteristic wc =(
                        primary?otaCharacteristicPrimary.get(bluetoothGatt):otaCharacteristicSecondary.get(bluetoothGatt));
                if(wc==null)
                {
                    Logger.d(TAG, "writeOtaData: bgc is null !!! address-> " + address);
                    return false;
                }

                wc.setValue(data);

                if (data.length > 3) {
                    pendingCommands.get(bluetoothGatt).add(data[2] & 0xFF);
                }

                Logger.d(TAG, "writeOtaData: synchronized");
                //循环再次发送未发送成功的数据包
                while (!bluetoothGatt.writeCharacteristic(wc) && connectedAddresses.contains(address)) {
                    //失败重试
                    Logger.d(TAG, "writeOtaData: operator failed");
                    SystemClock.sleep(15);
                }

                Logger.d(TAG, "writeOtaData: data-> " + HexUtil.toHexString(data));

                if(!connectedAddresses.contains(address)){
                    Logger.d(TAG, "writeOtaData: Address error !!! address-> " + address);
                    return false;
                }

                try {
                    //使线程等待。
                    gattLock.responseLock.wait();
                    SystemClock.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.d(TAG, "writeOtaData: synchronized release");
        }
        Logger.d(TAG, "writeOtaData: multiPackage unLock");

        result = lastWriteSucceeded(bluetoothGatt) && !otaAborted;
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Single binder instance, so every bind returns the same LocalBinder.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate()
    {
        super.onCreate();
        bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
    }

    /**
     * Keys are copied while holding the synchronized map's monitor, because disconnect removes
     * entries during the loop. Removing handler messages drops pending discovery starts and
     * timeouts. shutdownNow interrupts a setup task blocked in wait.
     */
    @Override
    public void onDestroy()
    {
        List<String> addresses;
        synchronized (gattByAddress) {
            addresses = new ArrayList<>(gattByAddress.keySet());
        }
        for (String address : addresses) {
            disconnect(address);
        }
        mainHandler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        super.onDestroy();
    }
}

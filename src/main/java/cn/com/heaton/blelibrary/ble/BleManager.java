/*
 * Scans for BLE devices and links, writes to and reads them through a bound BluetoothLeService.
 * init must run first: it stores the options and listeners and binds the service. Once the binding
 * connects, the service is set up with the UUIDs from Options and with the connection and notify
 * callbacks. Until then, and after the binding drops, connect and disconnect do nothing, and write
 * and read return false. Link events from the service are forwarded to the GattStateListener.
 */
package cn.com.heaton.blelibrary.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;

import java.util.UUID;

import blecallback.GattStateListener;
import blecallback.LeScanCallback;
import f0.NotifyAdapter;
import f0.OnConnectionStateChangeListener;
import f0.ReadAdapter;
import peripheral.PeripheralDevice;

/**
 * The app's BLE manager: it scans, and links, writes and reads through BluetoothLeService, which
 * it binds.
 */
@SuppressWarnings({"MissingPermission", "unchecked"})
public class BleManager<T> {
    // Shared by every caller of getInstance, whatever T they ask for.
    private static BleManager<?> instance;

    /** Options. */
    public static class Options {
        /** Service, write characteristic and notify characteristic of the controller. */
        public UUID serviceUuid;
        public UUID writeUuid;
        public UUID notifyUuid;
        /** Name and address the scan keeps, when scanFilter is set. */
        public String scanName;
        public String scanAddress;
        /**
         * When false, the scan reports every device it sees.
         */
        public boolean scanFilter;
        public boolean i;
        public boolean j;
        /** Let the system reconnect a lost link. */
        public boolean autoConnect;
        /** Link timeout, ms. */
        public int connectTimeout;
        /** Data characteristic of the controller's update: its data frames, its chip's replies. */
        public UUID dataUuid = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    }

    private Context context;
    private Options options;
    private BluetoothLeService service;
    private GattStateListener<T> stateListener;
    private NotifyAdapter<T> notifyAdapter;
    private ScanCallback scanCallback;

    // Forwards the service's link callbacks to stateListener. T must be PeripheralDevice or a
    // supertype: the devices handed out here are PeripheralDevice, and connect, write and read
    // cast them back.
    private final OnConnectionStateChangeListener connectionListener = new OnConnectionStateChangeListener() {
        @Override
        public void onConnect(PeripheralDevice device) {
            stateListener.onDeviceConnected((T) device);
        }

        @Override
        public void onDisconnect(PeripheralDevice device) {
            stateListener.onDeviceDisconnected((T) device);
        }

        @Override
        public void onMTUChange(BluetoothGatt gatt, int mtu) {
            // The new MTU is passed in the status slot of onGattStatusChanged.
            stateListener.onGattStatusChanged(gatt, mtu);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Runs after init's bindService, so options and notifyAdapter are already set by then.
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            BluetoothLeService.GattUuids uuids = new BluetoothLeService.GattUuids();
            uuids.serviceUuids = new UUID[] {options.serviceUuid};
            uuids.writeCharacteristicUuids = new UUID[] {options.writeUuid};
            uuids.notifyCharacteristicUuids = new UUID[] {options.notifyUuid};
            // The OTA entries reuse the main service and write characteristic UUIDs; only the data
            // characteristic has a UUID of its own.
            uuids.otaServiceUuids = new UUID[] {options.serviceUuid};
            uuids.otaCharacteristicUuids = new UUID[] {options.writeUuid};
            uuids.dataCharacteristicUuids = new UUID[] {options.dataUuid};
            uuids.autoConnect = options.autoConnect;
            service.setup(uuids, connectionListener);
            service.setServiceCallback(notifyAdapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared when the service goes away; the methods below check it before each call.
            service = null;
        }
    };

    // The type argument is unchecked, so every T shares one instance.
    public static <T> BleManager<T> getInstance() {
        if (instance == null) {
            instance = new BleManager<T>();
        }
        return (BleManager<T>) instance;
    }

    /** Sets the manager up and binds the link service. */
    public void init(Context context, Options options, GattStateListener<T> stateListener, NotifyAdapter<T> notifyAdapter) {
        // Keeps the application context, so the binding is not tied to the calling activity or
        // service.
        this.context = context.getApplicationContext();
        this.options = options;
        this.stateListener = stateListener;
        this.notifyAdapter = notifyAdapter;
        // serviceConnection fills in service asynchronously, so getService can return null right
        // after init.
        this.context.bindService(new Intent(this.context, BluetoothLeService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /** The link service, once bound. */
    public BluetoothLeService getService() {
        return service;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        // Uses the context set by init; calling this before init throws NullPointerException.
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Bluetooth is on. */
    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /** The address is linked. */
    public boolean isConnected(String address) {
        return service != null && service.isConnected(address);
    }

    /** Links the device. */
    public void connect(T device) {
        if (service != null) {
            service.connectDevice((PeripheralDevice) device);
        }
    }

    /** Drops the link to the address. */
    public void disconnect(String address) {
        if (service != null) {
            service.disconnect(address);
        }
    }

    /** Writes a frame to the device's command characteristic. */
    public boolean write(T device, byte[] data) {
        return service != null && service.sendBleData(((PeripheralDevice) device).getAddress(), data);
    }

    public boolean read(T device, BluetoothGattCharacteristic characteristic, ReadAdapter callback) {
        return service != null
                && service.readCharacteristic(((PeripheralDevice) device).getAddress(), characteristic, callback);
    }

    /** Scans for devices; with scanFilter only those of the set name or address. */
    public void startScan(final LeScanCallback<T> callback) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        // Stops any earlier scan first, so a second startScan replaces the earlier callback rather
        // than adding another.
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                PeripheralDevice device = new PeripheralDevice(result.getDevice());
                // A device is dropped only when both its name and its address differ from the set
                // ones. A device with the set name at another address still passes.
                if (options.scanFilter && !TextUtils.equals(options.scanName, device.getName())
                        && !TextUtils.equals(options.scanAddress, device.getAddress())) {
                    return;
                }
                // The record is null when the result carries no scan record.
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                callback.onLeScan((T) device, result.getRssi(), record);
            }
        };
        scanner.startScan(scanCallback);
    }

    /** Stops the scan. */
    public void stopScan() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        // Cleared even when the adapter is gone, so the next startScan starts fresh.
        scanCallback = null;
    }
}

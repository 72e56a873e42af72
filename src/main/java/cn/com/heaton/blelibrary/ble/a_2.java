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
 * it binds. The short member names are the ones the app calls it by.
 */
@SuppressWarnings({"MissingPermission", "unchecked"})
public class a_2<T> {
    private static a_2<?> instance;

    /** Options. */
    public static class b_2 {
        /** Service, write characteristic and notify characteristic of the controller. */
        public UUID a;
        public UUID b;
        public UUID c;
        /** Name and address the scan keeps, when h is set. */
        public String f;
        public String g;
        public boolean h;
        public boolean i;
        public boolean j;
        /** Let the system reconnect a lost link. */
        public boolean k;
        /** Link timeout, ms. */
        public int m;
        /** Data characteristic of the controller's update: its data frames, its chip's replies. */
        public UUID d = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    }

    private Context context;
    private b_2 options;
    private BluetoothLeService service;
    private GattStateListener<T> stateListener;
    private NotifyAdapter<T> notifyAdapter;
    private ScanCallback scanCallback;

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
            stateListener.onGattStatusChanged(gatt, mtu);
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BluetoothLeService.LocalBinder) binder).getService();
            BluetoothLeService.GattUuids uuids = new BluetoothLeService.GattUuids();
            uuids.serviceUuids = new UUID[] {options.a};
            uuids.writeCharacteristicUuids = new UUID[] {options.b};
            uuids.notifyCharacteristicUuids = new UUID[] {options.c};
            uuids.otaServiceUuids = new UUID[] {options.a};
            uuids.otaCharacteristicUuids = new UUID[] {options.b};
            uuids.dataCharacteristicUuids = new UUID[] {options.d};
            uuids.autoConnect = options.k;
            service.setup(uuids, connectionListener);
            service.setServiceCallback(notifyAdapter);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public static <T> a_2<T> k() {
        if (instance == null) {
            instance = new a_2<T>();
        }
        return (a_2<T>) instance;
    }

    /** Sets the manager up and binds the link service. */
    public void l(Context context, b_2 options, GattStateListener<T> stateListener, NotifyAdapter<T> notifyAdapter) {
        this.context = context.getApplicationContext();
        this.options = options;
        this.stateListener = stateListener;
        this.notifyAdapter = notifyAdapter;
        this.context.bindService(new Intent(this.context, BluetoothLeService.class), serviceConnection,
                Context.BIND_AUTO_CREATE);
    }

    /** The link service, once bound. */
    public BluetoothLeService i() {
        return service;
    }

    public BluetoothAdapter j() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** Bluetooth is on. */
    public boolean m() {
        BluetoothAdapter adapter = j();
        return adapter != null && adapter.isEnabled();
    }

    /** The address is linked. */
    public boolean n(String address) {
        return service != null && service.isConnected(address);
    }

    /** Links the device. */
    public void h(T device) {
        if (service != null) {
            service.connectDevice((PeripheralDevice) device);
        }
    }

    /** Drops the link to the address. */
    public void g(String address) {
        if (service != null) {
            service.disconnect(address);
        }
    }

    /** Writes a frame to the device's command characteristic. */
    public boolean t(T device, byte[] data) {
        return service != null && service.sendBleData(((PeripheralDevice) device).getAddress(), data);
    }

    public boolean o(T device, BluetoothGattCharacteristic characteristic, ReadAdapter callback) {
        return service != null
                && service.readCharacteristic(((PeripheralDevice) device).getAddress(), characteristic, callback);
    }

    /** Scans for devices; with option h only those of the set name or address. */
    public void q(final LeScanCallback<T> callback) {
        BluetoothAdapter adapter = j();
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        s();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                PeripheralDevice device = new PeripheralDevice(result.getDevice());
                if (options.h && !TextUtils.equals(options.f, device.getName())
                        && !TextUtils.equals(options.g, device.getAddress())) {
                    return;
                }
                byte[] record = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
                callback.onLeScan((T) device, result.getRssi(), record);
            }
        };
        scanner.startScan(scanCallback);
    }

    /** Stops the scan. */
    public void s() {
        BluetoothAdapter adapter = j();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }
}

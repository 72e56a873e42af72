package stub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the game controller over Bluetooth LE, on Robolectric's Bluetooth shadows: a bonded,
 * connected LE device with the controller's GATT services (data ffe0: write ffe1, notify ffe2;
 * device information 2a24 model and 2a26 firmware; 2a00 name). What the app writes goes to the
 * controller's logic in Controller; its frames come back as notifications, its update replies as
 * notifications of the write characteristic; an update's data frames arrive on ffe3. Asked to
 * update, it advertises as its update target.
 */
public class BleController extends Controller {
    public static final UUID DATA_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA = UUID.fromString("0000ffe3-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** The data frames of an update, as written to ffe3. */
    public final java.util.List<byte[]> updateData = new java.util.concurrent.CopyOnWriteArrayList<>();
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;
    private BluetoothGattCharacteristic write;
    private final BluetoothAdapter adapter;

    public BleController(Context context, String address, String model, String firmware) {
        super(model, firmware);
        adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(model);
        shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadow.setBondState(BluetoothDevice.BOND_BONDED);
        shadow.setConnected(true);
        shadow.setGattConnectionInterceptor(this::onGattConnection);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    }

    public boolean linked() {
        return gatt != null;
    }

    private void onGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService data = new BluetoothGattService(DATA_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write = new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        write.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addCharacteristic(write);
        data.addCharacteristic(new BluetoothGattCharacteristic(DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
        data.addCharacteristic(notify);
        BluetoothGattService info = new BluetoothGattService(uuid16(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        info.addCharacteristic(readable(0x2A24, model));
        info.addCharacteristic(readable(0x2A26, firmware));
        BluetoothGattService access = new BluetoothGattService(uuid16(0x1800), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        access.addCharacteristic(readable(0x2A00, model));
        shadow.addDiscoverableService(data);
        shadow.addDiscoverableService(info);
        shadow.addDiscoverableService(access);
        shadow.allowCharacteristicNotification(notify);
        shadow.allowCharacteristicNotification(write);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        app = appCallback;
        shadow.setGattCallback(new Relay(appCallback));
        gatt = newGatt;
        radio.execute(() -> shadow.notifyConnection(device.getAddress()));
    }

    private static UUID uuid16(int id) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", id));
    }

    private static BluetoothGattCharacteristic readable(int id, String value) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid16(id),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        c.setValue(value.getBytes(StandardCharsets.US_ASCII));
        return c;
    }

    /**
     * Passes the stack's callbacks to the app on the radio's thread, as a phone's stack calls back
     * from its own thread after the call returns, and reads what the app writes.
     */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Relay(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            radio.execute(() -> to.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            // The shadow answers inside discoverServices(); a radio answers once the app's call has
            // returned and its thread has gone on (the call comes from the app's main thread).
            java.util.concurrent.CountDownLatch returned = new java.util.concurrent.CountDownLatch(1);
            new Handler(Looper.getMainLooper()).post(returned::countDown);
            radio.execute(() -> {
                try {
                    returned.await();
                } catch (InterruptedException e) {
                    return;
                }
                to.onServicesDiscovered(g, status);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            radio.execute(() -> to.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            radio.execute(() -> to.onCharacteristicRead(g, c, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue();
            byte[] copy = value == null ? null : value.clone();
            radio.execute(() -> {
                to.onCharacteristicWrite(g, c, status);
                if (WRITE.equals(c.getUuid()) && copy != null) {
                    take(copy);
                } else if (DATA.equals(c.getUuid()) && copy != null) {
                    updateData.add(copy);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            radio.execute(() -> to.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            radio.execute(() -> to.onMtuChanged(g, mtu, status));
        }
    }

    /**
     * Restarts as the update target, a device of its own that a scan finds: "DfuTarg" for the
     * Nordic DFU model, else "<model>_OTA", with the model in its manufacturer data.
     */
    @Override
    protected void enterUpdateMode() {
        radio.execute(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            BluetoothDevice target = adapter.getRemoteDevice("11:22:33:44:55:77");
            shadowOf(target).setName("ZN-MC".equals(model) ? "DfuTarg" : model + "_OTA");
            shadowOf(target).setType(BluetoothDevice.DEVICE_TYPE_LE);
            shadowOf(target).setGattConnectionInterceptor(this::onGattConnection);
            byte[] name = model.getBytes(StandardCharsets.US_ASCII);
            byte[] record = new byte[4 + name.length];
            record[0] = (byte) (3 + name.length);
            record[1] = (byte) 0xFF;
            System.arraycopy(name, 0, record, 4, name.length);
            ScanResult found = new ScanResult(target, ScanRecord.parseFromBytes(record), -50, 0);
            // scan results reach the app on its main thread
            new Handler(Looper.getMainLooper()).post(() -> {
                for (ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
                    scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, found);
                }
            });
        });
    }

    /** The update channel is the write characteristic's notifications. */
    @Override
    protected void transmitUpdate(byte[] f) {
        BluetoothGattCallback to = app;
        if (to != null) {
            write.setValue(f);
            to.onCharacteristicChanged(gatt, write, f);
        }
    }

    @Override
    protected void transmit(byte[] f) {
        BluetoothGattCallback to = app;
        if (to != null) {
            notify.setValue(f);
            to.onCharacteristicChanged(gatt, notify, f);
        }
    }
}

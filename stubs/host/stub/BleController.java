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
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the game controller over Bluetooth LE, on Robolectric's Bluetooth shadows: a bonded,
 * connected LE device with the controller's GATT services (data ffe0: write ffe1, notify ffe2;
 * device information 2a24 model and 2a26 firmware; 2a00 name). What the app writes goes to the
 * controller's logic in Controller; its frames come back as notifications.
 */
public class BleController extends Controller {
    public static final UUID DATA_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    public BleController(Context context, String address, String model, String firmware) {
        super(model, firmware);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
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
        data.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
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
            // The shadow answers inside discoverServices(); a radio answers once the app's call returned.
            radio.execute(() -> {
                try {
                    Thread.sleep(300);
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

    @Override
    protected void transmit(byte[] f) {
        BluetoothGattCallback to = app;
        if (to != null) {
            notify.setValue(f);
            to.onCharacteristicChanged(gatt, notify, f);
        }
    }
}

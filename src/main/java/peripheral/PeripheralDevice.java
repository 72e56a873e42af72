package peripheral;

import android.bluetooth.BluetoothDevice;

/**
 * A controller found or linked over Bluetooth LE.
 */
public class PeripheralDevice {
    private final BluetoothDevice device;

    public PeripheralDevice(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    @SuppressWarnings("MissingPermission")
    public String getName() {
        return device.getName();
    }
}

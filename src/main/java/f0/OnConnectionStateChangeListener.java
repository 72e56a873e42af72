package f0;

import android.bluetooth.BluetoothGatt;

import peripheral.PeripheralDevice;

public interface OnConnectionStateChangeListener {
    void onConnect(PeripheralDevice device);

    void onDisconnect(PeripheralDevice device);

    void onMTUChange(BluetoothGatt gatt, int mtu);
}

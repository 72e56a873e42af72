/*
 * Receives link events for devices of the caller's type T; BleManager passes the new MTU in the
 * status slot.
 */
package blecallback;

import android.bluetooth.BluetoothGatt;

/**
 * The BLE manager's link events.
 */
public interface GattStateListener<T> {
    void onGattStatusChanged(BluetoothGatt gatt, int status);

    void onDeviceConnected(T device);

    void onDeviceDisconnected(T device);
}

package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Values arriving on a linked device's data characteristic.
 */
public interface GattDataListener {
    void onDataReceived(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
}

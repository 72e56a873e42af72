/*
 * Callback contract for device connect and disconnect events and MTU changes on a GATT link.
 */
package ota;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

public interface BluetoothDeviceListener {
    void onDeviceConnected(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onMtuChanged2(BluetoothGatt gatt, int mtu);
}

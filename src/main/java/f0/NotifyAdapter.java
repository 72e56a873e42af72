package f0;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * A linked device's notifications: ready once its notifications are on, then each value.
 */
public abstract class NotifyAdapter<T> {
    public void onNotifySuccess(BluetoothGatt gatt) {
    }

    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
    }
}

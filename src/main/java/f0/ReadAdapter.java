package f0;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * The value of a characteristic read.
 */
public abstract class ReadAdapter {
    public abstract void onReadSuccess(BluetoothGattCharacteristic characteristic);
}

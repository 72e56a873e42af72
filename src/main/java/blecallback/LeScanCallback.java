package blecallback;

/**
 * A device seen by the BLE manager's scan.
 */
public abstract class LeScanCallback<T> {
    public abstract void onLeScan(T device, int rssi, byte[] scanRecord);
}

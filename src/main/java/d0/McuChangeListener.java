package d0;

/**
 * Every frame the controller sends on its notify characteristic.
 */
public interface McuChangeListener {
    void onChange(byte[] data);
}

package d0;

/**
 * The controller's answers on the firmware update channel.
 */
public interface OtaResponseListener {
    void onResponse(byte[] data);
}

package d0;

import ble.transfer.PacketSender;

/**
 * The progress of a firmware transfer.
 */
public interface TransferCallback {
    void onOtaError(PacketSender sender);

    void onOtaProgress(int progress);

    void onOtaStep(int step);

    void onOtaFinished();
}

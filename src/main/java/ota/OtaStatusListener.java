/*
 * Callback contract for reporting upgrade and download progress, errors, stops, reconnect requests
 * and devices that cannot upgrade.
 */
package ota;

public interface OtaStatusListener {
    void onUpgradeVersion(int version);

    void onUpgradeProgress(float progress);

    void onUpgradeError(String error);

    void onDownloadProgress(float progress);

    void onReconnectNeeded();

    void onUpgradeStopped();

    void onDeviceNotUpgradable();
}

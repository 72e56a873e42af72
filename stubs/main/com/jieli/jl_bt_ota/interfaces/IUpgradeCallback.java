package com.jieli.jl_bt_ota.interfaces;

import com.jieli.jl_bt_ota.model.base.BaseError;

/**
 * Stand-in for the JieLi OTA SDK (a vendor library no registry serves): the upgrade's progress.
 * Progress type 0 is the check, 1 the upgrade; progress is in percent.
 */
public interface IUpgradeCallback {
    void onStartOTA();

    void onNeedReconnect(String address);

    void onProgress(int type, float progress);

    void onStopOTA();

    void onCancelOTA();

    void onError(BaseError error);
}

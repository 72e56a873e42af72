package com.jieli.jl_bt_ota.interfaces;

import android.bluetooth.BluetoothDevice;

/**
 * Stand-in for the JieLi OTA SDK (a vendor library no registry serves): link events; status 1
 * linked, 0 not.
 */
public abstract class BtEventCallback {
    public void onConnection(BluetoothDevice device, int status) {
    }
}

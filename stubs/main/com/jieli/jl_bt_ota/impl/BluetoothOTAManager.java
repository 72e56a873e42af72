/*
 * startOTA sends the configured firmware on its own thread in 512-byte chunks through the
 * subclass's sendDataToDevice, awaiting no reply, since onReceiveDeviceData ignores all data;
 * progress is the percent sent so far, release makes the loop stop before its next chunk with
 * onCancelOTA, and a missing device or empty firmware ends in onError.
 */
package com.jieli.jl_bt_ota.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.jieli.jl_bt_ota.interfaces.BtEventCallback;
import com.jieli.jl_bt_ota.interfaces.IUpgradeCallback;
import com.jieli.jl_bt_ota.model.BluetoothOTAConfigure;
import com.jieli.jl_bt_ota.model.base.BaseError;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the JieLi OTA SDK's manager (a vendor library no registry serves, driving a chip
 * this machine lacks). It keeps the link the app reports, and startOTA sends the configured
 * firmware through the app's own sendDataToDevice in chunks, reporting progress and the end.
 */
public abstract class BluetoothOTAManager {
    private static final int CHUNK = 512;
    private final List<BtEventCallback> callbacks = new CopyOnWriteArrayList<>();
    private BluetoothOTAConfigure configure = new BluetoothOTAConfigure();
    private volatile boolean running;

    public BluetoothOTAManager(Context context) {
    }

    public abstract void connectBluetoothDevice(BluetoothDevice device);

    public abstract void disconnectBluetoothDevice(BluetoothDevice device);

    public abstract BluetoothGatt getConnectedBluetoothGatt();

    public abstract BluetoothDevice getConnectedDevice();

    public abstract boolean sendDataToDevice(BluetoothDevice device, byte[] data);

    public abstract void errorEventCallback(BaseError error);

    public void configure(BluetoothOTAConfigure configure) {
        this.configure = configure;
    }

    public void release() {
        running = false;
    }

    public void registerBluetoothCallback(BtEventCallback callback) {
        callbacks.add(callback);
        BluetoothDevice device = getConnectedDevice();
        if (device != null) {
            callback.onConnection(device, 1);
        }
    }

    public void unregisterBluetoothCallback(BtEventCallback callback) {
        callbacks.remove(callback);
    }

    public void onBtDeviceConnection(BluetoothDevice device, int status) {
        for (BtEventCallback callback : callbacks) {
            callback.onConnection(device, status);
        }
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
    }

    public void onReceiveDeviceData(BluetoothDevice device, byte[] data) {
    }

    public void startOTA(IUpgradeCallback callback) {
        byte[] firmware = configure.getFirmwareFileData();
        running = true;
        new Thread(() -> {
            callback.onStartOTA();
            BluetoothDevice device = getConnectedDevice();
            if (firmware == null || firmware.length == 0 || device == null) {
                BaseError error = new BaseError(1, device == null ? "No device linked" : "No firmware");
                errorEventCallback(error);
                callback.onError(error);
                return;
            }
            for (int offset = 0; offset < firmware.length; offset += CHUNK) {
                if (!running) {
                    callback.onCancelOTA();
                    return;
                }
                byte[] chunk = java.util.Arrays.copyOfRange(firmware, offset, Math.min(firmware.length, offset + CHUNK));
                if (!sendDataToDevice(device, chunk)) {
                    callback.onError(new BaseError(2, "Send failed"));
                    return;
                }
                callback.onProgress(1, Math.min(100f, 100f * (offset + chunk.length) / firmware.length));
            }
            callback.onStopOTA();
        }, "jl-ota").start();
    }
}

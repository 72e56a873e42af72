package com.jieli.jl_bt_ota.model;

/**
 * Stand-in for the JieLi OTA SDK (a vendor library no registry serves): the upgrade's settings
 * and the firmware to send.
 */
public class BluetoothOTAConfigure {
    private int priority;
    private boolean useReconnect;
    private boolean useAuthDevice;
    private String scanFilterData;
    private byte[] firmwareFileData;

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setUseReconnect(boolean useReconnect) {
        this.useReconnect = useReconnect;
    }

    public void setUseAuthDevice(boolean useAuthDevice) {
        this.useAuthDevice = useAuthDevice;
    }

    public void setScanFilterData(String scanFilterData) {
        this.scanFilterData = scanFilterData;
    }

    public void setFirmwareFileData(byte[] firmwareFileData) {
        this.firmwareFileData = firmwareFileData;
    }

    public byte[] getFirmwareFileData() {
        return firmwareFileData;
    }
}

/*
 * Reacts to USB permission, attach and detach broadcasts for controller devices, recognised by
 * vendor id 16701 or by manufacturer and product names both equal to "Controller". A granted
 * permission or an attach hands the device to UsbEngine.start on a new thread. A detach clears the
 * host-mode flags, wakes UsbEngine.connect blocked in wait, and reports onDisconnected through the
 * engine's callback.
 */
package com.pelriren.geekgamer.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;
import android.text.TextUtils;

import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;

import config.AppConfig;

public class USBReceiver extends BroadcastReceiver {
    private final String logTag = "USBReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // The device extra is read and logged before the action is checked, so every handled
        // broadcast needs to carry it.
        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        Logger.info(logTag, "onReceive: productId-> " + device.getProductId() + ", vendorID-> " + device.getVendorId() + ", devName-> " + device.getDeviceName());

        if (TextUtils.equals("com.android.example.USB_PERMISSION", action)) {
            boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            Logger.info(logTag, "ACTION_USB_PERMISSION. granted = " + granted);

            if (granted) {
                Logger.info(logTag, "ACTION_USB_PERMISSION.");
                handleDevice(device);
            }
        } else if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED, action)) {
            Logger.info(logTag, "ACTION_USB_DEVICE_ATTACHED.");
            handleDevice(device);
        } else if (TextUtils.equals(UsbManager.ACTION_USB_DEVICE_DETACHED, action)) {
            Logger.info(logTag, "ACTION_USB_DEVICE_DETACHED: productId-> " + device.getProductId());

            // Same device filter as handleDevice, so only controller detaches reset the shared
            // state.
            if (device.getVendorId() == 16701 || (TextUtils.equals("Controller", device.getManufacturerName())
                    && TextUtils.equals("Controller", device.getProductName()))) {
                // Clearing hostMode also ends the UsbReader loop, which checks it on each pass.
                AppConfig.hostMode = false;
                AppConfig.deviceOpen = false;

                if (GeekGamer.instance.getUsbService().usbEngine != null) {
                    synchronized (GeekGamer.instance.getUsbService().usbEngine) {
                        // notify needs the engine's monitor held. It releases the wait in
                        // UsbEngine.connect, which then stops the reader and closes the
                        // connection.
                        GeekGamer.instance.getUsbService().usbEngine.notify();
                    }

                    GeekGamer.instance.getUsbService().usbEngine.callback.onDisconnected();
                }
            }
        } else {
            Logger.error(logTag, "DETACHED 设备异常");
        }
    }

    private void handleDevice(UsbDevice device) {
        Logger.info(logTag, "connectDev: productID = " + device.getProductId() + ", vendorID = " + device.getVendorId());

        if (device.getVendorId() == 16701 || (TextUtils.equals("Controller", device.getManufacturerName())
                && TextUtils.equals("Controller", device.getProductName()))) {
            // A separate thread is used because start blocks inside connect until the detach, and
            // the service and engine may not exist yet.
            new Thread() {
                @Override
                public void run() {
                    // Polls every 30 ms, then every 10 ms, with no timeout, until the service and
                    // its engine are created.
                    while (GeekGamer.instance.getUsbService() == null) {
                        SystemClock.sleep(30L);
                    }
                    while (GeekGamer.instance.getUsbService().usbEngine == null) {
                        SystemClock.sleep(10L);
                    }
                    GeekGamer.instance.getUsbService().usbEngine.start(device);
                }
            }.start();
        } else {
            Logger.info(logTag, "connectDev: Not acmepad product.");
        }
    }
}

package com.pelriren.geekgamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import stub.UsbController;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    @Test
    public void hidControllerIsOpenedAndDescribesItself() throws Exception {
        UsbController controller = new UsbController(AppHost.app(), "ZJ-H17", "3920", () -> {
            USBManagerService usb = GeekGamer.instance.getUsbService();
            return usb == null || usb.usbEngine == null ? null : usb.usbEngine.connection;
        });
        AppHost.grantPermissions();
        GeekGamer.counter = 1;
        Robolectric.buildActivity(HomeActivity.class).setup();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.usbConnected && "ZJ-H17".equals(AppConfig.deviceModel), 20000));
        assertTrue(AppHost.runUntil(() -> "3920".equals(AppConfig.firmwareVersion), 10000));
        assertTrue(controller.got(0x0B));
    }
}

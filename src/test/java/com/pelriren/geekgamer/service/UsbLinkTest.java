package com.pelriren.geekgamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import stub.UsbController;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    @Test
    public void hidControllerIsOpenedDescribesItselfAndStoresAConfigSavedInAGame() throws Exception {
        Stage stage = new Stage("ZJ-H17", () -> new UsbController(AppHost.app(), "ZJ-H17", "3920", () -> {
            USBManagerService usb = GeekGamer.instance.getUsbService();
            return usb == null || usb.usbEngine == null ? null : usb.usbEngine.connection;
        }));
        // the USB service looks for the device once Home has opened
        AppHost.grantPermissions();
        GeekGamer.counter = 1;
        Robolectric.buildActivity(HomeActivity.class).setup();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        assertEquals("ZJ-H17", AppConfig.deviceModel);
        assertTrue(AppHost.runUntil(() -> "3920".equals(AppConfig.firmwareVersion), 10000));
        assertTrue(stage.controller.got(0x0B));

        stage.bindJ();
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1, 20000));
        assertEquals(13, stage.controller.storedKeys.get(0)[6]);
    }
}

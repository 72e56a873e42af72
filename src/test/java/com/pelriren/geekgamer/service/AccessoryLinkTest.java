package com.pelriren.geekgamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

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
public class AccessoryLinkTest {
    @Test
    public void accessoryControllerIsOpenedAndStoresAConfigSavedInAGame() throws Exception {
        Stage stage = new Stage("ZJ-H17", () -> new UsbController(AppHost.app(), "ZJ-H17", "3920"));
        // the controller is plugged in before the program starts; Home is told once it answers
        AppHost.grantPermissions();
        GeekGamer.counter = 1;
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        stage.editWithNewKey("com.tencent.tmgp.sgame");
        TextView name = home.findViewById(R.id.tv_device_connectname);
        assertTrue(AppHost.runUntil(() -> name.getText().toString().contains("ZJ-H17"), 10000));
        // no HID device is attached: the handshake ran over the accessory
        assertTrue(stage.controller.got(0x0B) && AppConfig.usbConnected);
        assertEquals("ZJ-H17", AppConfig.deviceModel);
        stage.bindJ();
        AppHost.overlayView(R.id.rv_ad_save).performClick();
        assertTrue(AppHost.runUntil(() -> stage.controller.storedKeys.size() == 1, 20000));
        assertEquals(13, stage.controller.storedKeys.get(0)[6]);
    }
}

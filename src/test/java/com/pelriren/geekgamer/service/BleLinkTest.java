package com.pelriren.geekgamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import stub.BleController;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    @Test
    public void bondedControllerIsLinkedAndDescribed() throws Exception {
        BleController controller = new BleController(AppHost.app(), "11:22:33:44:55:66", "ZJ-H17", "3920");
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 15000));
        assertEquals("ZJ-H17", AppConfig.deviceModel);
        assertTrue(AppHost.runUntil(() -> "3920".equals(AppConfig.firmwareVersion), 10000));
        // the link stays up past the service-discovery timeout
        assertTrue(!AppHost.runUntil(() -> !AppConfig.bleConnected, 4000));
    }
}

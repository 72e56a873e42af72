package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.BleController;

/** The update of a model outside the ZN, CH and ZJ paths: status asked (0x84), image sent in data frames. */
@RunWith(RobolectricTestRunner.class)
public class StatusUpdateTest {
    @Test
    public void controllerAnswersTheStatusAndTakesTheImageInDataFrames() throws Exception {
        Stage stage = new Stage("ZYL-G5");
        Activity ota = stage.startUpdate();
        assertTrue(AppHost.runUntil(() -> AppHost.dialogShown().contains(ota.getString(R.string.upgrade_success)), 20000));
        assertTrue(stage.controller.got(0x84));
        // the image went out in data frames of 16 bytes each
        assertEquals(stage.firmware.length / 16, ((BleController) stage.controller).updateData.size());
    }
}

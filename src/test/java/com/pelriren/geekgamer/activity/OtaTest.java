package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {
    @Test
    public void newFirmwareIsListedSentToTheControllerAndReportedDone() throws Exception {
        Stage stage = new Stage("CH-AAB");
        Activity ota = stage.startUpdate();
        assertEquals("3920", ((TextView) ota.findViewById(R.id.tv_current_version)).getText().toString());
        assertEquals("3921", ((TextView) ota.findViewById(R.id.tv_new_version)).getText().toString());
        assertTrue(AppHost.runUntil(() -> stage.controller.updatedImage != null, 20000));
        assertArrayEquals(stage.firmware, stage.controller.updatedImage);
        assertTrue(AppHost.runUntil(() -> AppHost.dialogShown().contains(ota.getString(R.string.upgrade_success)), 10000));
    }
}

/*
 * Links the controller, then opens the device info screen and checks the model, name and firmware
 * version it shows. It then renames the controller through the rename dialog and waits until the
 * new name reaches the controller.
 */
package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import config.AppConfig;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Test
    public void linkedControllerIsShownAndRenamed() throws Exception {
        Stage stage = new Stage();
        AppHost.startServices();
        // The firmware version is awaited as well as the link, since the screen fills its version
        // field when it is set up.
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected && !AppConfig.firmwareVersion.isEmpty(), 20000));
        GeekGamer.counter = 1;
        DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class).setup().get();
        assertEquals("ZJ-H17", ((TextView) info.findViewById(R.id.tv_equipment_type)).getText().toString());
        assertEquals("ZJ-H17", ((TextView) info.findViewById(R.id.tv_equipment_name)).getText().toString());
        // All three expected texts are values the controller on the Stage reports.
        assertEquals("3920", ((TextView) info.findViewById(R.id.tv_cversion)).getText().toString());

        info.findViewById(R.id.ChangeBlueName).performClick();
        // The latest dialog is the rename dialog just opened by the click.
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_bluetoothname)).setText("MyPad");
        dialog.findViewById(R.id.tv_dialog_positive).performClick();
        // The rename counts only once the controller itself holds "MyPad", not when the dialog
        // closes.
        assertTrue(AppHost.runUntil(() -> "MyPad".equals(stage.controller.name), 10000));
    }
}

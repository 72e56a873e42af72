package com.pelriren.geekgamer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CompoundButton;
import android.widget.EditText;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import host.AppHost;
import host.Stage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import config.AppConfig;
import config.SettingsStore;

@RunWith(RobolectricTestRunner.class)
public class OtherSettingsTest {
    @Test
    public void projectionSwitchIsStoredAndSentAsAModeFlag() throws Exception {
        Stage stage = new Stage();
        AppHost.startServices();
        assertTrue(AppHost.runUntil(() -> AppConfig.bleConnected, 20000));
        GeekGamer.counter = 1;
        OtherSettingActivity settings = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        CompoundButton projection = settings.findViewById(R.id.sw_projection);
        projection.setChecked(!projection.isChecked());
        boolean on = projection.isChecked();
        assertEquals(on, SettingsStore.getInstance("ini", settings).getBoolean("suitable_projection", !on));
        assertTrue(AppHost.runUntil(() -> ((stage.controller.flags & 0x10) != 0) == on && AppConfig.deviceFlags == stage.controller.flags, 10000));
    }

    @Test
    public void clearedAdbPortIsNotSavedAndTheScreenStays() {
        GeekGamer.counter = 1;
        OtherSettingActivity settings = Robolectric.buildActivity(OtherSettingActivity.class).setup().get();
        int port = AppConfig.activatePort;
        ((EditText) settings.findViewById(R.id.edt_adb_conn_port)).setText("");
        settings.findViewById(R.id.btn_activate_port_save).performClick();
        assertEquals(port, AppConfig.activatePort);
        assertEquals(port, SettingsStore.getInstance("ini", settings).getInt("ActivatePort", port));
    }
}

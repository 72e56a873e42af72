/*
 * Settings page with one switch that turns recommendations on or off. Each toggle is written to
 * the "ini" SettingsStore under "recommendEnableTag" and mirrored into AppConfig.recommendEnabled,
 * so other code reading the static field sees the change at once.
 */
package com.pelriren.geekgamer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;

import app.gun.TitleBarUtils;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import config.AppConfig;
import config.SettingsStore;

public class RecommendManage extends Activity {
    private SettingsStore prefs;
    private Switch recommendSwitch;

    private void onRecommendToggled(CompoundButton switchButton, boolean isChecked) {
        prefs.putBoolean("recommendEnableTag", isChecked); // 写入数据
        AppConfig.recommendEnabled = isChecked; // 同步到内存
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommend_manage);
        TitleBarUtils.setupTitleBar(this, getString(R.string.recommend_manage), true);
        prefs = SettingsStore.getByName("ini", GeekGamer.instance); // 初始化参数
        recommendSwitch = findViewById(R.id.sw_recommend_manage);
        // The initial state comes from AppConfig, not from the stored value. It is set before the
        // listener is attached, so this initial setChecked does not write back to the store.
        recommendSwitch.setChecked(AppConfig.recommendEnabled);
        recommendSwitch.setOnCheckedChangeListener(this::onRecommendToggled);
    }
}

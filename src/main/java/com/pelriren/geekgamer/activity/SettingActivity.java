/*
 * Settings hub that opens device info, phone info, other settings, about, a guide, common
 * questions, recommendation management and two policy pages. onCreate inflates the layout, sets
 * the title bar, registers a receiver for the firmware-version broadcast, then runs initView to
 * set the initial visibility of entries and initEvent to wire their click handlers. The "other
 * settings" row is first shown when either AppConfig.hasOtherSetting or
 * AppConfig.hasExtraOtherSetting is set. Each firmware-version broadcast then overrides that using
 * only AppConfig.modelName. The receiver is unregistered in onDestroy.
 */
package com.pelriren.geekgamer.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;

import app.gun.TitleBarUtils;
import app.overlay.FloatToast;

import c3.Logger;
import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.fragment.MobileInfoFragment;
import com.pelriren.geekgamer.global.R;

import config.AppConfig;

public class SettingActivity extends BaseActivity {
    private static final String TAG = "SettingActivity";
    /**
     * Kept in a field so onDestroy can unregister the same instance that initBroadcast registered.
     */
    private FirmwareVersionReceiver bleFirmwareVersionReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = View.inflate(this, R.layout.activity_setting, null);
        setContentView(contentView);
        TitleBarUtils.setupTitleBar(this, getString(R.string.setting), true);
        initBroadcast();
        initView();
        initEvent();
    }

    /**
     * The filter matches only this one action string, so the receiver reacts to nothing else.
     */
    private void initBroadcast() {
        bleFirmwareVersionReceiver = new FirmwareVersionReceiver();
        IntentFilter versionFilter = new IntentFilter("zikway.geekgamer.action.BLE_FirmwareVersion");
        ReceiverRegistrar.register(this, bleFirmwareVersionReceiver, versionFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(bleFirmwareVersionReceiver);
    }

    /**
     * Declared as an inner (non-static) class so onReceive can call the activity's findViewById;
     * it ignores the intent's contents.
     */
    class FirmwareVersionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an exact modelName of "ZN-MG2" hides the row; any other value, including null,
            // shows it, regardless of the flags that initView checked.
            if(TextUtils.equals(AppConfig.modelName,"ZN-MG2")){
                findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.GONE);
            }else{
                findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.VISIBLE);
            }
        }
    }

    private void initView() {
        // Either flag is enough to show the row; with both false it is hidden until a
        // firmware-version broadcast may show it again.
        if ((AppConfig.hasOtherSetting || AppConfig.hasExtraOtherSetting)){
            findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.rl_start_other_setting_activity).setVisibility(View.GONE);
        }

        // Any package name other than the exact main one hides the entry, so a
        // "com.pelriren.geekgamer.commitlog" build does not show it either.
        if(!TextUtils.equals(getPackageName(), "com.pelriren.geekgamer")){
            //非主包名不显示游戏推荐管理
            findViewById(R.id.rl_recommend_manage).setVisibility(View.GONE);
        }
    }

    private void initEvent() {
        // The log entry gets a click handler only in the commitlog package; elsewhere it keeps the
        // layout's visibility and does nothing when tapped.
        View logViewEntry = findViewById(R.id.rl_start_feedback_activity);
        if(getPackageName().equals("com.pelriren.geekgamer.commitlog")){
            logViewEntry.setVisibility(View.VISIBLE);
            logViewEntry.setOnClickListener( view -> startActivity(new Intent(SettingActivity.this, CommitLogActivity.class)));
        }

        // 设备信息
        findViewById(R.id.setting_assessory_info).setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, DeviceInfoActivity.class));
        });

        // 手机信息
        findViewById(R.id.setting_mobile_info).setOnClickListener(view -> {
            // Creates a new dialog fragment on each tap and shows it under the tag
            // "Permission_Dialog".
            MobileInfoFragment mobileInfoFragment = new MobileInfoFragment();
            mobileInfoFragment.show(getSupportFragmentManager(), "Permission_Dialog");
        });

        // 其他设置
        findViewById(R.id.rl_start_other_setting_activity).setOnClickListener(view -> {
            // Opening other settings requires a device model name; a null or empty modelName shows
            // the please_connect_device toast instead.
            if(!TextUtils.isEmpty(AppConfig.modelName)) {
                startActivity(new Intent(SettingActivity.this, OtherSettingActivity.class));
            } else {
                FloatToast.makeTextRes(SettingActivity.this, R.string.please_connect_device, 1).show();
            }
        });

        // 关于
        findViewById(R.id.rl_start_about_activity).setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, AboutGeekGamerActivity.class));
        });

        // 新手指引
        findViewById(R.id.rl_xinshouzhiyin).setOnClickListener(view -> {
            startActivity(new Intent(this, Xinshouzhiyin.class));
        });

        // 常见问题
        findViewById(R.id.rl_common_question).setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, CommonQuestionActivity.class));
       });

        // 游戏推荐管理
        findViewById(R.id.rl_recommend_manage).setOnClickListener(view -> {
            startActivity(new Intent(SettingActivity.this, RecommendManage.class));
        });

        //隐私政策
        findViewById(R.id.rl_privacy_policy).setOnClickListener(view -> {
            // Opens the privacy policy through an ACTION_VIEW intent, so an external handler such
            // as a browser displays it; FLAG_ACTIVITY_NEW_TASK starts it in its own task.
            Intent privacy_intent = new Intent();
            privacy_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            privacy_intent.setData(Uri.parse("http://docs.example/policy/privacypolicy.php"));
            privacy_intent.setAction("android.intent.action.VIEW");
            startActivity(privacy_intent);
        });

        //用户协议
        findViewById(R.id.rl_user_agreement).setOnClickListener(view -> {
            // Same pattern as the privacy policy entry, with the user-agreement address.
            Intent agree_intent = new Intent();
            agree_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            agree_intent.setData(Uri.parse("http://docs.example/policy/agreement-geekgamer.php"));
            agree_intent.setAction("android.intent.action.VIEW");
            startActivity(agree_intent);
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Logs the model name on each resume, which helps trace whether a device was connected
        // when the screen returned.
        Logger.debug(TAG, "onResume: modelName-> " + AppConfig.modelName);
    }

    public void onBack(View view) {
        finish();
    }

    /**
     * BaseActivity callbacks with nothing to do on this screen.
     */
    @Override
    public void LoadDataFinish() {

    }

    @Override
    public void setListViewAdapter(BaseAdapter apapter) {

    }

    @Override
    public void notifyDataSetChanged(BaseAdapter adapter) {
    }

    /**
     * The code is used as a string resource id for the toast text. The toast is posted with
     * runOnUiThread so that this callback can be made from a background thread.
     */
    @Override
    public void exception(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatToast.makeTextRes(SettingActivity.this, code, 1).show();
            }
        });

    }
}

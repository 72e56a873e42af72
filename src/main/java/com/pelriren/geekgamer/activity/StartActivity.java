/*
 * Launch screen that gates startup on privacy-policy consent, loads remote configuration and may
 * show a one-time background-running prompt before opening HomeActivity. onStart reloads saved
 * state from the "ini" SettingsStore and queues the config request. onResume then either opens
 * PrivacyDlgActivity (request 1000), schedules startHome 500 ms later once consent is recorded, or
 * finishes. startHome runs a worker thread that starts services, polls until three of them exist
 * and waits up to 3 s for the prompt JSON from the config response. It then shows the prompt and
 * blocks until locationPermissionAllow clears mPromptIsShown, then calls jumpMain. mLocalPromt,
 * mPromptIsShown and mUserRejectPrivacy are shared between the main thread and that worker.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.gun.BaseTools;
import tools.DisplayCutoutHelper;

import c3.Logger;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import config.AiConfig;
import config.AppConfig;
import x2.DeviceInfo;
import config.SettingsStore;

public class StartActivity extends AppCompatActivity {
    private final static String TAG = "StartActivity";

    /**
     * Prevents onResume from opening the privacy dialog again while its result is pending;
     * initViewData resets it on each onStart.
     */
    private boolean mPrivacyDlgShown;
    private boolean mPrivacyAgree;
    /**
     * Set when the dialog returns 1002, so the startHome worker stops polling for services.
     */
    private boolean mUserRejectPrivacy;
    private SettingsStore mSpUtils;
    /**
     * Volatile because the worker thread polls it while the main thread clears it in
     * locationPermissionAllow.
     */
    private volatile boolean mPromptIsShown = false;
    /**
     * Guards startHome against running twice, since every onResume with consent posts another
     * call.
     */
    private boolean mHomeStarted;
    private RelativeLayout mLocatonConfireView;
    private TextView mPromptContentTv;
    private TextView mPromptTitleTv;
    /**
     * Fallback prompt text and title, used when no prompt config arrives in time or its JSON lacks
     * the expected keys.
     */
    String promptText = "请完成一下设置：\n1.请在手机设置-电池管理中，取消电量管控，允许智游精灵完全后台运行功能\n2.不同手机设置路径或名称不一样，请根据不同手机进行设置，管控可能导致智游精灵被系统杀死";
    String promptTitle = "设置提示";
    /**
     * Cached prompt JSON, loaded from storage in initViewData and replaced by the config response
     * on the main thread; the worker polls it, hence volatile.
     */
    private volatile String mLocalPromt;

    private RequestQueue mQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Logger.debug(TAG, "onCreate: Enter.");
        GeekGamer.counter = 1;
    }

    /**
     * Reads mSpUtils, so it must run after initViewData; onStart keeps that order.
     */
    private void initCfgOnline() {
        Logger.debug(TAG, "initCfgOnline: Enter.");
        if(mQueue == null){
            mQueue = Volley.newRequestQueue(this);
        }

        String configAddr;
        if (TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.debug")) {
            configAddr = "https://cdn.example/config-debug.json";
        } else {
            configAddr = "https://cdn.example/config.json";
        }
        // A stored "ConfigAddress" value takes precedence over the default chosen by package name.
        configAddr = mSpUtils.getString("ConfigAddress", configAddr);

        // With a null body this is a GET; Volley delivers both listeners on the main thread.
        JsonObjectRequest jor =  new JsonObjectRequest(configAddr, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            Logger.debug(TAG, response.toString());
                            JSONArray pormptArray = response.getJSONArray("startup_prompt");

                            // Picks the entry for this phone's manufacturer and stores it only
                            // when it differs from the cached copy, which also releases the worker
                            // waiting on mLocalPromt.
                            JSONObject promptSetting = BaseTools.findDeviceConfig(Build.MANUFACTURER, pormptArray);
                            if (promptSetting != null) {
                                if(mLocalPromt == null || !mLocalPromt.equals(promptSetting.toString())){
                                    mLocalPromt = promptSetting.toString();
                                    mSpUtils.putString("startup_prompt_content",promptSetting.toString());
                                }
                            }

                            // Any missing key throws JSONException and skips every later
                            // assignment. Reading the prompt first means it is still saved even if
                            // later keys are absent.
                            String aiWzList = response.getString("AIWeaponScreenList");
                            AppConfig.aiWeaponScreenList = aiWzList;

                            JSONObject tessCfg = response.getJSONObject("tessCfg");
                            AppConfig.tessVersion = tessCfg.getString("version");
                            AppConfig.tessUrlData0 = tessCfg.getString("url_data0");
                            AppConfig.tessUrlData1 = tessCfg.getString("url_data1");

                            JSONObject aigunCfg = response.getJSONObject("aigunCfg");
                            AppConfig.aiGunCfgUrl = aigunCfg.getString("cfgUrl");
                            AiConfig.aigunCfgVersion = aigunCfg.getString("version");

                            String aigunCfgList = response.getString("AIGunDeviceSupportList");
                            // Each list arrives as one comma-separated string, for example "a,b"
                            // becomes {"a","b"}.
                            AiConfig.aiGunDeviceSupportList = aigunCfgList.split(",");
                            String aigunStatisList = response.getString("deviceStatisticList");
                            AiConfig.deviceStatisticList = aigunStatisList.split(",");
                            String wzDoubleChipList = response.getString("WZDoubleChipDeviceList");
                            AiConfig.wzDoubleChipDeviceList = wzDoubleChipList.split(",");
                            String aiClickList = response.getString("AIClickDeviceList");
                            AiConfig.aiClickDeviceList = aiClickList.split(",");
                            String aigunSupportGameList = response.getString("AIGunSupportGamePkgList");
                            AiConfig.aiGunSupportGamePkgList = aigunSupportGameList.split(",");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.debug(TAG, "initCfgOnline: JSONException, msg-> " + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                /*
                发生错误时，打印一下错误日志，方便调试。
                 */
                Logger.error(TAG,error.getMessage(), error);
            }
        });

        mQueue.add(jor);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume: Enter. mPrivacyAgree = " + mPrivacyAgree);
        // 首次进入启动隐私政策界面
        if (!mPrivacyAgree && !mPrivacyDlgShown) {
            mPrivacyDlgShown = true;
            startActivityForResult(new Intent(this, PrivacyDlgActivity.class), 1000);
        } else if (mPrivacyAgree) {
            // 若已同意隐私政策条款，启动首页
            new Handler(Looper.getMainLooper()).postDelayed(this::startHome, 500);
        } else {
            finish();
        }
        Logger.debug(TAG, "onResume: Exit.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // initViewData creates mSpUtils, which initCfgOnline reads, so it must come first; both
        // rerun on every onStart.
        initViewData();
        initCfgOnline();
    }

    private void initViewData(){
        mLocatonConfireView = (RelativeLayout)findViewById(R.id.location_confire_view);
        mPromptContentTv = (TextView) findViewById(R.id.tv_prompt_content);
        mPromptTitleTv = (TextView) findViewById(R.id.tv_prompt_title);
        mSpUtils = SettingsStore.getInstance("ini", getApplicationContext());
        mLocalPromt = mSpUtils.getString("startup_prompt_content", null);
        mPrivacyDlgShown = false;
        mUserRejectPrivacy = false;
        // Consent is persisted under "PrivacyPolicy", so later launches skip the dialog.
        mPrivacyAgree = mSpUtils.getBoolean("PrivacyPolicy", false);
    }

    private void jumpMain() {
        Intent main = new Intent(StartActivity.this, HomeActivity.class);
        // Uses FLAG_ACTIVITY_NEW_TASK and finishes this screen, so Back from home does not return
        // here.
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(main);
        this.finish();
    }

    /**
     * 启动首页
     */
    private void startHome() {
        Logger.debug(TAG, "startHome: Enter.");
        if (mHomeStarted) {
            return;
        }
        mHomeStarted = true;
        // "location_prompt" becomes true once the user ticks the checkbox on the prompt; when set,
        // the prompt is skipped entirely.
        boolean noPromptInfo = mSpUtils.getBoolean("location_prompt", false);
        // 隐藏提示窗口
        mLocatonConfireView.setVisibility(View.INVISIBLE);

        ((GeekGamer) getApplication()).initAnalytics();

        // Runs on a background thread because it sleeps while polling; view changes are posted
        // back to the main looper.
        new Thread() {
            @Override
            @SuppressLint("SetTextI18n")
            public void run() {
                GeekGamer.instance.startServices();

                // Polls every 100 ms until the USB, float-view and Bluetooth services are all
                // non-null, or stops if the user rejected the privacy policy.
                while (true) {
                    if ((GeekGamer.instance.getUsbService() != null
                            && GeekGamer.instance.getFloatViewService() != null
                            && GeekGamer.instance.getBlueToothService() != null)) {
                        if(!noPromptInfo){
                            /*
                            保证有正确提示信息
                             */
                            long startTime = System.currentTimeMillis();
                            Logger.debug(TAG, "startHome: wait for download prompt cfg.");
                            // Waits at most 3000 ms in 100 ms steps. For example, a config
                            // response arriving after 1.2 s ends the loop on roughly the twelfth
                            // check.
                            while (mLocalPromt == null){
                                if (System.currentTimeMillis() - startTime > 3000) {
                                    Logger.debug(TAG,"Wait prompt info timeout");
                                    break;
                                }
                                SystemClock.sleep(100);
                            }

                            String currentLanguage = DeviceInfo.getLanguage();
                            if (mLocalPromt != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(mLocalPromt);
                                    // "zh" selects the _cn keys and any other language the _en
                                    // keys. If the content key is read but the title key is
                                    // missing, the new text is shown with the default title.
                                    if (currentLanguage.equals("zh")) {
                                        promptText = jsonObject.getString("prompt_content_cn");
                                        promptTitle = jsonObject.getString("prompt_title_cn");
                                    } else {
                                        promptText = jsonObject.getString("prompt_content_en");
                                        promptTitle = jsonObject.getString("prompt_title_en");
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Logger.debug(TAG, "startHome: JSONException, msg-> " + e.getMessage());
                                }

                                // View updates must happen on the main thread, so they are posted
                                // there from the worker.
                                new Handler(Looper.getMainLooper()).post(()->{
                                    mPromptTitleTv.setText(promptTitle);
                                    mPromptContentTv.setText(promptText);
                                    mLocatonConfireView.setVisibility(View.VISIBLE);
                                });

                                // Set only when a prompt is available; after a timeout with
                                // nothing cached it keeps its earlier value and home opens without
                                // a prompt.
                                mPromptIsShown = true;
                            }
                        } else {
                            mPromptIsShown = false;
                        }

                        Logger.debug(TAG, "startHome: mPromptIsShown = " + mPromptIsShown);
                        Logger.debug(TAG, "Device manufactory: " + Build.MANUFACTURER);
                        Logger.debug(TAG, "Device MODEL: " + Build.MODEL);

                        Logger.debug(TAG, "startHome: wait for startup prompt confirm.");
                        // Blocks the worker until locationPermissionAllow clears the flag,
                        // checking every 200 ms.
                        while (mPromptIsShown) {
                            SystemClock.sleep(200);
                        }

                        jumpMain();

                        break;
                    }

                    if (mUserRejectPrivacy) {
                        break;
                    }

                    SystemClock.sleep(100);
                }
            }
        }.start();
    }


    /**
     * Click handler for the prompt's confirm button. It hides the prompt, remembers the choice
     * when the checkbox is ticked so later launches skip it, and releases the waiting worker.
     */
    public void locationPermissionAllow(View view) {
        mLocatonConfireView.setVisibility(View.INVISIBLE);
        CheckBox cb = findViewById(R.id.prompt_cb);
        if (cb.isChecked()) {
            Logger.debug(TAG, "CheckBox is selected.");
            // 写入配置
            SettingsStore spUtil = SettingsStore.getInstance("ini", getApplicationContext());
            spUtil.putBoolean("location_prompt", true);
        }
        mPromptIsShown = false;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG,"onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);

        // Result 1002 means the user rejected the policy: the flag stops the worker and the screen
        // closes. Any other result code, including a cancel, is recorded as agreement.
        if (requestCode == 1000) {
            if (resultCode == 1002) {
                mUserRejectPrivacy = true;
                finish();
            } else {
                mPrivacyAgree = true;
                // 记录已经同意隐私政策条款
                mSpUtils.putBoolean("PrivacyPolicy", true);
            }
        }
    }


    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Logger.debug(TAG, "onAttachedToWindow: Enter.");

        // 刘海屏适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // getRootWindowInsets needs API 23, hence the version check; on a cutout screen,
            // AppConfig.screenSymbol is set to a fixed marker for use elsewhere.
            if (DisplayCutoutHelper.isCutoutScreen(this, getWindow().getDecorView().getRootWindowInsets())) {
                AppConfig.screenSymbol = "_$";
            }
        }
        Logger.debug(TAG, "onAttachedToWindow: screen_symbol-> " + AppConfig.screenSymbol);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "onDestroy");
    }
}

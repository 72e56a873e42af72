/*
 * Shows a screen for choosing one of three device modes, sends the choice to the Bluetooth service
 * and closes. onCreate binds the views, then initData fetches the service from the application,
 * shows only the option rows allowed by AppConfig.supportedModes, and marks AppConfig.currentMode.
 * The current mode is marked by disabling its row and giving its image ic_shixin, while the other
 * two rows get ic_kongxin. initEvent attaches click handlers that apply the same marking for the
 * tapped row, call sendKeyCommand with the matching JavaParserBLEData constant and
 * AppConfig.modelName, and finish the activity.
 */
package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import config.AppConfig;

public class SelectModeActivity extends BaseActivity {

    /**
     * Indicator images, one per mode row; the selected mode's image is set to ic_shixin and the
     * others to ic_kongxin.
     */
    private ImageView mIv_direct_play;
    private ImageView mIv_mapping;
    private ImageView mIv_bluetooth_mt_mode;

    /**
     * Clickable mode rows; the row for the active mode is disabled, so tapping the current choice
     * sends nothing.
     */
    private View mRl_direct_play_mode;
    private View mRl_mapping_mode;
    private View mRl_bluetooth_cab_mode;

    /**
     * Containers whose visibility initModeView sets from bits 1, 2 and 4 of
     * AppConfig.supportedModes, in that order.
     */
    private View ll_1;
    private View ll_2;
    private View ll_3;

    /**
     * Set in initData from the application object; the click handlers dereference it, so initData
     * must run before any row can be tapped.
     */
    private BlueToothManagerService btmservice;//蓝牙服务

    /**
     * Reads global state only once, at creation, so a mode change made elsewhere while this screen
     * is open is not reflected.
     */
    private void initData() {
        btmservice = ((GeekGamer)getApplication()).getBlueToothService();
        initModeView();
        // When currentMode matches none of the three constants, no branch runs and every row keeps
        // the enabled state and image given by the layout.
        if (AppConfig.currentMode == JavaParserBLEData.androidMappingMode) {
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(false);
            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_shixin);
        } else if (AppConfig.currentMode == JavaParserBLEData.androidMtMode) {
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(false);
            mRl_mapping_mode.setEnabled(true);
            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_shixin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);
        } else if (AppConfig.currentMode == JavaParserBLEData.androidMcuMtMode) {
            mRl_bluetooth_cab_mode.setEnabled(false);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(true);
            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_shixin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_mode);
        mIv_direct_play = findViewById(R.id.iv_direct_play_radio);
        mIv_mapping = findViewById(R.id.iv_mapping_radio);
        mIv_bluetooth_mt_mode = findViewById(R.id.iv_bluetooth_mt_mode);
        mRl_direct_play_mode = findViewById(R.id.rl_direct_play_mode);
        mRl_mapping_mode = findViewById(R.id.rl_mapping_mode);
        mRl_bluetooth_cab_mode = findViewById(R.id.rl_bluetooth_cab_mode);
        ll_1 = findViewById(R.id.ll_1);
        ll_2 = findViewById(R.id.ll_2);
        ll_3 = findViewById(R.id.ll_3);
        // initData dereferences the view fields found above and initEvent needs btmservice from
        // initData, so this order is required.
        initData();
        initEvent();
    }

    private void initEvent() {
        //直连模式
        mRl_direct_play_mode.setOnClickListener(view -> {
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(false);
            mRl_mapping_mode.setEnabled(true);
            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_shixin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);
            // AppConfig.modelName is passed through unchanged alongside the mode constant.
            btmservice.sendKeyCommand(JavaParserBLEData.androidMtMode, AppConfig.modelName);
            finish();
        });

        //映射模式
        mRl_mapping_mode.setOnClickListener(view -> {
            mRl_bluetooth_cab_mode.setEnabled(true);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(false);
            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_kongxin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_shixin);
            btmservice.sendKeyCommand(JavaParserBLEData.androidMappingMode, AppConfig.modelName);
            finish();
        });

        //蓝牙CAB模式
        mRl_bluetooth_cab_mode.setOnClickListener(view -> {
            mRl_bluetooth_cab_mode.setEnabled(false);
            mRl_direct_play_mode.setEnabled(true);
            mRl_mapping_mode.setEnabled(true);
            mIv_bluetooth_mt_mode.setImageResource(R.mipmap.ic_shixin);
            mIv_direct_play.setImageResource(R.mipmap.ic_kongxin);
            mIv_mapping.setImageResource(R.mipmap.ic_kongxin);
            btmservice.sendKeyCommand(JavaParserBLEData.androidMcuMtMode, AppConfig.modelName);
            finish();
        });

    }


    /**
     * Hides all three rows first so that every cleared bit leaves its row gone. For example,
     * supportedModes 5 (binary 101) shows ll_1 and ll_3 and keeps ll_2 hidden, and 0 hides every
     * row.
     */
    private void initModeView() {
        ll_1.setVisibility(View.GONE);
        ll_2.setVisibility(View.GONE);
        ll_3.setVisibility(View.GONE);

        if ((AppConfig.supportedModes & 1) == 1) {
            ll_1.setVisibility(View.VISIBLE);
        }
        if ((AppConfig.supportedModes & 2) == 2) {
            ll_2.setVisibility(View.VISIBLE);
        }
        if ((AppConfig.supportedModes & 4) == 4) {
            ll_3.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it only closes the screen and sends no
     * command.
     */
    public void onBack(View view) {
        finish();
    }

    /**
     * BaseActivity callbacks that this screen has no use for, left empty.
     */
    @Override
    public void LoadDataFinish() {

    }

    @Override
    public void notifyDataSetChanged(BaseAdapter threadAdapter) {

    }

    @Override
    public void setListViewAdapter(BaseAdapter apapter) {

    }

    @Override
    public void exception(int code) {

    }
}

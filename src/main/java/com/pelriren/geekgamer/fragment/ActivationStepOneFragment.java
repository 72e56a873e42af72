/*
 * Shows a setup checklist for device activation: whether developer options and USB debugging are
 * on, plus a third security switch for some manufacturers. It also lets the user open developer
 * settings or move to the next step. onCreateView binds the views and calls initData, which stores
 * the manufacturer and content resolver that onResume later reads, so onResume depends on view
 * creation having run first. Each status row is painted through opened or unopened. The next
 * button asks the hosting activity whether activation may proceed and which method was chosen,
 * then switches the activity's fragment or starts pairing.
 */
package com.pelriren.geekgamer.fragment;

import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import c3.Logger;

import com.pelriren.geekgamer.activity.ActivatorGuildActivity;
import com.pelriren.geekgamer.global.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import app.overlay.FloatToast;

import config.AppConfig;

public class ActivationStepOneFragment extends Fragment {

    private static final String TAG = "ActStepOne";
    private TextView mTvDeveloperStatus;
    private ImageView mIvDeveloperStatus;
    private TextView mTvDebugStatus;
    private ImageView mIvDebugStatus;

    private ActivatorGuildActivity mActivity;
    private ContentResolver contentResolver;
    /**
     * Cached Build.MANUFACTURER; every comparison is an exact, case-sensitive equals, so a value
     * cased differently falls into the default branches.
     */
    private String manufacturer;
    /**
     * Shown only when the activity's activation method is not 0; see initView.
     */
    private View mWirelessDevelopTipsView;

    /**
     * Security row, hidden unless initData makes it visible for the two manufacturer values
     * checked there.
     */
    private View mRl_security;
    private TextView mTv_security_status;
    private ImageView mIv_security_status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreateView.");
        // Inflated with a null parent, so layout params from the container are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.fragment_activatorstepone, null);
        mTvDeveloperStatus = view.findViewById(R.id.tv_developer_status);
        mIvDeveloperStatus = view.findViewById(R.id.iv_developer_status);
        mTvDebugStatus = view.findViewById(R.id.tv_debug_status);
        mIvDebugStatus = view.findViewById(R.id.iv_debug_status);

        mRl_security = view.findViewById(R.id.rl_security);
        mTv_security_status = view.findViewById(R.id.tv_security_status);
        mIv_security_status = view.findViewById(R.id.iv_security_status);

        View mToDevelopOption = view.findViewById(R.id.tv_to_develop_option);
        mToDevelopOption.setOnClickListener(clickListener);

        View mToNext = view.findViewById(R.id.tv_to_next);
        mToNext.setOnClickListener(clickListener);

        mWirelessDevelopTipsView = view.findViewById(R.id.ll_develop_wireless_tips);

        // Must run here because onResume, which follows, reads manufacturer and contentResolver
        // set by initData.
        initData();
        return view;
    }

    private void initData() {
        // The cast assumes the host is an ActivatorGuildActivity; initView and the click handler
        // call into it through this field.
        mActivity = (ActivatorGuildActivity) getActivity();
        manufacturer = Build.MANUFACTURER;
        contentResolver = requireActivity().getContentResolver();

        // For the first two manufacturer values the security row appears and onResume fills it in.
        // For the third, developer options are marked opened at once, because onResume skips the
        // settings check for that value.
        if (manufacturer.equals("Xiaomi") || manufacturer.equals("blackshark")) {
            mRl_security.setVisibility(View.VISIBLE);
        } else if (manufacturer.equals("smartisan")) {
            opened(mTvDeveloperStatus, mIvDeveloperStatus);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume.");
        //开发者选项打开状态
        if (!manufacturer.equals("smartisan")) {
            // Re-read on every resume, so the row updates after the user returns from the settings
            // screen; a missing setting counts as 0 and shows unopened.
            if (Settings.Secure.getInt(contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0) {
                opened(mTvDeveloperStatus, mIvDeveloperStatus);
            } else {
                unopened(mTvDeveloperStatus, mIvDeveloperStatus);
            }
        }
        //USB调试打开状态
        if (manufacturer.equals("HUAWEI")) {
            // For this manufacturer the debug state comes from a getprop shell call instead of the
            // settings table. Only the exact first output line "running" counts as opened; an
            // IOException leaves the row unchanged.
            try {
                String cmd = "getprop init.svc.adbd";
                Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str = input.readLine();
                if (str.equals("running")) {
                    opened(mTvDebugStatus, mIvDebugStatus);
                } else {
                    unopened(mTvDebugStatus, mIvDebugStatus);
                }
                input.close();
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // This getInt overload has no default and throws when the setting is absent; the
                // row then keeps its previous look and the trace is printed.
                int adbValue = Settings.Secure.getInt(contentResolver, Settings.Secure.ADB_ENABLED);
                Logger.debug(TAG, "adbValue = " + adbValue);
                if (adbValue > 0) {
                    opened(mTvDebugStatus, mIvDebugStatus);
                } else {
                    unopened(mTvDebugStatus, mIvDebugStatus);
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        //小米手机
        if (manufacturer.equals("Xiaomi") || manufacturer.equals("blackshark")) {
            // Reads a system property through getprop; only the exact first line "1" marks the
            // security row opened, and any other line marks it unopened.
            try {
                String cmd = "getprop persist.security.adbinput";
                Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader input = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String str = input.readLine();
                if (str.equals("1")) {
                    opened(mTv_security_status, mIv_security_status);
                } else {
                    unopened(mTv_security_status, mIv_security_status);
                }
                input.close();
                process.destroy();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Green text, the opened label and the allow icon; unopened below is the red counterpart with
     * the close icon.
     */
    private void opened(TextView textView, ImageView imageView) {
        textView.setTextColor(Color.GREEN);
        textView.setText(R.string.opened);
        imageView.setImageResource(R.mipmap.ic_allow);
    }

    private void unopened(TextView textView, ImageView imageView) {
        textView.setTextColor(Color.RED);
        textView.setText(R.string.unopened);
        imageView.setImageResource(R.mipmap.ic_red_close);
    }

    /**
     * Public so the host can refresh the hint when the activation method changes: method 0 hides
     * the wireless tips, and any other value shows them.
     */
    public void initView() {
        if (mActivity.getActivationMethod() == 0) {
            mWirelessDevelopTipsView.setVisibility(View.GONE);
        } else {
            mWirelessDevelopTipsView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moving on is gated on isCanActivator; when it is false, a floating toast appears at half the
     * screen height and nothing else happens.
     */
    private View.OnClickListener clickListener = view -> {
        if (view.getId() == R.id.tv_to_develop_option) {
            mActivity.startDevelopmentActivity();
        } else if (view.getId() == R.id.tv_to_next) {
            if (mActivity.isCanActivator()) {
                if (mActivity.getActivationMethod() == 0) {
                    // Method 0 selects fragment index 2 above API 29 and index 1 otherwise. Method
                    // 1 starts pairing, and any other method value does nothing.
                    if (android.os.Build.VERSION.SDK_INT > 29) {
                        mActivity.selectFragment(2);
                    } else {
                        mActivity.selectFragment(1);
                    }
                } else if (mActivity.getActivationMethod() == 1) {
                    startPairActivate();
                }
            } else {
                FloatToast.makeTextResAt(getContext(), R.string.no_develop_tips,
                        Toast.LENGTH_SHORT, AppConfig.screenHeight / 2, -1).show();
            }

        }
    };

    /**
     * Both broadcasts use plain sendBroadcast, so they are sent without waiting for receivers
     * before the settings screen is launched.
     */
    private void startPairActivate() {
        Logger.debug(TAG, "startDevelopmentActivity: Enter.");

        //显示配对激活弹框
        Intent showActivePairDlg = new Intent("zikway.geekgamer.action.showActivePairDlg");
        mActivity.sendBroadcast(showActivePairDlg);

        //关闭引导层
        Intent dissOptionGuide = new Intent("zikway.geekgamer.action.dissOptionGuide");
        mActivity.sendBroadcast(dissOptionGuide);

        //跳转到开发者选项
        mActivity.startDevelopmentActivity();
    }
}

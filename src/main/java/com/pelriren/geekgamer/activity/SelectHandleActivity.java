/*
 * Lets the user choose left or right handle mode, kept in AppConfig.handleMode as 1 for left and 2
 * for right. Tapping the side not currently selected sends the matching command over BLE, swaps
 * the filled and hollow icons, and records the new mode. Tapping the selected side does nothing.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import config.AppConfig;
import x2.CommandCodec;

@SuppressLint("Registered")
public class SelectHandleActivity extends AppCompatActivity {

    private ImageView mIv_left_handle;
    private ImageView mIv_right_handle;

    public void onBack(View view) {
        finish();
    }

    /**
     * The filled icon marks the selected side and the hollow one the other; click_right_handle is
     * the mirror image.
     */
    private void click_left_handle() {
        mIv_right_handle.setImageResource(R.mipmap.ic_kongxin);
        mIv_left_handle.setImageResource(R.mipmap.ic_shixin);
    }

    private void click_right_handle() {
        mIv_left_handle.setImageResource(R.mipmap.ic_kongxin);
        mIv_right_handle.setImageResource(R.mipmap.ic_shixin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_handle);
        mIv_left_handle = ((ImageView) findViewById(R.id.iv_left_handle));
        mIv_right_handle = ((ImageView) findViewById(R.id.iv_right_handle));

        findViewById(R.id.rl_left_handle).setOnClickListener(v -> {
            // Acts only when switching away from right, so the command is sent only on an actual
            // change. The mode is updated without waiting for any reply from the device.
            if (AppConfig.handleMode == 2) {
                GeekGamer.instance.getBlueToothService().sendBleData(CommandCodec.LEFT_HANDLE);
                click_left_handle();
                AppConfig.handleMode = 1;
            }
        });

        findViewById(R.id.rl_right_handle).setOnClickListener(v -> {
            if (AppConfig.handleMode == 1) {
                GeekGamer.instance.getBlueToothService().sendBleData(CommandCodec.RIGHT_HANDLE);
                click_right_handle();
                AppConfig.handleMode = 2;
            }
        });

        // Sets the initial icons from the stored mode. Any value other than 1 or 2, such as 0,
        // leaves the icons as the layout defines them. Neither click handler acts in that case,
        // since each requires the opposite mode.
        switch (AppConfig.handleMode) {
            case 2: {
                click_right_handle();
                break;
            }
            case 1: {
                click_left_handle();
                break;
            }
            default:
                break;
        }
    }
}

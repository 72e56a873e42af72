/*
 * Test screen with buttons that show sample images or send test broadcasts. Most handlers pass a
 * file name to loadTestShot, which decodes that PNG from a fixed directory into the
 * img_accessoriesTag view; the delayed variants wait 500 ms on the main looper first. Other
 * handlers send broadcasts with fixed actions and extras, and refreshGunImg loads two step images.
 * onCreate shows AppConfig.zkmProtocolVersion in hex and binds a switch straight to
 * AppConfig.aiSlidingEnabled.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.global.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import app.gun.TitleBarUtils;

import c3.Logger;

import config.AppConfig;

public class DebugActivity extends AppCompatActivity {

    private final static String TAG = "DebugActivity";

    /**
     * Posts to the main looper, so the load still runs on the UI thread, 500 ms after the click.
     */
    private void delayLoadTestShot(String pictureName) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            loadTestShot(pictureName);
        }, 500);

    }

    /**
     * Returns null when the file is missing or reading fails, and BitmapFactory also returns null
     * for data it cannot decode; try-with-resources closes the stream on every path.
     */
    public static Bitmap getLoacalBitmap(String url) {
        try (FileInputStream fis = new FileInputStream(url)) {
            return BitmapFactory.decodeStream(fis);  ///把流转化为Bitmap图片

        } catch (FileNotFoundException e) {
            Logger.debug(TAG, "getLoacalBitmap: FileNotFoundException, msg-> " + e.getMessage());
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            Logger.debug(TAG, "getLoacalBitmap: IOException, msg-> " + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The Shot1 to Shot4 handlers load at once; the others below use the 500 ms delay.
     */
    public void accessoriesTagShot1(View view) {
        loadTestShot("screenshot-half.png");
    }

    public void accessoriesTagShot2(View view) {
        loadTestShot("screenshot-line1.png");
    }

    public void accessoriesTagShot3(View view) {
        loadTestShot("screenshot-line2.png");
    }

    public void accessoriesTagShot4(View view) {
        loadTestShot("weapon1.png");
    }

    public void accessoriesTagShotQiangkou1(View view) {
        delayLoadTestShot("muzzle1.png");
    }

    public void accessoriesTagShotQiangkou2(View view) {
        delayLoadTestShot("muzzle2.png");
    }

    public void accessoriesTagShotQiangtuo1(View view) {
        delayLoadTestShot("butt1.png");
    }

    public void accessoriesTagShotQiangtuo2(View view) {
        delayLoadTestShot("butt2.png");
    }

    public void accessoriesTagShotSights1(View view) {
        delayLoadTestShot("sight1.png");
    }

    public void accessoriesTagShotSights2(View view) {
        delayLoadTestShot("sight2.png");
    }

    public void accessoriesTagShotWeapon1(View view) {
        delayLoadTestShot("gun1.png");
    }

    public void accessoriesTagShotWeapon2(View view) {
        delayLoadTestShot("gun2.png");
    }

    public void accessoriesTagShotWoba1(View view) {
        delayLoadTestShot("grip1.png");
    }

    public void accessoriesTagShotWoba2(View view) {
        delayLoadTestShot("grip2.png");
    }

    /**
     * Sends the test action with type 88 and a delayMs extra of 10000.
     */
    public void clearShotPic(View view) {
        Intent intent = new Intent();
        intent.setAction("zikway.action.test");
        intent.putExtra("type", 88);
        intent.putExtra("delayMs", 10000);
        sendBroadcast(intent);
    }

    //开启动态广告
    public void enableDynamicAd(View view) {
        Intent intent = new Intent();
        intent.setAction("zikway.action.DynamicAd");
        sendBroadcast(intent);
    }

    //测试识别 躺姿
    public void identifyLie(View view) {
        delayLoadTestShot("pa.png");
    }

    //测试识别 开镜、屏幕显示放大镜
    public void identifySightOn(View view) {
        delayLoadTestShot("sight.png");
    }

    //测试识别 蹲姿
    public void identifySquat(View view) {
        delayLoadTestShot("dun.png");
    }

    /**
     * A null bitmap only logs, leaving the previous image shown; the catch-all makes sure a failed
     * load never ends the activity.
     */
    public void loadTestShot(String pictureName) {
        try {
            ImageView img_load_test_shot = findViewById(R.id.img_accessoriesTag);

            // Only the file name varies; e.g. "pa.png" is read from the same fixed directory as
            // every other test image.
            String tagPicPath = "/data/local/tmp/zikway/" + pictureName;
            Bitmap tagBitmap = getLoacalBitmap(tagPicPath);
            if (tagBitmap != null) {
                img_load_test_shot.setImageBitmap(tagBitmap);
            } else {
                Logger.log(TAG, "Get tagPic bitmap failed !!!");
            }
        } catch (Exception e) {
            Logger.error(TAG, "loadAccessoriesTag exception. msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_debug);

        TitleBarUtils.setupTitleBar(this, "Test", true);

        TextView zkmPartNumber = findViewById(R.id.tv_zkm_protocol_version);
        // toHexString gives lowercase digits without leading zeros, e.g. a version of 258 shows as
        // "0x102".
        zkmPartNumber.setText("0x" + Integer.toHexString(AppConfig.zkmProtocolVersion));
        Switch aiSlidingSwitch = findViewById(R.id.sw_ai_sliding_enable);
        aiSlidingSwitch.setChecked(AppConfig.aiSlidingEnabled);
        // Toggling writes the static flag directly; nothing here saves it.
        aiSlidingSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> AppConfig.aiSlidingEnabled = isChecked);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sends a broadcast with this action and no extras.
     */
    public void openMcuBt(View view) {
        final Intent intent = new Intent();
        intent.setAction("zikway.geekgamer.action.openMcuBt");
        sendBroadcast(intent);
    }

    public void refreshGunImg(View view) {
        try {
            ImageView img_gun1 = findViewById(R.id.img_gun1);
            ImageView img_gun2 = findViewById(R.id.img_gun2);
            // Each image is loaded and checked on its own, so a missing step1 file does not stop
            // step2 from loading.
            String zkmPicPath = "/data/local/tmp/zikway/step1.png";
            Bitmap zkmPicPathBitmap = getLoacalBitmap(zkmPicPath);
            if (zkmPicPathBitmap != null) {
                img_gun1.setImageBitmap(zkmPicPathBitmap);
            } else {
                Logger.log(TAG, "Get gun1 bitmap failed !!!");
            }
            zkmPicPath = "/data/local/tmp/zikway/step2.png";
            zkmPicPathBitmap = getLoacalBitmap(zkmPicPath);
            if (zkmPicPathBitmap != null) {
                img_gun2.setImageBitmap(zkmPicPathBitmap);
            } else {
                Logger.log(TAG, "Get gun2 bitmap failed !!!");
            }
        } catch (Exception e) {
            Logger.log(TAG, "refreshGunImg exception. msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the same action as clearShotPic but with only the given type and no delayMs extra.
     */
    public void sendShotMsg(int type) {
        Intent intent = new Intent();
        intent.setAction("zikway.action.test");
        intent.putExtra("type", type);
        sendBroadcast(intent);
    }
}

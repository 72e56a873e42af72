/*
 * Drives a set of simple configuration panels inside a given root view and writes the chosen
 * panel's preset into a KeyConfig. init must run first: it stores the callback and config,
 * collects nine panel views in a fixed order, and prepares the speed seekbar and the page radio
 * buttons. showPage makes one panel visible, records its index as the mode and loads current
 * config values into the controls. applyConfig later clears the config fields and writes the
 * values for that mode. Panel index and mode number are the same value, so the list order in init
 * must stay matched with the cases in applyConfig.
 */
package app.overlay;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import c3.Logger;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;

import java.util.ArrayList;

import x2.KeyConfig;

public class SimpleCfgManager {
    private final String tag = "SimpleCfgManager";
    private ArrayList<View> cfgViews;
    private View rootView; //控制根View
    private final Context context;
    private KeyEditManager callback;
    private KeyConfig config;

    private RadioGroup pageCtrlGroup;
    private RadioButton pageOpenRadio;
    private RadioButton pageCloseRadio;
    private MySeekbar aiClickSpeedBar;

    /**
     * 连发速度的初始值
     */
    private final int defaultSpeed = 30;

    /**
     * 外部导入的模式
     */
    private int mode = 0;

    public SimpleCfgManager(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;
    }

    /**
     * rootConfig must not be null, because its toString is logged first. The object is kept by
     * reference, so applyConfig changes the caller's own instance.
     */
    public void init(KeyEditManager callback, KeyConfig rootConfig) {
        Logger.log(tag, "init: " + rootConfig.toString());
        this.callback = callback;
        this.config = rootConfig;
        //简单设置
        cfgViews = new ArrayList<>();
        //index 0
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_common));
        //index 1
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_single_click));
        //index 2
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_on_off_car));
        //index 3
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_smart_visual_angle));
        //index 4
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_stop_ai_weapon));
        //index 5
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_smart_click));
        //index 6
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_page_click));
        //index 7
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_eye_visual));
        //index 8
        cfgViews.add(rootView.findViewById(R.id.simple_cfg_mouse_pointer));

        //AI智能连发速度
        aiClickSpeedBar = (MySeekbar) rootView.findViewById(R.id.sb_ai_click_speed);
        aiClickSpeedBar.setEnable(true);
        // The range is 0 to 33, starting at defaultSpeed (30); showPage replaces this with the
        // config's D value when that value is positive.
        aiClickSpeedBar.setRange(0, 33);
        aiClickSpeedBar.setProgress(defaultSpeed);
        //翻页开启与关闭按钮的设置
        pageOpenRadio = rootView.findViewById(R.id.cb_page_open);
        pageCloseRadio = rootView.findViewById(R.id.cb_page_close);
        pageCtrlGroup = rootView.findViewById(R.id.rg_page_ctrl);

    }

    /*
     * 根据当前模式写入配置参数
     * */
    public void applyConfig() {
        // Does nothing before init, since config is only set there.
        if (config == null)
            return;
        // Every field is zeroed first, so each case lists only its non-zero values. For example,
        // mode 3 leaves P, R and D at 0 and sets M to 15 and pageIndex to 1.
        resetArgument();
        // Mode 0, and any index outside 1 to 8, falls to default and leaves every field zeroed.
        switch (mode) {
            case 1:
                config.P = 0x1;
                config.M = 2;
                break;
            case 2:
                config.P = 0x69;
                config.M = 2;
                config.D = 0x600;
                break;
            case 3:
                config.M = 15;
                config.pageIndex = 1;
                break;
            case 4:
                config.M = 21;
                config.pageIndex = 4;
                break;
            case 5:
                config.M = 0x01;
                // Reads the seekbar's current progress, so with a speed of 30 the result is M 1
                // and D 30.
                config.D = aiClickSpeedBar.getProgress();
                break;
            case 6:
                /*
                翻页*/
                config.M = 2;
                //开启或关闭
                if (pageCtrlGroup.getCheckedRadioButtonId() == R.id.cb_page_open) {
                    Logger.log(tag, "Page Open/Close select OPEN.");
                    config.P = 0x09;
                }
                else {
                    Logger.log(tag, "Page Open/Close select CLOSE.");
                    config.P = 0x12;
                }

                break;
            case 7:
                config.pageIndex = 1;
                config.M = 0x11;
                config.D = 10;
                break;
            case 8:
                config.P = 0x02;
                config.M = 3;
                break;
            default:
                break;

        }
    }

    public void showPage(int selectIndex) {
        // Before init the list is null, so the call is ignored.
        if (cfgViews == null || cfgViews.size() <= 0)
            return;
        if (!rootView.isShown()) {
            rootView.setVisibility(View.VISIBLE);
        }
        // An index outside 0 to 8 hides every panel but is still stored as the mode.
        for (int i = 0; i < cfgViews.size(); i++) {
            if (i == selectIndex)
                cfgViews.get(i).setVisibility(View.VISIBLE);
            else
                cfgViews.get(i).setVisibility(View.GONE);
        }
        this.mode = selectIndex;
        // Mirrors case 6 of applyConfig: P equal to 0x12 checks the close radio, and any other
        // value checks open.
        if (selectIndex == 6) {
            if (config.P == 0x12 )
                pageCloseRadio.setChecked(true);
            else
                pageOpenRadio.setChecked(true);
        }
        else if (selectIndex == 5) {
            // A D of 0 or less keeps the seekbar's current value instead of setting it to zero.
            if (config.D > 0)
                aiClickSpeedBar.setProgress(config.D);
        }
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * Clears all five fields that the modes write, so values left by an earlier mode do not carry
     * over.
     */
    private void resetArgument() {
        config.pageIndex = 0;
        config.P = 0;
        config.M = 0;
        config.R = 0;
        config.D = 0;
    }
}

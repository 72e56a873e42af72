package app.overlay;

import android.content.Context;
import android.view.View;

import c3.Logger;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.util.ArrayList;

import x2.KeyConfig;
import config.AppConfig;

/**
 * Quick-settings panel with three sections. init must run before save or showSection, since both
 * use the views and configs it looks up.
 */
public class FastConfigPanel {
    private KeyConfig mouseBtnConfig = null;
    private KeyConfig wasdBtnConfig = null;
    private KeyEditManager keyMappingData;
    private ArrayList<View> sectionViews;
    private MySeekbar aiWeaponRange0Bar;
    private MySeekbar aiWeaponRange1Bar;
    private MySeekbar aiWeaponRange2Bar;
    private MySeekbar sightSensitivityBar;
    private MySeekbar mouseSensitivityBar;
    private MySeekbar wasdRadiusBar;
    private final Context context;
    private View rootView;
    private View mousePointerSensitivityLayout;

    public FastConfigPanel(Context context, View root) {
        this.context = context;
        rootView = root;
    }

    public void hide() {
        View v = this.rootView;
        if (v != null) {
            v.setVisibility(View.GONE);
        }
    }

    public void init(KeyEditManager keyMappingData) {
        this.keyMappingData = keyMappingData;
        sectionViews = new ArrayList<>();
        sectionViews.add(rootView.findViewById(R.id.fast_cfg_ai_weapon));
        sectionViews.add(rootView.findViewById(R.id.fast_cfg_mouse_sensitivity));
        sectionViews.add(rootView.findViewById(R.id.fast_cfg_wasd_radius));
        aiWeaponRange0Bar = (MySeekbar)rootView.findViewById(R.id.msb_ai_weapon_range0);
        aiWeaponRange1Bar = (MySeekbar)rootView.findViewById(R.id.msb_ai_weapon_range1);
        aiWeaponRange2Bar = (MySeekbar)rootView.findViewById(R.id.msb_ai_weapon_range2);
        sightSensitivityBar = (MySeekbar)rootView.findViewById(R.id.msb_sight_sensitivity);
        mouseSensitivityBar = (MySeekbar)rootView.findViewById(R.id.msb_mouse_sensitivity);
        wasdRadiusBar = (MySeekbar)rootView.findViewById(R.id.msb_wasd_radius);
        mousePointerSensitivityLayout = rootView.findViewById(R.id.ll_mouse_pointer_sensitivity);
        aiWeaponRange0Bar.setEnable(true);
        aiWeaponRange0Bar.setRange(0, 100);
        aiWeaponRange1Bar.setEnable(true);
        aiWeaponRange1Bar.setRange(0, 100);
        aiWeaponRange2Bar.setEnable(true);
        aiWeaponRange2Bar.setRange(0, 100);
        KeyConfig ai_weapon = AppConfig.aiWeaponConfig;
        if (ai_weapon != null) {
            aiWeaponRange0Bar.setProgress(ai_weapon.X);
            aiWeaponRange1Bar.setProgress(AppConfig.aiWeaponConfig.Y);
            aiWeaponRange2Bar.setProgress(AppConfig.aiWeaponConfig.R);
        }
        else {
            // Defaults used when no AI weapon config exists yet.
            aiWeaponRange0Bar.setProgress(20);
            aiWeaponRange1Bar.setProgress(30);
            aiWeaponRange2Bar.setProgress(38);
        }
        mouseBtnConfig = keyMappingData.getKey("ic_mouse");
        sightSensitivityBar.setEnable(true);
        sightSensitivityBar.setRange(1, 30);
        mouseSensitivityBar.setEnable(true);
        mouseSensitivityBar.setRange(1, 30);

        if (mouseBtnConfig != null) {
            // low byte: sight sensitivity, high byte: mouse pointer sensitivity
            sightSensitivityBar.setProgress((byte)(mouseBtnConfig.keyData & 0xFF));
            // A zero high byte, as written by save below version 34, reads back as 10.
            int highByte = mouseBtnConfig.keyData >> 8;
            if (highByte == 0)
            {
                highByte = 10;
            }
            mouseSensitivityBar.setProgress(highByte);
        }
        else {
            sightSensitivityBar.setProgress(10);
            mouseSensitivityBar.setProgress(10);
        }

        Logger.log("FastCfgManager", "VariableData.zkmVersion = " + AppConfig.zkmVersion);
        // From version 34 on the mouse pointer byte is stored, so its slider is shown only then.
        if (AppConfig.zkmVersion >= 34) {
            mousePointerSensitivityLayout.setVisibility(View.VISIBLE);
        } else {
            mousePointerSensitivityLayout.setVisibility(View.GONE);
        }

        wasdBtnConfig = keyMappingData.getKey("ic_fangxiangjian");
        wasdRadiusBar.setRange(0, 127);
        wasdRadiusBar.setEnable(true);
        if (wasdBtnConfig != null) {
            Logger.log("FastCfgManager", "init: Wasd btn R " + wasdBtnConfig.R);
            wasdRadiusBar.setProgress(wasdBtnConfig.R);
        } else {
            wasdRadiusBar.setProgress(69);
        }
    }

    public void save() {
        // Version 16 or a nonzero device type stores only the base entry. At version 32 or later
        // the C and Z entries are written too. Other cases leave the AI weapon config untouched.
        if(AppConfig.zkmVersion==16 || AppConfig.deviceType != 0) {
            if (AppConfig.aiWeaponConfig == null) {
                AppConfig.aiWeaponConfig = new KeyConfig();
                // Mode is set only when the entry is created; an existing entry keeps its own.
                AppConfig.aiWeaponConfig.M = 25;
            }
            AppConfig.aiWeaponConfig.X = aiWeaponRange0Bar.getProgress();
            AppConfig.aiWeaponConfig.Y = aiWeaponRange1Bar.getProgress();
            AppConfig.aiWeaponConfig.R = aiWeaponRange2Bar.getProgress();
        }
        else if(AppConfig.zkmVersion >= 32) {
            // parseInt throws if the icon key is missing from the map.
            int kgCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_kongge"));

            if (AppConfig.aiWeaponConfig == null) {
                AppConfig.aiWeaponConfig = new KeyConfig();
                AppConfig.aiWeaponConfig.M = 25;
            }

            AppConfig.aiWeaponConfig.X = aiWeaponRange0Bar.getProgress();
            AppConfig.aiWeaponConfig.Y = aiWeaponRange1Bar.getProgress();
            AppConfig.aiWeaponConfig.R = aiWeaponRange2Bar.getProgress();
            // Fixed high part with the key code in the low bits.
            AppConfig.aiWeaponConfig.keyData = 0x1F00 | kgCode;

            int cCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_c"));
            if (AppConfig.aiWeaponConfigC == null) {
                AppConfig.aiWeaponConfigC = new KeyConfig();
                AppConfig.aiWeaponConfigC.M = 26;
            }

            // Scaled and truncated toward zero: a progress of 38 gives 30 here and 22 for Z (0.59
            // x 38 = 22.42).
            AppConfig.aiWeaponConfigC.X = (int) (0.8f * aiWeaponRange0Bar.getProgress());
            AppConfig.aiWeaponConfigC.Y = (int) (0.8f * aiWeaponRange1Bar.getProgress());
            AppConfig.aiWeaponConfigC.R = (int) (0.8f * aiWeaponRange2Bar.getProgress());
            AppConfig.aiWeaponConfigC.keyData = 0x0D00 | cCode;

            int zCode = Integer.parseInt(JavaParserBLEData.iconKeyCodeMap.get("ic_z"));

            if (AppConfig.aiWeaponConfigZ == null) {
                AppConfig.aiWeaponConfigZ = new KeyConfig();
                AppConfig.aiWeaponConfigZ.M = 27;
            }

            AppConfig.aiWeaponConfigZ.X = (int) (0.59f * aiWeaponRange0Bar.getProgress());
            AppConfig.aiWeaponConfigZ.Y = (int) (0.59f * aiWeaponRange1Bar.getProgress());
            AppConfig.aiWeaponConfigZ.R = (int) (0.59f * aiWeaponRange2Bar.getProgress());
            AppConfig.aiWeaponConfigZ.keyData = 0x1B00 | zCode;
        }


        int sensitivity = 0;
        if(AppConfig.zkmVersion >= 34) {
            // Packs pointer sensitivity into the high byte and sight into the low byte: 12 and 5
            // give 0x0C05.
            sensitivity = mouseSensitivityBar.getProgress() << 8;
        }
        sensitivity |= (sightSensitivityBar.getProgress());
        // With no mouse key the packed value is dropped.
        if (mouseBtnConfig != null) {
            mouseBtnConfig.keyData = sensitivity;
        }

        if (wasdBtnConfig != null) {
            // The mode is overwritten on every save; only the radius (0-127) comes from the
            // slider.
            wasdBtnConfig.M = ConfigJNIParser.MWASD();
            wasdBtnConfig.R = wasdRadiusBar.getProgress();
        }
    }

    /**
     * An out-of-range index hides every section while still showing the panel.
     */
    public void showSection(int index) {
        if (sectionViews != null && sectionViews.size() > 0) {
            if (!rootView.isShown()) {
                rootView.setVisibility(View.VISIBLE);
            }

            for (int i = 0; i < sectionViews.size(); i++) {
                if (i == index) {
                    sectionViews.get(i).setVisibility(View.VISIBLE);
                } else {
                    sectionViews.get(i).setVisibility(View.GONE);
                }
            }
        }
    }
}

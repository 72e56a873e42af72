/*
 * Builds the second activation step: an HTML instruction text and a guide picture, both chosen
 * from global device configuration, the system manufacturer, and the device's country and
 * language. onCreateView binds three views and calls initData once, so the content reflects the
 * configuration at the time the view is created. initData first joins step strings with line
 * breaks, picking resources by device type, device code or model, and manufacturer, then appends a
 * reactivation notice and renders it as HTML. It then chooses either an animation for the GIF view
 * or a still picture for the ImageView. isDoubleChipDevice chooses between the two instruction
 * sets for device type 0.
 */
package com.pelriren.geekgamer.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import c3.Logger;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.GIFView;

import config.AiConfig;
import config.AppConfig;
import x2.DeviceInfo;

public class ActivationStepTwoFragment extends Fragment {

    private static final String TAG = "ActTwoStep";
    private TextView mTv_step_one;
    private GIFView mGif_activator_guild;
    private ImageView iv_activator_step_two;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so container layout params are not applied to the root
        // view.
        View view = inflater.inflate(R.layout.fragment_activatorguildsteptwo, null);
        mTv_step_one = view.findViewById(R.id.tv_step_one);
        mGif_activator_guild = view.findViewById(R.id.gif_activator_guild);
        iv_activator_step_two = view.findViewById(R.id.iv_activator_step_two);
        initData();
        return view;
    }

    private void initData() {
        // Every step after the first is prefixed with <br /> so that Html.fromHtml shows one step
        // per line; plain newlines would be collapsed as HTML whitespace.
        StringBuilder sb = new StringBuilder();
        String manufacturer = Build.MANUFACTURER;
        // Type 0 uses the wz string set, split by isDoubleChipDevice on deviceModel into four
        // double-chip steps or five mapping-mode steps. Any other type uses the generic five-step
        // set, whose first step depends on deviceCode.
        if (AppConfig.deviceType == 0) {
            //如果是双头手柄
            if (isDoubleChipDevice(AppConfig.deviceModel)) {
                sb.append(getString(R.string.activate_wz_step_one));

                // Only one step varies by manufacturer: a matching value swaps in the _hw variant,
                // and every other manufacturer gets the default text.
                if (manufacturer.equals("HUAWEI")) {
                    sb.append("<br />").append(getString(R.string.activate_wz_step_two_hw));
                } else {
                    sb.append("<br />").append(getString(R.string.activate_wz_step_two));
                }
                sb.append("<br />").append(getString(R.string.activate_wz_step_three));
                sb.append("<br />").append(getString(R.string.activate_wz_step_four));

            } else {
                sb.append(getString(R.string.activate_wz_mapping_mode_step_one));
                sb.append("<br />").append(getString(R.string.activate_wz_mapping_mode_step_two));

                if (manufacturer.equals("HUAWEI")) {
                    sb.append("<br />").append(getString(R.string.activate_wz_mapping_mode_step_three_hw));
                } else {
                    sb.append("<br />").append(getString(R.string.activate_wz_mapping_mode_step_three));
                }

                sb.append("<br />").append(getString(R.string.activate_wz_mapping_mode_step_four));
                sb.append("<br />").append(getString(R.string.activate_wz_mapping_mode_step_five));
            }
        } else {
            // TextUtils.equals accepts a null deviceCode without throwing. A null or unlisted code
            // therefore falls through to the default first step.
            if (TextUtils.equals(AppConfig.deviceCode, "CH-AAB")) {
                sb.append(getString(R.string.activate_step_one_aobing));
            }else if (TextUtils.equals(AppConfig.deviceCode, "ZJ-AH")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-TH07")
                    || TextUtils.equals(AppConfig.deviceCode, "CH-GP-TH")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-MYPRO")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-TH05")) {
                sb.append(getString(R.string.activate_step_one_ah));
            } else if (TextUtils.equals(AppConfig.deviceCode, "ZJ-TH15")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-G15")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-SK")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-D02")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-Aob")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-V03")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-S07")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-S07P")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-MEMO")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-SL")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-H17")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AH17")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-H18")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AH18")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-LZC1")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-ALZC1")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-YX")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AYX")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-MINI")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AMINI")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-MINIP")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AMNP")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-JS65")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AJS65")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-MB02")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-AMB02")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-SJ002")
                    || TextUtils.equals(AppConfig.deviceCode, "ZJ-S1")) {
                sb.append(getString(R.string.activate_step_one_th15));
            } else {
                sb.append(getString(R.string.activate_step_one));
            }
            // For non-zero types only the first two lines vary. For example, an unlisted code on a
            // non-matching manufacturer yields activate_step_one, activate_step_two, then steps
            // three to five.
            if (manufacturer.equals("HUAWEI")) {
                sb.append("<br />").append(getString(R.string.activate_step_two_huawei));
            } else {
                sb.append("<br />").append(getString(R.string.activate_step_two));
            }

            sb.append("<br />").append(getString(R.string.activate_step_three));
            sb.append("<br />").append(getString(R.string.activate_step_four));
            sb.append("<br />").append(getString(R.string.activate_step_five));
        }

        // An empty <br /> line puts a blank line between the steps and the reactivation notice in
        // every branch.
        sb.append("<br />");
        sb.append("<br />").append(getString(R.string.reactivation_notice));
        Spanned spanned = Html.fromHtml(sb.toString());
        mTv_step_one.setText(spanned);

        // A zh picture is used only when the country is "CN" and the language is "zh". For
        // example, language zh with any other country gets the en variant.
        String country = DeviceInfo.getCountry();
        String language = DeviceInfo.getLanguage();
        //动图
        Logger.info(TAG, "VariableData.DEVICE_TYPE" + AppConfig.deviceType);
        // Only types 0, 1 and 3 set a picture; any other type leaves both views as the layout
        // defines them.
        switch (AppConfig.deviceType) {
            case 0:
                if (country.equals("CN") && language.equals("zh")) {
                    mGif_activator_guild.setSource(R.mipmap.wangzuo_otg_zh);
                }
                else {
                    mGif_activator_guild.setSource(R.mipmap.wangzuo_otg_en);
                }
                break;
            // Type 1 first sets a default GIF by locale and deviceCode, then the deviceModel
            // checks below may replace it. The last setSource or image call decides what is shown.
            case 1:
                if (country.equals("CN") && language.equals("zh")) {
                    if (!(TextUtils.equals(AppConfig.deviceCode, "CH-AAB"))) {
                        mGif_activator_guild.setSource(R.mipmap.activationkit_cn);
                    } else {
                        mGif_activator_guild.setSource(R.mipmap.aobing_activate_zh);
                    }
                } else {
                    if (!(TextUtils.equals(AppConfig.deviceCode, "CH-AAB"))) {
                        mGif_activator_guild.setSource(R.mipmap.activationkit_en);
                    } else {
                        mGif_activator_guild.setSource(R.mipmap.aobing_activate_en);
                    }
                }
                // Unlike the text branches, these checks call equals on deviceModel itself, so
                // they need a non-null model.
                if (AppConfig.deviceModel.equals("ZJ-AH")) {
                    if (country.equals("CN") && language.equals("zh")) {
                        mGif_activator_guild.setSource(R.mipmap.activation_ah_zh);
                    } else {
                        mGif_activator_guild.setSource(R.mipmap.activation_ah_en);
                    }
                } else if (AppConfig.deviceModel.equals("ZJ-D02") || AppConfig.deviceModel.equals("ZJ-Aob")) {
                    mGif_activator_guild.setSource(R.mipmap.activation_zj_d02);
                }else if (AppConfig.deviceModel.equals("ZJ-V03")) {
                    // Still-picture models call stopAnimation and setMovie(null) on the GIF view
                    // to undo the default chosen above, then put their picture on the ImageView.
                    // The branches below follow the same pattern, most with zh and en variants.
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    iv_activator_step_two.setImageResource(R.mipmap.activation_zj_v03);
                }else if (AppConfig.deviceModel.equals("ZJ-MEMO")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    iv_activator_step_two.setImageResource(R.mipmap.activation_zj_memo);
                }else if (AppConfig.deviceModel.equals("ZJ-SL")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    iv_activator_step_two.setImageResource(R.mipmap.activation_zj_sl);
                }else if (AppConfig.deviceModel.equals("ZJ-H17") || AppConfig.deviceModel.equals("ZJ-AH17")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_h17);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_h17_en);
                    }
                }else if (AppConfig.deviceModel.equals("ZJ-LZC1") || AppConfig.deviceModel.equals("ZJ-ALZC1")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_lzc1);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_lzc1_en);
                    }
                }
                else if (AppConfig.deviceModel.equals("ZJ-YX") || AppConfig.deviceModel.equals("ZJ-AYX")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_yx);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_yx_en);
                    }
                }else if(AppConfig.deviceModel.equals("ZJ-MINI")
                        || AppConfig.deviceModel.equals("ZJ-AMINI")
                        || AppConfig.deviceModel.equals("ZJ-MINIP")
                        || AppConfig.deviceModel.equals("ZJ-AMNP")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_mini);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_mini_en);
                    }
                }else if(AppConfig.deviceModel.equals("ZJ-MB02") || AppConfig.deviceModel.equals("ZJ-AMB02") || AppConfig.deviceModel.equals("ZJ-SJ002")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_mb02);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_mb02_en);
                    }
                }
                else if(AppConfig.deviceModel.equals("ZJ-S1")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_s1);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_s1_en);
                    }
                } else {
                    // Any type-1 model not matched above gets the activation_zj_h17 pictures, the
                    // same ones used by one named pair above.
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_h17);
                    } else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_h17_en);
                    }
                }
                break;
            case 3:
                // The first three models share one handle animation chosen by locale; the next few
                // each have their own GIF pair.
                if (AppConfig.deviceModel.equals("CH-GP-TH")
                        || AppConfig.deviceModel.equals("ZJ-TH07")
                        || AppConfig.deviceModel.equals("ZJ-MYPRO")) {
                    if (country.equals("CN") && language.equals("zh")) {
                        mGif_activator_guild.setSource(R.mipmap.handle_otg_zh);
                    } else {
                        mGif_activator_guild.setSource(R.mipmap.handle_otg_en);
                    }
                } else if (AppConfig.deviceModel.equals("ZJ-TH05")) {
                        if (country.equals("CN") && language.equals("zh")) {
                            mGif_activator_guild.setSource(R.mipmap.th05_zh);
                        }
                        else {
                            mGif_activator_guild.setSource(R.mipmap.th05_en);
                        }
                }else if (AppConfig.deviceModel.equals("ZJ-TH15")) {
                    if (country.equals("CN") && language.equals("zh")) {
                        mGif_activator_guild.setSource(R.mipmap.activation_th15_zh);
                    }
                    else {
                        mGif_activator_guild.setSource(R.mipmap.activation_th15_en);
                    }
                }else if (AppConfig.deviceModel.equals("ZJ-G15") || (AppConfig.deviceModel.equals("ZJ-SK"))) {
                    if (country.equals("CN") && language.equals("zh")) {
                        mGif_activator_guild.setSource(R.mipmap.g15_zh);
                    }
                    else {
                        mGif_activator_guild.setSource(R.mipmap.g15_en);
                    }
                }
                else if (AppConfig.deviceModel.equals("ZJ-S07")) {
                    // These two models set only the ImageView and leave the GIF view untouched,
                    // since type 3 never set a GIF before this point. This model has a single
                    // picture with no en variant.
                    iv_activator_step_two.setImageResource(R.mipmap.activation_zj_s07);
                }
                else if (AppConfig.deviceModel.equals("ZJ-S07P")) {
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_s07p);
                    }
                    else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_s07p_en);
                    }
                }
                else if (AppConfig.deviceModel.equals("ZJ-JS65") || AppConfig.deviceModel.equals("ZJ-AJS65")) {
                    mGif_activator_guild.stopAnimation();
                    mGif_activator_guild.setMovie(null);
                    if (country.equals("CN") && language.equals("zh")) {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_js65);
                    }
                    else {
                        iv_activator_step_two.setImageResource(R.mipmap.activation_zj_js65_en);
                    }
                } else {
                    // Type-3 models not matched above get the generic otg animation, chosen by
                    // locale.
                    if (country.equals("CN") && language.equals("zh")) {
                        mGif_activator_guild.setSource(R.mipmap.otg_zh);
                    } else {
                        mGif_activator_guild.setSource(R.mipmap.otg_en);
                    }
                }
                break;
        }
    }

    /**
     * 判断是否为双头设备
     */
    private boolean isDoubleChipDevice(String code) {
        // A null or empty code is never double-chip. When AiConfig.wzDoubleChipDeviceList is
        // non-null, it replaces doubleChipDevices instead of extending it. The scan uses exact,
        // case-sensitive equals; for example, "X" against {"X", "Y"} returns true at index 0.
        if (code == null || code.equals("")) {
            return false;
        }
        String[] deviceNames = AiConfig.doubleChipDevices;
        if (AiConfig.wzDoubleChipDeviceList != null) {
            deviceNames = AiConfig.wzDoubleChipDeviceList;
        }
        for (int i = 0; i < deviceNames.length; i++) {
            if (code.equals(deviceNames[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断支持映射模式的设备
     */
    private boolean isSupportMappingMode(String code) {
        // Same null and empty guard and exact-match scan as isDoubleChipDevice, but only against
        // AiConfig.mappingModeDevices, with no override list.
        if (code == null || code.equals("")) {
            return false;
        }
        for (int i = 0; i < AiConfig.mappingModeDevices.length; i++) {
            if (code.equals(AiConfig.mappingModeDevices[i])) {
                return true;
            }
        }
        return false;
    }
}

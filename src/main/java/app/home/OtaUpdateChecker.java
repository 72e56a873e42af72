/*
 * Checks whether a newer firmware release exists for the connected device and offers it in a
 * dialog. The constructor builds the non-cancelable dialog and wires its three buttons. run
 * filters out devices that should not be checked and fetches the release list. Its success
 * callback passes the numeric firmware to checkVersion, which posts the dialog to the main thread.
 * Accepting opens the update screen, first asking for location permission where needed. The
 * repeat-prompt button stores a flag that stops that version being offered again.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelriren.geekgamer.Interface.IOtaListStatus;
import com.pelriren.geekgamer.activity.BaseActivity;
import com.pelriren.geekgamer.activity.OTAUpdateActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;

import app.gun.BaseTools;
import app.gun.OtaDownloader;

import config.AppConfig;
import config.SettingsStore;

public class OtaUpdateChecker implements Runnable {
    private BaseActivity activity;
    private AlertDialog dialog;
    private View dialogView;
    private String deviceKey;
    private TextView cancelRepeatPrompt;
    private View negativeButton;
    private final String[] locationPermissions = new String[]{
            "android.permission.ACCESS_COARSE_LOCATION",
            "android.permission.ACCESS_FINE_LOCATION"};

    public OtaUpdateChecker(BaseActivity baseactivity) {
        this.activity = baseactivity;
        this.deviceKey = BaseTools.getOtaChannel(this.activity);
        configureWindow(this.activity);
        this.dialogView = View.inflate(this.activity, R.layout.dialog_ota_enter, null);
        ((TextView) this.dialogView.findViewById(R.id.tv_dialog_title)).setText(R.string.OTA_update);
        this.cancelRepeatPrompt = (TextView) this.dialogView.findViewById(R.id.tv_dialog_cancel_repeat_prompt);
        this.cancelRepeatPrompt.setVisibility(View.VISIBLE);
        this.negativeButton = this.dialogView.findViewById(R.id.tv_dialog_negative);
        this.negativeButton.setBackgroundResource(R.drawable.ota_dialog_button_selector);
        bindListeners();
    }

    private void configureWindow(Activity hostActivity) {
        this.dialog = new AlertDialog.Builder(hostActivity, R.style.MyDialog).create();
        WindowManager.LayoutParams attributes = this.dialog.getWindow().getAttributes();
        attributes.dimAmount = 0.2f;
        this.dialog.getWindow().setAttributes(attributes);
        this.dialog.getWindow().addFlags(2);
        this.dialog.setCancelable(false);
    }

    private void bindListeners() {
        this.dialogView.findViewById(R.id.tv_dialog_positive).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OtaUpdateChecker.this.onPositiveClick(view);
            }
        });
        this.negativeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OtaUpdateChecker.this.onNegativeClick(view);
            }
        });
        this.cancelRepeatPrompt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                OtaUpdateChecker.this.onCancelRepeatClick(view);
            }
        });
    }

    private void onPositiveClick(View view) {
        SettingsStore open = SettingsStore.open("ini", GeekGamer.instance);
        // Below API 23 there are no runtime permissions, so the screen opens directly. Otherwise
        // the stored flag must be set; if it is not, permission is requested with code 1100 and
        // the dialog stays open.
        if (Build.VERSION.SDK_INT < 23 ||
                open.getBoolean("locationPermissionTag", false)) {
            Intent intent = new Intent(this.activity, OTAUpdateActivity.class);
            this.activity.startActivity(intent);
            this.dialog.dismiss();
        } else {
            ((Activity) this.activity).requestPermissions(this.locationPermissions, 1100);
        }
    }

    private void onNegativeClick(View view) {
        this.dialog.dismiss();
    }

    private void onCancelRepeatClick(View view) {
        // The key joins firmware, model and offered version, so a new version or another device
        // shows the prompt again; checkVersion tests the same key.
        SettingsStore.open("ini", this.activity).putBoolean("Version:" + AppConfig.firmwareVersion + ";" + AppConfig.deviceModel + "_cancel_ota:version:" + AppConfig.otaVersionCode, true);
        this.dialog.dismiss();
    }

    private void showDialog() {
        try {
            this.dialog.show();
            // The content view is set after show(), because an AlertDialog installs its own layout
            // when first shown and would replace a view set earlier.
            this.dialog.setContentView(this.dialogView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkVersion(OTAListBean oTAListBean,int i) {
        if (!this.activity.isResume) {
            return;
        }
        try {
            synchronized (BlueToothManagerService.class) {
                // The first entry of the version list is taken as the offered version and stored
                // globally; onCancelRepeatClick builds its key from it.
                AppConfig.otaVersionCode = (Integer) oTAListBean.getVersion_list().get(0);
                // The prompt shows only if this version was not dismissed for good and is newer
                // than the current firmware. For example, current 3919 with offered 3920 shows it,
                // but offered 3919 does not. Showing is posted to the main looper whatever thread
                // the callback runs on.
                if (!SettingsStore.open("ini", this.activity).contains("Version:" + AppConfig.firmwareVersion + ";" + AppConfig.deviceModel + "_cancel_ota:version:" + AppConfig.otaVersionCode) && i < AppConfig.otaVersionCode) {
                    new Handler(Looper.getMainLooper()).post(() -> showDialog());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void run() {
        // An empty firmware string ends the run.
        if (AppConfig.firmwareVersion.equals("")) {
            return;
        }
        // With AppConfig.enabled set, both filters pass. Otherwise skipOta stops the check, and
        // one specific model is checked only at firmware 3919.
        if (AppConfig.enabled || !AppConfig.skipOta) {
            if (AppConfig.enabled || !TextUtils.equals(AppConfig.deviceModel, "CJ007-P13") || TextUtils.equals(AppConfig.firmwareVersion, "3919")) {
                    int i;
                    try {
                        // A firmware string that is not a whole number stops the check.
                        i = Integer.parseInt(AppConfig.firmwareVersion);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    // Example: firmware 3919 gives 3919 % 100 = 19 and continues; 3920 gives 20
                    // and returns when that model is current and the supported list contains the
                    // other model name.
                    if (i % 100 != 19 && AppConfig.supportedModels.contains("ZYL-G5") && TextUtils.equals(AppConfig.deviceModel, "CJ007-P13")) {
                        return;
                    }
                    final int finalI = i;
                    OtaDownloader.fetchOtaList(this.deviceKey, AppConfig.deviceModel, new IOtaListStatus() {
                        public void downloadFailed(Throwable throwable) {

                        }

                        public void downloadSuccess(OTAListBean oTAListBean) {
                            // The broadcast is sent on every successful download, before any
                            // version check.
                            OtaUpdateChecker.this.activity.sendBroadcast(new Intent("zikway.geekgamer.action.OTAListBeandownloadSuccess"));
                            // A current firmware listed as unsupported never gets the prompt.
                            if (oTAListBean.getUnsupported_version_list().contains(finalI)) {
                                return;
                            }
                            OtaUpdateChecker.this.checkVersion(oTAListBean,finalI);
                        }
                    });
            }
        }
    }
}

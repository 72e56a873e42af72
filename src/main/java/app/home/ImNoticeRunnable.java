/*
 * Downloads a notice list for this app from object storage and shows, in a dialog, the first
 * notice that fits the app version, device model and firmware. run does the fetching and matching
 * on the thread that calls it. showNotice picks the text language and posts showDialog to the UI
 * thread.
 */
package app.home;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import c3.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.dialog.NoticeDialog;

import config.AppConfig;
import x2.DeviceInfo;

import oss.OssClient;

public class ImNoticeRunnable implements Runnable {
    private final Activity activity;
    /**
     * Folder of the notice file; the debug package of the app reads its own folder.
     */
    private String imType;

    public ImNoticeRunnable(Activity activity) {
        this.imType = "android_IM";
        this.activity = activity;
        if (TextUtils.equals(this.activity.getPackageName(), "com.pelriren.geekgamer.debug")) {
            this.imType = "android_IM_debug";
        }
    }

    private void showNotice(JSONObject noticeObject) throws JSONException {
        String time = noticeObject.getString("Im_time");
        // The zh text is used only when the country is CN and the language is zh; every other
        // locale gets the en field.
        String message = TextUtils.equals(DeviceInfo.getCountry(), "CN") && TextUtils.equals(DeviceInfo.getLanguage(), "zh") ? noticeObject.getString("zh") : noticeObject.getString("en");
        this.activity.runOnUiThread(() -> showDialog(message, time));
    }

    private void showDialog(String message, String time) {
        new NoticeDialog(this.activity).show(message, time);
    }

    public void run() {
        PackageInfo packageInfo;
        JSONArray jSONArray;
        if (!AppConfig.enabled) {
            return;
        }
        byte[] data = new OssClient(this.activity, "https://oss-cn-shenzhen.aliyuncs.com").getObjectBuff("usbdata", this.imType + "/IM.json");
        // Any failure while reading the data, parsing the JSON or reading the package info ends
        // the run without a notice.
        try {
            Logger.log("AndroidIMRunnable", "run: config-> " + new String(data));
            PackageManager packageManager = this.activity.getPackageManager();
            packageInfo = packageManager.getPackageInfo(this.activity.getPackageName(), 0);
            Logger.log("AndroidIMRunnable", "versionCode-> " + packageInfo.versionCode);
            Logger.log("AndroidIMRunnable", "mode-> " + AppConfig.deviceModel);
            Logger.log("AndroidIMRunnable", "FirmwareVersion-> " + AppConfig.firmwareVersion);
            jSONArray = new JSONObject(new String(data)).getJSONArray("txtlist");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            // Entries are checked in file order, and the first one accepted ends the run, so
            // earlier entries take priority.
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject entry = jSONArray.getJSONObject(i);
                // An entry that fails to parse, such as one missing a field, is skipped and the
                // next entry is tried.
                try {
                    int entryVersionCode = entry.getInt("versionCode");
                    String model = entry.getString("model");
                    String firmware = entry.getString("FirmwareVersion");
                    // 0 matches every app version
                    if (entryVersionCode != packageInfo.versionCode && entryVersionCode != 0) {
                        continue;
                    }
                    // An entry is accepted when it has the same model and firmware, the same model
                    // with empty firmware (any firmware of that model), or an empty model (any
                    // device). An entry with the same model but a different non-empty firmware is
                    // passed over.
                    if (TextUtils.equals(model, AppConfig.deviceModel) && TextUtils.equals(firmware, AppConfig.firmwareVersion)) {
                        showNotice(entry);
                        return;
                    } else if (TextUtils.equals(model, AppConfig.deviceModel) && TextUtils.equals(firmware, "")) {
                        showNotice(entry);
                        return;
                    } else if (TextUtils.equals(model, "")) {
                        showNotice(entry);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

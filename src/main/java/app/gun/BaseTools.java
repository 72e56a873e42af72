package app.gun;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.pelriren.geekgamer.activity.ActivatorGuildActivity;
import com.pelriren.geekgamer.global.R;

import c3.Logger;
import config.AiConfig;
import config.AppConfig;
import model.RangeProfile;
import x2.CommandCodec;
import config.SettingsStore;
import model.DynamicIntensity;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseTools {


    /**
     * @todo : 判断是否安装了指定应用
     * @param context
     * @param packageName
     * @return
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
            if (installedPackages != null) {
                for (int i = 0; i < installedPackages.size(); i++) {
                    PackageInfo pi = installedPackages.get(i);
                    if (packageName.equals(pi.packageName)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * @todo : 判断当前应用是否在白名单中
     * @param curPkgName
     * @return
     */
    public static boolean isInWhiteList(String curPkgName) {
        String[] WHITE_PACKAGE_LIST = AiConfig.whiteList == null ? AiConfig.defaultWhiteList : AiConfig.whiteList;

        boolean boolret = false;
        for (String packageName : WHITE_PACKAGE_LIST) {
            if (curPkgName.equals(packageName)) {
                boolret = true;
                break;
            }
        }
        return boolret;
    }

    public static boolean isTopActivity(Context context, String className) {
        if (context == null || TextUtils.isEmpty(className)) {
            return false;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfoList = manager.getRunningTasks(1);
        if (runningTaskInfoList == null || runningTaskInfoList.size() <= 0) {
            return false;
        }
        ComponentName componentName = runningTaskInfoList.get(0).topActivity;
        Logger.debug("FloatService", "isForeground: pkgName-> " + componentName.getClassName());
        return className.equals(componentName.getClassName());
    }

    /**
    * @todo : 判断是否是鸿蒙系统
    * @return
    */
    public static boolean isHarmonyOs() {
        try {
            Class<?> buildExClass = Class.forName("com.huawei.system.BuildEx");
            Object osBrand = buildExClass.getMethod("getOsBrand").invoke(buildExClass);

            return "harmony".equals(osBrand);
        } catch (ClassNotFoundException e) {
            Logger.debug("BaseTools", "occured ClassNotFoundException");
        }catch (Exception e) {
            Logger.debug("BaseTools", "occur other problem");
        }
        return false;
    }

    /**
     * @todo : 判断是否忽略电池优化
     * @param context
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean isIgnoringBatteryOptimization(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            AppConfig.ignoringBatteryOptimization = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
        }
        return AppConfig.ignoringBatteryOptimization;
    }

    public static boolean isPubgHd(String pkgName) {
        return pkgName.equals("com.tencent.tmgp.pubgmhd") ? true : false;
    }

    public static boolean isInKeyList(String pkgName) {
        String[] keyList =  AiConfig.keyList;
        for (String key1 : keyList) {
            if (key1.equals(pkgName)) {
                return true;
            }
        }

        return false;
    }

    public static boolean isInSpecialList(String pkgName) {
        String[] specialList = AiConfig.specialList;
        if (specialList == null) {
            return false;
        }

        for (String specialStr : specialList) {
            if (pkgName.equals(specialStr)) {
                return true;
            }
        }

        return false;
    }

    /**
     * @todo : 启动激活会员界面
     * @param context
     */
    public static void startActivatorGuild(Context context) {
        Intent intent = new Intent(context, ActivatorGuildActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * @todo : 公钥或公钥编号转化为对应按键名称
     * @param publicValue : 公钥或公钥编号
     * @return
     */
    public static String translateKeyName(Context context, String publicValue) {
        if (context == null || TextUtils.isEmpty(publicValue)) {
            return "";
        }

        publicValue = publicValue.replace("ic_", "");
        publicValue = publicValue.replace("handle_", "");
        switch (publicValue) {
            case "kongge":
                publicValue = context.getString(R.string.space);
                break;
            case "up":
                publicValue = "↑";
                break;
            case "down":
                publicValue = "↓";
                break;
            case "left":
                publicValue = "←";
                break;
            case "right":
                publicValue = "→";
                break;
            case "lsthift":
                publicValue = "lshift";
                break;
            case "mouse_left":
                publicValue = context.getString(R.string.mouse_left);
                break;
            case "mouse_right":
                publicValue = context.getString(R.string.mouse_right);
                break;
            case "mouse_zhong":
                publicValue = context.getString(R.string.mouse_middle);
                break;
            case "mouse_zhongshang":
                publicValue = context.getString(R.string.mouse_side_up);
                break;
            case "mouse_zhongxia":
                publicValue = context.getString(R.string.mouse_side_down);
                break;
            case "clear_back":
                publicValue = context.getString(R.string.delete);
                break;
            case "win_menu":
                publicValue = "Window";
                break;
            case "fenhao":
                publicValue = ";";
                break;
            case "zuohuaxian":
                publicValue = "/";
                break;
            case "youhuaxian":
                publicValue = "\\";
                break;
            case "jianhao":
                publicValue = "-";
                break;
            case "juhao":
                publicValue = ".";
                break;
            case "bolang":
                publicValue = "~";
                break;
            case "zhongkuohao_l":
                publicValue = "[";
                break;
            case "zhongkuohao_r":
                publicValue = "]";
                break;
            case "denghao":
                publicValue = "=";
                break;
            case "one":
                publicValue = "1";
                break;
            case "two":
                publicValue = "2";
                break;
            case "three":
                publicValue = "3";
                break;
            case "four":
                publicValue = "4";
                break;
            case "five":
                publicValue = "5";
                break;
            case "six":
                publicValue = "6";
                break;
            case "seven":
                publicValue = "7";
                break;
            case "eight":
                publicValue = "8";
                break;
            case "nine":
                publicValue = "9";
                break;
            case "f_one":
                publicValue = "F1";
                break;
            case "f_two":
                publicValue = "F2";
                break;
            case "f_three":
                publicValue = "F3";
                break;
            case "f_four":
                publicValue = "F4";
                break;
            case "f_five":
                publicValue = "F5";
                break;
            case "f_six":
                publicValue = "F6";
                break;
            case "f_seven":
                publicValue = "F7";
                break;
            case "f_eight":
                publicValue = "F8";
                break;
            case "f_nine":
                publicValue = "F9";
                break;
            case "f_ten":
                publicValue = "F10";
                break;
            case "f_eleven":
                publicValue = "F11";
                break;
            case "f_twelve":
                publicValue = "F12";
                break;
        }
        return publicValue.toUpperCase();
    }

    public static void openPermissionSettings(Context context, DialogInterface dlif, int c) {
        if (!isIgnoringBatteryOptimization(context)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                Uri uri = Uri.parse("package:" + context.getPackageName());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Android 6.0 以上 自动开启悬浮窗权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !android.provider.Settings.canDrawOverlays(context)) {
            try {
                Intent intent = new Intent();
                intent.setAction(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                Uri uri = Uri.parse("package:" + context.getPackageName());
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 自动开启使用统计权限
        if (!hasUsageAccess(context)) {
            try {
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_USAGE_ACCESS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void cancelSslError(SslErrorHandler handler, DialogInterface dlif, int c) {
        handler.cancel();
    }

    public static void putViewRect(JSONObject jo, String key, TextView view) {
        try {
            if (view != null) {
                jo.put(key, (int) view.getX() + "," + (int) view.getY() + "," + view.getLayoutParams().width + "," + view.getLayoutParams().height);
            } else {
                jo.put(key, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void resetSightValues() {
        Arrays.fill(AppConfig.identifiedSights, -1);
    }

    public static boolean dispatchTouchToView(View targetView, MotionEvent event) {
        if (targetView == null || event == null) {
            return false;
        }

        Rect outRt = new Rect();
        targetView.getHitRect(outRt);
        if (event.getY() < outRt.top - 60 || event.getY() > outRt.bottom + 60) {
            return false;
        }

        float middleY = outRt.top + outRt.height() / 2;
        float xInMyView = event.getX() - outRt.left;
        if (xInMyView < 0) {
            xInMyView = 0;
        } else if (xInMyView > outRt.width()) {
            xInMyView = outRt.width();
        }

        MotionEvent finalEvent = MotionEvent.obtain(event.getDownTime(), event.getEventTime(), event.getAction(), xInMyView, middleY, event.getMetaState());
        return targetView.onTouchEvent(finalEvent);
    }

    public static void sendAIGunSetting(Context context, boolean isAIGunOn, int value, boolean sight) {
        if (context == null) {
            return;
        }

        Logger.debug("BaseTools", "sendAIGunValue: switch-> " + isAIGunOn + ", value-> " + value + ", sight-> " + sight);
        Intent intent = new Intent();
        intent.setAction("zikway.geekgamer.action.AIGun.Setting");
        if (isAIGunOn) {
            intent.putExtra("switch", 1);
        } else {
            intent.putExtra("switch", 0);
        }
        intent.putExtra("value", value);
        intent.putExtra("sight", sight);
        context.sendBroadcast(intent);
    }

    public static void sendAIProcessStatus(Context context, int status) {
        if (context == null) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("status", status);
        intent.setAction("zikway.geekgamer.action.AIProcess.Status");
        context.sendBroadcast(intent);
    }

    public static void showSslErrorDialog(WebView wv, SslErrorHandler sslErrorHandler, SslError error, Activity activity) {
        final SslErrorHandler handler = sslErrorHandler;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("The SSL certificate verification fails. Procedure");

        builder.setNegativeButton(R.string.cancel,
                (dialog, which) -> cancelSslError(handler, dialog, which));
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && keyCode == KeyEvent.KEYCODE_BACK) {
                    handler.cancel();
                    dialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        builder.setOnCancelListener(dialog -> handler.cancel());
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void vibrate2(Context context) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(new long[]{0, 70}, -1); //震动70ms
    }

    /**
     * @todo : 查询区域是否建立
     * @param store
     * @param tag
     * @return
     */
    public static boolean checkAdRectByTag(SettingsStore store, String tag) {
        Logger.debug("BaseTools", "checkAdRectByTag: tag-> " + tag);

        if (store == null) {
            return false;
        }

        String posString = store.get("AIGunPosturePosition");
        if (TextUtils.isEmpty(posString)) {
            Logger.debug("BaseTools", "checkAdRectByTag: No rect string.");
            return false;
        }

        boolean isOk = posString.contains(tag) ? true : false;
        Logger.debug("BaseTools", "checkAdRectByTag: result-> " + isOk);
        return isOk;
    }

    /**
     * @todo : 编译武器配置信息json字符串
     * @param src
     * @param val
     * @return
     */
    public static String buildWeaponScaleJson(String src, int val) {
        String result = null;

        try {
            JSONObject jo = new JSONObject(src);
            jo.put("weaponScale", AppConfig.weaponScale);
            jo.put("peijianScale", AppConfig.peijianScale);
            jo.put("quickSightScale", AppConfig.quickSightScale);

            if (AppConfig.aiWeaponScreenList != null) {
                jo.put("AIWeaponScreenList", AppConfig.aiWeaponScreenList);
            } else {
                jo.put("AIWeaponScreenList", "1728,1800,1920,2160,2204,2220,2280,2298,2316,2340,2376,2400,2244");
            }

            result = jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void showPermissionDialog(Activity activity, Context context, int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.permission_request);

        TextView view = new TextView(activity);
        if (type == 1) {
            view.setText(R.string.float_request_tips);
        } else if (type == 2) {
            view.setText(R.string.usage_request_tips);
        } else {
            view.setText(R.string.float_permission_tips);
        }
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, null);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.sure, (dlif, c) -> openPermissionSettings(context, dlif, c));
        builder.show();
    }

    public static void requestPermission(Activity activity, Context context, int type) {
        byte mode = AppConfig.mode;
        throw null;
    }

    /**
     * @todo : 编辑触控指令
     * @param type
     * @param value
     * @return
     */
    public static byte[] buildTouchCommand(int type, int value) {
        byte[] bytes = CommandCodec.template.clone();
        bytes[3] = type == 0 ? (byte)0 : (byte)1;
        bytes[4] = (byte)value;
        if (AppConfig.adSightEnabled && isInKeyList(AppConfig.curGamePkgName)) {
            bytes[5] = 1;
            bytes[6] = (byte)AppConfig.adSightValue;
        } else {
            bytes[5] = 0;
            bytes[6] = 0;
        }

        DynamicIntensity[] intensities = AppConfig.dynamicIntensities;
        if (intensities == null) {
            intensities = AiGunUtils.getWeaponConfigs(AppConfig.KEY);
        }
        if (intensities != null) {
            // 从第9字节起写入按键编号及按比例缩放后的强度，最多写到第18字节
            int index = 9;
            for (DynamicIntensity intensity : intensities) {
                bytes[index] = (byte) intensity.threshold;
                index++;
                int scaled = intensity.intensity * value / 100;
                if (value != 0 && scaled <= 0) {
                    scaled = 1;
                }
                bytes[index] = (byte) scaled;
                index++;
                if (index >= 19) {
                    break;
                }
            }
        }
        return CommandCodec.pack(bytes);
    }

    /**
     * @todo : 编辑宏点击按键指令
     * @param enable
     * @return
     */
    public static String buildMacroCommand(boolean enable) {
        JSONObject jo;
        String result = null;

        try {
            jo = new JSONObject();
            jo.put("enable", enable ? 1 : 0);
            if (enable) {
                jo.put("y", 0);
                jo.put("x", 0);
                jo.put("width", AppConfig.screenWidth / 2);
                jo.put("height", AppConfig.screenHeight / 2);
            } else {
                jo.put("y", 0);
                jo.put("x", 0);
                jo.put("width", 0);
                jo.put("height", 0);
            }
            result = "macro-" + jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * @todo : 编译滑动命令json信息
     * @param srcStr
     * @param value
     * @return
     */
    public static String buildMiniTouchGesture(String srcStr, String value) {
        String dstStr = null;
        if (srcStr == null) {
            Logger.error("BaseTools", "generateMiniTouchGestureStr: srcStr is null !!!");
            return null;
        }

        try {
            JSONObject dstObj = new JSONObject();
            JSONArray arrayGestures = new JSONArray();
            JSONObject gestureObj;
            JSONObject srcObj = new JSONObject(srcStr);

            String[] rectArry = srcObj.getString("sightRect").split(",");
            int centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
            int centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
            int r = Integer.parseInt(rectArry[2]) / 2;
            gestureObj = new JSONObject();
            gestureObj.put("name", "kaijing");
            gestureObj.put("centerX", AppConfig.screenHeight - centerY);
            gestureObj.put("centerY", centerX);
            gestureObj.put("R", r);
            arrayGestures.put(gestureObj);

            rectArry = srcObj.getString("dunRect").split(",");
            centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
            centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
            r = Integer.parseInt(rectArry[2]) / 2;
            gestureObj = new JSONObject();
            gestureObj.put("name", "dun");
            gestureObj.put("centerX", AppConfig.screenHeight - centerY);
            gestureObj.put("centerY", centerX);
            gestureObj.put("R", r);
            arrayGestures.put(gestureObj);

            rectArry = srcObj.getString("paRect").split(",");
            centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
            centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
            r = Integer.parseInt(rectArry[2]) / 2;
            gestureObj = new JSONObject();
            gestureObj.put("name", "pa");
            gestureObj.put("centerX", AppConfig.screenHeight - centerY);
            gestureObj.put("centerY", centerX);
            gestureObj.put("R", r);
            arrayGestures.put(gestureObj);

            if (srcStr.contains("sightAdRectUp") && srcStr.contains("sightAdRectDown")) {
                rectArry = srcObj.getString("sightAdRectUp").split(",");
                centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
                centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
                r = Integer.parseInt(rectArry[2]) / 2;
                gestureObj = new JSONObject();
                gestureObj.put("name", "sightAdRectUp");
                gestureObj.put("centerX", AppConfig.screenHeight - centerY);
                gestureObj.put("centerY", centerX);
                gestureObj.put("R", r);
                arrayGestures.put(gestureObj);

                rectArry = srcObj.getString("sightAdRectDown").split(",");
                centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
                centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
                r = Integer.parseInt(rectArry[2]) / 2;
                gestureObj = new JSONObject();
                gestureObj.put("name", "sightAdRectDown");
                gestureObj.put("centerX", AppConfig.screenHeight - centerY);
                gestureObj.put("centerY", centerX);
                gestureObj.put("R", r);
                arrayGestures.put(gestureObj);
            }

            if (srcStr.contains("sightAdRectTag")) {
                rectArry = srcObj.getString("sightAdRectTag").split(",");
                centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
                centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
                r = Integer.parseInt(rectArry[2]) / 2;
                gestureObj = new JSONObject();
                gestureObj.put("name", "sightAdRectTag");
                gestureObj.put("centerX", AppConfig.screenHeight - centerY);
                gestureObj.put("centerY", centerX);
                gestureObj.put("R", r);
                arrayGestures.put(gestureObj);
            }

            if (srcStr.contains("rightProbeRect")) {
                rectArry = srcObj.getString("rightProbeRect").split(",");
                centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
                centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
                r = Integer.parseInt(rectArry[2]) / 2;
                gestureObj = new JSONObject();
                gestureObj.put("name", "rightProbeRect");
                gestureObj.put("centerX", AppConfig.screenHeight - centerY);
                gestureObj.put("centerY", centerX);
                gestureObj.put("R", r);
                arrayGestures.put(gestureObj);
            }

            if (srcStr.contains("leftProbeRect")) {
                rectArry = srcObj.getString("leftProbeRect").split(",");
                centerX = Integer.parseInt(rectArry[0]) + Integer.parseInt(rectArry[2]) / 2;
                centerY = Integer.parseInt(rectArry[1]) + Integer.parseInt(rectArry[3]) / 2;
                r = Integer.parseInt(rectArry[2]) / 2;
                gestureObj = new JSONObject();
                gestureObj.put("name", "leftProbeRect");
                gestureObj.put("centerX", AppConfig.screenHeight - centerY);
                gestureObj.put("centerY", centerX);
                gestureObj.put("R", r);
                arrayGestures.put(gestureObj);
            }

            dstObj.put("gestures", arrayGestures);

            if (!TextUtils.isEmpty(value)) {
                rectArry = value.split(",");
                JSONObject aiTouchAreaObj = new JSONObject();
                aiTouchAreaObj.put("x", Integer.parseInt(rectArry[0]));
                aiTouchAreaObj.put("y", Integer.parseInt(rectArry[1]));
                aiTouchAreaObj.put("width", Integer.parseInt(rectArry[2]));
                aiTouchAreaObj.put("height", Integer.parseInt(rectArry[3]));
                dstObj.put("aiTouchArea", aiTouchAreaObj);
            }
            dstStr = "g " + dstObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error("BaseTools", "generateMiniTouchGestureStr: JSONException, msg-> " + e.getMessage());
        }
        return dstStr;
    }

    /**
     * @todo : 编译滑动设置信息json字符串
     * @param type : 广告天窗
     * @return
     */
    public static String buildSightSlidingAdCommand(SettingsStore store, boolean type) {
        String dstStr = null;

        if (!AppConfig.slidingAdEnabled) {
            type = false;
        }

        try {
            String rect = store.get("AIGunPosturePosition");
            if (TextUtils.isEmpty(rect)) {
                return null;
            }
            JSONObject dstObj = new JSONObject();

            JSONObject srcObj = new JSONObject(rect);
            JSONObject rectUp = new JSONObject();
            JSONObject rectDown = new JSONObject();

            dstObj.put("enable", type ? 1 : 0);
            if (type) {
                rect = srcObj.getString("sightAdRectUp");
                if (TextUtils.isEmpty(rect)) {
                    return null;
                }
                
                String[] rects =  rect.split(",");
                rectUp.put("x", Integer.parseInt(rects[0]));
                rectUp.put("y", Integer.parseInt(rects[1]));
                rectUp.put("width", Integer.parseInt(rects[2]));
                rectUp.put("height", Integer.parseInt(rects[3]));
                dstObj.put("sightAdRectUp", rectUp);

                rect = srcObj.getString("sightAdRectDown");
                if (TextUtils.isEmpty(rect)) {
                    return null;
                }
                rects =  rect.split(",");
                rectDown.put("x", Integer.parseInt(rects[0]));
                rectDown.put("y", Integer.parseInt(rects[1]));
                rectDown.put("width", Integer.parseInt(rects[2]));
                rectDown.put("height", Integer.parseInt(rects[3]));
                dstObj.put("sightAdRectDown", rectDown);
            }
            dstStr = "z " + dstObj.toString();
        } catch (JSONException e) {
            Logger.debug("BaseTools", "generateMiniTouchSightSlidingAdCmd: JSONException, msg-> " + e.getMessage());
            e.printStackTrace();
        }
        Logger.debug("BaseTools", "generateMiniTouchSightSlidingAdCmd: dstStr-> " + dstStr);
        return dstStr;
    }

    /**
     * @todo : 编译建立圆形区域
     */
    public static String buildShadowButtonsCommand() {
        String dstStr = null;
        try {
            JSONObject objRectBtn = new JSONObject();
            objRectBtn.put("name", "rectArea");
            objRectBtn.put("type", 0);
            JSONObject rect = new JSONObject();
            rect.put("x", 100);
            rect.put("y", 100);
            rect.put("width", 200);
            rect.put("height", 200);
            JSONObject action = new JSONObject();
            action.put("x", 500);
            action.put("y", 200);
            action.put("radius", 200);
            objRectBtn.put("shadow", rect);
            objRectBtn.put("action", action);

            JSONObject objCircleBtn = new JSONObject();
            objCircleBtn.put("name", "circleArea");
            objCircleBtn.put("type", 1);
            rect = new JSONObject();
            rect.put("x", 200);
            rect.put("y", 500);
            rect.put("radius", 100);
            action = new JSONObject();
            action.put("x", 800);
            action.put("y", 500);
            action.put("radius", 100);
            objCircleBtn.put("shadow", rect);
            objCircleBtn.put("action", action);

            JSONArray arrayButtons = new JSONArray();
            arrayButtons.put(objRectBtn);
            arrayButtons.put(objCircleBtn);


            dstStr = "y " + arrayButtons.toString();
        } catch (JSONException e) {
            Logger.error("BaseTools", "generateShadowBtnStr: JSONException, msg-> " + e.getMessage());
            e.printStackTrace();
        }

        return dstStr;
    }

    /**
     * @todo : 获取当前准星配置档次
     * @return
     */
    public static int getCurrentSightValue() {
        if (AppConfig.curGunIndex >= 0) {
            return AppConfig.identifiedSights[AppConfig.curGunIndex];
        }
        return -1;
    }

    /**
     * @todo :获取压枪参数
     * @param context
     * @param value
     * @return
     */
    public static String getRecoilString(Context context, int value) {
        if (value == 1) {
            return context.getString(R.string.yaqiang_middle);
        } else if (value == 2) {
            return context.getString(R.string.yaqiang_down);
        }

        return context.getString(R.string.yaqiang_up);
    }

    public static String getPlatformVersion() {
        return getSystemProperty("hw_sc.build.platform.version", "");
    }

    public static String getOtaChannel(Context ctx) {
        return TextUtils.equals(ctx.getPackageName(), "com.pelriren.geekgamer.debug") ? "test-ota" : "release-ota";
    }

    /**
     * @todo : 获取手机厂商compatible_list匹配项
     * @param device_manufactory
     * @param compatible_list
     * @return
     * @throws JSONException
     */
    public static JSONObject findDeviceConfig(String device_manufactory, JSONArray compatible_list) throws JSONException {
        int size = compatible_list.length();
        JSONObject default_config = null;
        JSONObject target_config = null;

        device_manufactory = device_manufactory.toLowerCase();
        for (int i = 0; i < size; i++) {
            if (device_manufactory.equals(compatible_list.getJSONObject(i).getString("devicef_manufactory"))) {
                target_config = compatible_list.getJSONObject(i);
                break;
            } else if (compatible_list.getJSONObject(i).getString("devicef_manufactory").equals("default")) {
                default_config = compatible_list.getJSONObject(i);
            }
        }

        return target_config != null ? target_config : default_config;
    }

    private static String getSystemProperty(String key, String defaultValue) {
        try {
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            String value = (String) method.invoke(spClz, key);
            if (TextUtils.isEmpty(value)) {
                value = defaultValue;
            }
            return value;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public static int parseScale(String sightStr) {
        int sights = -1;

        if (sightStr == null || "".equals(sightStr)) {
            return sights;
        }

        if (sightStr.contains("2倍镜") || sightStr.contains("2倍") ||
                sightStr.contains("2")) {
            sights = 2;
        } else if (sightStr.contains("3倍镜") || sightStr.contains("3倍") ||
                sightStr.contains("3")) {
            sights = 3;
        } else if (sightStr.contains("4倍镜") || sightStr.contains("4倍") ||
                sightStr.contains("4")) {
            sights = 4;
        } else if (sightStr.contains("6倍镜") || sightStr.contains("6倍") ||
                sightStr.contains("6")) {
            sights = 6;
        } else if (sightStr.contains("8倍镜") || sightStr.contains("8倍") ||
                sightStr.contains("8")) {
            sights = 8;
        } else if (sightStr.contains("红点") || sightStr.contains("红") ||
                sightStr.contains("点")) {
            sights = 0;
        } else if (sightStr.contains("全息") || sightStr.contains("全") ||
                sightStr.contains("息")) {
            sights = 1;
        }

        return sights;
    }

    public static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    public static boolean hasUsageAccess(Context context) {
        AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        return (mode == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * @todo : 识别0倍镜
     * @param beginport
     * @return
     */
    public static int recognizeSights0(TessBaseAPI beginport) {
        int sights = -1;

        if (beginport == null) {
            return -1;
        }

        File sights0ImagePath = new File("/data/local/tmp/zikway/sights0.png");
        if (sights0ImagePath.exists()) {
            // 0倍镜处理
            beginport.setImage(sights0ImagePath);
            String sightStr = beginport.getUTF8Text();
            Logger.debug("BaseTools", "sights0-> " + sightStr);
            if (sightStr != null) {
                sightStr = sightStr.replaceAll(" ", "");
                sights = BaseTools.parseScale(sightStr);
            } else {
                sights = -1;
            }
            Logger.debug("BaseTools", "identifySights0ByTess0: sightStr-> " + sightStr + ", sights = " + sights);

            if (sights > -1) {
                return sights;
            }
        }

        sights0ImagePath = new File("/data/local/tmp/zikway/sights0-1.png");
        if (sights0ImagePath.exists()) {
            // 0倍镜处理
            beginport.setImage(sights0ImagePath);
            String sightStr = beginport.getUTF8Text();
            if (sightStr != null) {
                sightStr = sightStr.replaceAll(" ", "");
                sights = BaseTools.parseScale(sightStr);
            }
            Logger.debug("BaseTools", "identifySights0ByTess0: sightStr-> " + sightStr + ", sights = " + sights);
       }
        return sights;
    }

    /**
     * @todo : 识别0倍镜
     * @param beginport1
     * @return
     */
    public static int recognizeSights2(TessBaseAPI beginport1) {
        int sights;

        if (beginport1 == null) {
            return -1;
        }

        File sights0ImagePath = new File("/data/local/tmp/zikway/sights2.png");
        if (sights0ImagePath.exists()) {
            beginport1.setImage(sights0ImagePath);
            String sightStr = beginport1.getUTF8Text();
            Logger.debug("BaseTools", "sights0-> " + sightStr);
            if (sightStr != null) {
                sightStr = sightStr.replaceAll(" ", "");
                sights = BaseTools.parseScale(sightStr);
            } else {
                sights = -1;
            }
            Logger.debug("BaseTools", "identifySights0ByTess1: sightStr-> " + sightStr + ", sights = " + sights);
            if (sights > -1) {
                return sights;
            }
        }

        return -1;
    }

    /**
     * @todo : 识别1倍镜
     * @param beginport
     * @return
     */
    public static int recognizeSights1(TessBaseAPI beginport) {
        int sights = -1;

        if (beginport == null) {
            return -1;
        }

        File sights0ImagePath = new File("/data/local/tmp/zikway/sights1.png");
        if (sights0ImagePath.exists()) {
            // 1倍镜处理
            beginport.setImage(sights0ImagePath);
            String sightStr = beginport.getUTF8Text();
            Logger.debug("BaseTools", "sights1-> " + sightStr);
            if (sightStr != null) {
                sightStr = sightStr.replaceAll(" ", "");
                sights = BaseTools.parseScale(sightStr);
            } else {
                sights = -1;
            }
            Logger.debug("BaseTools", "identifySights1ByTess0: sightStr-> " + sightStr + ", sights = " + sights);

            if (sights > -1) {
                return sights;
            }
        }

        sights0ImagePath = new File("/data/local/tmp/zikway/sights1-1.png");
        if (sights0ImagePath.exists()) {
            // 1倍镜处理
            beginport.setImage(sights0ImagePath);
            String sightStr = beginport.getUTF8Text();
            if (sightStr != null) {
                sightStr = sightStr.replaceAll(" ", "");
                sights = BaseTools.parseScale(sightStr);
            }
            Logger.debug("BaseTools", "identifySights1ByTess0: sightStr-> " + sightStr + ", sights = " + sights);
        }

        return sights;
    }


    /**
     * @todo : 识别1倍镜
     * @param beginport1
     * @return
     */
    public static int recognizeSights3(TessBaseAPI beginport1) {
        int sights;

        if (beginport1 == null) {
            return -1;
        }

        File sights0ImagePath = new File("/data/local/tmp/zikway/sights3.png");
        if (sights0ImagePath.exists()) {
            beginport1.setImage(sights0ImagePath);
            String sightStr = beginport1.getUTF8Text();
            Logger.debug("BaseTools", "sights1-> " + sightStr);
            if (sightStr != null) {
                sightStr = sightStr.replaceAll(" ", "");
                sights = BaseTools.parseScale(sightStr);
            } else {
                sights = -1;
            }
            Logger.debug("BaseTools", "identifySights1ByTess1: sightStr-> " + sightStr + ", sights = " + sights);
            if (sights > -1) {
                return sights;
            }
        }

        return -1;
    }

    public static boolean isInAltList(String pkgName) {
        String[] WHITE_PACKAGE_LIST = AiConfig.altList == null ? AiConfig.defaultAltList : AiConfig.altList;

        boolean boolret = false;
        for (String packageName : WHITE_PACKAGE_LIST) {
            if (pkgName.equals(packageName)) {
                boolret = true;
                break;
            }
        }
        return boolret;
    }

    /**
     * @todo : 判断当前游戏是否支持AIGun功能
     * @param curPkgName
     * @return
     */
    public static boolean isAIGunEnabled(String curPkgName) {
        Logger.debug("BaseTools", "isAIGunEnabledByGamePkg: pkg-> " + curPkgName);

        if (curPkgName.contains("pubgmhd") ||
                curPkgName.contains("pubg.krmobile") ||
                curPkgName.equals("com.tencent.ig") ||
                curPkgName.equals("com.vng.pubgmobile")) {
            return true;
        }

        String[] packages = AiConfig.aiGunSupportGamePkgList;
        if (packages == null || packages.length <= 0) {
            return false;
        }

        for (String packageName : packages) {
            if (packageName.equals(curPkgName)) {
                return true;
            }
        }

        return false;
    }

    /** The controller model may run the AI recoil helper (the online device list). */
    public static boolean isAIGunSupportedModel(String modelName) {
        String[] models = AiConfig.aiGunDeviceSupportList;
        if (models == null || modelName == null) {
            return false;
        }
        for (String model : models) {
            if (!model.isEmpty() && modelName.startsWith(model)) {
                return true;
            }
        }
        return false;
    }

    /** The weapon fires single shots (it is in the recoil table and not continuous). */
    public static boolean isSingleShotWeapon(String weapon) {
        if (AppConfig.weaponList == null || weapon == null) {
            return false;
        }
        for (RangeProfile profile : AppConfig.weaponList) {
            if (weapon.equals(profile.getName())) {
                return !profile.isContinuous();
            }
        }
        return false;
    }

    /** A tap on an ad banner: the overlay service downloads the ad's game. */
    public static void handleAdClick(Activity activity, Context context, int index) {
        context.sendBroadcast(new Intent("zikway.adgame.download").putExtra("index", index).setPackage(context.getPackageName()));
    }

    /** Explains the wireless-debugging link the AI helper needs and offers the activation guide. */
    public static void showAdbConnectDialog(Activity activity, Context context, int type) {
        new AlertDialog.Builder(activity)
                .setMessage(R.string.adb_connect_tips)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.sure, (dialog, which) -> startActivatorGuild(context))
                .show();
    }
}

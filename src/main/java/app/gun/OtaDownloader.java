package app.gun;

import com.google.gson.Gson;
import com.pelriren.geekgamer.Interface.IOtaListStatus;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import oss.OssClient;

/**
 * Fetches a controller model's firmware version lists from the object store (bucket
 * "ota-public", {@code <channel>/<model>/release_ota_update_android.json} and the trial list
 * beside it) on a worker thread, and reports them to the caller on that thread.
 */
public class OtaDownloader {
    public static final String BUCKET = "ota-public";
    public static final String ENDPOINT = "https://oss-cn-shenzhen.aliyuncs.com";

    /** The release list fetched last. */
    public static volatile OTAListBean otaList;
    /** The firmware transfer in progress and its listener; dropped when the link goes down. */
    public static Object session;
    public static Object callback;

    private OtaDownloader() {
    }

    /** The release list; it becomes otaList. */
    public static void fetchOtaList(String channel, String model, IOtaListStatus status) {
        fetch(channel + "/" + model + "/release_ota_update_android.json", true, status);
    }

    /** The trial (beta) list. */
    public static void requestOtaList(String channel, String model, IOtaListStatus status) {
        fetch(channel + "/" + model + "/trial_version_ota_update_android.json", false, status);
    }

    private static void fetch(String key, boolean release, IOtaListStatus status) {
        new Thread(() -> {
            byte[] data = new OssClient(GeekGamer.instance, ENDPOINT).getObjectBuff(BUCKET, key);
            if (data == null) {
                status.downloadFailed(new IOException("no version list at " + key));
                return;
            }
            OTAListBean bean;
            try {
                bean = new Gson().fromJson(new String(data, StandardCharsets.UTF_8), OTAListBean.class);
            } catch (RuntimeException e) {
                status.downloadFailed(e);
                return;
            }
            if (bean == null) {
                status.downloadFailed(new IOException("empty version list at " + key));
                return;
            }
            if (release) {
                otaList = bean;
            }
            status.downloadSuccess(bean);
        }, "ota-list").start();
    }
}

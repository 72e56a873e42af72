package host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import config.SettingsStore;
import stub.AiProcess;
import stub.BleController;
import stub.FileServer;

/**
 * The stand-ins a run needs, on this machine: the file server with the online config and the
 * notification bar, the AI process and the controller (over Bluetooth unless another link is
 * given); the program's address settings point at them.
 */
public class Stage implements AutoCloseable {
    public final FileServer server;
    public final AiProcess ai;
    public final stub.Controller controller;
    /** The firmware image the object store offers as version 3921. */
    public final byte[] firmware;

    public Stage() throws Exception {
        this("ZJ-H17");
    }

    /** The stage with a Bluetooth controller of this model. */
    public Stage(String model) throws Exception {
        this(model, () -> new BleController(AppHost.app(), "11:22:33:44:55:66", model, "3920"));
    }

    /** The stage with the controller of this model that the link makes. */
    public Stage(String model, java.util.concurrent.Callable<stub.Controller> link) throws Exception {
        File root = Files.createTempDirectory("stage").toFile();
        server = new FileServer(root);
        server.put("config.json", ("{\"startup_prompt\":[{\"devicef_manufactory\":\"default\","
                + "\"prompt_title_en\":\"Battery settings\",\"prompt_content_en\":\"Let the app run in the background.\","
                + "\"prompt_title_cn\":\"设置提示\",\"prompt_content_cn\":\"允许后台运行\"}],"
                + "\"AIWeaponScreenList\":\"ZJ-H17\",\"tessCfg\":{\"version\":\"1\",\"url_data0\":\"" + server.address()
                + "/tess/eng.traineddata\",\"url_data1\":\"" + server.address() + "/tess/num.traineddata\"},"
                + "\"aigunCfg\":{\"version\":\"3\",\"cfgUrl\":\"" + server.address() + "/aigun_cfg.json\"},"
                + "\"AIGunDeviceSupportList\":\"ZJ-H17\",\"deviceStatisticList\":\"ZJ-H17\","
                + "\"WZDoubleChipDeviceList\":\"\",\"AIClickDeviceList\":\"ZJ-H17\","
                + "\"AIGunSupportGamePkgList\":\"com.tencent.tmgp.pubgmhd\"}").getBytes(StandardCharsets.UTF_8));
        server.put("notification.json", ("{\"other\":{\"show\":true,\"title\":\"通知\",\"content\":\"新固件\","
                + "\"url\":\"" + server.address() + "/notice.html\",\"title_en\":\"Notice\",\"content_en\":\"New firmware\","
                + "\"url_en\":\"" + server.address() + "/notice.html\"}}").getBytes(StandardCharsets.UTF_8));
        server.put("notice.html", "<html><body>New firmware</body></html>".getBytes(StandardCharsets.UTF_8));
        server.put("ota-public/release-ota/" + model + "/release_ota_update_android.json", ("{\"version_list\":[3921],"
                + "\"unsupported_version_list\":[3900],\"ota_list\":[{\"version\":3921,\"mcu_bin\":\"\",\"OTA_A\":\""
                + model + "_3921.bin\",\"journal_cn\":\"修复\",\"journal_en\":\"Fixes\",\"area_version_control\":\"\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        firmware = new byte[1000];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        server.put("ota-public/release-ota/" + model + "/" + model + "_3921.bin", firmware);
        server.put("usbdata/android_official_config_v2/VersionControl/US/en/gamelist.json", ("{\"games_config\":[{"
                + "\"packagename\":\"com.tencent.tmgp.sgame\",\"ZJ-H17\":\"1\",\"config_id:1,name\":\"Official1\","
                + "\"config_id:1,introduction\":\"One key\"}]}").getBytes(StandardCharsets.UTF_8));
        server.put("usbdata/android_official_config_v2/config/com.tencent.tmgp.sgame_1.json", ("{\"keyarray\":[{"
                + "\"keyname\":\"ic_k\",\"M\":0,\"P\":0,\"R\":0,\"D\":0,\"X\":300,\"Y\":200,\"pageindex\":0,"
                + "\"keydata\":0,\"define\":[]}]}").getBytes(StandardCharsets.UTF_8));
        server.put("aigun_cfg.json", ("{\"weapons\":[{\"id\":1,\"name\":\"M416\",\"showName\":\"M416 rifle\",\"shot\":0,"
                + "\"switchable\":true,\"continuous\":true,\"intensity\":40,\"sightsOnIntensity\":50,\"sightsOnIntensity30%\":45,"
                + "\"tips\":\"\",\"sight\":[0,1],\"butt\":false,\"grip\":false,\"muzzle\":false,\"dynamicIntensity\":[]}],"
                + "\"gesture\":[{\"id\":0,\"name\":\"stand\",\"factor\":1.0},{\"id\":1,\"name\":\"squat\",\"factor\":0.5}],"
                + "\"sensitivities\":[],\"sights\":[],\"butts\":[],\"grips\":[],\"muzzles\":[]}").getBytes(StandardCharsets.UTF_8));
        ai = new AiProcess();
        controller = link.call();
        SettingsStore settings = SettingsStore.getInstance("ini", AppHost.app());
        settings.putString("ConfigAddress", server.address() + "/config.json");
        settings.putString("NotificationAddress", server.address() + "/notification.json");
        settings.putString("OssEndpoint", server.address());
        settings.putString("AIProcessHost", "127.0.0.1");
        settings.putInt("AIProcessPort", ai.port());
    }

    /**
     * The program running with the controller linked, in this game turned to landscape, its
     * floating menu shown.
     */
    public void inGame(String game) throws Exception {
        AppHost.startServices();
        check(AppHost.runUntil(() -> config.AppConfig.bleConnected || config.AppConfig.usbConnected, 20000), "no link");
        config.AppConfig.curGamePkgName = game;
        AppHost.turnToLandscape();
        check(AppHost.runUntil(() -> AppHost.overlayView(com.pelriren.geekgamer.global.R.id.iv_float_menu) != null, 10000), "no menu");
    }

    /**
     * From the menu into key editing of a game with no config yet, one key added and bound to the
     * controller's J.
     */
    public void editWithNewKey(String game) throws Exception {
        inGame(game);
        // the config write that landscape starts clears the keyboard when the game has no config
        String none = AppHost.app().getString(com.pelriren.geekgamer.global.R.string.config_does_not_exist);
        check(AppHost.runUntil(() -> AppHost.overlayShows(none), 10000), "no empty-config notice");
        AppHost.overlayView(com.pelriren.geekgamer.global.R.id.iv_float_menu).performClick();
        AppHost.overlayView(com.pelriren.geekgamer.global.R.id.rl_change_config).performClick();
        check(AppHost.runUntil(() -> AppHost.overlayView(com.pelriren.geekgamer.global.R.id.rv_ad_key) != null, 10000), "no edit bar");
        AppHost.overlayView(com.pelriren.geekgamer.global.R.id.rv_ad_key).performClick();
        android.widget.TextView y = (android.widget.TextView) AppHost.overlayView(com.pelriren.geekgamer.global.R.id.tv_y);
        check(AppHost.runUntil(() -> y.getText().length() > 0, 10000), "no key added");
    }

    /**
     * The program with the controller linked and its firmware list fetched: the update screen
     * opened and "update now" pressed.
     */
    public android.app.Activity startUpdate() throws Exception {
        AppHost.grantPermissions();
        com.pelriren.geekgamer.application.GeekGamer.counter = 1;
        org.robolectric.Robolectric.buildActivity(com.pelriren.geekgamer.activity.HomeActivity.class).setup();
        AppHost.startServices();
        check(AppHost.runUntil(() -> config.AppConfig.bleConnected && app.gun.OtaDownloader.otaList != null, 20000), "no list");
        android.app.Activity ota = org.robolectric.Robolectric.buildActivity(
                com.pelriren.geekgamer.activity.OTAUpdateActivity.class).setup().get();
        ota.findViewById(com.pelriren.geekgamer.global.R.id.bt_now_update).performClick();
        return ota;
    }

    /** The controller's J pressed while a placed key waits for it. */
    public void bindJ() throws Exception {
        controller.sendKey(1, 13, true);
        controller.sendKey(1, 13, false);
        check(AppHost.runUntil(() -> AppHost.keyPlaced("ic_j"), 10000), "key not bound");
    }

    private static void check(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }

    @Override
    public void close() throws Exception {
        server.close();
        ai.close();
    }
}

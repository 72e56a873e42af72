package x2;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import config.AppConfig;
import oss.OssClient;

/**
 * Fetches the official configs from the object store (bucket "usbdata", prefix
 * android_official_config_v2) into the same paths under the app's storage, where
 * OfficialConfigManager reads them: the game list of the phone's region and language (US/en when
 * it has none), then each listed game's configs and macro configs.
 */
public final class ServerConfigSync {
    public static final String BUCKET = "usbdata";
    public static final String ROOT = "android_official_config_v2";

    private ServerConfigSync() {
    }

    public static void download(Context context) throws IOException, JSONException {
        OssClient oss = new OssClient(context, "https://oss-cn-shenzhen.aliyuncs.com");
        String local = StorageUtils.getStorageRoot(context) + "/" + ROOT;
        String list = "VersionControl/" + DeviceInfo.getCountry() + "/" + DeviceInfo.getLanguage() + "/gamelist.json";
        byte[] data = oss.getObjectBuff(BUCKET, ROOT + "/" + list);
        if (data == null) {
            list = "VersionControl/US/en/gamelist.json";
            data = oss.getObjectBuff(BUCKET, ROOT + "/" + list);
        }
        if (data == null) {
            throw new IOException("no game list");
        }
        save(new File(local, list), data);
        JSONArray games = new JSONObject(new String(data, "UTF-8")).getJSONArray("games_config");
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            String pkg = game.getString("packagename");
            for (java.util.Iterator<String> it = game.keys(); it.hasNext(); ) {
                String key = it.next();
                String folder = key.startsWith("config_id:") ? "config" : key.startsWith("define_id:") ? "define_config" : null;
                if (folder == null || !key.endsWith(",name")) {
                    continue;
                }
                String id = key.substring(key.indexOf(':') + 1, key.indexOf(','));
                String name = folder + "/" + pkg + "_" + id + AppConfig.fileSuffix + ".json";
                byte[] config = oss.getObjectBuff(BUCKET, ROOT + "/" + name);
                if (config != null) {
                    save(new File(local, name), config);
                }
            }
        }
    }

    private static void save(File file, byte[] data) throws IOException {
        File dir = file.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IOException("can't create " + dir);
        }
        Files.write(file.toPath(), data);
    }
}

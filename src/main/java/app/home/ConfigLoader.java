package app.home;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelriren.geekgamer.Interface.IAdapter;

import java.util.Vector;

import adapter.ConfigListAdapter;
import app.common.GameConfig;
import app.config.LocalConfigManager;
import app.config.OfficialConfigManager;
import app.configapi.ConfigApplier;
import app.configapi.ConfigCallback;
import config.AppConfig;
import x2.DeviceInfo;

/**
 * Loads the current game's configs of one tab (1 official, 2 the user's own) for the config
 * list, and applies, deletes or writes the one the user picks. run() does the loading.
 */
public class ConfigLoader implements Runnable {
    public static final int OFFICIAL = 1;
    public static final int MINE = 2;

    private final Context context;
    private final IAdapter view;
    /** The tab loaded: OFFICIAL or MINE. */
    public volatile int state = OFFICIAL;
    private Vector<GameConfig> configs = new Vector<>();
    private ConfigListAdapter adapter;

    public ConfigLoader(Context context, IAdapter view) {
        this.context = context;
        this.view = view;
    }

    /** The tab run() loads. */
    public void setPosition(int position) {
        this.state = position;
    }

    @Override
    public void run() {
        Vector<GameConfig> list;
        if (state == MINE) {
            list = new LocalConfigManager().listConfigs(context, true);
        } else {
            list = new Vector<>();
            for (GameConfig config : OfficialConfigManager.loadGameList(context, DeviceInfo.getCountry(),
                    DeviceInfo.getLanguage(), true)) {
                if (TextUtils.equals(config.packageName, AppConfig.curGamePkgName)) {
                    list.add(config);
                }
            }
        }
        configs = list;
        adapter = new ConfigListAdapter(context, list, state == MINE);
        adapter.setUsing(indexOfCurrent(list));
        view.setListViewAdapter(adapter);
        view.LoadDataFinish();
    }

    /** Makes the config at the position the one in use; the config list then writes it. */
    public void applyConfig(int position) {
        if (position < 0 || position >= configs.size()) {
            return;
        }
        AppConfig.currentConfig = configs.get(position);
        if (adapter != null) {
            adapter.setUsing(position);
            view.notifyDataSetChanged(adapter);
        }
        context.sendBroadcast(new Intent("zikway.geekgamer.action.ActiveConfig"));
    }

    /** Deletes the user's own config at the position. */
    public void removeConfig(int position) {
        if (position < 0 || position >= configs.size()) {
            return;
        }
        GameConfig config = configs.remove(position);
        new LocalConfigManager().deleteConfig(config, context);
        if (isCurrent(config)) {
            AppConfig.currentConfig = null;
        }
        if (adapter != null) {
            adapter.setUsing(indexOfCurrent(configs));
            view.notifyDataSetChanged(adapter);
        }
    }

    /** The last position of the config in use in the list, or -1. */
    private static int indexOfCurrent(Vector<GameConfig> list) {
        int using = -1;
        for (int i = 0; i < list.size(); i++) {
            if (isCurrent(list.get(i))) {
                using = i;
            }
        }
        return using;
    }

    private static boolean isCurrent(GameConfig config) {
        GameConfig current = AppConfig.currentConfig;
        return current != null && current.configId == config.configId
                && TextUtils.equals(current.packageName, config.packageName);
    }

    /** Writes the config in use to the controller. */
    public void writeConfig(ConfigCallback callback) {
        GameConfig config = AppConfig.currentConfig;
        if (config == null) {
            return;
        }
        ConfigApplier applier = config.configId > 0x3FFFFFFF ? new LocalConfigManager() : new OfficialConfigManager();
        applier.writeConfig(config, context, callback, 0);
    }
}

/*
 * Resets saved per-config state for every known game config. The official game list for the
 * device's region and language is merged with the local configs, and for each one the model-name
 * entry is removed from the "ini" store and its config-id flag is set to false.
 */
package app.config;

import android.content.Context;

import java.util.Vector;

import config.AppConfig;
import x2.DeviceInfo;
import app.common.GameConfig;
import config.SettingsStore;

public class ConfigLoader
{
    public static void loadConfigs(Context context)
    {
        SettingsStore store = SettingsStore.open("ini", context);
        Vector<GameConfig> cfglist = OfficialConfigManager.loadGameList(context,
                DeviceInfo.getCountry(), DeviceInfo.getLanguage(), true);
        LocalConfigManager localcm=new LocalConfigManager();
        cfglist.addAll(localcm.listLocalConfigs(context));
        String modelname = AppConfig.useAlternateModel?
                AppConfig.alternateModelName: AppConfig.modelName;
        for(GameConfig gc : cfglist)
        {
            store.remove(gc.packageName + "_ModelName:"+ modelname);
            store.putBoolean(gc.packageName + "_configid:" + gc.configId, false);
        }
    }
}

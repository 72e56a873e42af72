/*
 * Manages user-side configs stored as files under my_configs/<package>/<country>/<language>/, each
 * named "<name> <configId> <configVersion>". writeConfig builds that path and hands it to the
 * native parser. deleteConfig removes the file and scrubs the matching entries from the "ini"
 * settings store. The two listing methods rebuild GameConfig objects by parsing file names and
 * reading each config's data from that store. Paths are derived from DeviceInfo country and
 * language at call time, so listLocalConfigs only finds files written under the current locale.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Vector;
import java.util.zip.CRC32;

import app.configapi.ConfigApplier;
import app.configapi.ConfigCallback;
import config.AppConfig;
import x2.DeviceInfo;
import app.common.GameConfig;
import config.SettingsStore;
import x2.StorageUtils;

public class LocalConfigManager implements ConfigApplier
{
    /**
     * Builds the same path that deleteConfig and listLocalConfigs compute, so the file is
     * addressed by name, id and the current AppConfig.configVersion. The native readConfig
     * receives that path with the callback and validflag unchanged.
     */
    @Override
    public void writeConfig(final GameConfig cfg, final Context context, final ConfigCallback callback, int validflag){

        String storageroot=StorageUtils.getStorageRoot(context)+"/my_configs";
        String gamepackagepath=storageroot+"/"+cfg.packageName;
        String macAddress=DeviceInfo.getCountry();
        gamepackagepath=gamepackagepath+"/"+macAddress;
        String lang = DeviceInfo.getLanguage();
        gamepackagepath=gamepackagepath+"/"+lang;
        // Example: name "Race", configId 12, configVersion 3 gives
        // ".../my_configs/<package>/<country>/<language>/Race 12 3".
        String configfilepath=gamepackagepath+"/"+cfg.name
                +" "+cfg.configId+" "+ AppConfig.configVersion;
        Log.d("LocalCfgMng", "writeConfig: configfilepath-> " + configfilepath);
        ConfigJNIParser.readConfig(cfg,configfilepath,callback,validflag);
}
    /**
     * Deletes the file for the current country and language. It then removes the config's
     * model-name and config-id entries, drops its id from the package's "_userconfig" list,
     * removes its "_marcoid" entry, and clears AppConfig.lastWrittenCrc if that value matches this
     * config.
     */
    @Override
    public void deleteConfig(GameConfig gc,Context context) {
        File configfile;
        String storageroot=StorageUtils.getStorageRoot(context)+"/my_configs";
        String gamepackagepath=storageroot+"/"+ gc.packageName;
        String macAddress=DeviceInfo.getCountry();
        gamepackagepath=gamepackagepath+"/"+macAddress;
        String lang = DeviceInfo.getLanguage();
        gamepackagepath=gamepackagepath+"/"+lang;
        String configfilepath=gamepackagepath+"/"+ gc.name+" "+ gc.configId+" "+ AppConfig.configVersion;
        configfile=new File(configfilepath);
        // The result of delete is not checked, so the settings cleanup below runs whether or not a
        // file existed.
        configfile.delete();
        SettingsStore userini = SettingsStore.open("ini",context);
        String str=gc.packageName+"_userconfig";
        String configName = AppConfig.useAlternateModel? AppConfig.alternateModelName: AppConfig.modelName;
        userini.remove(gc.packageName + "_ModelName:"+ configName);
        userini.remove(gc.packageName+"_configid:"+gc.configId);
        // The id list is stored as Vector.toString text. Trace: "[3, 5, 7]" with configId 5
        // becomes "3, 5, 7" and splits into "3", " 5" and " 7". After trimming, " 5" matches and
        // is dropped, and the survivors are written back untrimmed as "[3,  7]". An empty stored
        // string splits into one empty entry, which is kept and written back as "[]".
        String cfgids=userini.getValue(str);
        cfgids=cfgids.replace('[',' ');
        cfgids=cfgids.replace(']',' ');
        cfgids=cfgids.trim();
        String[] cfgidarray=cfgids.split(",");
        Vector<String> strarray=new Vector<>();
        for(String sid:cfgidarray){
            if(!TextUtils.equals(""+ gc.configId,sid.trim())){
                strarray.add(sid);
            }
        }
        userini.putString(str, strarray.toString());
        userini.remove("configid:"+ gc.configId+"_marcoid");
        // The checksum covers the same "<name> <configId> <configVersion>" text as the file name.
        // The value is cast to int, so only its low 32 bits are compared, and a match resets the
        // marker to 0.
        CRC32 mcrc=new CRC32();
        try {
            String str1= gc.name+" "+ gc.configId+" "+AppConfig.configVersion;
            mcrc.update(str1.getBytes("utf-8"));
            int icfgcr=(int)mcrc.getValue();
            if(AppConfig.lastWrittenCrc==icfgcr){
                AppConfig.lastWrittenCrc=0;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    // Walks my_configs/<package>/<region>/<language>/<config file>
    public Vector<GameConfig> listConfigs(Context context, boolean matchpackage){
        // With matchpackage set, only AppConfig.curGamePkgName is scanned. Every region and language
        // folder is read, and unlike listLocalConfigs there is no configVersion check.
        String storageroot=StorageUtils.getStorageRoot(context)+"/my_configs";
        File handle=new File(storageroot);

        Vector<GameConfig> retlist = new Vector<>();
        if(!handle.exists()||!handle.isDirectory()){
            return retlist;
        }
        File[] packagefiles=handle.listFiles();
        // listFiles returns null when a path cannot be listed, and each nesting level below skips
        // such entries the same way.
        if(packagefiles==null) return retlist;
        for(int i=0;i<packagefiles.length;i++){
            File pakfile=packagefiles[i];
            if(matchpackage) {
                if(!TextUtils.equals(pakfile.getName(), AppConfig.curGamePkgName)) {
                    continue;
                }
            }
            String pkname=pakfile.getName();
            String configfilepath=storageroot+"/"+pkname;
            File macfile=new File(configfilepath);
            File[] macfiles=macfile.listFiles();
            if(macfiles==null) continue;
            for(int j=0;j<macfiles.length;j++){
                File pmacfile=macfiles[j];
                String macname=pmacfile.getName();
                String configfilepath1=configfilepath+"/"+macname;
                File langfiles=new File(configfilepath1);
                File[] lgfiles=langfiles.listFiles();
                if(lgfiles==null) continue;
                for(int k=0;k<lgfiles.length;k++){
                    File pcfgfile=lgfiles[k];
                    String langfilename=pcfgfile.getName();
                    String configfilepath2=configfilepath1+"/"+langfilename;
                    File cfgfiles=new File(configfilepath2);
                    File[] configfiles=cfgfiles.listFiles();
                    if(configfiles==null) continue;
                    for(int m=0;m<configfiles.length;m++){
                        File configfile=configfiles[m];

                        String cfgname=configfile.getName();
                        // A file name without a second, numeric space-separated field is
                        // skipped.
                        String[] cfgparams=cfgname.split(" ");
                        if(cfgparams.length<2) continue;
                        GameConfig gc = new GameConfig();
                        gc.packageName = pkname;
                        // Only the first field becomes the name and the version field is ignored,
                        // so "Race 12 2" is listed even when configVersion is 3.
                        gc.name = cfgparams[0];
                        try {
                            gc.configId = Integer.parseInt(cfgparams[1]);
                        } catch (NumberFormatException e) {
                            continue;
                        }
                        // Data is read under "<package>_configid:<id>", the same key that
                        // deleteConfig removes.
                        SettingsStore mstore = SettingsStore.open("ini", context);
                        gc.configData =mstore.getString(gc.packageName + "_configid:" + gc.configId);
                        retlist.add(gc);

                    }
                }
            }

        }
        return retlist;
    }

    /**
     * Lists only the current game's configs for the device's current country and language. A file
     * is kept only if its name has a numeric id and the current configVersion.
     */
    public Vector<GameConfig> listLocalConfigs(Context context) {
        String gamepackage = AppConfig.curGamePkgName;
        String localpath=StorageUtils.getStorageRoot(context)+"/my_configs/"+gamepackage+"/"+
                DeviceInfo.getCountry()+"/"+DeviceInfo.getLanguage();
        File handle=new File(localpath);
        Vector<GameConfig> retlist = new Vector<>();
        if(!handle.exists()||!handle.isDirectory()){
            return retlist;
        }
        File[] localfiles=handle.listFiles();
        if(localfiles.length>0) {
            for (File pfile : localfiles) {
                String name = pfile.getName();
                String[] lnames = name.split(" ");
                // A name with fewer than three space-separated fields causes the file to be
                // deleted from disk, not just skipped.
                if (lnames.length < 3) {
                    pfile.setExecutable(true);
                    pfile.delete();
                    continue;
                }
                int lver;
                int configId;
                // A name containing spaces breaks this parse. "My Cfg 12 3" puts "Cfg" in the id
                // field, so parseInt fails and the file is skipped but left on disk.
                try {
                    lver = Integer.parseInt(lnames[2]);
                    configId = Integer.parseInt(lnames[1]);
                } catch (NumberFormatException e) {
                    continue;
                }
                // Files from other versions stay on disk but are not listed, e.g. "Race 12 2" when
                // configVersion is 3.
                if (lver != AppConfig.configVersion) {
                    continue;
                }
                GameConfig gc = new GameConfig();
                gc.packageName = gamepackage;
                gc.name = lnames[0];
                gc.configId = configId;
                SettingsStore mstore = SettingsStore.open("ini", context);
                gc.configData =mstore.getString(gc.packageName + "_configid:" + gc.configId);
                retlist.add(gc);
            }
        }
        return retlist;
    }
}

/*
 * Loads the official game config list and the define entries from the android_official_config_v2
 * folder under the storage root, and passes official config JSON files to the native parser. Both
 * loaders read VersionControl/<region>/<language>/gamelist.json and fall back to US/en when the
 * requested locale has no file. They then drop every entry whose
 * "<package>_<configId><fileSuffix>.json" file is absent from the config or define_config folder,
 * respectively. loadGameList is static and is called by ConfigLoader; writeConfig and deleteConfig
 * implement ConfigApplier.
 */
package app.config;

import android.content.Context;
import android.text.TextUtils;

import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.configapi.ConfigApplier;
import app.configapi.ConfigCallback;
import config.AppConfig;
import x2.ConfigFile;
import app.common.GameConfig;
import app.common.GameConfigParser;
import x2.StorageUtils;

public class OfficialConfigManager implements ConfigApplier{
    /**
     * Misses are collected first and removed afterwards, so the list is not changed while it is
     * being indexed. Example: package "com.x" with id 4 stays only if config/ holds "com.x_4" +
     * fileSuffix + ".json".
     */
    private static void removeMissingConfigs(Context context, Vector<GameConfig> cfgList){
        String officialcfgRoot=StorageUtils.getStorageRoot(context)+"/android_official_config_v2/config";
        Vector<GameConfig> removelist = new Vector<>();
        for(int i=0; i<cfgList.size(); i++){
            GameConfig cfg = cfgList.get(i);
            File fc = new File(officialcfgRoot,cfg.packageName+"_"+cfg.configId+ AppConfig.fileSuffix+".json");
            if(!fc.exists()){
                removelist.add(cfg);
            }
        }
        cfgList.removeAll(removelist);
        removelist.clear();
        System.gc();
    }

    /**
     * Runs the same check as removeMissingConfigs, but against define_config, for entries built by
     * loadDefineConfigs.
     */
    private void removeMissingDefines(Context context, Vector<GameConfig> cfgList){
        String officialcfgRoot=StorageUtils.getStorageRoot(context)+"/android_official_config_v2/define_config";
        Vector<GameConfig> removelist = new Vector<>();
        for(int i=0; i<cfgList.size(); i++){
            GameConfig cfg = cfgList.get(i);
            File fc = new File(officialcfgRoot,cfg.packageName+"_"+cfg.configId+ AppConfig.fileSuffix+".json");
            if(!fc.exists()){
                removelist.add(cfg);
            }
        }
        cfgList.removeAll(removelist);
        removelist.clear();
        System.gc();
    }

    public static Vector<GameConfig> loadGameList(Context context, String region, String language, boolean removeduplicate){
        InputStream input = null;
        // The locale fallback stops after one step. The US/en call has isus true, so a missing
        // US/en list returns an empty vector instead of recursing again.
        boolean isus = TextUtils.equals(language, "en") && TextUtils.equals(region, "US");
        String vercontrolRoot=StorageUtils.getStorageRoot(context)+"/android_official_config_v2/VersionControl/"
                + region +"/"+ language;
        File gamelistfile;
        gamelistfile=new File(vercontrolRoot,"gamelist.json");
        // The key "default_<configVersion>" and the current model name (the alternate one when
        // useAlternateModel is set) are passed to GameConfigParser.parse, which builds the entries
        // from the JSON.
        String zdefkey="default_"+AppConfig.configVersion;
        Vector<GameConfig> retlist=new Vector<>();
        if(!gamelistfile.exists()){
            if(!isus)
                return loadGameList(context,"US","en",removeduplicate);
            else
                return retlist;
        }
        ConfigFile mcfgfile=new ConfigFile(gamelistfile);
        input=mcfgfile.openStream();
        // If the stream cannot be opened, an empty list is returned without reading.
        if(input==null){
            if(input!=null){
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return retlist;
        }
        try {
            byte[] buffer=mcfgfile.readBytes(input);
            JSONObject jobj = null;
            jobj = new JSONObject(new String(buffer));
            retlist.addAll(GameConfigParser.parse(context, jobj,
                    (AppConfig.useAlternateModel?
                            AppConfig.alternateModelName: AppConfig.modelName),zdefkey));
            // Entries are pruned for missing files first; when removeduplicate is set,
            // GameConfigParser.filter then processes the pruned list.
            removeMissingConfigs(context, retlist);
            if(removeduplicate) {
                GameConfigParser.filter(retlist);
            }
        } catch (JSONException | IOException e) {
            e.printStackTrace();
        }finally {
            try {
                input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mcfgfile.release();
        return retlist;
    }

    /**
     * Reads this config's JSON from the config folder, the same file that removeMissingConfigs
     * requires to exist.
     */
    @Override
    public void writeConfig(final GameConfig cfg, final Context context, final ConfigCallback callback, int validflag){
        String defaultpath=StorageUtils.getStorageRoot(context)+"/android_official_config_v2";
        String marcopadcfgfldr=defaultpath+"/config";
        ConfigJNIParser.readConfig(cfg,marcopadcfgfldr+"/"+cfg.packageName+"_"+cfg.configId
                + AppConfig.fileSuffix +".json",callback,validflag);
    }

    @Override
    public void deleteConfig(GameConfig gc,Context context) {
    }

    /**
     * Builds GameConfig entries for the current game from the "define_ids" field of the game list.
     * Each entry's name and introduction come from per-id keys.
     */
    public Vector<GameConfig> loadDefineConfigs(Context context,String region,String language){
        InputStream input = null;
        boolean isus = TextUtils.equals(language, "en") && TextUtils.equals(region, "US");
        String vercontrolRoot=StorageUtils.getStorageRoot(context)+"/android_official_config_v2/VersionControl/"
                + region +"/"+ language;
        File gamelistfile;
        gamelistfile=new File(vercontrolRoot,"gamelist.json");
        Vector<GameConfig> retlist=new Vector<>();
        if(!gamelistfile.exists()){
            if(!isus)
                return loadDefineConfigs(context,"US","en");
            else
                return retlist;
        }
        ConfigFile mcfgfile=new ConfigFile(gamelistfile);
        input=mcfgfile.openStream();
        try {
            byte[] buffer=mcfgfile.readBytes(input);
            JSONObject jobj = null;
            jobj = new JSONObject(new String(buffer));
            JSONArray arr = jobj.getJSONArray("games_config");
            for(int i=0; i<arr.length();i++){
                JSONObject jo = arr.getJSONObject(i);
                String pkgname = jo.getString("packagename");
                // Matching is a substring test against curGamePkgName followed by a dot. With
                // "com.a.game" current, both "com.a.game" and "com.a" match.
                if((AppConfig.curGamePkgName+".").contains(pkgname)) {
                    try {
                        String ids = jo.getString("define_ids");
                        // Example: define_ids "3_7" gives ids 3 and 7, with names read from
                        // "define_id:3,name" and "define_id:7,name".
                        String[] idlist = ids.split("_");
                        for (int j = 0; j < idlist.length; j++) {
                            GameConfig cfg= new GameConfig();
                            cfg.packageName=pkgname;
                            cfg.configId=Integer.parseInt(idlist[j]);
                            cfg.name=jo.getString("define_id:"+idlist[j]+",name");
                            cfg.introduction=(jo.getString("define_id:"+idlist[j]+",introduction"));
                            retlist.add(cfg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }
            }
            removeMissingDefines(context, retlist);
        } catch(Exception e){
            e.printStackTrace();
        } finally {
            try {
                if(input!=null)
                    input.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        mcfgfile.release();
        return retlist;
    }
}

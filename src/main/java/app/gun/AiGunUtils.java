package app.gun;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;

import app.overlay.AiGunOverlay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import c3.Logger;

import config.AppConfig;

import model.AdRange;
import model.AdSightRecord;
import model.AttachSlot;
import model.DynamicIntensity;
import model.FactorEntry;
import model.RangeProfile;

public class AiGunUtils {
   private static Context context = null;
   private static volatile AiGunUtils instance = null;
   private final static AttachSlot[] attachSlots = { new AttachSlot(), new AttachSlot() };
   private ArrayList<FactorEntry>  gestureFactors = null;
   private ArrayList<FactorEntry>  sensitivityFactors = null;
   private ArrayList<FactorEntry>  sightsFactors = null;
   private ArrayList<FactorEntry>  buttFactors = null;
   private ArrayList<FactorEntry>  gripFactors = null;
   private ArrayList<FactorEntry>  muzzleFactors = null;
   private static AiGunOverlay callback = null;

   private ArrayList<AdSightRecord>  adSightRecords = null;
   private AiGunUtils() {
      AppConfig.weaponList = null;

      this.sensitivityFactors = null;
      this.sightsFactors = null;
      this.buttFactors = null;
      this.gripFactors = null;
      this.muzzleFactors = null;
   }

   public static DynamicIntensity[] getWeaponConfigs(String weapon) {
      if (weapon == null) return null;

      if (AppConfig.weaponList == null) {
         Logger.error("AIGunUtils", "getWeaponInfo: mWeaponList is null !!!");
         return null;
      }

      for (RangeProfile one : AppConfig.weaponList) {
         if (one.getName().equals(weapon)) {
            return one.getDynamicIntensities();
         }
      }
      return null;
   }

   /**
    * @denote 根据id匹配一个调整因子, 匹配不到时为1
    *
    * @param arr  被匹配集
    * @param id   用于匹配得id
    */
   private float getFactorById(ArrayList<FactorEntry> arr, int id) {
      float factor = 1.0f;
      for (FactorEntry one : arr) {
         if (id == one.getId()) {
            factor = one.getFactor();
            break;
         }
      }
      return factor;
   }

   /**
    * @denote 根据名称匹配一个调整因子, 匹配不到时为1
    *
    * @param arr  被匹配集
    * @param name 用于匹配得key
    */
   private float getFactorByName(ArrayList<FactorEntry> arr, String name) {
      float factor = 1.0f;
      for (FactorEntry one : arr) {
         if (name.equals(one.getName())) {
            factor = one.getFactor();
            break;
         }
      }
      return factor;
   }

   /**
    * @denote 根据当前配件情况,生成配件调整因子
    */
   private float getPeijianFactor() {
      float factor = 1.0f;
      if (AppConfig.curGunIndex < 0 || AppConfig.curGunIndex > 1) {
         return factor;
      }

      AttachSlot peijian = attachSlots[AppConfig.curGunIndex];
      if (peijian.getMuzzle() >= 0) {
         factor *= getFactorById(this.muzzleFactors, peijian.getMuzzle()); //枪口
      }

      if (peijian.getGrip() >= 0) {
         factor *= getFactorById(this.gripFactors, peijian.getGrip());   //握把
      }

      if (peijian.getButt() >= 0) {
         factor *= getFactorById(this.buttFactors, peijian.getButt());   //枪托
      }

      Logger.debug("AIGunUtils", "getIdentifyPeijianFactor: factor = " + factor);
      return factor;
   }

   public static AiGunUtils getInstance(Context ctx) {
      if (instance == null) {
         synchronized (AiGunUtils.class) {
            if (instance == null) {
               instance = new AiGunUtils();
            }
         }
      }
      AiGunUtils.context = ctx;
      return instance;
   }

   /**
    * @denote
    *    1. 设定浮窗的更新回调接口
    */
   public static void setCallback(AiGunOverlay instance) {
      AiGunUtils.callback = instance;
   }

   /** Game mode 1 is the AI click mode. */
   public static boolean isAiClickMode(int gameMode) {
      return gameMode == 1;
   }

   /**
    * @denote 解析武器, 姿势, 灵敏度, 倍镜和配件的配置
    *
    * @throws JSONException
    */
   public void parseConfig(String cfgStr) throws JSONException {
      if (cfgStr == null) {
         Logger.error("AIGunUtils", "cfgParse: cfgStr is null !!!");
         return;
      }

      Boolean padExist    = false;
      JSONObject jsonObj  = new JSONObject(cfgStr);

      Logger.debug("AIGunUtils", "loadAIGunCfgFromLocalFile: JSON parse OK.");
      if (cfgStr.contains("pad_intensity")) {
         padExist = true;
      }

      AppConfig.weaponList = new ArrayList<>();
      JSONArray jsonWeapons = jsonObj.getJSONArray("weapons");

      int weaponsLen = jsonWeapons.length();
      Logger.debug("AIGunUtils", "cfgParse: weapon length " + jsonWeapons.length());
      for (int i = 0; i < weaponsLen; i++) {
         RangeProfile gameWeapon = new RangeProfile();
         JSONObject jsonWeapon       = jsonWeapons.getJSONObject(i);
         gameWeapon.setId(jsonWeapon.getInt("id"));                       //武器id
         gameWeapon.setName(jsonWeapon.getString("name"));                //武器key
         gameWeapon.setShowName(jsonWeapon.getString("showName"));        //武器名字
         gameWeapon.setShot(jsonWeapon.getInt("shot"));
         gameWeapon.setSwitchable(jsonWeapon.getBoolean("switchable"));
         gameWeapon.setContinuous(jsonWeapon.getBoolean("continuous"));
         gameWeapon.setIntensity(jsonWeapon.getInt("intensity"));
         gameWeapon.setSightsOnIntensity(jsonWeapon.getInt("sightsOnIntensity"));
         gameWeapon.setSightsOnIntensity30(jsonWeapon.getInt("sightsOnIntensity30%"));
         // 没有pad强度时, 沿用普通强度
         if (padExist) {
            gameWeapon.setPadIntensity(jsonWeapon.getInt("pad_intensity"));
            gameWeapon.setPadSightsOnIntensity(jsonWeapon.getInt("pad_sightsOnIntensity"));
            gameWeapon.setPadSightsOnIntensity30(jsonWeapon.getInt("pad_sightsOnIntensity30%"));
         } else {
            gameWeapon.setPadIntensity(jsonWeapon.getInt("intensity"));
            gameWeapon.setPadSightsOnIntensity(jsonWeapon.getInt("sightsOnIntensity"));
            gameWeapon.setPadSightsOnIntensity30(jsonWeapon.getInt("sightsOnIntensity30%"));
         }

         gameWeapon.setTips(jsonWeapon.getString("tips"));         // 提示

         //生效的镜
         JSONArray jsonSightsAllowArr = jsonWeapon.getJSONArray("sight");
         int[] tmpSightAllowArr = new int[jsonSightsAllowArr.length()];
         for (int k = 0; k < jsonSightsAllowArr.length(); k++) {
            tmpSightAllowArr[k] = jsonSightsAllowArr.getInt(k);
         }
         gameWeapon.setSights(tmpSightAllowArr);

         gameWeapon.setButt(jsonWeapon.getBoolean("butt"));       // 枪托
         gameWeapon.setGrip(jsonWeapon.getBoolean("grip"));       // 枪把
         gameWeapon.setMuzzle(jsonWeapon.getBoolean("muzzle"));   // 枪口

         if (gameWeapon.hasButt()) {
            JSONArray jsonButts       = jsonWeapon.getJSONArray("butts");
            int[] tmpButtArr          = new int[jsonButts.length()];
            for (int p = 0; p < jsonButts.length(); p++) {
               tmpButtArr[p] = jsonButts.getInt(p);
            }
            gameWeapon.setButts(tmpButtArr);                              //枪托
         }

         if (gameWeapon.hasGrip()) {
            JSONArray jsonGrips       = jsonWeapon.getJSONArray("grips");
            int[] tmpGripArr          = new int[jsonGrips.length()];
            for (int p = 0; p < jsonGrips.length(); p++) {
               tmpGripArr[p] = jsonGrips.getInt(p);
            }
            gameWeapon.setGrips(tmpGripArr);                              //枪把
         }

         if (gameWeapon.hasMuzzle()) {
            JSONArray jsonMuzzles     = jsonWeapon.getJSONArray("muzzles");
            int[] tmpMuzzleArr        = new int[jsonMuzzles.length()];
            for (int p = 0; p < jsonMuzzles.length(); p++) {
               tmpMuzzleArr[p] = jsonMuzzles.getInt(p);
            }
            gameWeapon.setMuzzles(tmpMuzzleArr);                          //枪口
         }

         JSONArray jsonDynamicIntensity  = jsonWeapon.getJSONArray("dynamicIntensity");
         if (jsonDynamicIntensity.length() > 0) {
            Logger.debug("AIGunUtils", "cfgParse: dynamicArr-> " + jsonDynamicIntensity.toString());

            int dLen = jsonDynamicIntensity.length();
            DynamicIntensity[] dyas = new DynamicIntensity[dLen];
            for (int j = 0; j < dLen; j++) {
               dyas[j] = new DynamicIntensity();
               dyas[j].threshold = jsonDynamicIntensity.getJSONArray(j).getInt(0);
               dyas[j].intensity = jsonDynamicIntensity.getJSONArray(j).getInt(1);
            }
            gameWeapon.setDynamicIntensities(dyas);
         } else {
            gameWeapon.setDynamicIntensities(null);
         }

         AppConfig.weaponList.add(gameWeapon);
      }

      Logger.debug("AIGunUtils", "loadAIGunCfgFromLocalFile: " + AppConfig.weaponList.get(0).toString());

      this.gestureFactors = new ArrayList<>();
      JSONArray jsonGestures        = jsonObj.getJSONArray("gesture");
      int gestureLen                = jsonGestures.length();
      Logger.debug("AIGunUtils", "cfgParse: gesture length " + jsonGestures.length());
      for (int j = 0; j < gestureLen; j++) {
         JSONObject jsonGesture     = jsonGestures.getJSONObject(j);
         FactorEntry factorEntry    = new FactorEntry();

         factorEntry.setId(jsonGesture.getInt("id"));                             // id
         factorEntry.setName(jsonGesture.getString("name"));                      // key
         factorEntry.setFactor(BigDecimal.valueOf(jsonGesture.getDouble("factor")).floatValue());                      // factor

         this.gestureFactors.add(factorEntry);
      }

      this.sensitivityFactors = new ArrayList<>();
      JSONArray jsonSensitives      = jsonObj.getJSONArray("sensitivities");
      int sensitivityLen            = jsonSensitives.length();
      Logger.debug("AIGunUtils", "cfgParse: sensitivity length " + jsonSensitives.length());
      for (int j = 0; j < sensitivityLen; j++) {
         JSONObject jsonGesture     = jsonSensitives.getJSONObject(j);
         FactorEntry factorEntry    = new FactorEntry();

         factorEntry.setId(jsonGesture.getInt("id"));                             // id
         factorEntry.setName(jsonGesture.getString("name"));                      // key
         factorEntry.setFactor(BigDecimal.valueOf(jsonGesture.getDouble("factor")).floatValue());                      // factor

         this.sensitivityFactors.add(factorEntry);
      }

      this.sightsFactors = new ArrayList<>();
      JSONArray jsonSights = jsonObj.getJSONArray("sights");
      int sightsFactorLen  = jsonSights.length();
      Logger.debug("AIGunUtils", "cfgParse: sights length " + jsonSights.length());
      for (int j = 0; j < sightsFactorLen; j++) {
         JSONObject jsonGesture     = jsonSights.getJSONObject(j);
         FactorEntry factorEntry    = new FactorEntry();

         factorEntry.setId(jsonGesture.getInt("id"));                             // id
         factorEntry.setName(jsonGesture.getString("name"));                      // key
         factorEntry.setFactor(BigDecimal.valueOf(jsonGesture.getDouble("factor")).floatValue());                      // factor

         this.sightsFactors.add(factorEntry);
      }

      this.buttFactors = new ArrayList<>();
      JSONArray jsonButts = jsonObj.getJSONArray("butts");
      int buttsLen = jsonButts.length();
      Logger.debug("AIGunUtils", "cfgParse: butts length " + jsonButts.length());
      for (int j = 0; j < buttsLen; j++) {
         JSONObject jsonButt = jsonButts.getJSONObject(j);
         FactorEntry buttRatio = new FactorEntry();

         buttRatio.setId(jsonButt.getInt("id"));
         buttRatio.setName(jsonButt.getString("name"));
         buttRatio.setFactor(BigDecimal.valueOf(jsonButt.getDouble("factor")).floatValue());

         this.buttFactors.add(buttRatio);
      }

      this.gripFactors = new ArrayList<>();
      JSONArray jsonGrips = jsonObj.getJSONArray("grips");
      int gripsLen = jsonGrips.length();
      Logger.debug("AIGunUtils", "cfgParse: grips length " + jsonGrips.length());
      for (int j = 0; j < gripsLen; j++) {
         JSONObject jsonGrip = jsonGrips.getJSONObject(j);
         FactorEntry gripRatio = new FactorEntry();

         gripRatio.setId(jsonGrip.getInt("id"));
         gripRatio.setName(jsonGrip.getString("name"));
         gripRatio.setFactor(BigDecimal.valueOf(jsonGrip.getDouble("factor")).floatValue());

         this.gripFactors.add(gripRatio);
      }

      this.muzzleFactors = new ArrayList<>();
      JSONArray jsonMuzzles = jsonObj.getJSONArray("muzzles");
      int muzzlesLen = jsonMuzzles.length();
      Logger.debug("AIGunUtils", "cfgParse: muzzles length " + jsonMuzzles.length());
      for (int j = 0; j < muzzlesLen; j++) {
         JSONObject jsonMuzzle = jsonMuzzles.getJSONObject(j);
         FactorEntry muzzleRatio = new FactorEntry();

         muzzleRatio.setId(jsonMuzzle.getInt("id"));
         muzzleRatio.setName(jsonMuzzle.getString("name"));
         muzzleRatio.setFactor(BigDecimal.valueOf(jsonMuzzle.getDouble("factor")).floatValue());

         this.muzzleFactors.add(muzzleRatio);
      }
   }

   /**
    * @denote 匹配一个瞄准触发范围
    *
    * @param arr  被匹配集
    * @param tag  用于匹配得key值
    */
   public float getAdRangeByTag(ArrayList<AdRange> arr, String tag) {
      float range = 0.0f;
      if (arr == null || arr.size() <= 0 || tag == null) {
         return range;
      }

      Logger.debug("AIGunUtils","getAdRangeByTag: tag-> " + tag);
      for (AdRange rng : arr) {
         if (rng.getName().equals(tag)) {
            range = rng.getRange();
            Logger.debug("AIGunUtils", "getAdRangeByTag: " + "key match ok, range = " + range);
            break;
         }
      }
      return range;
   }

   /**
    * @denote 根据武器，调整系数和开镜倍数等条件，生成一个key
    *
    * @param weapon       武器
    */
   public String buildKey(String weapon, int adjustMode, int scopeNums, int sensitive, int mode) {
      String key = "";
      if (TextUtils.isEmpty(weapon)) return key;

      switch (mode) {
         case 0:
            key = weapon + "_0_" + scopeNums;
            break;

         case 1:
         case 2:
            key = weapon + "_1_" + scopeNums;
            break;

         case 3:
            key = weapon + "_" + adjustMode + "_" + scopeNums + "_" + sensitive;
            break;

         case 4:
            AttachSlot peijian   = attachSlots[AppConfig.curGunIndex];
            String peijianStr    = (peijian.getMuzzle() + 1) + "-" + (peijian.getGrip() + 1) + "-" + (peijian.getButt() + 1);
            key = weapon + "_" + adjustMode + "_" + scopeNums + "_" + sensitive + "_" + peijianStr;
            break;

         default :
            break;
      }
      return key;
   }

   /**
    * @denote 根据武器和开镜情况, 取出基础强度
    *
    * @param currentWeapon 当前武器
    */
   public int getBaseIntensity(String currentWeapon, boolean sniper, int gunIndex, int mode) {
      int intensity = 0;

      Logger.debug("AIGunUtils", "getBaseIntensity: weapon-> " + currentWeapon + ", sensitivity = " + gunIndex);

      if (BaseTools.isSingleShotWeapon(currentWeapon)) {
         if (!AppConfig.singleShotAllowed) {
            Logger.error("AIGunUtils", "getBaseIntensity: Single-shot weapon.");
            return intensity;
         }
      }

      RangeProfile weaponInfo = findWeapon(currentWeapon);
      if (weaponInfo == null) {
         Logger.error("AIGunUtils", "getBaseIntensity: Con not find weapon info !!! weapon-> " + currentWeapon);
         return intensity;
      }

      if (!sniper){
         if (mode == 0) {
            intensity = weaponInfo.getIntensity();
         } else {
            intensity = weaponInfo.getPadIntensity();
         }
      } else{
         if (gunIndex == 0) {
            if (mode == 0) {
               intensity = weaponInfo.getSightsOnIntensity();
            } else {
               intensity = weaponInfo.getPadSightsOnIntensity();
            }
         } else{
            if (mode == 0) {
               intensity = weaponInfo.getSightsOnIntensity30();
            } else {
               intensity = weaponInfo.getPadSightsOnIntensity30();
            }
         }
      }

      Logger.debug("AIGunUtils", "getBaseIntensity: intensity = " + intensity);
      return intensity;
   }

   /**
    * @denote
    *    1. 找到当前武器的调整开镜记录, 没有记录时返回当前开镜
    */
   public int getAdSights(String weapon, int cikey) {
      int adsights = cikey;
      if (adSightRecords == null || adSightRecords.size() <= 0) {
         return adsights; // 一条调整开镜记录都没有，故调整开镜 == 当前开镜
      }

      for (AdSightRecord rcd : adSightRecords) {
         if (rcd.getWeapon().equals(weapon)) {
            if (cikey == 6 && rcd.getSights6() > 0) {      // 6倍镜
               adsights = rcd.getSights6();
            } else if (cikey == 8 && rcd.getSights8() > 0) { // 8倍镜
               adsights = rcd.getSights8();
            }
            break;
         }
      }

      Logger.debug("AIGunUtils", "getCurAdSights: weapon-> " + weapon + ", curSights-> " + cikey + ", adSights-> " + adsights);
      return adsights;
   }

   /**
    * @denote 根据当前配件, 开镜和姿势情况, 返回生成key的模式
    * @param sights       开镜数字
    */
   public int getFireMode(int sights, int recoilMode) {
      int fmMode = 4;

      if (AppConfig.curGunIndex == 0 || AppConfig.curGunIndex == 1) {
         AttachSlot peijian = attachSlots[AppConfig.curGunIndex];
         if (peijian.getButt() >= 0 || peijian.getGrip() >= 0 || peijian.getMuzzle() >= 0 || peijian.getExtraSlot() >= 0) {
            return fmMode;
         }
      }

      if (AppConfig.aiSightsEnable) {
         if (AppConfig.curGesture == 0 && sights < 2) {
            fmMode = (recoilMode == 0 ? 1 : 2);
         } else {
            fmMode = 3;
         }
      } else {
         fmMode = (AppConfig.curGesture == 0 ? 0 : 3);
      }

      return fmMode;
   }

   /**
    * @denote 根据当前姿势, 倍镜, 配件情况, 激活全部生效的调整因子系数
    *
    * @param scope  镜子
    */
   public float getAdjustFactor(int scope) {
      float factor = getFactorById(this.gestureFactors, AppConfig.curGesture);
      // 创建因子的值, 值为姿势调整因子
      factor *= getPeijianFactor();   // 将配件因子加入因子值

      if (AppConfig.aiSightsEnable) {
         if (scope == 1) {               // 创建因子的值, 值为开镜调整因子

            // 没有开镜数时按1倍计算, 有调整开镜记录时以调整后的开镜为准
            int holdSights = BaseTools.getCurrentSightValue();
            int curSights  = (holdSights == 0 ? 1 : holdSights);

            int adSights   = getAdSights(AppConfig.KEY, curSights);
            adSights       = (adSights == 0 ? curSights : adSights);

            factor *= getSightsFactor(adSights);
         }
      }

      return factor;
   }

   /**
    * @denote 返回两把枪的配件槽位
    */
   public AttachSlot[] getAttachSlots() {
      return attachSlots;
   }

   /**
    * @denote
    *    1. 根据武器, 姿势, 配件, 灵敏度, 开镜, 综合计算出强度值
    */
   public int getIntensity(String currentWeapon, int gestureMode, int sights, float adjustValue, int csv, int skills) {
      int intensity = 0;
      float modifier = 1.0f; // 开关默认调整因子值为1

      Logger.debug("AIGunUtils", "getIntensity: weapon-> "
              + currentWeapon
              + ", gesture-> "
              + gestureMode
              + ", sights-> "
              + sights
              + ", adjustValue = "
              + adjustValue
              + ", sensitivity = "
              + csv);

      if (BaseTools.isSingleShotWeapon(currentWeapon)) {
         if (!AppConfig.singleShotAllowed) {
            Logger.error("AIGunUtils", "getIntensity: Single-shot weapon.");
            return 0;
         }
      }

      RangeProfile weaponInfo = findWeapon(currentWeapon);
      if (weaponInfo == null) {
         Logger.error("AIGunUtils", "getIntensity: Con not find weapon info !!! weapon-> " + currentWeapon);
         return 0;
      }

      if (sights == 0) {
         // 取不开镜强度
         if (skills == 0) {
            intensity = weaponInfo.getIntensity();
         } else {
            intensity = weaponInfo.getPadIntensity();
         }

      } else {
         // 取开镜强度
         if (csv == 0) {
            if (skills == 0) {
               intensity = weaponInfo.getSightsOnIntensity();
            } else {
               intensity = weaponInfo.getPadSightsOnIntensity();
            }
         } else {
            if (skills == 0) {
               intensity = weaponInfo.getSightsOnIntensity30();
            } else {
               intensity = weaponInfo.getPadSightsOnIntensity30();
            }
            if (AppConfig.sightsAdjustA || AppConfig.sightsAdjustB) {
               // 开镜时, 要对开镜调整因子进行选择或计算
               modifier = getSightsFactor(sights);
            }
         }
         Logger.debug("AIGunUtils", "getIntensity: sights factor " + modifier);
      }
      Logger.debug("AIGunUtils", "getIntensity: Base intensity " + intensity);

      float friction = getFactorById(this.gestureFactors, gestureMode);
      Logger.debug("AIGunUtils", "getIntensity: sights gestureFactor " + friction);

      modifier *= friction; // 叠加开镜调整和姿势调整
      if (AppConfig.aiPeijianEnable) {
         float peijianFactor = getPeijianFactor();
         Logger.debug("AIGunUtils", "getIntensity: peijianFactor " + peijianFactor);
         modifier *= peijianFactor;
         Logger.debug("AIGunUtils", "getIntensity: Total factor = " + modifier);
      }

      intensity = Math.round((intensity + adjustValue) * modifier);

      Logger.debug("AIGunUtils", "getIntensity: Final intensity = " + intensity);
      return intensity;
   }

   /**
    * @denote 获取武器显示名, 找不到武器时返回原名
    *
    * @param weapon 武器key
    */
   public String getWeaponShowName(String weapon) {
      String showName = weapon;
      if (weapon == null) return showName;
      RangeProfile instance = findWeapon(weapon);
      if (instance != null) {
         showName = instance.getShowName();
      }
      return showName;
   }

   /**
    * @denote 解析两把枪的配件情况(枪口_握把_枪托)
    *
    * @param jsonStr
    */
   public void parsePeijian(String jsonStr) {
      try {
         JSONObject json = new JSONObject(jsonStr);

         String objStr0 = json.getString("weapon0");
         String objStr1 = json.getString("weapon1");

         String[] strArr0 = objStr0.split("_");
         attachSlots[0].setMuzzle(-1);
         if (strArr0[0].contains("xyinq")) {
            attachSlots[0].setMuzzle(2);
         } else if (strArr0[0].contains("xyanq")) {
            attachSlots[0].setMuzzle(1);
         } else if (strArr0[0].contains("bcq")) {
            attachSlots[0].setMuzzle(0);
         }
         attachSlots[0].setGrip(-1);
         if (strArr0[1].equals("zjqwb")) {
            attachSlots[0].setGrip(0);
         } else if (strArr0[1].equals("czwb")) {
            attachSlots[0].setGrip(1);
         } else if (strArr0[1].equals("qxwb")) {
            attachSlots[0].setGrip(2);
         } else if (strArr0[1].equals("bjswb")) {
            attachSlots[0].setGrip(3);
         } else if (strArr0[1].equals("mzwb")) {
            attachSlots[0].setGrip(4);
         }
         attachSlots[0].setButt(-1);
         if (strArr0[2].equals("zsqt")) {
            attachSlots[0].setButt(0);
         } else if (strArr0[2].equals("tsb")) {
            attachSlots[0].setButt(1);
         } else if (strArr0[2].equals("qt")) {
            attachSlots[0].setButt(2);
         }

         String[] strArr1 = objStr1.split("_");
         attachSlots[1].setMuzzle(-1);
         if (strArr1[0].contains("xyinq")) {
            attachSlots[1].setMuzzle(2);
         } else if (strArr1[0].contains("xyanq")) {
            attachSlots[1].setMuzzle(1);
         } else if (strArr1[0].contains("bcq")) {
            attachSlots[1].setMuzzle(0);
         }
         attachSlots[1].setGrip(-1);
         if (strArr1[1].equals("zjqwb")) {
            attachSlots[1].setGrip(0);
         } else if (strArr1[1].equals("czwb")) {
            attachSlots[1].setGrip(1);
         } else if (strArr1[1].equals("qxwb")) {
            attachSlots[1].setGrip(2);
         } else if (strArr1[1].equals("bjswb")) {
            attachSlots[1].setGrip(3);
         } else if (strArr1[1].equals("mzwb")) {
            attachSlots[1].setGrip(4);
         }
         attachSlots[1].setButt(-1);
         if (strArr1[2].equals("zsqt")) {
            attachSlots[1].setButt(0);
         } else if (strArr1[2].equals("tsb")) {
            attachSlots[1].setButt(1);
         } else if (strArr1[2].equals("qt")) {
            attachSlots[1].setButt(2);
         }

      } catch (JSONException e) {
         Logger.error("AIGunUtils", "parsePeijian: JSONException, msg-> " + e.getMessage());
         e.printStackTrace();
      }
   }

   /**
    * @denote 重置配件情况
    */
   public void resetPeijian() {
      attachSlots[0].setButt(-1);
      attachSlots[0].setGrip(-1);
      attachSlots[0].setMuzzle(-1);
      attachSlots[0].setExtraSlot(-1);

      attachSlots[1].setButt(-1);
      attachSlots[1].setGrip(-1);
      attachSlots[1].setMuzzle(-1);
      attachSlots[1].setExtraSlot(-1);
   }

   /**
    * @denote 记录武器的调整开镜, 没有记录时新增一条
    *
    * @param weapon     当前武器
    * @param curSights  当前开镜(6/8倍镜这两个)
    * @param adSights   调整开镜
    */
   public void setCurAdSights(String weapon, int curSights, int adSights) {
      if (adSightRecords == null) {
         adSightRecords = new ArrayList<>();
      }

      Logger.debug("AIGunUtils", "setCurAdSights: weapon-> " + weapon + ", curSights-> " + curSights + ", adSights-> " + adSights);

      AdSightRecord rcd = null;
      for (AdSightRecord one : adSightRecords) {
         if (one.getWeapon().equals(weapon)) {
            rcd = one;
            break;
         }
      }

      if (rcd != null) {
         Logger.debug("AIGunUtils", "setCurAdSights: The weapon adjust sights record exist.");
         if (curSights == 6) {
            rcd.setSights6(adSights);
         } else if (curSights == 8){
            rcd.setSights8(adSights);
         }

      } else {
         Logger.debug("AIGunUtils", "setCurAdSights: The weapon adjust sights record not exist, Now to insert.");
         rcd = new AdSightRecord();
         rcd.setWeapon(weapon);
         if (curSights == 6) {
            rcd.setSights6(adSights);
         } else if (curSights == 8){
            rcd.setSights8(adSights);
         }
         adSightRecords.add(rcd);
      }
   }

   /**
    * @denote
    *    1. 按名称匹配出一个武器实例
    */
   private RangeProfile findWeapon(String weapon) {
      if (AppConfig.weaponList == null) {
         Logger.error("AIGunUtils", "getWeaponInfo: mWeaponList is null !!!");
         return null;
      }

      RangeProfile one = null;
      for (RangeProfile instance : AppConfig.weaponList) {
         if (instance.getName().equals(weapon)) {
            one = instance;
            break;
         }
      }

      return one;
   }

   /**
    * @denote
    *    1. 根据开镜倍数, 匹配出一个调整因子
    * @param scope
    */
   private float getSightsFactor(int scope) {
      float factor = 1.0f;
      if (scope == 1) {
         factor = getFactorById(this.sightsFactors, 0);
      } else {
         factor = getFactorByName(this.sightsFactors, (scope + "倍镜"));  // 过滤出一个合适的调节因子
      }

      Logger.debug("AIGunUtils", "getSightsFactor: sights = " + scope + ", factor = " + factor );
      return factor;
   }
}

package config;

/**
 * The AI recoil helper's lists: game packages, key games, supported and special controller models.
 * StartActivity fills the online ones; the default lists apply until it has.
 */
public final class AiConfig {
    private AiConfig() {
    }

    public static String aiVersion = "";
    public static String aigunCfgVersion;
    public static String noBulletName = "";
    public static String[] whiteList;
    public static String[] aiGunDeviceSupportList;
    public static String[] defaultWhiteList = {};
    public static String[] altList;
    public static String[] defaultAltList = {};
    public static String[] keyList = {};
    public static String[] specialList;
    public static String[] aiGunSupportGamePkgList;
    public static String[] deviceStatisticList;
    public static String[] aiClickDeviceList;
    public static String[] wzDoubleChipDeviceList;
    public static String[] doubleChipDevices = {};
    public static String[] mappingModeDevices = {};
}

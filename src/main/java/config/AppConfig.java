/*
 * Holds the controller's report, the link and firmware-update flags, the game and config selection
 * and the key-mapping and AI recoil settings, all as static fields with no accessors or checks.
 * JavaParserBLEData writes the identity and mode fields from the controller's device information,
 * version, work mode, mode flags and stored-config frames. It reads touchMode to decide whether
 * keys become touches, and dynamicIntensities to build recoil steps. A reader sees a value only
 * after the frame that sets it has been parsed, so code that runs before the device information
 * frame finds the field defaults: 0, false, null or "".
 */
package config;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import app.common.GameConfig;
import app.common.TrackedList;
import model.DynamicIntensity;
import model.RangeProfile;
import x2.KeyConfig;

/**
 * The app's shared run-time state: what the links report about the controller, the current
 * game and the settings the screens mirror from SettingsStore. Static fields, read and written
 * from every part of the app. {@code AppConfig.class} is also the lock for the reading flags.
 */
public final class AppConfig {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private AppConfig() {
    }

    // Screen
    public static int screenWidth;
    public static int screenHeight;
    public static int screenOrientation;
    public static int rotation;
    public static int rotationMode;
    public static int lastRotation;
    public static boolean isLandscape;
    public static String screenSymbol = "";
    public static int projectionWidth;
    public static int projectionHeight;
    public static boolean projectionSizeEnabled;
    public static boolean projectionWanted;
    public static boolean screenFlipMode;

    // App
    public static String versionName = "";
    public static int currentVersion;
    public static int latestVersion;
    public static util.AppInfo appInfo;
    public static boolean appExiting;
    public static boolean isDebugMode;
    public static int debugLog;
    public static int logMode;
    public static boolean analyticsDisabled;
    public static boolean analyticsSent;
    public static boolean enabled;
    public static boolean recommendEnabled;
    /**
     * Recomputed from modelName each time a firmware version frame arrives. It reflects whatever
     * modelName holds at that moment, so a later change of modelName leaves it stale until the
     * next version frame.
     */
    public static boolean hasOtherSetting;
    public static boolean hasExtraOtherSetting;
    public static int cfgPageMode;
    public static boolean hideFloatView;
    public static boolean floatMenuDisabled;
    public static boolean ignoringBatteryOptimization;
    public static String pendingText = "";
    /**
     * The device information frame sets this and activated together, from byte 12 being nonzero.
     */
    public static boolean isActive;
    public static boolean activated;
    public static int activatePort;
    public static int activationMethodCode;
    public static boolean isOfflineMode;
    public static String offlineModelName = "";

    // Controller link
    public static boolean bleConnected;
    public static boolean usbConnected;
    public static boolean aoaConnected;
    public static boolean hostMode;
    public static boolean deviceOpen;
    /**
     * Volatile, so a write on one thread is seen by reads on others without the class lock.
     */
    public static volatile boolean busy;
    public static boolean lockConnection;
    public static int connectionType;
    public static boolean autoConnectPaused;
    public static boolean isSwitchingAndroid;
    public static boolean isGaming;
    public static boolean readingSent;
    public static boolean bleDataReading;
    public static boolean usbDataReading;
    public static boolean bluetoothDataReading;
    public static boolean dataReading;
    public static boolean hdmiPlugged;
    public static boolean isHdmiPlugged;
    public static boolean aiEnabled;

    // Controller identity
    public static String modelName = "";
    public static String lastModelName = "";
    public static String alternateModelName = "";
    public static boolean useAlternateModel;
    public static String devModelName = "";
    /**
     * The device information frame's ASCII model name, from byte 14 to the frame's end, interned.
     * The same string goes to deviceCode.
     */
    public static String deviceModel = "";
    public static String deviceName = "";
    public static String deviceCode = "";
    public static String accessoryModel = "";
    public static String bleDeviceName = "";
    public static String bleFirmwareVersion = "";
    public static String usbDeviceName = "";
    public static String usbFirmwareVersion = "";
    /**
     * The ASCII text after the version frame's first data byte. For example, a frame length of 10
     * leaves 6 data bytes: one protocol byte, then 5 characters.
     */
    public static String firmwareVersion = "";
    public static String masterAddress = "";
    public static String supportedModels = "";
    /**
     * Device information byte 8, read unsigned, 0..255.
     */
    public static int supportedModes;
    /**
     * Device information byte 9 (firmware feature version), 0..255.
     */
    public static int zkmVersion;
    /**
     * The version frame's first data byte, 0..255.
     */
    public static int zkmProtocolVersion;
    /**
     * Device information byte 10 (recoil version), 0..255.
     */
    public static int pressureGunVersion;
    /**
     * Device information byte 7, 0..255; deviceAttribute below is byte 11.
     */
    public static int featureCode;
    public static int deviceAttribute;
    /**
     * Built from the stored-config frame's bytes 3..6 as two big-endian 16-bit halves. Bytes 12 34
     * 56 78 give 0x12345678, and a first byte of 0x80 or more gives a negative int.
     */
    public static int deviceCrc;
    /**
     * Set from device information byte 6. A mode flags frame replaces it and then broadcasts
     * "mode".
     */
    public static int deviceFlags;
    public static int configFlags;
    public static char deviceVersionFlag;
    public static int mcuType;

    // Controller modes
    public static byte deviceType;
    public static byte deviceModeType;
    public static byte deviceMode;
    /**
     * The work mode frame and the device information frame write one byte into workMode, playMode,
     * currentMode and touchMode at once, so all four agree after either frame.
     */
    public static byte playMode;
    /**
     * Device information byte 5.
     */
    public static byte secondaryMode;
    public static byte currentMode;
    public static byte workMode;
    /**
     * While this equals JavaParserBLEData.androidMappingMode (0x01), mapped controller keys are
     * turned into touch-down and touch-up commands.
     */
    public static byte touchMode;
    /**
     * Device information byte 13 (handle side), stored signed.
     */
    public static byte handleMode;
    public static byte language;
    public static byte mode;
    /**
     * Set true once a device information frame is parsed, before the keyboard-init callback runs.
     */
    public static boolean modeActive;

    // Firmware update
    public static int serverFirmwareVersion;
    public static int otaVersionCode;
    public static boolean CheckOldMcu;
    public static boolean otaRunning;
    public static boolean otaDisabled;
    public static boolean unrestrictedOta;
    public static boolean skipOta;
    public static boolean subBtUpgrade;
    /**
     * Volatile for the same cross-thread visibility as busy.
     */
    public static volatile boolean subBtUpgrading;
    public static boolean isMcuBtUpgrading;

    // Games and configs
    public static TrackedList<String> recentApps = new TrackedList<>();
    public static List<String> addedGames = new ArrayList<>();
    public static String curGamePkgName = "";
    public static String curGameName = "";
    public static Vector<GameConfig> configList = new Vector<>();
    public static GameConfig currentConfig;
    public static GameConfig currentGameConfig;
    public static GameConfig useGcp;
    public static String currentConfigName = "";
    public static String useConfigPath = "";
    public static int selectedConfig;
    public static int configVersion;
    public static int lastWrittenCrc;
    public static String fileSuffix = "";

    // Key mapping
    public static int D;
    public static int keyboardMode;
    public static int propertyEditMode;
    /**
     * Starts true, while the other flags here start false.
     */
    public static boolean overlayEnabled = true;
    public static boolean overlayBlocked;
    public static char pendingKey;
    public static KeyConfig keyFirst;
    public static KeyConfig keySecond;
    public static KeyConfig keyThird;
    public static KeyConfig aiWeaponConfig;
    public static KeyConfig aiWeaponConfigC;
    public static KeyConfig aiWeaponConfigZ;
    public static KeyConfig chargeConfig;
    public static KeyConfig rifleConfig;
    public static KeyConfig akConfig;

    // AI recoil helper
    public static boolean aiRunning;
    public static boolean aiGunOn;
    public static int aiGunState;
    public static int aiGunForce;
    public static boolean aiProcessConnected;
    public static boolean adGameDownloading;
    public static boolean autoAim;
    public static boolean openPressGun;
    public static String KEY = "";
    public static int curGesture = -1;
    public static int curGunIndex;
    public static int gameMode;
    public static int lastPressGunRange;
    public static long lastSightClickTime;
    public static boolean kaijing;
    public static int probeState;
    public static int sight0TextType;
    public static int sight1TextType;
    public static int[] identifiedSights = {-1, -1};
    public static int adSightValue;
    public static int aiClickRange;
    public static int touchAdMode;
    public static float weaponScale;
    public static float peijianScale;
    public static float quickSightScale;
    public static ArrayList<RangeProfile> weaponList;
    /**
     * Read by buildPressGunCmd: a null array gives null, and null entries are skipped. Each step's
     * share is intensity * range / 100 in integer division; intensity 35 at range 80 gives 28.
     */
    public static DynamicIntensity[] dynamicIntensities;
    public static String aiWeaponScreenList;
    public static String aiGunCfgUrl;
    public static String tessVersion;
    public static String tessUrlData0;
    public static String tessUrlData1;
    public static boolean aiSightsEnable;
    public static boolean aiPeijianEnable;
    public static boolean aiQuickSightEnable;
    public static boolean probeSightEnabled;
    public static boolean aiSightsVibration;
    public static boolean aiSlidingEnabled;
    public static boolean aiClickAdjustEnabled;
    public static boolean straightClickEnabled;
    public static boolean adSightEnabled;
    public static boolean sightAdEnabled;
    public static boolean sightAdRectEnabled;
    public static boolean sightAlignEnabled;
    public static boolean sightSwitchHidden;
    public static boolean sightsAdjustA;
    public static boolean sightsAdjustB;
    public static boolean slidingAdEnabled;
    public static boolean singleShotAllowed;
    public static boolean probeEnabled;
    public static boolean probeRectEnabled;
    public static boolean rightProbeEnabled;
    public static boolean showBlocked;
}

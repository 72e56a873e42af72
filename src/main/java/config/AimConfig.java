package config;

/**
 * Settings of the firmware transfer and the key panels that AppConfig does not hold.
 */
public final class AimConfig {
    private AimConfig() {
    }

    /** 1: each firmware chunk is announced by its header frame and waits for the answer. */
    public static int mode;
    public static String otaDirectory = "";
    public static boolean aiClickEnabled;
    public static int currentMacroId;
}

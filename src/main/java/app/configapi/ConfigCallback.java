package app.configapi;

import app.common.GameConfig;
import x2.KeyConfig;

/**
 * What the config parser reports while it turns a game config into the controller's bytes.
 */
public interface ConfigCallback {
    void WriteConfigState(boolean isSuccess, String msg);

    void onWriteInit();

    /** One key of the config, for the key-mapping view. */
    void onKeyConfig(KeyConfig keyConfig);

    void onConfigFileMissing();

    /** The config's bytes, ready to write, with its CRC. */
    void onWriteConfig(byte[] data, GameConfig config, String name, int crc);

    void onShowKeyboard(String name);

    /** The config holds more keys than the controller takes. */
    void onConfigOverflow();

    /** The length of each key frame the link's writer sends: 20 bytes, a Bluetooth write. */
    default int keyFrameSize() {
        return 20;
    }
}

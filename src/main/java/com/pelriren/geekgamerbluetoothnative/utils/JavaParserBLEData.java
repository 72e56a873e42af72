package com.pelriren.geekgamerbluetoothnative.utils;

import android.content.Context;
import android.content.Intent;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import config.AppConfig;
import model.DynamicIntensity;
import v2.BleProtocolCallback;
import x2.CommandCodec;
import x2.KeyConfig;

/**
 * The controller protocol's receiving side: turns the controller's frames (CommandCodec framing)
 * into AppConfig state and the link services' callback calls. In the key-mapping mode the
 * controller's keys become touch commands at the positions of the loaded config's keys.
 *
 * <p>Frames from the controller, by command id (byte 2), data from byte 3:
 * <ul>
 * <li>0x00 key: type (0 function, 1 normal, 2 mouse, 3 gamepad, 4 roller, 5 mouse weight),
 * key code (2 bytes), pressed (1) or released (0)</li>
 * <li>0x01 device information: device type, work mode, secondary mode, flags, feature code,
 * supported modes, firmware feature version, recoil version, attribute, activated, handle side,
 * then the model name (ASCII)</li>
 * <li>0x03 firmware version: protocol version, then the version text (ASCII)</li>
 * <li>0x04 work mode: mode; 0x0A mode flags: flags</li>
 * <li>0x05 stored config: CRC (4 bytes, big-endian)</li>
 * <li>0x07 config load step: 0 load request, 1 send the keys, 2 stored, 3 header again,
 * 4 keys again, 5 fetch the server configs</li>
 * <li>0x09 rotation applied</li>
 * <li>0xB3 pointer: type (3 progress, 4 pointer, 5 game pointer, 0 hide), y and x (2 bytes each,
 * 0..4095)</li>
 * <li>0xB8 signal: 0 switch to Android, 1 resume, 2 pause, 3 stop, 4 silent</li>
 * <li>0x24 Bluetooth chip update result: 0 done, 1 failed (broadcast as CH_OTA_STATE)</li>
 * </ul>
 */
public class JavaParserBLEData {
    public static final byte androidMtMode = 0x00;
    public static final byte androidMappingMode = 0x01;
    public static final byte androidMcuMtMode = 0x02;
    /** The model that needs the overlay shown later while the AI helper runs. */
    public static final String targetDeviceModel = "CJ007-P13";

    public static final byte KEY = 0x00;
    public static final byte DEVICE_INFO = 0x01;
    public static final byte VERSION = 0x03;
    public static final byte WORK_MODE = 0x04;
    public static final byte CONFIG_CRC = 0x05;
    public static final byte LOAD_STEP = 0x07;
    public static final byte ROTATION = 0x09;
    public static final byte MODE_FLAGS = 0x0A;
    public static final byte POINTER = (byte) 0xB3;
    public static final byte SIGNAL = (byte) 0xB8;
    public static final byte OTA_RESULT = 0x24;

    /** Key icon name to decimal key code (HID usage). */
    public static final Map<String, String> iconKeyCodeMap = new HashMap<>();
    /** Decimal key code to key icon name. */
    public static final Map<String, String> keyCodeIconMap = new HashMap<>();
    /** Hexadecimal gamepad button code to icon name. */
    public static final Map<String, String> gamepadCodeIconMap = new HashMap<>();

    private static final Map<Integer, KeyConfig> mappedKeys = new HashMap<>();
    private static final Map<Integer, Integer> contacts = new HashMap<>();

    static {
        String letters = "abcdefghijklmnopqrstuvwxyz";
        for (int i = 0; i < letters.length(); i++) {
            key("ic_" + letters.charAt(i), 4 + i);
        }
        String[] digits = {"one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "zero"};
        for (int i = 0; i < digits.length; i++) {
            key("ic_" + digits[i], 30 + i);
        }
        key("ic_enter", 40);
        key("ic_esc", 41);
        key("ic_tab", 43);
        key("ic_kongge", 44);
        key("ic_fangxiangjian", 82);
        key("ic_shift", 225);
        key("ic_ctrl", 224);
        key("ic_alt", 226);
        key("ic_mouse_left", 0xF0);
        key("ic_mouse_right", 0xF1);
        key("ic_mouse_zhong", 0xF2);
        key("ic_bolang", 0xF3);
        key("ic_mouse", 0xF4);
        key("ic_roller", 0xF5);
        String[] pad = {"ic_pad_a", "ic_pad_b", "ic_pad_x", "ic_pad_y", "ic_pad_lb", "ic_pad_rb", "ic_pad_lt",
                "ic_pad_rt", "ic_rocker_l", "ic_rocker_r"};
        for (int i = 0; i < pad.length; i++) {
            gamepadCodeIconMap.put(Integer.toHexString(0x100 + i), pad[i]);
            iconKeyCodeMap.put(pad[i], String.valueOf(0x100 + i));
        }
    }

    private static void key(String icon, int code) {
        iconKeyCodeMap.put(icon, String.valueOf(code));
        keyCodeIconMap.put(String.valueOf(code), icon);
    }

    private final BleProtocolCallback callback;

    public JavaParserBLEData(BleProtocolCallback callback) {
        this.callback = callback;
    }

    /** Handles one frame; frames that are not well formed are dropped. */
    public void parse(byte[] frame, Context context) {
        if (frame == null || frame.length < 4 || frame[0] != CommandCodec.HEAD) {
            return;
        }
        // A USB report is padded past the frame's own length, which byte 1 gives.
        int length = frame[1] & 0xFF;
        if (length < 4 || length > frame.length || CommandCodec.checksum(frame, length - 1) != frame[length - 1]) {
            return;
        }
        int n = length - 4;
        switch (frame[2]) {
            case KEY:
                if (n >= 4) {
                    onKey(frame[3], (short) u16(frame, 4), frame[6] != 0);
                }
                break;
            case DEVICE_INFO:
                if (n >= 11) {
                    onDeviceInfo(frame, n);
                }
                break;
            case VERSION:
                if (n >= 1) {
                    AppConfig.zkmProtocolVersion = frame[3] & 0xFF;
                    AppConfig.firmwareVersion = new String(frame, 4, n - 1, StandardCharsets.US_ASCII);
                    AppConfig.hasOtherSetting = !"ZN-MG2".equals(AppConfig.modelName);
                }
                break;
            case WORK_MODE:
                if (n >= 1) {
                    AppConfig.workMode = AppConfig.playMode = AppConfig.currentMode = AppConfig.touchMode = frame[3];
                }
                break;
            case MODE_FLAGS:
                if (n >= 1) {
                    AppConfig.deviceFlags = frame[3] & 0xFF;
                    context.sendBroadcast(new Intent("mode"));
                }
                break;
            case CONFIG_CRC:
                if (n >= 4) {
                    AppConfig.deviceCrc = (u16(frame, 3) << 16) | u16(frame, 5);
                }
                break;
            case LOAD_STEP:
                if (n >= 1) {
                    onLoadStep(frame[3]);
                }
                break;
            case ROTATION:
                callback.onConfigRotateResult();
                break;
            case POINTER:
                if (n >= 5) {
                    int type = frame[3];
                    if (type == 0) {
                        callback.onHideMouse(4);
                    } else {
                        callback.onProgress(type, u16(frame, 4), u16(frame, 6));
                    }
                }
                break;
            case OTA_RESULT:
                if (n >= 1 && context != null) {
                    context.sendBroadcast(new Intent("CH_OTA_STATE").putExtra("state", frame[3])
                            .setPackage(context.getPackageName()));
                }
                break;
            case SIGNAL:
                if (n >= 1) {
                    onSignal(frame[3]);
                }
                break;
            default:
                break;
        }
    }

    private void onDeviceInfo(byte[] f, int n) {
        AppConfig.deviceType = f[3];
        AppConfig.deviceModeType = f[3];
        AppConfig.workMode = AppConfig.playMode = AppConfig.currentMode = AppConfig.touchMode = f[4];
        AppConfig.secondaryMode = f[5];
        AppConfig.deviceFlags = f[6] & 0xFF;
        AppConfig.featureCode = f[7] & 0xFF;
        AppConfig.supportedModes = f[8] & 0xFF;
        AppConfig.zkmVersion = f[9] & 0xFF;
        AppConfig.pressureGunVersion = f[10] & 0xFF;
        AppConfig.deviceAttribute = f[11] & 0xFF;
        AppConfig.isActive = AppConfig.activated = f[12] != 0;
        AppConfig.handleMode = f[13];
        String model = new String(f, 14, n - 11, StandardCharsets.US_ASCII).intern();
        AppConfig.deviceModel = model;
        AppConfig.deviceCode = model;
        AppConfig.modeActive = true;
        callback.onBluetoothKeyboardInit();
    }

    private void onKey(int type, short code, boolean pressed) {
        String icon = type == 3 ? gamepadCodeIconMap.get(Integer.toHexString(code & 0xFFFF))
                : keyCodeIconMap.get(String.valueOf(code & 0xFFFF));
        if (AppConfig.touchMode == androidMappingMode) {
            String touch = touchFor(code & 0xFFFF, pressed);
            if (touch != null) {
                callback.onSendText(touch);
            }
        }
        if (!pressed) {
            return;
        }
        switch (type) {
            case 0:
                callback.onFunKey(code, icon);
                break;
            case 1:
                callback.onNormalKey(code, icon);
                break;
            case 2:
                callback.onMouseKey(code, icon);
                break;
            case 3:
                callback.onHandlerKeyIconName(code, icon);
                break;
            case 4:
                callback.onRoller();
                break;
            case 5:
                callback.onMouseWeight();
                break;
            default:
                break;
        }
    }

    private void onLoadStep(int step) {
        switch (step) {
            case 0:
                callback.onWriteSynConfig();
                break;
            case 1:
                callback.onWriteConfig();
                break;
            case 2:
                callback.onSynConfigSuccess();
                break;
            case 3:
                callback.onRetryWriteC0();
                break;
            case 4:
                callback.onRetryWriteConfig();
                break;
            case 5:
                callback.onDownloadServerConfig();
                break;
            default:
                break;
        }
    }

    private void onSignal(int signal) {
        switch (signal) {
            case 0:
                callback.onSwitchAndroid();
                break;
            case 1:
                callback.onResumeSignal();
                break;
            case 2:
                callback.onPauseSignal();
                break;
            case 3:
                callback.onStopSignal();
                break;
            default:
                callback.onSilentEvent();
                break;
        }
    }

    private static int u16(byte[] f, int i) {
        return ((f[i] & 0xFF) << 8) | (f[i + 1] & 0xFF);
    }

    /** The keys of the config written last, by key code, for the mapping mode's touches. */
    static synchronized void setMappedKeys(Map<Integer, KeyConfig> keys) {
        mappedKeys.clear();
        mappedKeys.putAll(keys);
        contacts.clear();
    }

    /** Lifts every touch the mapping mode holds down. */
    public static synchronized void initMiniTouch() {
        contacts.clear();
    }

    /** The touch command for a mapped key: down at the key's position, or up. */
    private static synchronized String touchFor(int code, boolean pressed) {
        KeyConfig key = mappedKeys.get(code);
        if (key == null) {
            return null;
        }
        if (pressed) {
            int contact = 0;
            while (contacts.containsValue(contact)) {
                contact++;
            }
            contacts.put(code, contact);
            return "d " + contact + " " + key.X + " " + key.Y + " 50\nc\n";
        }
        Integer contact = contacts.remove(code);
        return contact == null ? null : "u " + contact + "\nc\n";
    }

    /**
     * The recoil steps the touch helper adds to a recoil command of the given strength: each step
     * and its share of the strength, or null when there are none.
     */
    public static String buildPressGunCmd(Object unused, int range) {
        DynamicIntensity[] steps = AppConfig.dynamicIntensities;
        if (steps == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicIntensity step : steps) {
            if (step != null) {
                sb.append(' ').append(step.threshold).append(' ').append(step.intensity * range / 100);
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }
}

package com.pelriren.geekgamerbluetoothnative.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import app.common.GameConfig;
import app.configapi.ConfigCallback;
import config.AppConfig;
import x2.CommandCodec;
import x2.KeyConfig;

/**
 * Turns a game config file into the bytes the controller stores, and names the key modes (M) and
 * attributes (P) of a KeyConfig.
 *
 * <p>A config file is JSON: {@code {"keyarray": [{"keyname", "M", "P", "R", "D", "X", "Y",
 * "pageindex", "timing", "keydata", "define": [child keys]}]}}. Its bytes are a 40-byte head (frame 0xC0:
 * write flag, key frame count, CRC, config id; frame 0xC1: name), one frame 0xC2 per key and child
 * key (20 bytes, or the length the link's writer takes), and the end frame 0xC3. The CRC is the
 * CRC32 of everything after the head.
 */
public final class ConfigJNIParser {
    private ConfigJNIParser() {
    }

    public static final int MAX_KEYS = 64;
    static final byte HEAD_FRAME = (byte) 0xC0;
    static final byte NAME_FRAME = (byte) 0xC1;
    static final byte KEY_FRAME = (byte) 0xC2;
    static final byte END_FRAME = (byte) 0xC3;

    // Key modes
    public static int MKEYNORMAL() { return 1; }
    public static int MKEYAUTO() { return 2; }
    public static int MKEYTRI() { return 3; }
    public static int MLKMOUSE() { return 4; }
    public static int MVDEAD() { return 5; }
    public static int MLKRUN() { return 6; }
    public static int MLKXY() { return 7; }
    public static int MROCKER() { return 8; }
    public static int MROCKERVISUAL() { return 9; }
    public static int MSLIDE() { return 10; }
    public static int MLKL() { return 11; }
    public static int MLKR() { return 12; }
    public static int MASSOCIATEMOUSEPOINTING() { return 13; }
    public static int MGUN1() { return 14; }
    public static int MGUN2() { return 15; }
    public static int MGUNON() { return 16; }
    public static int MGUNOFF() { return 17; }
    public static int MGUNSHOT() { return 18; }
    public static int MWASD() { return 19; }
    /** The FPS panel's open-map key; D is the map's sensitivity. */
    public static int MOPENMAP() { return 20; }

    // Attributes: the trigger, and the mapping flags added to ATTDEFINE
    public static int ATTDOWN() { return 1; }
    public static int ATTUP() { return 2; }
    public static int ATTHOLD() { return 4; }
    public static int ATTDEFINE() { return 0x80; }
    public static int ATTNEATIVE() { return 1; }
    public static int ATTEXCLUSIVE() { return 2; }
    public static int ATTIntelligentcastingskills() { return 4; }

    /**
     * Reads the config at path and reports it to the callback: each key, then the bytes to write,
     * or, when the controller already holds these bytes and validFlag is 0, a finished write and
     * the name.
     */
    public static void readConfig(GameConfig config, String path, ConfigCallback callback, int validFlag) {
        File file = new File(path);
        List<KeyConfig> keys;
        try {
            keys = readKeys(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            callback.onConfigFileMissing();
            return;
        }
        callback.onWriteInit();
        int frames = 0;
        for (KeyConfig key : keys) {
            frames += 1 + key.childKbtns.size();
        }
        if (frames > MAX_KEYS) {
            callback.onConfigOverflow();
            return;
        }
        Map<Integer, KeyConfig> mapped = new HashMap<>();
        for (KeyConfig key : keys) {
            callback.onKeyConfig(key);
            String code = JavaParserBLEData.iconKeyCodeMap.get(key.keyNameIcon);
            if (code != null) {
                mapped.put(Integer.parseInt(code), key);
            }
        }
        JavaParserBLEData.setMappedKeys(mapped);
        byte[] body = keyFrames(keys, callback.keyFrameSize());
        CRC32 crc32 = new CRC32();
        crc32.update(body);
        int crc = (int) crc32.getValue();
        if (validFlag == 0 && AppConfig.deviceCrc == crc) {
            // nothing to send: the write ends as done, then the keys are shown
            callback.WriteConfigState(true, GeekGamer.appContext.getString(R.string.Config_write_over));
            callback.onShowKeyboard(config.name);
            return;
        }
        byte[] data = new byte[40 + body.length];
        System.arraycopy(headFrame(validFlag, frames, crc, config.configId), 0, data, 0, 20);
        byte[] name = nameFrame(config.name);
        System.arraycopy(name, 0, data, 20, name.length);
        System.arraycopy(body, 0, data, 40, body.length);
        callback.onWriteConfig(data, config, config.name, crc);
    }

    public static List<KeyConfig> readKeys(String json) throws JSONException {
        List<KeyConfig> keys = new ArrayList<>();
        JSONArray array = new JSONObject(json).getJSONArray("keyarray");
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            KeyConfig key = readKey(obj);
            key.keyData = obj.optInt("keydata");
            JSONArray children = obj.optJSONArray("define");
            for (int j = 0; children != null && j < children.length(); j++) {
                key.childKbtns.add(readKey(children.getJSONObject(j)));
            }
            keys.add(key);
        }
        return keys;
    }

    /** The keys as a config file's JSON, the form readKeys reads. */
    public static String writeKeys(List<KeyConfig> keys) throws JSONException {
        JSONArray array = new JSONArray();
        for (KeyConfig key : keys) {
            JSONObject obj = writeKey(key).put("keydata", key.keyData);
            JSONArray children = new JSONArray();
            for (KeyConfig child : key.childKbtns) {
                children.put(writeKey(child));
            }
            array.put(obj.put("define", children));
        }
        return new JSONObject().put("keyarray", array).toString();
    }

    private static JSONObject writeKey(KeyConfig key) throws JSONException {
        return new JSONObject().put("keyname", key.keyNameIcon).put("M", key.M).put("P", key.P).put("R", key.R).put("D", key.D)
                .put("X", key.X).put("Y", key.Y).put("pageindex", key.pageIndex).put("timing", key.timing);
    }

    private static KeyConfig readKey(JSONObject obj) {
        KeyConfig key = new KeyConfig();
        key.keyNameIcon = obj.optString("keyname");
        key.M = obj.optInt("M");
        key.P = obj.optInt("P");
        key.R = obj.optInt("R");
        key.D = obj.optInt("D");
        key.X = obj.optInt("X");
        key.Y = obj.optInt("Y");
        key.pageIndex = obj.optInt("pageindex");
        key.timing = obj.optInt("timing");
        return key;
    }

    private static byte[] keyFrames(List<KeyConfig> keys, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int index = 0;
        for (KeyConfig key : keys) {
            int parent = index;
            out.write(keyFrame(index++, 0xFF, key, size), 0, size);
            for (KeyConfig child : key.childKbtns) {
                out.write(keyFrame(index++, parent, child, size), 0, size);
            }
        }
        byte[] end = CommandCodec.pack(new byte[] {CommandCodec.HEAD, 5, END_FRAME, (byte) index});
        out.write(end, 0, end.length);
        return out.toByteArray();
    }

    /** A key frame of the given length: its fields, then zeros up to the checksum. */
    private static byte[] keyFrame(int index, int parent, KeyConfig key, int size) {
        String code = JavaParserBLEData.iconKeyCodeMap.get(key.keyNameIcon);
        int keyCode = code == null ? 0 : Integer.parseInt(code);
        byte[] f = new byte[size - 1];
        f[0] = CommandCodec.HEAD;
        f[1] = (byte) size;
        f[2] = KEY_FRAME;
        f[3] = (byte) index;
        f[4] = (byte) parent;
        put16(f, 5, keyCode);
        f[7] = (byte) key.M;
        f[8] = (byte) key.P;
        // a child key has no R: its frame carries the child's timing (interval, duration) there
        put16(f, 9, parent == 0xFF ? key.R : key.timing);
        put16(f, 11, key.D);
        put16(f, 13, key.X);
        put16(f, 15, key.Y);
        f[17] = (byte) key.pageIndex;
        f[18] = (byte) key.keyData;
        return CommandCodec.pack(f);
    }

    private static byte[] headFrame(int validFlag, int frames, int crc, int configId) {
        byte[] f = new byte[19];
        f[0] = CommandCodec.HEAD;
        f[1] = 20;
        f[2] = HEAD_FRAME;
        f[3] = (byte) validFlag;
        put16(f, 4, frames);
        put16(f, 6, crc >>> 16);
        put16(f, 8, crc);
        put16(f, 10, configId >>> 16);
        put16(f, 12, configId);
        return CommandCodec.pack(f);
    }

    private static byte[] nameFrame(String name) {
        byte[] text = (name == null ? "" : name).getBytes(StandardCharsets.UTF_8);
        int length = Math.min(text.length, 16);
        byte[] f = new byte[3 + length];
        f[0] = CommandCodec.HEAD;
        f[1] = (byte) (f.length + 1);
        f[2] = NAME_FRAME;
        System.arraycopy(text, 0, f, 3, length);
        return CommandCodec.pack(f);
    }

    private static void put16(byte[] f, int i, int value) {
        f[i] = (byte) (value >> 8);
        f[i + 1] = (byte) value;
    }
}

package com.pelriren.geekgamerbluetoothnative.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.common.GameConfig;
import app.configapi.ConfigCallback;
import config.AppConfig;
import v2.BleProtocolCallback;
import x2.CommandCodec;

/** Under Robolectric: the config encoder reads its messages from the app's resources. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /** The names of the callback's methods, in call order, with the calls' arguments. */
    private final List<String> calls = new ArrayList<>();
    private final List<Object[]> args = new ArrayList<>();
    /** The key frame length the recorded link's writer takes. */
    private int frameSize = 20;

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.isDefault()) {
                return m.getName().equals("keyFrameSize") ? frameSize : null;
            }
            calls.add(m.getName());
            args.add(a);
            return null;
        });
    }

    private static byte[] frame(int id, int... data) {
        byte[] f = new byte[3 + data.length];
        f[0] = CommandCodec.HEAD;
        f[1] = (byte) (f.length + 1);
        f[2] = (byte) id;
        for (int i = 0; i < data.length; i++) {
            f[3 + i] = (byte) data[i];
        }
        return CommandCodec.pack(f);
    }

    @Test
    public void parserDropsBadFramesAndReadsPaddedReportsByTheirOwnLength() {
        JavaParserBLEData parser = new JavaParserBLEData(recorder(BleProtocolCallback.class));
        byte[] step = frame(0x07, 2);
        byte[] corrupt = step.clone();
        corrupt[3] = 1;
        parser.parse(corrupt, null);
        parser.parse(new byte[] {CommandCodec.HEAD, 9, 0x07, 2, 0}, null);
        assertTrue(calls.isEmpty());
        byte[] report = new byte[64];
        System.arraycopy(step, 0, report, 0, step.length);
        parser.parse(report, null);
        assertEquals(List.of("onSynConfigSuccess"), calls);
    }

    @Test
    public void loadStepsAndDeviceInformationReachTheirHandlers() {
        JavaParserBLEData parser = new JavaParserBLEData(recorder(BleProtocolCallback.class));
        for (int step = 0; step <= 5; step++) {
            parser.parse(frame(0x07, step), null);
        }
        assertEquals(List.of("onWriteSynConfig", "onWriteConfig", "onSynConfigSuccess", "onRetryWriteC0",
                "onRetryWriteConfig", "onDownloadServerConfig"), calls);
        calls.clear();
        parser.parse(frame(0x01, 2, 1, 0, 0x10, 0, 0, 0, 0, 0, 1, 2, 'Z', 'N', '-', 'M', 'C'), null);
        assertEquals("ZN-MC", AppConfig.deviceModel);
        assertEquals(1, AppConfig.playMode);
        assertEquals(2, AppConfig.handleMode);
        assertTrue(AppConfig.activated);
        parser.parse(frame(0x05, 0x12, 0x34, 0x56, 0x78), null);
        assertEquals(0x12345678, AppConfig.deviceCrc);
        parser.parse(frame(0xB3, 0, 0, 0, 0, 0), null);
        assertEquals("onHideMouse", calls.get(calls.size() - 1));
    }

    @Test
    public void configEncodesEachKeyAndIsSkippedWhenTheControllerHoldsIt() throws Exception {
        File file = dir.newFile("cfg");
        Files.write(file.toPath(), ("{\"keyarray\":[{\"keyname\":\"ic_k\",\"M\":2,\"P\":0,\"R\":0,\"D\":5,\"X\":300,"
                + "\"Y\":200,\"pageindex\":0,\"keydata\":0,\"define\":[{\"keyname\":\"ic_mouse_zhong\",\"M\":1,\"P\":0,"
                + "\"R\":0,\"D\":0,\"X\":10,\"Y\":20,\"pageindex\":0,\"timing\":2565}]}]}").getBytes(StandardCharsets.UTF_8));
        GameConfig config = new GameConfig();
        config.name = "Mine";
        config.configId = 0x40000000;
        AppConfig.deviceCrc = 0;
        ConfigJNIParser.readConfig(config, file.getPath(), recorder(ConfigCallback.class), 0);
        byte[] data = (byte[]) args.get(calls.indexOf("onWriteConfig"))[0];
        int crc = (int) args.get(calls.indexOf("onWriteConfig"))[3];
        assertEquals(40 + 20 + 20 + 5, data.length);
        assertEquals(14, data[40 + 6]);
        assertEquals(0, data[60 + 4]);
        // the child key frame carries its own key and its timing (interval 10, duration 5)
        assertEquals((byte) 0xF2, data[60 + 6]);
        assertEquals(10, data[60 + 9]);
        assertEquals(5, data[60 + 10]);
        x2.KeyConfig child = ConfigJNIParser.readKeys(ConfigJNIParser.writeKeys(
                ConfigJNIParser.readKeys(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)))).get(0).childKbtns.get(0);
        assertEquals("ic_mouse_zhong", child.keyNameIcon);
        assertEquals(2565, child.timing);

        // the USB writer takes 64-byte key frames, each giving its length
        calls.clear();
        args.clear();
        frameSize = 64;
        AppConfig.deviceCrc = 0;
        ConfigJNIParser.readConfig(config, file.getPath(), recorder(ConfigCallback.class), 0);
        byte[] usb = (byte[]) args.get(calls.indexOf("onWriteConfig"))[0];
        assertEquals(40 + 64 + 64 + 5, usb.length);
        assertEquals(64, usb[40 + 1]);
        assertEquals(14, usb[40 + 6]);
        frameSize = 20;

        calls.clear();
        AppConfig.deviceCrc = crc;
        ConfigJNIParser.readConfig(config, file.getPath(), recorder(ConfigCallback.class), 0);
        // nothing is sent, and the write ends as done for whoever waits on it
        assertEquals(List.of("onWriteInit", "onKeyConfig", "WriteConfigState", "onShowKeyboard"), calls);
        assertEquals(true, args.get(args.size() - 2)[0]);
        calls.clear();
        ConfigJNIParser.readConfig(config, new File(dir.getRoot(), "none").getPath(), recorder(ConfigCallback.class), 0);
        assertEquals(List.of("onConfigFileMissing"), calls);
    }
}

package task;

import android.os.SystemClock;
import android.widget.Toast;

import com.pelriren.geekgamer.activity.BaseActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.OTAListBean;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.gun.BaseTools;
import app.gun.OtaDownloader;
import app.gun.OtaUpgradeController;
import oss.OssClient;
import peripheral.PeripheralDevice;

/**
 * Updates a controller found in its update mode: fetches the firmware of the model, then runs
 * Nordic DFU for a DFU target ("ZN-MC") or links the device and sends the firmware in frames.
 */
public class OtaUpdateTask implements Runnable {
    public static final String DFU_MODEL = "ZN-MC";
    private static final int FRAME = 16;
    private final BaseActivity activity;
    private final PeripheralDevice device;
    private final String model;
    private final OTAListBean.OtaBean ota;

    public OtaUpdateTask(BaseActivity activity, PeripheralDevice device, String model, OTAListBean.OtaBean ota) {
        this.activity = activity;
        this.device = device;
        this.model = model;
        this.ota = ota;
    }

    @Override
    public void run() {
        String key = BaseTools.getOtaChannel(activity) + "/" + model + "/" + (ota == null ? "" : ota.getOTA_A());
        byte[] firmware = ota == null ? null
                : new OssClient(activity, OtaDownloader.ENDPOINT).getObjectBuff(OtaDownloader.BUCKET, key);
        if (firmware == null) {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    activity.getString(R.string.downloadfailed) + key, Toast.LENGTH_LONG).show());
            return;
        }
        if (DFU_MODEL.equals(model)) {
            File file = new File(activity.getCacheDir(), model + ".zip");
            try {
                Files.write(file.toPath(), firmware);
            } catch (IOException e) {
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        activity.getString(R.string.downloadfailed) + key + ": " + e.getMessage(),
                        Toast.LENGTH_LONG).show());
                return;
            }
            activity.runOnUiThread(() -> new OtaUpgradeController(activity)
                    .startDfuUpgrade(device.getAddress(), device.getName(), file.getPath()));
            return;
        }
        BlueToothManagerService service = GeekGamer.instance.getBlueToothService();
        service.getBleManager().connect(device);
        for (int i = 0; i < 100 && service.getConnectedDevice() == null; i++) {
            SystemClock.sleep(200);
        }
        if (service.getConnectedDevice() == null) {
            activity.runOnUiThread(() -> Toast.makeText(activity,
                    R.string.device_disconnect, Toast.LENGTH_LONG).show());
            return;
        }
        activity.runOnUiThread(() -> new OtaUpgradeController(activity).startOta(firmware, null, FRAME));
    }
}

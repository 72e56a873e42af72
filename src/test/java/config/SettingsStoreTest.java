package config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import c3.ReceiverRegistrar;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    @Test
    public void everyFactoryReadsTheSameIniFile() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("", SettingsStore.getInstance("ini", context).getString("PrivacyPolicy"));
        SettingsStore.open("ini", context).putString("PrivacyPolicy", "agree");
        SettingsStore.getDefault(context).write("Version:1;M_cancel_ota:version:2");
        SettingsStore.from(context).putInt("ActivatePort", 5555);

        assertEquals("agree", context.getSharedPreferences("ini", Context.MODE_PRIVATE).getString("PrivacyPolicy", null));
        assertTrue(SettingsStore.get("ini", context).getBoolean("Version:1;M_cancel_ota:version:2", false));
        assertEquals(5555, SettingsStore.getNamed("ini", context).getInt("ActivatePort", 0));
        SettingsStore.getByName("ini", context).remove("PrivacyPolicy");
        assertFalse(SettingsStore.getInstance(context).contains("PrivacyPolicy"));
    }

    @Test
    public void registrarDeliversTheAppsOwnBroadcasts() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> got = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                got.add(intent.getAction());
            }
        };
        ReceiverRegistrar.register(context, receiver, new IntentFilter("zikway.geekgamer.action.KEY"));
        context.sendBroadcast(new Intent("zikway.geekgamer.action.KEY"));
        ShadowLooper.idleMainLooper();
        context.unregisterReceiver(receiver);
        assertEquals(1, got.size());
    }
}

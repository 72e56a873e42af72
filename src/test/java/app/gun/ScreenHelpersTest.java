package app.gun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.resources.ResourceIds;

@RunWith(RobolectricTestRunner.class)
public class ScreenHelpersTest {
    private Activity titled() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.common_titlebar);
        return activity;
    }

    @Test
    public void titleBarShowsTitleAndBackFinishes() {
        Activity activity = titled();
        TitleBarUtils.setupTitleBar(activity, "About", true);
        assertEquals("About", ((TextView) activity.findViewById(R.id.tv_common_titlebar_title)).getText().toString());
        activity.findViewById(R.id.iv_common_titlebar_back).performClick();
        assertTrue(activity.isFinishing());

        Activity other = titled();
        TitleBarUtils.setupTitleBar(other, "Debug", false);
        assertEquals(View.GONE, other.findViewById(R.id.iv_common_titlebar_back).getVisibility());
        assertEquals(R.id.view_tree_view_model_store_owner, ResourceIds.view_tree_view_model_store_owner);
    }

    @Test
    public void statusBarColorIsDarkenedAndOpaque() {
        Activity activity = titled();
        StatusBarUtils.setStatusBarColor2(activity, Color.argb(0, 200, 100, 0), 51);
        assertEquals(Color.rgb(160, 80, 0), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void immersiveModeComesBack() {
        View decor = titled().getWindow().getDecorView();
        SystemUiUtils.keepImmersiveMode(decor);
        decor.dispatchSystemUiVisibilityChanged(0);
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
    }

    @Test
    public void speakerModeSwitchesAndRestores() {
        Context context = titled().getApplicationContext();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        SpeakerMode mode = SpeakerMode.getInstance(context);
        mode.switchToEarpiece();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertFalse(audio.isSpeakerphoneOn());
        mode.restoreSpeaker();
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        assertTrue(audio.isSpeakerphoneOn());
    }

    @Test
    public void randomStringsUseLettersAndDigits() {
        assertEquals("", RandomStrings.randomString(0));
        String s = RandomStrings.randomString(64);
        assertEquals(64, s.length());
        assertTrue(s.matches("[A-Za-z0-9]+"));
    }
}

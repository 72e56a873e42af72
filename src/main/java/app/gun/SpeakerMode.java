package app.gun;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

/**
 * 强制使用听筒播放语音, 通话模式被改动时自动恢复听筒
 */
public class SpeakerMode {
    private static SpeakerMode instance;
    private final AudioManager audioManager;
    private int speakerForced = 0;

    private SpeakerMode(Context context) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        new Thread(){
            @Override
            public void run() {
                while(true){
                    SystemClock.sleep(100);
                    synchronized (SpeakerMode.this) {
                        int mode = audioManager.getMode();
                        if (speakerForced ==1 && (mode != AudioManager.MODE_IN_COMMUNICATION) && (mode != AudioManager.MODE_IN_CALL)) {
                            switchToEarpiece();
                        }
                    }
                }
            }
        }.start();
    }

    public static SpeakerMode getInstance(Context context) {
        if (instance == null) {
            synchronized (SpeakerMode.class) {
                if (instance == null) {
                    instance = new SpeakerMode(context);
                }
            }
        }

        return instance;
    }

    public void switchToEarpiece() {
        synchronized (instance) {
            speakerForced = 1;
            // 关闭扬声器模式
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }

    public void restoreSpeaker() {
        synchronized (instance) {
            speakerForced = 0;
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
        }
    }
}

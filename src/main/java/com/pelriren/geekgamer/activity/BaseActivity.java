/*
 * Common base for the app's activities that implement IAdapter and must supply exception(int). It
 * records whether the activity is in the foreground in isResume, lets the window use the display
 * cutout area on Android P and later, and in onStart relaunches StartActivity as the root of a
 * fresh task whenever GeekGamer.counter is zero. hideBottomUIMenu is a helper that subclasses can
 * call to keep the navigation bar hidden.
 */
package com.pelriren.geekgamer.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.overlay.WindowLayoutUtils;

import com.pelriren.geekgamer.Interface.IAdapter;
import com.pelriren.geekgamer.application.GeekGamer;

public abstract class BaseActivity extends AppCompatActivity implements IAdapter {

    /**
     * True only between onResume and onPause.
     */
    public boolean isResume = false;

    protected void hideBottomUIMenu() {
        //隐藏虚拟按键
        View decorView = getWindow().getDecorView();
        int uiOptions =   View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION; // hide nav bar

        decorView.setSystemUiVisibility(uiOptions);
        // Re-applies the flags on every visibility change, so the navigation bar is hidden again
        // whenever it reappears.
        decorView.setOnSystemUiVisibilityChangeListener(visibility -> {
            hideBottomUIMenu();
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = getWindow();
            WindowManager.LayoutParams lp = window.getAttributes();
            WindowLayoutUtils.setCutoutMode(lp,1);//允许使用刘海区域
            window.setAttributes(lp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isResume = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isResume = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // NEW_TASK with CLEAR_TASK clears the current task's activities and makes StartActivity
        // its root.
        if (GeekGamer.counter == 0) {
            Intent it = new Intent(this, StartActivity.class);
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(it);
        }
    }

    public abstract void exception(int msgId);
}

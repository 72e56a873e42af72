/*
 * Edits a rocker-visual KeyConfig with one seekbar running from 0 to 30. bindKey loads D only when
 * the key is already of that type; save marks the key rocker-visual with R fixed at 255 and D from
 * the seekbar; refresh only resets the seekbar.
 */
package com.pelriren.geekgamer.fragment;

import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.overlay.FloatKeyboardManager;

import q2.KeyBtnPanel;

import x2.KeyConfig;

public class PerspectiveFragment extends RelativeLayout implements KeyBtnPanel {
    private int pageIndex;

    private View rootView;
    private MySeekbar seekbar;
    private KeyConfig keyButton;

    private Service host;

    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

    public PerspectiveFragment(Context context) {
        this(context, null);
    }

    public PerspectiveFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a Service or this cast throws; cancel reaches the application
        // through it.
        host = (Service) context;

        inflateView(context);
        resetSeekbar();
    }

    private void resetSeekbar() {
        seekbar.setRange(0, 30);
        seekbar.setProgress(0);
    }

    private void inflateView(Context context) {
        rootView = View.inflate(context, R.layout.fragment_perspective, null);
        rootView.setLayoutParams(layoutParams);
        addView(rootView);

        seekbar = (MySeekbar) rootView.findViewById(R.id.rocker_time_seekbar);
    }

    /**
     * Loads the seekbar progress from a rocker-visual key button.
     */
    private void loadSeekbarProgress() {
        // Other key types leave the seekbar at its reset value of 0 until save converts the key.
        if (keyButton.M != ConfigJNIParser.MROCKERVISUAL()) return;
        seekbar.setProgress( keyButton.D);
    }

    @Override
    public void bindKey(KeyConfig keyButton, int pageIndex) {
        this.pageIndex = pageIndex;
        this.keyButton = keyButton;

        loadSeekbarProgress();
    }

    @Override
    public void save() {
        keyButton.pageIndex = pageIndex;
        keyButton.M = ConfigJNIParser.MROCKERVISUAL();
        // R is written as 255 regardless of the controls.
        keyButton.R = 255;
        keyButton.D = seekbar.getProgress();
    }

    @Override
    public void refresh() {
        resetSeekbar();
    }

    /**
     * 返回键回调方法
     */
    @Override
    public void cancel() {
        // Hides the floating keyboard and shows it again asynchronously, without touching the key.
        FloatKeyboardManager keyboardManager = ((GeekGamer) host.getApplication()).getFloatViewService().getKeyboardManager();
        keyboardManager.hideKeyboard();
        keyboardManager.showKeyboardAsync(true, true);
    }
}

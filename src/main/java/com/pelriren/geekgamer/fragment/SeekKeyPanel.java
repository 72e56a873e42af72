/*
 * Subclasses pass a key mode and a label and maximum for each of two sliders. bindKey loads the
 * key's R and D onto the sliders, and the Shown listeners keep each number text in step while the
 * slider moves. save writes the mode and both slider positions back into the bound key. cancel
 * drops the key. Without a bindKey first, refresh only shows the current slider numbers and save
 * does nothing.
 */
package com.pelriren.geekgamer.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import q2.KeyBtnPanel;
import x2.KeyConfig;

/**
 * A key property page that sets the key's mode and edits its two values, R and D, on sliders.
 */
abstract class SeekKeyPanel extends RelativeLayout implements KeyBtnPanel {
    /**
     * Written into key.M only on save, so binding or refreshing a key never changes its mode.
     */
    private final int mode;
    private final SeekBar first;
    private final SeekBar second;
    private final TextView firstValue;
    private final TextView secondValue;
    private KeyConfig key;

    SeekKeyPanel(Context context, int mode, int firstLabel, int firstMax, int secondLabel, int secondMax) {
        super(context);
        this.mode = mode;
        View view = LayoutInflater.from(context).inflate(R.layout.panel_key_seek, this, true);
        ((TextView) view.findViewById(R.id.tv_first_label)).setText(firstLabel);
        ((TextView) view.findViewById(R.id.tv_second_label)).setText(secondLabel);
        first = view.findViewById(R.id.sb_first);
        second = view.findViewById(R.id.sb_second);
        firstValue = view.findViewById(R.id.tv_first_value);
        secondValue = view.findViewById(R.id.tv_second_value);
        // The maximum is set before any progress, because SeekBar clamps progress to 0..max: a key
        // with R = 300 on a 255 slider shows 255, and save then stores 255.
        first.setMax(firstMax);
        second.setMax(secondMax);
        first.setOnSeekBarChangeListener(new Shown(firstValue));
        second.setOnSeekBarChangeListener(new Shown(secondValue));
    }

    /**
     * onProgressChanged also fires for setProgress calls from code (fromUser false), but only when
     * the value actually changes.
     */
    private static final class Shown implements SeekBar.OnSeekBarChangeListener {
        private final TextView value;

        Shown(TextView value) {
            this.value = value;
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            value.setText(String.valueOf(progress));
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
        }
    }

    @Override
    public void bindKey(KeyConfig key, int pageIndex) {
        this.key = key;
        refresh();
    }

    @Override
    public void refresh() {
        if (key != null) {
            first.setProgress(key.R);
            second.setProgress(key.D);
        }
        // The texts are set explicitly because setProgress to the value already shown, such as 0
        // on a fresh slider, triggers no listener call.
        firstValue.setText(String.valueOf(first.getProgress()));
        secondValue.setText(String.valueOf(second.getProgress()));
    }

    @Override
    public void save() {
        if (key != null) {
            key.M = mode;
            key.R = first.getProgress();
            key.D = second.getProgress();
        }
    }

    @Override
    public void cancel() {
        // The sliders keep their positions; the next bindKey overwrites them through refresh.
        key = null;
    }
}

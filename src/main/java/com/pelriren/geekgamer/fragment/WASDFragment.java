package com.pelriren.geekgamer.fragment;

import android.content.Context;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

/**
 * The WASD key page: its mode and the move radius and speed.
 */
public class WASDFragment extends SeekKeyPanel {
    public WASDFragment(Context context) {
        super(context, ConfigJNIParser.MWASD(), R.string.radius, 255, R.string.speed, 100);
    }
}

package com.pelriren.geekgamer.fragment;

import android.content.Context;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

/**
 * The keyboard MOBA skill page: the key casts with the keyboard's aim, with its range and strength.
 */
public class KeyboardMOBAFragment extends SeekKeyPanel {
    public KeyboardMOBAFragment(Context context) {
        super(context, ConfigJNIParser.MLKL(), R.string.radius, 255, R.string.sensitivity, 100);
    }
}

package com.pelriren.geekgamer.fragment;

import android.content.Context;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

/**
 * The MOBA skill page: the key casts toward the mouse pointer, with its range and strength.
 */
public class MOBAFragment extends SeekKeyPanel {
    public MOBAFragment(Context context) {
        super(context, ConfigJNIParser.MASSOCIATEMOUSEPOINTING(), R.string.radius, 255, R.string.sensitivity, 100);
    }
}

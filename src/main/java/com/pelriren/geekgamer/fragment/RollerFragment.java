package com.pelriren.geekgamer.fragment;

import android.content.Context;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

/**
 * The mouse wheel page: a wheel step taps at the key, with its step and duration.
 */
public class RollerFragment extends SeekKeyPanel {
    public RollerFragment(Context context) {
        super(context, ConfigJNIParser.MKEYNORMAL(), R.string.step, 100, R.string.duration, 200);
    }
}

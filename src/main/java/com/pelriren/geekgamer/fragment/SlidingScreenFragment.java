package com.pelriren.geekgamer.fragment;

import android.content.Context;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

/**
 * The screen slide page: the key slides the screen, with the distance and duration.
 */
public class SlidingScreenFragment extends SeekKeyPanel {
    public SlidingScreenFragment(Context context) {
        super(context, ConfigJNIParser.MSLIDE(), R.string.distance, 255, R.string.duration, 200);
    }
}

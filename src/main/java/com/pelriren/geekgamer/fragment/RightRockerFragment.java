package com.pelriren.geekgamer.fragment;

import android.content.Context;

import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

/**
 * The right stick page: the stick drives the key as a rocker, with its radius and speed.
 */
public class RightRockerFragment extends SeekKeyPanel {
    public RightRockerFragment(Context context) {
        super(context, ConfigJNIParser.MROCKER(), R.string.radius, 255, R.string.speed, 100);
    }
}

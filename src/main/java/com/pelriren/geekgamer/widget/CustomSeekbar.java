package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class CustomSeekbar extends RelativeLayout {
    public CustomSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

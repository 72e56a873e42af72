package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class SlowScrollView extends ScrollView {
    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

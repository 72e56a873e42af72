package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class MyCanvasView extends RelativeLayout {
    public MyCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

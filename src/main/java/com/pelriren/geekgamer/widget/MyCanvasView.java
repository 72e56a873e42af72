package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * The full-screen layer the overlays place key views on.
 */
public class MyCanvasView extends RelativeLayout {
    public MyCanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class GIFView extends View {
    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

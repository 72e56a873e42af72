package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MultiPointView extends View {
    public MultiPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

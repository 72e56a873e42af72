package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.view.View;

public class DrawView extends View {
    public DrawView(Context context) {
        super(context);
    }
}

package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.widget.FrameLayout;

public class MyKeyBoardView extends FrameLayout {
    public MyKeyBoardView(Context context) {
        super(context);
    }
}

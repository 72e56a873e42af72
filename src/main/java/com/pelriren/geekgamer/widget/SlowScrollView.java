package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A scroll view that flings at a third of the speed, so long panels are easier to stop on.
 */
public class SlowScrollView extends ScrollView {
    public SlowScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void fling(int velocityY) {
        super.fling(velocityY / 3);
    }
}

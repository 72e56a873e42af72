package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A one-pixel view painted in the colour it is given (keeps the overlay window drawn).
 */
public class DrawView extends View {
    private int color;

    public DrawView(Context context) {
        super(context);
    }

    public void update(int color) {
        this.color = color;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(color);
    }
}

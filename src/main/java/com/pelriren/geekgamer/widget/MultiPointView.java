/*
 * Keeps each finger's latest position in a map keyed by pointer id. onTouchEvent adds, moves or
 * removes entries by action type, then redraws. onDraw draws each entry as a 60-pixel circle with
 * its rounded coordinates beside it.
 */
package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

/**
 * The touch test: every finger on the screen is drawn as a circle with its position.
 */
public class MultiPointView extends View {
    /**
     * The colour is the pointer id modulo 6, so pointer 7 draws green and ids 0 and 6 share red.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.CYAN, Color.MAGENTA};
    private final SparseArray<float[]> points = new SparseArray<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MultiPointView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(32);
    }

    public void reset() {
        points.clear();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // UP means the last finger left and CANCEL aborts the gesture; both clear every point.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            points.clear();
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // POINTER_UP removes only the finger that left, found through the action index.
            points.remove(event.getPointerId(event.getActionIndex()));
        } else {
            // DOWN, POINTER_DOWN and MOVE overwrite every pointer's position with its latest
            // sample; historical samples are not drawn.
            for (int i = 0; i < event.getPointerCount(); i++) {
                points.put(event.getPointerId(i), new float[] {event.getX(i), event.getY(i)});
            }
        }
        invalidate();
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < points.size(); i++) {
            float[] p = points.valueAt(i);
            paint.setColor(COLORS[points.keyAt(i) % COLORS.length]);
            canvas.drawCircle(p[0], p[1], 60, paint);
            canvas.drawText((int) p[0] + "," + (int) p[1], p[0] + 70, p[1], paint);
        }
    }
}

/*
 * setSource first tries to decode the raw resource as a Movie. If it gets one with a positive
 * duration it plays that; otherwise it shows the resource as a drawable. onDraw picks the frame
 * from the time elapsed since setSource, scales it to fit the view and schedules the next frame
 * while running. stopAnimation freezes the movie on frame 0.
 */
package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Plays an animated GIF resource in a loop; a still image is shown as it is.
 */
public class GIFView extends View {
    private Movie movie;
    private Drawable still;
    private long start;
    private boolean running;

    public GIFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSource(int resId) {
        Movie decoded = null;
        try (InputStream in = getResources().openRawResource(resId)) {
            decoded = Movie.decodeStream(in);
        } catch (IOException | RuntimeException ignored) {
        }
        // A zero duration would make the modulo in onDraw divide by zero, so such a result goes to
        // the drawable path instead.
        if (decoded != null && decoded.duration() > 0) {
            setMovie(decoded);
            still = null;
        } else {
            setMovie(null);
            // Set after setMovie(null), because setMovie clears still whenever it is given null.
            still = getContext().getDrawable(resId);
        }
        running = movie != null;
        start = SystemClock.uptimeMillis();
        invalidate();
    }

    public void setMovie(Movie movie) {
        this.movie = movie;
        if (movie == null) {
            still = null;
        }
        invalidate();
    }

    public void stopAnimation() {
        running = false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (movie != null) {
            // The time wraps with the movie length: with a 1000 ms movie and 2500 ms elapsed,
            // frame time 500 is drawn.
            int time = running ? (int) ((SystemClock.uptimeMillis() - start) % movie.duration()) : 0;
            movie.setTime(time);
            // The smaller ratio keeps the aspect: a 300x200 view and a 100x100 movie give min(3,
            // 2) = 2, drawn 200x200 from the top-left corner.
            float scale = Math.min((float) getWidth() / movie.width(), (float) getHeight() / movie.height());
            canvas.save();
            canvas.scale(scale, scale);
            movie.draw(canvas, 0, 0);
            canvas.restore();
            // Each draw asks for the next one, so the loop ends only when running turns false.
            if (running) {
                postInvalidateOnAnimation();
            }
        } else if (still != null) {
            still.setBounds(0, 0, getWidth(), getHeight());
            still.draw(canvas);
        }
    }
}

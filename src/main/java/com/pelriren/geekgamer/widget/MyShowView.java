/*
 * An ImageView showing R.mipmap.ic_jiantou that turns a quarter turn about its centre on each
 * click, alternating between an expanded and a collapsed angle and remembering which state it is
 * in. It registers itself as its own click listener, runs the rotation, then forwards the click to
 * the listener the caller set.
 */
package com.pelriren.geekgamer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.pelriren.geekgamer.global.R;

@SuppressLint("AppCompatCustomView")
public class MyShowView extends ImageView implements View.OnClickListener {
    /**
     * The caller's listener, called after the rotation starts and the state flips.
     */
    private OnClickListener clickListener;

    public MyShowView(Context context) {
        this(context,null);
    }

    private RotateAnimation expandAnimation;
    private RotateAnimation collapseAnimation;
    /**
     * Starts false, matching the unrotated image; each click flips it.
     */
    private boolean expanded = false;
    public MyShowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.mipmap.ic_jiantou);
        initAnimations();
    }

    private void collapse() {
        startAnimation(collapseAnimation);
    }

    private void initAnimations() {
        // Rotates from 0 to 90 degrees about the view's centre over 300 ms; setFillAfter keeps the
        // final angle after the animation ends instead of snapping back.
        expandAnimation = new RotateAnimation(
                0, 90, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        expandAnimation.setDuration(300);
        expandAnimation.setFillAfter(true);

        collapseAnimation = new RotateAnimation(90, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        collapseAnimation.setDuration(300);
        collapseAnimation.setFillAfter(true);
    }

    private void expand() {
        startAnimation(expandAnimation);
    }

    public boolean isExpanded() {
        return expanded;
    }

    @Override
    public void onClick(View view) {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
        // Flipped before the caller's listener runs, so isExpanded inside that callback already
        // reports the new state.
        expanded = !expanded;

        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // Stores the caller's listener and registers this view in its place, so every click goes
        // through onClick and rotates the arrow before the caller is notified. Passing null still
        // registers this view, so the arrow keeps rotating.
        clickListener = l;
        super.setOnClickListener(this);
    }
}

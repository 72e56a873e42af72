package com.pelriren.geekgamer.widget;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One key of the key-mapping overlay: the key's icon, tinted by its state, with an optional order
 * number (a macro's child keys).
 */
public class MyKeyBoardView extends FrameLayout {
    private final ImageView icon;
    private final TextView num;

    public MyKeyBoardView(Context context) {
        super(context);
        icon = new ImageView(context);
        addView(icon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        num = new TextView(context);
        num.setTextColor(0xFFFFFFFF);
        num.setTextSize(10);
        addView(num, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
    }

    public void setImageResource(Integer resId) {
        icon.setImageResource(resId);
    }

    public void setColorFilter(int color) {
        icon.setColorFilter(color);
    }

    public void setNum(int n) {
        num.setText(String.valueOf(n));
    }

    /** The icon's own size, as laid out. */
    public int getKBVWidth() {
        return icon.getMeasuredWidth();
    }

    public int getKBVHeight() {
        return icon.getMeasuredHeight();
    }
}

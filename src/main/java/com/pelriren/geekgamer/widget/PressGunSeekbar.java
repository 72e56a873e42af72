/*
 * Wraps a SeekBar with minus and plus image buttons inflated from R.layout.pressgunseekbar. The
 * bar holds 0 to max minus min, and getProgress and setProgress add or subtract offset. The
 * buttons step the bar by one within its bounds and set manualChange first, so the default change
 * listener can tell their changes apart from other programmatic ones. Callers can replace the
 * bar's change listener and either button's click handler through the setters.
 */
package com.pelriren.geekgamer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.pelriren.geekgamer.global.R;

import app.gun.BaseTools;


public class PressGunSeekbar extends RelativeLayout {
    private View contentView;
    private SeekBar seekBar;
    private ImageView minusButton;
    private ImageView plusButton;
    private double unit = 1.0;
    private String unitName = "";
    private int offset = 0;
    /**
     * Public; set true just before a button-driven setProgress and cleared by the default listener
     * on the next change it sees.
     */
    public boolean manualChange = false;

    public PressGunSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
        initListeners();
    }

    private void initViews(Context context, AttributeSet set) {
        TypedArray array = getResources().obtainAttributes(set, R.styleable.MySeekbarProperties);

        contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.pressgunseekbar, null);
        addView(contentView);

        seekBar = contentView.findViewById(R.id.seekbar);
        minusButton = contentView.findViewById(R.id.iv_jian);
        plusButton = contentView.findViewById(R.id.iv_plus);

        // Only index 0, the initial progress, is read from the MySeekbarProperties styleable; the
        // change listener is not attached yet when it is applied.
        int progress = array.getInt(0, 0);
        array.recycle();
        seekBar.setProgress(progress);
    }

    private void initListeners() {
        contentView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches anywhere on the inflated content go to the seek bar, and the helper's
                // return value decides whether the touch is consumed.
                return BaseTools.dispatchTouchToView(seekBar, event);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Ignores changes that came neither from a drag nor from the buttons, such as a
                // plain setProgress call from code.
                if (!fromUser && !manualChange) {
                    return;
                }
                // Clears the flag so the next programmatic change is ignored again; a user drag
                // leaves it false.
                if (manualChange) {
                    manualChange = false;
                }
            }
        });

        minusButton.setOnClickListener(this::decrease);
        plusButton.setOnClickListener(this::increase);
    }

    public void setSeekbarStatus(SeekbarStatus type) {
    }


    private void decrease(View view) {
        int progress = seekBar.getProgress();
        // Stays at zero or above; manualChange is set before setProgress because, on the UI
        // thread, the listener runs inside that call.
        if (progress > 0) {
            progress -= 1;
            manualChange = true;
            seekBar.setProgress(progress);
        }
    }

    private void increase(View view) {
        int progress = seekBar.getProgress();
        // Stops at getMax, which after setRange equals max minus min.
        if (progress < seekBar.getMax()) {
            progress += 1;
            manualChange = true;
            seekBar.setProgress(progress);
        }
    }

    public int getProgress() {
        return seekBar.getProgress() + offset;
    }

    public void setRange(int min, int max) {
        // setRange(-20, 20) gives an internal range of 0 to 40, with internal 0 reported as -20.
        offset = min;
        seekBar.setMax(max - min);
    }

    public void setUnit(double unit) {
        this.unit = unit;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    public void setProgress(int progress) {
        // With offset 5, setProgress(12) puts the bar at 7.
        seekBar.setProgress(progress - offset);
    }

    public void setAddOnClickListener(OnClickListener l) {
        // Replaces increase as the plus handler, so the plus button no longer steps the bar unless
        // the new listener does so.
        plusButton.setOnClickListener(l);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        // Replaces the internal listener set in initListeners, so manualChange is no longer
        // cleared by it.
        seekBar.setOnSeekBarChangeListener(l);
    }

    public void setSubstractOnClickListener(OnClickListener l) {
        // Replaces decrease as the minus handler, so the minus button no longer steps the bar
        // unless the new listener does so.
        minusButton.setOnClickListener(l);
    }

    public interface SeekbarStatus {
    }
}

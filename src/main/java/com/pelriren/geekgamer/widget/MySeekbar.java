/*
 * Wraps a SeekBar with minus and plus image buttons and a value label, all inflated from
 * R.layout.myseekbar, and keeps the label showing the current value as text. The bar always runs
 * from zero internally, while getProgress, setProgress and setRange add or subtract offset so
 * callers see the range they set. Each progress change hands the shifted value to the one shared
 * ProgressFormatter. The formatter runs on a single-thread executor, multiplies by unit, trims
 * trailing zeros, appends unitName and posts the string to a main-looper handler that writes
 * valueText. setSeekbarStyle and setEnable swap between light and dark drawables and switch
 * stepping on or off with them.
 */
package com.pelriren.geekgamer.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.gun.BaseTools;


public class MySeekbar extends RelativeLayout {
    private View contentView;
    private SeekBar seekBar;
    private ImageView minusButton;
    private ImageView plusButton;
    boolean canSeek;
    TextView valueText;
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what==1){
                final String data = (String) msg.obj;
                valueText.setText(data);
            }
        }
    };
    /**
     * Multiplier applied to the shifted progress before display; with unit 0.5, a value of 7 shows
     * as 3.5.
     */
    private double unit = 1.0;
    private String unitName = "";
    private ProgressFormatter formatter = new ProgressFormatter();
    /**
     * A single worker thread, so format jobs run one at a time in the order they were submitted.
     */
    private ExecutorService executor  = Executors.newSingleThreadExecutor();
    /**
     * Lowest value of the caller's range; internal progress 0 stands for this value.
     */
    private int offset = 0;

    public MySeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews(context, attrs);
        initListeners();
    }

    private void initViews(Context context, AttributeSet set) {
        // Index 0 of this styleable is read as the initial progress and index 1 as the colour
        // type; the array is recycled once both reads are done.
        TypedArray array = getResources().obtainAttributes(set, R.styleable.MySeekbarProperties);

        contentView = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.myseekbar, null);
        addView(contentView);

        seekBar = contentView.findViewById(R.id.seekbar);
        minusButton = contentView.findViewById(R.id.iv_jian);
        valueText = contentView.findViewById(R.id.tv_seek);
        plusButton = contentView.findViewById(R.id.iv_plus);
        // Defaults to 1, the dark style, which also disables seeking unless the layout sets 0.
        int colorType = array.getInt(1, 1);
        setSeekbarStyle(colorType);

        int progress = array.getInt(0, 0);
        array.recycle();
        // The change listener is attached later in initListeners, so this initial progress does
        // not pass through the formatter, and the label keeps its layout text until the next
        // change.
        seekBar.setProgress(progress);
    }

    private void initListeners() {
        contentView.setOnTouchListener(new OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touches anywhere on the inflated content are forwarded to the seek bar, and the
                // helper's return value decides whether the touch counts as consumed.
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
                // Adds offset so the label shows the caller's value, not the internal index; with
                // setRange(10, 50) and internal progress 5, the formatter gets 15.
                formatter.setValue(progress + offset);
                executor.execute(formatter);
            }
        });

        minusButton.setOnClickListener(this::decrease);
        plusButton.setOnClickListener(this::increase);
    }

    private void decrease(View view) {
        // Steps down by one only while seeking is enabled and the bar is above zero; setProgress
        // then fires onProgressChanged, which refreshes the label.
        if (canSeek) {
            int progress = seekBar.getProgress();
            if (progress > 0) {
                progress -= 1;
                seekBar.setProgress(progress);
            }
        }
    }

    private void increase(View view) {
        if (canSeek) {
            int progress = seekBar.getProgress();
            // Stops at getMax, which after setRange equals max minus min.
            if (progress < seekBar.getMax()) {
                progress += 1;
                seekBar.setProgress(progress);
            }
        }
    }

    /**
     * Keeps the button flag and the bar's own enabled state in step, so a disabled widget rejects
     * both drags and button taps.
     */
    private void setCanSeek(boolean b) {
        canSeek = b;
        seekBar.setEnabled(b);
    }

    public int getProgress() {
        return seekBar.getProgress() + offset;
    }

    /**
     * Shifts the internal range to start at zero; setRange(10, 50) gives an internal max of 40,
     * while getProgress still reports 10 to 50. A value passed to setProgress before this call is
     * shifted by the old offset.
     */
    public void setRange(int min, int max) {
        offset = min;
        seekBar.setMax(max - min);
    }

    public void setEnable(Boolean enable) {
        Resources res = getResources();
        if (enable) {
            Drawable drawable = res.getDrawable(R.mipmap.ic_thumb_white);
            seekBar.setThumb(drawable);

            Drawable seekbar_light = res.getDrawable(R.drawable.seekbar_light);
            // The new progress drawable takes the old one's bounds so it draws in the same area
            // without waiting for a layout pass.
            Rect bounds = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(seekbar_light);
            seekBar.getProgressDrawable().setBounds(bounds);

            minusButton.setImageResource(R.mipmap.ic_seek_jian);
            plusButton.setImageResource(R.mipmap.ic_seek_plus);
            setCanSeek(true);
        } else {
            Drawable drawable = res.getDrawable(R.mipmap.ic_thumb_dark);
            seekBar.setThumb(drawable);

            Drawable seekbar_light = res.getDrawable(R.drawable.seekbar_dark);
            Rect bounds = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(seekbar_light);
            seekBar.getProgressDrawable().setBounds(bounds);

            minusButton.setImageResource(R.mipmap.ic_seek_jian_dark);
            plusButton.setImageResource(R.mipmap.ic_seek_plus_dark);
            setCanSeek(false);
        }
    }

    public void setProgress(int progress) {
        // Converts a caller value back to the internal index; with offset 10, setProgress(25) puts
        // the bar at 15.
        seekBar.setProgress(progress - offset);
    }

    /**
     * Value 0 applies the light drawables and enables stepping, 1 applies the dark ones and
     * disables it, and any other value leaves the current look and state unchanged.
     */
    public void setSeekbarStyle(int colorType) {
        Resources res = getResources();
        if (colorType == 0) {
            Drawable drawable = res.getDrawable(R.mipmap.ic_thumb_white);
            seekBar.setThumb(drawable);

            Drawable seekbar_light = res.getDrawable(R.drawable.seekbar_light);
            Rect bounds = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(seekbar_light);
            seekBar.getProgressDrawable().setBounds(bounds);

            minusButton.setImageResource(R.mipmap.ic_seek_jian);
            plusButton.setImageResource(R.mipmap.ic_seek_plus);
            setCanSeek(true);
        } else if (colorType == 1) {
            Drawable drawable = res.getDrawable(R.mipmap.ic_thumb_dark);
            seekBar.setThumb(drawable);

            Drawable seekbar_light = res.getDrawable(R.drawable.seekbar_dark);
            Rect bounds = seekBar.getProgressDrawable().getBounds();
            seekBar.setProgressDrawable(seekbar_light);
            seekBar.getProgressDrawable().setBounds(bounds);

            minusButton.setImageResource(R.mipmap.ic_seek_jian_dark);
            plusButton.setImageResource(R.mipmap.ic_seek_plus_dark);
            setCanSeek(false);
        }
    }

    public void setUnit(double unit) {
        this.unit = unit;
    }

    public void setUnitName(String unitName) {
        this.unitName = unitName;
    }

    /**
     * Reads unit and unitName when it runs, not when setValue is called, so a change to either
     * affects jobs that are still queued.
     */
    class ProgressFormatter implements Runnable{
        int value=0;
        public void setValue(int value){
            this.value = value;
        }
        @Override
        public void run() {

            //先把double进行格式化
            String sr = String.format("%.3f", value * unit);
            //去除多余的0
            char[] charArray = sr.toCharArray();
            // Scans from the end. Zeros are skipped, a separator is cut off along with everything
            // after it, and the first other digit ends the cut just after itself. With unit 0.25,
            // a value of 2 turns "0.500" into "0.5", and a value of 4 turns "1.000" into "1".
            for (int i = charArray.length - 1; i >= 0; i--) {
                //如果最后一位是0，则去掉最后一位
                if (charArray[i] == '0') continue;
                //如果最后一位是.，则把它也去掉，并且停止循环
                else if (charArray[i] == '.' || charArray[i] == ',') {
                    sr = new String(charArray, 0, i);
                    break;
                }
                //否则不是0也不是.，则不去掉这一位，并截取0到当前位的字符串，并停止循环
                else {
                    sr = new String(charArray, 0, i + 1);
                    break;
                }
            }
            final String data = sr + unitName;
            // Hands the text to the main-looper handler as message code 1 instead of setting it
            // here, because this runs on the executor thread.
            handler.obtainMessage(1,data).sendToTarget();
        }
    }
}

/*
 * Shows the list of games that can be added, with a spinning indicator while the list loads.
 * onCreate hands this activity to an AppListLoader running on its own thread, blocks touches on
 * the list and starts the spinner. The overridden callbacks setListViewAdapter,
 * notifyDataSetChanged and LoadDataFinish only post messages to mHandler, so all adapter and view
 * work happens on the main thread. onDestroy releases the loader and nulls mHandler and the views,
 * so messages or callbacks that arrive afterwards are dropped.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.pelriren.geekgamer.global.R;

import app.gun.BaseTools;
import app.gun.TitleBarUtils;
import app.home.AppListLoader;
import app.overlay.FloatToast;

import config.AppConfig;

/**
 * <pre>
 *      desc       : 添加游戏页面
 * </pre>
 */
public class AddGameActivity extends BaseActivity {

    /**
     * Message codes for mHandler's switch; each callback posts one of these so the UI work runs on
     * the main looper.
     */
    private final int SET_ADAPTER_MSG = 1;
    private final int NOTIFY_DATA_CHANGE_MSG = 2;
    private final int LOAD_DATA_FINISH_MSG = 3;

    private ListView mLv;
    private ImageView mIv_rotate;
    private TextView mTvGameAdAction;

    private AppListLoader addGameLoadDataRunnable;

    /**
     * 初始化动画
     */
    private void initAnimator() {
        // One full turn takes 300 ms; with an infinite repeat it spins until LOAD_DATA_FINISH_MSG
        // clears the animation.
        int lastId = 300;
        // Pivots of 0.5 relative to the view itself rotate the image around its own centre.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0,
                360,
                Animation.RELATIVE_TO_SELF,
                0.5f,
                Animation.RELATIVE_TO_SELF,
                0.5f
        );

        // 重复次数
        rotateAnimation.setRepeatCount(Animation.INFINITE);

        rotateAnimation.setDuration(lastId);


        mIv_rotate.startAnimation(rotateAnimation);
    }

    /**
     * 初始化数据 里面使用了加载的工具类
     */
    private void initData() {
        // The loader gets this activity as its callback target and runs on a plain thread so
        // loading stays off the UI thread; onDestroy releases it.
        addGameLoadDataRunnable = new AppListLoader(this);
        new Thread(addGameLoadDataRunnable).start();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initEvent() {
        // Returning true consumes every touch, so the list cannot be scrolled or tapped while
        // loading; the handler removes this listener when loading ends.
        mLv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.iv_game_act_ad_banner).setOnClickListener(v -> BaseTools.handleAdClick(this, this, 2));
    }

    private void initGameAd() {
        byte language = AppConfig.language;
    }

    /**
     * The null check drops the callback once onDestroy has set mHandler to null.
     */
    @Override
    public void LoadDataFinish() {
        if (mHandler != null){
            mHandler.obtainMessage(LOAD_DATA_FINISH_MSG).sendToTarget();
        }
    }

    @Override
    public void exception(int msgId) {
        // runOnUiThread lets this be called from any thread, such as the loader's, and still show
        // the toast on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FloatToast.makeTextRes(AddGameActivity.this, msgId, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void notifyDataSetChanged(BaseAdapter gvAdapter) {
        if (mHandler != null){
            mHandler.obtainMessage(NOTIFY_DATA_CHANGE_MSG,gvAdapter).sendToTarget();
        }
    }

    public void onBack(View view) {
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(View.inflate(this,R.layout.activity_add_game,null));

        mLv = findViewById(R.id.lv_show_my_game);
        mIv_rotate = findViewById(R.id.iv_rotate);

        TitleBarUtils.setupTitleBar(this, getString(R.string.addgame), true);

        initData();
        initEvent();
        initAnimator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放数据  锁等类容
        addGameLoadDataRunnable.release();

        // Nulling the loader also makes the handler skip any NOTIFY_DATA_CHANGE_MSG still queued.
        addGameLoadDataRunnable = null;
        mHandler = null;
        // Detach the adapter before dropping the list reference.
        mLv.setAdapter(null);
        mLv = null;
        mIv_rotate = null;

        System.gc();
    }

    @Override
    public void setListViewAdapter(BaseAdapter gvAdapter) {
        if (mHandler != null){
            mHandler.obtainMessage(SET_ADAPTER_MSG,gvAdapter).sendToTarget();
        }
    }

    /**
     * Bound to the main looper, so messages posted from the loader's thread are handled on the UI
     * thread; created with the instance, before onCreate runs.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler(Looper.getMainLooper()){
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what){
                case SET_ADAPTER_MSG:
                    if (mLv != null)
                        mLv.setAdapter((ListAdapter) msg.obj);
                    break;
                case NOTIFY_DATA_CHANGE_MSG:
                    // Locks on the handler itself; the adapter is only notified while the loader
                    // is still set, that is, before onDestroy.
                    synchronized (this){
                        if (addGameLoadDataRunnable != null) {
                            ((BaseAdapter) msg.obj).notifyDataSetChanged();
                        }
                    }
                    break;
                case LOAD_DATA_FINISH_MSG:
                    // mIv_rotate is null after onDestroy, so a late finish message does nothing;
                    // otherwise the spinner stops, hides, and list touches are re-enabled.
                    if (AddGameActivity.this.mIv_rotate != null) {
                        mIv_rotate.clearAnimation();
                        mIv_rotate.setVisibility(View.GONE);
                        mLv.setOnTouchListener(null);
                    }
                    break;
            }
        }
    };
}

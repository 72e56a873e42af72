package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;

import com.pelriren.geekgamer.fragment.BannerDialogFragment;
import com.pelriren.geekgamer.global.R;

import app.gun.TitleBarUtils;

/**
 * The new-user guide: the picture guide of the controls, opened over this screen.
 */
public class Xinshouzhiyin extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xinshouzhiyin);
        TitleBarUtils.setupTitleBar(this, getString(R.string.new_user_guide), true);
        findViewById(R.id.tv_guide_open).setOnClickListener(v -> showGuide());
        if (savedInstanceState == null) {
            showGuide();
        }
    }

    private void showGuide() {
        new BannerDialogFragment().show(getSupportFragmentManager(), "guide");
    }

    @Override
    public void exception(int msgId) {
    }

    @Override
    public void setListViewAdapter(BaseAdapter adapter) {
    }

    @Override
    public void notifyDataSetChanged(BaseAdapter adapter) {
    }

    @Override
    public void LoadDataFinish() {
    }
}

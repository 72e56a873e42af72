/*
 * Opens a BannerDialogFragment guide over this screen when it is first created, and again from the
 * tv_guide_open label. A fragment lifecycle callback, registered before any guide is shown, wires
 * each BannerDialogFragment's banner_break and banner_boot views to dismiss it. Both controls
 * therefore close the guide whether it was opened by a tap or restored after recreation. The list
 * and exception callbacks do nothing here.
 */
package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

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
        // The guide can't be cancelled: its skip and start controls close it.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle saved) {
                // Other fragments pass through. Because recursive is false, only this activity's
                // own fragments are seen, not nested ones.
                if (f instanceof BannerDialogFragment) {
                    View.OnClickListener close = c -> ((BannerDialogFragment) f).dismiss();
                    v.findViewById(R.id.banner_break).setOnClickListener(close);
                    v.findViewById(R.id.banner_boot).setOnClickListener(close);
                }
            }
        }, false);
        // Skipped after recreation, where the fragment manager restores an open guide; showing
        // another here would stack a second copy.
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

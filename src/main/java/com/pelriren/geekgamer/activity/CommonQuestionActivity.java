/*
 * Shows one of two FAQ fragments in fl_question_content. The two tab labels swap between them, and
 * the gamepad page is shown first. The pages come from each fragment's Companion.getInstance. The
 * list and exception callbacks do nothing on this screen.
 */
package com.pelriren.geekgamer.activity;

import android.os.Bundle;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import com.pelriren.geekgamer.fragment.HandleFragment;
import com.pelriren.geekgamer.fragment.KeyboardAndMouseFragment;
import com.pelriren.geekgamer.global.R;

import app.gun.TitleBarUtils;

/**
 * The FAQ: the gamepad questions and the keyboard-and-mouse questions, one tab each.
 */
public class CommonQuestionActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_question);
        TitleBarUtils.setupTitleBar(this, getString(R.string.common_question), true);
        findViewById(R.id.tv_question_handle).setOnClickListener(v -> show(HandleFragment.Companion.getInstance()));
        findViewById(R.id.tv_question_keyboard).setOnClickListener(v -> show(KeyboardAndMouseFragment.Companion.getInstance()));
        // Runs only on a fresh start: after recreation the fragment manager restores the current
        // page, and replacing it here would reset the chosen tab.
        if (savedInstanceState == null) {
            show(HandleFragment.Companion.getInstance());
        }
    }

    private void show(Fragment page) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_question_content, page).commit();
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

/*
 * Keeps a 20-character random string that is stored in the SettingsStore named "ini" under the key
 * "logstr". onCreate shows the stored value; create_random makes a new string, shows it and
 * overwrites the stored one; a long press on the text copies it to the clipboard. The store
 * instance is set in onCreate before either handler can use it.
 */
package com.pelriren.geekgamer.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.pelriren.geekgamer.global.R;

import app.gun.RandomStrings;
import app.overlay.FloatToast;

import config.SettingsStore;

public class CommitLogActivity extends AppCompatActivity {
    private SettingsStore instance;
    private TextView mTv_random;


    private void initEvent(){

        mTv_random.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // With nothing shown yet, the user is prompted to create a string first; returning
                // true consumes the long press in both branches.
                String trim = mTv_random.getText().toString().trim();
                if (TextUtils.isEmpty(trim)) {
                    FloatToast.makeTextRes(CommitLogActivity.this, R.string.please_create_random, Toast.LENGTH_SHORT).show();
                    return true;
                }
                ClipData mClipData = ClipData.newPlainText("", trim);
                ClipboardManager manager = (ClipboardManager) CommitLogActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                manager.setPrimaryClip(mClipData);
                FloatToast.makeTextRes(CommitLogActivity.this, R.string.copied, Toast.LENGTH_SHORT).show();
                return true;
            }
        });

    }

    public void create_random(View view) {

        // Each press replaces the shown text and the stored value, so only the latest string is
        // kept.
        String randomString = RandomStrings.randomString(20);
        mTv_random.setText(randomString);
        instance.putString("logstr",randomString);
    }

    public void onBack(View view) {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commitlog);

        mTv_random = findViewById(R.id.tv_random);


        // Must be set before initEvent and create_random, which both rely on it.
        instance = SettingsStore.getInstance("ini",this);

        String logstr = instance.getString("logstr");

        mTv_random.setText(logstr);

        initEvent();
    }
}

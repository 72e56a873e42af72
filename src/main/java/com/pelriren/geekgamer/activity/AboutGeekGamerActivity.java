/*
 * About screen that shows the app version and screen resolution, and whether an update is
 * available. onCreate fills these views, then calls initData and initEvent; both look up views, so
 * they must follow setContentView. Two static counters count taps on a debug label and on the
 * resolution row. onResume zeroes both, so each shortcut needs all its taps within one visit to
 * this screen.
 */
package com.pelriren.geekgamer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import app.gun.TitleBarUtils;

import c3.Logger;

import config.AiConfig;
import config.AppConfig;
import config.SettingsStore;

public class AboutGeekGamerActivity extends BaseActivity {
	private static final String TAG = "AboutGeekGamer";
	/**
	 * Static, so the count outlives any one instance of this activity; onResume clears it.
	 */
	private static int mDbgClickCount = 0;
	private static int mAIVersionSetClickCount = 0;

	private void initData() {
		TextView tv_app_update_version = findViewById(R.id.tv_app_update_version);
		View v_app_update_tag = findViewById(R.id.v_app_update_tag);
		// Compares plain version numbers; an equal or older latest version shows the up-to-date
		// text and hides the update marker.
		if (AppConfig.latestVersion > AppConfig.currentVersion) {
			tv_app_update_version.setText(R.string.app_can_update);
			v_app_update_tag.setVisibility(View.VISIBLE);
		} else {
			tv_app_update_version.setText(R.string.app_updated);
			v_app_update_tag.setVisibility(View.GONE);
		}
	}

	private void initEvent() {
		// The update row gets a click handler only when the package name differs from this one, so
		// in that build tapping it does nothing.
		if(!getPackageName().equals("com.pelriren.geekgamer.global")) {
			findViewById(R.id.rl_update).setOnClickListener(v -> ((GeekGamer)getApplication()).appState.checkUpdate(this));
		}
	}

	@Override
	public void LoadDataFinish() {

	}
	
	public void debugClick(View view) {
		mDbgClickCount ++;
		Logger.log(TAG, "debugClick: mDbgClickCount = " + mDbgClickCount);
		// Fires on the sixth tap, because only a count of 6 passes the test; the count then starts
		// again from zero.
		if(mDbgClickCount > 5) {
			mDbgClickCount = 0;
			Intent intent = new Intent(this,DebugActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.startActivity(intent);
		}
	}
	@Override
	public void exception(int idx) {

	}

	@Override
	public void notifyDataSetChanged(BaseAdapter adapter) {

	}

	public void onBack(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_geekgamer);

		TextView tv_screenresolution = findViewById(R.id.tv_screenresolution);
		tv_screenresolution.setText(AppConfig.screenWidth + "*" + AppConfig.screenHeight);

		TextView tv_app_version = findViewById(R.id.tv_app_version);
		tv_app_version.setText(AppConfig.versionName);

		// 定制版本,在关于界面显示手机分辨率
		if(getPackageName().equals("com.pelriren.geekgamer.commitconfig")){
			findViewById(R.id.rl_screen_display).setVisibility(View.VISIBLE);
			TextView tv_screen_display = findViewById(R.id.tv_screen_display);
			// Puts the smaller side first whatever the orientation, so a width of 2400 and height
			// of 1080 shows as 1080*2400.
			tv_screen_display.setText("手机分辨率" + Math.min(AppConfig.screenWidth,AppConfig.screenHeight) + "*" + Math.max(AppConfig.screenWidth,AppConfig.screenHeight));
		}

		TitleBarUtils.setupTitleBar(this,getString(R.string.aboutgeekgamer),true);

		initData();

		initEvent();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		mDbgClickCount = 0;
		
		mAIVersionSetClickCount = 0;
	}

	@Override
	public void setListViewAdapter(BaseAdapter adapter) {

	}
	
	public void screenResolutionClick(View view) {
		mAIVersionSetClickCount ++;
		Logger.log(TAG, "screenResolutionClick: mDbgClickCount = " + mAIVersionSetClickCount);
		// The ninth tap toggles the stored tag. If it is missing or empty, it is set to the AI
		// version plus an underscore; if it is present, it is removed. The toast asks for a
		// restart.
		if(mAIVersionSetClickCount > 8) {
			mAIVersionSetClickCount = 0;
			SettingsStore settings = SettingsStore.getInstance("ini",this);
			String enforceAITag = settings.getString("EnforceAIVersionTag",null);
			if (TextUtils.isEmpty(enforceAITag)) {
				settings.putString("EnforceAIVersionTag",AiConfig.aiVersion + "_");
			} else {
				settings.remove("EnforceAIVersionTag");
			}

			Toast.makeText(this, R.string.restartup_tips, Toast.LENGTH_LONG).show();
		}
	}
}

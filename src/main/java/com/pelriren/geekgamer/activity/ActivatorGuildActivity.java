/*
 * Guides the user through turning on developer options and debugging before activation, over a
 * pager of step fragments. onCreate runs initView, initData and initEvent in that order, since
 * each later step uses the dialog and views the earlier ones built. Each onResume checks the
 * system settings again into mCanActivator and two status flags, then selects the saved page
 * again. setActivationMethod and startDevelopmentActivity are the public entry points. One shared
 * dialog shows either the about-phone hint or the activation result, and a disconnect or status
 * broadcast closes the screen.
 */
package com.pelriren.geekgamer.activity;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import c3.Logger;
import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.Interface.IAdbStatus;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.fragment.ActivationSelectMethod;
import com.pelriren.geekgamer.fragment.ActivationStepOneFragment;
import com.pelriren.geekgamer.fragment.ActivationStepTwoFragment;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.NoScrollViewPager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import app.gun.TitleBarUtils;

import config.AppConfig;

public class ActivatorGuildActivity extends BaseActivity {
	private static final String TAG = "ActGuide";
	/**
	 * Request code that marks the developer settings launch in onActivityResult.
	 */
	private final int DEVELOPMENT_SETTINGS_REQUEST_CODE = 10000;
	private ContentResolver contentResolver;
	private boolean mCanActivator;
	private boolean mDebugOptionOpened;
	private boolean mUsbDebugOpened;
	private boolean mIsDeveloperOptionPageOpen = false;
	private boolean mNeedShowDebugOptionGuide = false;
	private final int OPEN_ABOUT_PHONE_DIALOG_MSG = 1;
	private View mDlgOpenAboutPhone;
	private View mActivatorDlg;
	private TextView mOpen_about_phone_tip;
	private NoScrollViewPager mViewPager;
	private ActivationStepOneFragment mFragmentOne;
	/**
	 * Wall-clock time of the developer settings launch; onActivityResult uses it to tell an
	 * instant return from a real visit.
	 */
	private long mStartDeveloperOptionPageTime;
	private BleDisconnectReceiver mBleDisReceiver;
	private AlertDialog mAlertDialog;
	public static final int ACTIVATION_METHOD_WIRE = 0;
	public static final int ACTIVATION_METHOD_WIRELESS = 1;
	private int mActivationMethod;
	/**
	 * Last page shown; onResume selects it again so the pager comes back to the same step.
	 */
	private int mFragmentIndex = 0;

	private void initData() {
		// One receiver handles both the disconnect action and the process status action; see
		// BleDisconnectReceiver.
		IntentFilter itFilter = new IntentFilter("zikway.geekgamer.action.BLE_Disconnect");
		itFilter.addAction("zikway.geekgamer.action.AIProcess.Status");
		mBleDisReceiver = new BleDisconnectReceiver();
		ReceiverRegistrar.register(this,mBleDisReceiver,itFilter);

		// Picks the manufacturer-specific hint text for the about-phone dialog, with a generic
		// text as the fallback.
		String defManufacturer = Build.MANUFACTURER;
		if (defManufacturer.equals("Xiaomi")) {
			mOpen_about_phone_tip.setText(Html.fromHtml(getString(R.string.miui_about_phone_open_developer)));
		} else if (defManufacturer.equals("blackshark")) {
			mOpen_about_phone_tip.setText(Html.fromHtml(getString(R.string.blackshark_about_phone_open_developer)));
		} else if (defManufacturer.equals("samsung")) {
			mOpen_about_phone_tip.setText(Html.fromHtml(getString(R.string.samsung_about_phone_open_developer)));
		} else if(defManufacturer.equals("LGE")) {
			mOpen_about_phone_tip.setText(Html.fromHtml(getString(R.string.LG_about_phone_open_developer)));
		} else if(defManufacturer.equals("vivo") || defManufacturer.equals("smartisan")) {
			mOpen_about_phone_tip.setText(Html.fromHtml(getString(R.string.vivo_about_phone_open_developer)));
		} else {
			mOpen_about_phone_tip.setText(Html.fromHtml(getString(R.string.about_phone_open_developer)));
		}
		
		contentResolver = this.getContentResolver();
		
		// ViewPager
		final Vector<Fragment> fragments = new Vector<Fragment>();
		// On API 30 and above, a method selection page comes first. That gives three pages instead
		// of two and moves every later page's index up by one.
		if(Build.VERSION.SDK_INT > 29) {
			fragments.add(new ActivationSelectMethod());
		}

		mFragmentOne = new ActivationStepOneFragment();
		fragments.add(mFragmentOne);
		fragments.add(new ActivationStepTwoFragment());
		mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return fragments.size();
			}

			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}

		});
	}

	private void initEvent() {
		mDlgOpenAboutPhone.findViewById(R.id.tv_jump_about_phone).setOnClickListener(view -> {
			mAlertDialog.dismiss();
			String manufacturer = Build.MANUFACTURER;
			// Two manufacturers open the main settings screen; all others open the device info
			// screen directly.
			if (manufacturer.equals("Xiaomi") || manufacturer.equals("blackshark")) {
				Intent intent = new Intent(
						android.provider.Settings.ACTION_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} else {
				Intent intent = new Intent(
						Settings.ACTION_DEVICE_INFO_SETTINGS);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});

		// The activation callback is registered only when getBlueToothService returns non-null,
		// and onDestroy clears it under the same test.
		if(GeekGamer.instance.getBlueToothService() != null) {
			GeekGamer.instance.getFloatViewService().setAdbStatus(new IAdbStatus() {

				@Override
				public void activing() {
				}

				@Override
				public void active_successed() {
					// Swaps the shared dialog over to the activation result view, replacing any
					// about-phone hint on screen.
					try {
						mAlertDialog.dismiss();
						mAlertDialog.show();
						mAlertDialog.setContentView(mActivatorDlg);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		mActivatorDlg.findViewById(R.id.tv_developer_page_guide_close).setOnClickListener(view -> {
			mAlertDialog.dismiss();
			finish();
		});

		findViewById(R.id.iv_common_titlebar_back).setOnClickListener(view -> {
			int currentIndex = mViewPager.getCurrentItem();
			// On the first page, the title bar back button finishes the activity; on later pages
			// it steps back one page.
			if (currentIndex <= 0) {
				finish();
			} else {
				selectFragment(currentIndex - 1);
			}
		});
	}

	private void initView() {
		mActivatorDlg = View.inflate(ActivatorGuildActivity.this, R.layout.dialog_activator, null);
		mViewPager = findViewById(R.id.active_guide_viewpager);

		mDlgOpenAboutPhone = View.inflate(ActivatorGuildActivity.this, R.layout.dialog_open_about_phone, null);
		mOpen_about_phone_tip = mDlgOpenAboutPhone
				.findViewById(R.id.tv_tip);
		mAlertDialog = new AlertDialog.Builder(ActivatorGuildActivity.this, R.style.MyDialog).create();
		WindowManager.LayoutParams lp = (mAlertDialog
				.getWindow().getAttributes());
		lp.dimAmount = 0.2f;// 黑暗度
		mAlertDialog.getWindow().setAttributes(lp);
		mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Not cancelable, so the dialog closes only through its own buttons or through code such
		// as onStop.
		mAlertDialog.setCancelable(false);

		TitleBarUtils.setupTitleBar(this,getString(R.string.activation_pager),true);
	}

	@Override
	public void LoadDataFinish() {

	}

	@Override
	public void exception(int idx) {

	}

	public int getActivationMethod() {
		return mActivationMethod;
	}

	public boolean isCanActivator() {
		return mCanActivator;
	}

	@Override
	public void notifyDataSetChanged(BaseAdapter adapter) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.log(TAG,"onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
		// 从开发者选项页返回
		if (requestCode == DEVELOPMENT_SETTINGS_REQUEST_CODE) {
			// Only a return more than 100 ms after launch clears the flag. A result within 100 ms
			// keeps it set, so onResume shows the about-phone dialog at once.
			if((System.currentTimeMillis() - mStartDeveloperOptionPageTime) > 100)
				mIsDeveloperOptionPageOpen = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activatorguild);
		initView();
		
		initData();
		
		initEvent();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		unregisterReceiver(mBleDisReceiver);

		if(GeekGamer.instance.getBlueToothService() != null)
			GeekGamer.instance.getFloatViewService().setAdbStatus(null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back steps back one page, and only on the first page falls through to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int currentIndex = mViewPager.getCurrentItem();
			if (currentIndex > 0) {
				selectFragment(currentIndex - 1);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Coming back from the developer settings launch: any pending delayed dialog message is
		// cancelled and the dialog is posted now, and the checks below are skipped.
		if (mIsDeveloperOptionPageOpen) {
			mHandler.removeMessages(OPEN_ABOUT_PHONE_DIALOG_MSG);
			mIsDeveloperOptionPageOpen = false;
			mHandler.obtainMessage(OPEN_ABOUT_PHONE_DIALOG_MSG).sendToTarget();
			return;
		}
		
		// All flags start true; each failing check below clears mCanActivator along with the flag
		// for the setting it tested.
		mCanActivator = true;
		mDebugOptionOpened = true;
		mUsbDebugOpened = true;
		String defManufacturer = Build.MANUFACTURER;
		// One manufacturer skips the developer options check, so mDebugOptionOpened stays true
		// there.
		if (!defManufacturer.equals("smartisan")) {
			boolean developmentSettingsEnabled = Settings.Secure.getInt(
					contentResolver, Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
			if (!developmentSettingsEnabled) {
				mCanActivator = false;
				mDebugOptionOpened = false;
			}
		}

		// One manufacturer is checked through the adbd service property, which must read running.
		// Others read the ADB setting, where a missing setting throws and leaves the flags true.
		if (defManufacturer.equals("HUAWEI")) {
			String line = null;
			Process process = null;
			BufferedReader reader = null;
			try {
				process = Runtime.getRuntime().exec("getprop init.svc.adbd");
				reader = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				line = reader.readLine();
				if (!line.equals("running")) {
					mCanActivator = false;
					mUsbDebugOpened = false;
				}
				reader.close();
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				int adbValue = android.provider.Settings.Secure.getInt(contentResolver,
						android.provider.Settings.Secure.ADB_ENABLED);
				Logger.log(TAG, "adbValue = " + adbValue);
				if(adbValue <= 0) {
					mCanActivator = false;
					mUsbDebugOpened = false;
				}
			} catch (Settings.SettingNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		defManufacturer = Build.MANUFACTURER;
		// Two manufacturers also need the persist.security.adbinput property to read 1 before
		// activation counts as possible.
		if (defManufacturer.equals("Xiaomi")
				|| defManufacturer.equals("blackshark")) {
			String line = null;
			Process process = null;
			BufferedReader reader = null;
			try {
				process = Runtime.getRuntime().exec("getprop persist.security.adbinput");
				reader = new BufferedReader(new InputStreamReader(
						process.getInputStream()));
				line = reader.readLine();
				if (!line.equals("1")) {
					mCanActivator = false;
					mUsbDebugOpened = false;
				}
				reader.close();
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Logger.log(TAG, "mCanActivator = " + mCanActivator);
		// Selects the remembered page again after the checks, so it shows the fresh values.
		selectFragment(mFragmentIndex);
	}

	@Override
	protected void onStop() {
		super.onStop();

		try {
			mAlertDialog.dismiss();
		} catch(Exception e) {
			e.printStackTrace();
		}

		// The guide broadcast goes out once per request, when this activity stops.
		if(mNeedShowDebugOptionGuide) {
			mNeedShowDebugOptionGuide = false;
			Intent intent = new Intent("zikway.geekgamer.action.showOptionGuide");
			sendBroadcast(intent);
		}
	}

	public void selectFragment(int index) {
		mViewPager.setCurrentItem(index);
		mFragmentIndex = index;
	}

	public void setActivationMethod(int method) {
		// Only the wired method writes the activation code; choosing wireless leaves whatever
		// value was there.
		if (method == ACTIVATION_METHOD_WIRE)
			AppConfig.activationMethodCode = 3035;
		mActivationMethod = method;
		// mFragmentOne exists only after initData, so this must not be called before then.
		mFragmentOne.initView();
	}

	@Override
	public void setListViewAdapter(BaseAdapter adapter) {
	}
	
	public void startDevelopmentActivity() {
		Logger.log(TAG, "startDevelopmentActivity: Enter.");
		// If options are already on or the method is wireless, no hint dialog is scheduled, and
		// only the wired case flags the guide broadcast for onStop. Otherwise the launch time is
		// noted and the about-phone hint is scheduled 400 ms later.
		if(mActivationMethod == ACTIVATION_METHOD_WIRELESS || mDebugOptionOpened) {
			if(mActivationMethod != ACTIVATION_METHOD_WIRELESS)
				mNeedShowDebugOptionGuide = true;
		} else {
			mStartDeveloperOptionPageTime = System.currentTimeMillis();
			mIsDeveloperOptionPageOpen = true;
			mHandler.removeMessages(OPEN_ABOUT_PHONE_DIALOG_MSG);
			mHandler.sendEmptyMessageDelayed(OPEN_ABOUT_PHONE_DIALOG_MSG, 400);
		}

		// Tries three ways to open developer settings in turn, each only if the one before it
		// throws; if all three fail, the failure is only logged.
		try {
			Intent intent = new Intent();
			intent.setAction("android.settings.APPLICATION_DEVELOPMENT_SETTINGS");
			startActivityForResult(intent, DEVELOPMENT_SETTINGS_REQUEST_CODE);
		} catch (Exception e) {
			Logger.log(TAG, "startDevelopmentActivity: Exception, msg-> " + e.getMessage());
			e.printStackTrace();
			try {
				Logger.log(TAG, "startDevelopmentActivity: Try again.");
				ComponentName comp = new ComponentName("com.android.settings",
						"com.android.settings.DevelopmentSettings");
				Intent intent = new Intent();
				intent.setComponent(comp);
				intent.setAction(Intent.ACTION_VIEW);
				startActivityForResult(intent, DEVELOPMENT_SETTINGS_REQUEST_CODE);
			} catch (Exception e2) {
				Logger.log(TAG, "startDevelopmentActivity: Exception1, msg-> " + e2.getMessage());
				e2.printStackTrace();
				try {
					Logger.log(TAG, "startDevelopmentActivity: Try third time.");
					startActivityForResult(new Intent(
							"com.android.settings.APPLICATION_DEVELOPMENT_SETTINGS"), DEVELOPMENT_SETTINGS_REQUEST_CODE);
				} catch (Exception e3) {
					e3.printStackTrace();
				}
			}
		}
		Logger.log(TAG, "startDevelopmentActivity: Exit.");
	}
	
	class BleDisconnectReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent == null) {
				Logger.warn(TAG, "BleDisconnectReceiver: intent == null !!!");
				return;
			}
			String action = intent.getAction();
			if(action.equals("zikway.geekgamer.action.AIProcess.Status")) {
				// A missing status extra defaults to 1 and counts as success, while zero or below
				// is ignored. Success shows a toast and finishes after 2 seconds.
				int status = intent.getIntExtra("status", 1);
				if(status <= 0)
					return;

				Toast.makeText(context, getString(R.string.activator_successed), Toast.LENGTH_LONG).show();
				mHandler.postDelayed(ActivatorGuildActivity.this::finish, 2000);
			} else if(action.equals("zikway.geekgamer.action.BLE_Disconnect")) {
				// A disconnect closes the screen at once.
				finish();
			}
		}
		
	}

	/**
	 * Bound to the main looper so the dialog can be touched from delayed and posted messages.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		
        @Override
        public void handleMessage(Message msg) {
        	if (msg.what == OPEN_ABOUT_PHONE_DIALOG_MSG) {
    			try {
    				// Dismissing first resets a dialog that is already showing. The content view
    				// is set after show so that it replaces the layout the dialog installs when
    				// shown.
    				mAlertDialog.dismiss();
    				mAlertDialog.show();
    				mAlertDialog.setContentView(mDlgOpenAboutPhone);
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
			}
        };
    };
}

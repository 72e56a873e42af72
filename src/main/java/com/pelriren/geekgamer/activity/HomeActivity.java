/*
 * Runs the home screen: it shows the connected controller, its play mode and activation state, a
 * list of recent games and a notice banner, and it can open settings, a mode switch or the
 * activation guide. Connection and data services report through broadcasts, which
 * mHomeActBDReceiver turns into calls to bleConnectStateUI and DeviceModeUI; both read the static
 * AppConfig fields that those services write. One shared AlertDialog shows a progress spinner, the
 * Android-switch prompt or the re-pair prompt, and mHandler closes the spinner after 18 seconds if
 * it is still showing. A HomeLoader on a worker thread builds the game list and hands adapters
 * back through setListViewAdapter and notifyDataSetChanged, which switch to the UI thread.
 */
package com.pelriren.geekgamer.activity;

import android.Manifest;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import c3.Logger;
import c3.ReceiverRegistrar;

import com.geekgamer.adb.MdnsDiscoverer;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.bean.NotificationInfoBean;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.FloatViewManagerService;
import com.pelriren.geekgamer.viewmodel.HomeViewModel;
import com.pelriren.geekgamer.widget.webview.WebViewActivity;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;
import com.umeng.analytics.MobclickAgent;

import app.home.HomeLoader;
import app.home.ImNoticeRunnable;
import app.home.OtaUpdateChecker;
import app.gun.BaseTools;
import app.overlay.FloatToast;
import popup.ActionPopupWindow;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import x2.DeviceInfo;
import config.SettingsStore;
import config.AppConfig;
import util.AppInfo;
import app.common.PackageHelper;

public class HomeActivity extends BaseActivity {

	private static final String TAG = "HomeActivity";
	private GeekGamer geekGamer = null;
	/**
	 * Set true in onResume and false in onStop. HomeActIsStart is set true in onCreate and is not
	 * cleared anywhere in this class.
	 */
	public static boolean HomeActIsResume;
	public static boolean HomeActIsStart;
	private TextView mTv_device_connectname, mTv_device_connected, mTv_two_device_connectname;
	private TextView mTv_handle_type, mTv_device_type;
	private View mDevice_info_style_one, mDevice_info_style_two;
	private TextView mTv_play_mode, mTv_device_mode;
	private View jump, mRl_active;
	private Animation rotateAnimation;
	private View rotateseekbar;
	private TextView tv_update, mTv_active_txt, mTv_active;
	private ImageView mIv_acting;
	private View iv_rotate;
	private ValueAnimator activingAnimator;//激活动画
	private AlertDialog mAlertDialog;
	private ActionPopupWindow mPopWindow;
	/**
	 * Last touch event on the game list, stored by the list's touch listener. It stays null until
	 * the first touch, and the long-press handler uses its position to place the popup.
	 */
	private MotionEvent motionEvent = null;
	/**
	 * List position of the last long-pressed game, read later by the popup's top and delete
	 * buttons.
	 */
	private int longclickindex = 0;
	private View switch_android_dialog;
	/**
	 * Stops a second AddGameActivity launch while one is pending; onResume resets it.
	 */
	private boolean isClickStartAddgame = false;
	private ListView mLv_show_my_game;
	private View mRebond_bluetooth;
	private HomeLoader homeLoadDataRunnable;
	private Vector<ResolveInfo> mAPPInfoList;
	private MdnsDiscoverer mAdbPortMdns;
	/**
	 * Message codes for mHandler. ALERT_HANDLE_TIMEOUT is 1000 * 18 = 18000 ms, the time the
	 * progress dialog may stay up.
	 */
	private static final int ALERT_TIMEOUT_HANDLER = 0;
    private static final int HOME_AD_HANDLER = 1;
	private static final int ALERT_HANDLE_TIMEOUT = 1000 * 18;
	private static final int RESEND_ROTATION_FLAG_TO_MINITOUCH = 3;
	/**
	 * Makes sure the notice message is posted at most once for each activity instance, even if the
	 * firmware-version broadcast arrives many times.
	 */
	private boolean mIsADHandled = false;
	/**
	 * Requested with code 1100 by the switch-to-Android button; onRequestPermissionsResult saves a
	 * flag when both are granted.
	 */
	private final String[] LOCATION_PERMISSION_ARR = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

	/**
	 * Runs on the main looper, so it may touch views. ALERT_TIMEOUT_HANDLER closes a progress
	 * dialog that outlived its timer and shows a failure toast for the operation named by its
	 * text. HOME_AD_HANDLER starts an ImNoticeRunnable on a new thread.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper()) {
		@SuppressLint("ShowToast")
		@Override
		public void handleMessage(Message msg) {
			// Once the app is exiting, pending messages are dropped without touching the UI.
			if (AppConfig.appExiting) {
				return;
			}
			switch (msg.what) {
				case ALERT_TIMEOUT_HANDLER:
					// The spinner's label tells which operation timed out: readBluetoothDataDialog
					// sets datareading and the switch button sets device_mode_switching.
					String alertMsg = tv_update.getText().toString();
					if (alertMsg == null) {
						Logger.debug(TAG, "alertMsg is null !!! ");
						return;
					}
					// If something already dismissed the dialog, for example a firmware-version
					// broadcast, the timeout does nothing. A label that matches neither string
					// closes the dialog without a toast.
					if (mAlertDialog.isShowing()) {
						mAlertDialog.dismiss();
						Toast tst_datareading = null;
						Toast tst_mode_switching = null;
						if (alertMsg.equals(getString(R.string.datareading))) {
							tst_datareading = Toast.makeText(getApplicationContext(), R.string.data_read_failed, Toast.LENGTH_SHORT);
						} else if (alertMsg.equals(getString(R.string.device_mode_switching))) {
							tst_mode_switching = Toast.makeText(getApplicationContext(), R.string.device_mode_switch_failed, Toast.LENGTH_SHORT);
						}
						if (tst_datareading != null) {
							tst_datareading.setGravity(Gravity.CENTER, 0, 0);
							tst_datareading.show();
						} else if (tst_mode_switching != null) {
							tst_mode_switching.setGravity(Gravity.CENTER, 0, 0);
							tst_mode_switching.show();
						}
					}
					break;
				case HOME_AD_HANDLER:
					new Thread(new ImNoticeRunnable(HomeActivity.this)).start();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate.");
		// 初始化所有信息
		geekGamer = GeekGamer.getInstance();
		HomeActIsStart = true;
		View view_home = View.inflate(this, R.layout.activity_home, null);
		setContentView(view_home);
		// initView must come first, because every later step and the receiver use the views and
		// mAlertDialog that it creates.
		initView();
		initTitle();
		initData();
		initEvent();
		bleConnectStateUI();
		DeviceModeUI();
		// A controller linked before the receiver was registered: its firmware report is handled
		// once, after the screen has resumed.
		if (AppConfig.bleConnected || AppConfig.usbConnected) {
			// Calling onReceive directly with a built Intent runs the same firmware-version branch
			// as a real broadcast: both views refresh, the dialog closes, the OTA check thread
			// starts and the one-time notice message is posted.
			mHandler.post(() -> mHomeActBDReceiver.onReceive(this, new Intent("zikway.geekgamer.action.BLE_FirmwareVersion")));
		}

		// The view model is scoped to this activity. getNotificationInfo starts the fetch, and the
		// observer below runs on each value that the live data emits.
		HomeViewModel homeViewModel = new ViewModelProvider(HomeActivity.this).get(HomeViewModel.class);
		homeViewModel.setLifecycleOwner(HomeActivity.this);
		homeViewModel.getNotificationInfo();
		// Picks the notice block for the phone maker: four lower-case maker names have their own
		// block and any other maker uses getOther(). When that block's isShow is false the banner
		// is hidden. Otherwise the Chinese title, content and URL are used only when the country
		// is CN and the language is zh, and the _en fields are used in every other case. The click
		// opens WebViewActivity with the chosen URL and title.
		homeViewModel.getHomeLiveData().observe(this, notificationInfoBean -> {
		    String countryName = DeviceInfo.getCountry();
			String langCode = DeviceInfo.getLanguage();
			String manufacturer = Build.MANUFACTURER;
			// Build.MANUFACTURER is lower-cased first, so a value in any letter case matches the
			// case labels.
			switch (manufacturer.toLowerCase()) {
				case "huawei": // 华为
					if (notificationInfoBean.getHuawei().isShow()) {
						if (TextUtils.equals(countryName, "CN") && TextUtils.equals(langCode, "zh")) {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getHuawei().getTitle());
							notificationContent.setText(notificationInfoBean.getHuawei().getContent());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getHuawei().getUrl(), notificationInfoBean.getHuawei().getTitle());
							});
						} else {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getHuawei().getTitle_en());
							notificationContent.setText(notificationInfoBean.getHuawei().getContent_en());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getHuawei().getUrl_en(), notificationInfoBean.getHuawei().getTitle_en());
							});
						}
					} else {
						notificationContainer.setVisibility(View.GONE);
					}
					break;
				case "oppo": // OPPO
					if (notificationInfoBean.getOppo().isShow()) {
						if (TextUtils.equals(countryName, "CN") && TextUtils.equals(langCode, "zh")) {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getOppo().getTitle());
							notificationContent.setText(notificationInfoBean.getOppo().getContent());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getOppo().getUrl(), notificationInfoBean.getOppo().getTitle());
							});
						} else {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getOppo().getTitle_en());
							notificationContent.setText(notificationInfoBean.getOppo().getContent_en());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getOppo().getUrl_en(), notificationInfoBean.getOppo().getTitle_en());
							});
						}
					} else {
						notificationContainer.setVisibility(View.GONE);
					}
					break;
				case "vivo": // VIVO
					if (notificationInfoBean.getVivo().isShow()) {
						if (TextUtils.equals(countryName, "CN") && TextUtils.equals(langCode, "zh")) {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getVivo().getTitle());
							notificationContent.setText(notificationInfoBean.getVivo().getContent());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getVivo().getUrl(), notificationInfoBean.getVivo().getTitle());
							});
						} else {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getVivo().getTitle_en());
							notificationContent.setText(notificationInfoBean.getVivo().getContent_en());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getVivo().getUrl_en(), notificationInfoBean.getVivo().getTitle_en());
							});
						}
					} else {
						notificationContainer.setVisibility(View.GONE);
					}
					break;
				case "xiaomi": // 小米
					if (notificationInfoBean.getXiaomi().isShow()) {
						if (TextUtils.equals(countryName, "CN") && TextUtils.equals(langCode, "zh")) {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getXiaomi().getTitle());
							notificationContent.setText(notificationInfoBean.getXiaomi().getContent());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getXiaomi().getUrl(), notificationInfoBean.getXiaomi().getTitle());
							});
						} else {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getXiaomi().getTitle_en());
							notificationContent.setText(notificationInfoBean.getXiaomi().getContent_en());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getXiaomi().getUrl_en(), notificationInfoBean.getXiaomi().getTitle_en());
							});
						}
					} else {
						notificationContainer.setVisibility(View.GONE);
					}
					break;
				default:
					if (notificationInfoBean.getOther().isShow()) {
						if (TextUtils.equals(countryName, "CN") && TextUtils.equals(langCode, "zh")) {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getOther().getTitle());
							notificationContent.setText(notificationInfoBean.getOther().getContent());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getOther().getUrl(), notificationInfoBean.getOther().getTitle());
							});
						} else {
							notificationContainer.setVisibility(View.VISIBLE);
							notificationTitle.setText(notificationInfoBean.getOther().getTitle_en());
							notificationContent.setText(notificationInfoBean.getOther().getContent_en());
							notificationClick.setOnClickListener(view -> {
								WebViewActivity.loadUrl(this, notificationInfoBean.getOther().getUrl_en(), notificationInfoBean.getOther().getTitle_en());
							});
						}
					} else {
						notificationContainer.setVisibility(View.GONE);
					}
					break;
			}
		});
		
		// On API 31 and above, both Bluetooth runtime permissions are requested together if either
		// is missing. onRequestPermissionsResult acts only on code 1100, so the result of this
		// code-123 request is only logged there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
				List<String> deniedPermissionList = new ArrayList<>();
				deniedPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
				deniedPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
				ActivityCompat.requestPermissions(this, deniedPermissionList.toArray(new String[0]), 123);
			}
		}
	}

	/**
	 * Sets the title from the running package name: three known package names get their own
	 * strings and any other package gets the default app_name.
	 */
	private void initTitle() {
		TextView mTv_app_name = findViewById(R.id.tv_app_name);
		mTv_app_name.setText(TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.debug") ? R.string.app_name_debug :
				(TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.global") ? R.string.app_name_global :
						(TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.internal_measurement") ? R.string.app_name_trial : com.umeng.umzid.R.string.app_name)));
	}

	/**
	 * Public so code outside this method can reach them. They are bound in initView and filled by
	 * the notice observer in onCreate.
	 */
	public TextView notificationTitle, notificationContent;
	public TextView notificationClick;
	public RelativeLayout notificationContainer;
	public Button mBtnGameAdAction;
    private final boolean AD_ENABLE = false;

	/**
	 * Finds the views in the home layout and inflates three detached layouts: the spinner, the
	 * re-pair prompt and the switch prompt. These never join the screen and are swapped in as the
	 * content of mAlertDialog.
	 */
	private void initView() {
		rotateseekbar = View.inflate(HomeActivity.this, R.layout.datareading_rotateseekbar, null);
		mRebond_bluetooth = View.inflate(HomeActivity.this, R.layout.rebond_bluetooth, null);
		iv_rotate = rotateseekbar.findViewById(R.id.iv_rotate);
		tv_update = (TextView) rotateseekbar.findViewById(R.id.tv_update);

		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);

		mDevice_info_style_one = findViewById(R.id.device_info_style_one);
		mDevice_info_style_two = findViewById(R.id.device_info_style_two);
		mTv_two_device_connectname = (TextView) findViewById(R.id.tv_two_device_connectname);
		mTv_handle_type = (TextView) findViewById(R.id.tv_handle_type);

		jump = findViewById(R.id.iv_play_mode_jump);

		mTv_device_connectname = (TextView) findViewById(R.id.tv_device_connectname);
		mTv_play_mode = (TextView) findViewById(R.id.tv_play_mode);
		mTv_device_mode = (TextView) findViewById(R.id.tv_device_mode);
		mTv_active = (TextView) findViewById(R.id.tv_active);
		mRl_active = findViewById(R.id.rl_active);
		mIv_acting = (ImageView) findViewById(R.id.iv_acting);
		mTv_active_txt = (TextView) findViewById(R.id.tv_active_txt);

		mTv_device_type = (TextView) findViewById(R.id.tv_device_type);
		mTv_device_connected = (TextView) findViewById(R.id.tv_device_connected);

		View view = View.inflate(this, R.layout.pop_top_delete_view, null);
		int[] ids = new int[]{R.id.tv_toTop, R.id.tv_delete};
		// The popup is 400 wide with wrap-content height; the ids passed in are the two buttons
		// that its item click listener switches on.
		mPopWindow = new ActionPopupWindow(view, ids, 400, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mLv_show_my_game = (ListView) findViewById(R.id.lv_show_my_game);
		switch_android_dialog = View.inflate(HomeActivity.this, R.layout.dialog_switch_android, null);
		// One dialog is shared by every prompt in this screen. Each caller dismisses it, shows it
		// again and then sets new content, so only one prompt is visible at a time.
		mAlertDialog = new AlertDialog.Builder(HomeActivity.this, R.style.MyDialog).create();
        Window window = mAlertDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
        lp.dimAmount = 0.2f;
		window.setAttributes(lp);
		mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

		// It cannot be cancelled, so it closes only when code calls dismiss: the timeout, a
		// broadcast, a disconnect or a button.
		mAlertDialog.setCancelable(false);

		notificationContainer = findViewById(R.id.main_notification_bar);
		notificationTitle = findViewById(R.id.main_notification_bar_title);
		notificationContent = findViewById(R.id.main_notification_bar_content);
		notificationClick = findViewById(R.id.main_notification_bar_click);
		mBtnGameAdAction = findViewById(R.id.bt_game_act_ad_tips);
	}

	/**
	 * Lists the launchable apps, starts HomeLoader on a worker thread, registers the receiver for
	 * eight actions and restores the saved ADB port.
	 */
	private void initData() {
		mAPPInfoList = PackageHelper.queryLaunchableApps(getApplicationContext(), true);
		AppConfig.appInfo = AppInfo.get(geekGamer);
		
		homeLoadDataRunnable = new HomeLoader(this, mAPPInfoList);
		// HomeLoader works off the main thread; its results come back through setListViewAdapter
		// and notifyDataSetChanged, and both post to the UI thread.
		new Thread(homeLoadDataRunnable).start();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("zikway.geekgamer.action.BLE_FirmwareVersion");// 蓝牙固件版本
		intentFilter.addAction("zikway.geekgamer.action.BLE_Disconnect");// 蓝牙手柄断开连接
		intentFilter.addAction("zikway.geekgamer.action.ADB_state_change");// ADB连接状态改变
		intentFilter.addAction("zikway.geekgamer.action.Switch_Android");// 切换android
		intentFilter.addAction("zikway.geekgamer.action.BLE_Data_Reading");// 蓝牙正在读取读取数据中
		intentFilter.addAction("zikway.geekgamer.action.BT_REBOND");// 蓝牙重新绑定。
		intentFilter.addAction("zikway.geekgamer.action.activeDeviceReport");// 上报激活信息
		intentFilter.addAction("zikway.geekgamer.action.AIProcess.Status");
		// Registered here and unregistered in onDestroy, so broadcasts reach this screen for its
		// whole lifetime, including while it is paused.
		ReceiverRegistrar.register(this, mHomeActBDReceiver, intentFilter);

		// One package name skips attaching this activity to the application state.
		if (!this.getPackageName().equals("com.pelriren.geekgamer.google.overseas")) {
			geekGamer.appState.attachActivity(this);
		}
		// 从sp中读取端口号
		if (Build.VERSION.SDK_INT > 29) {
			// Restores the port that mPortListener saved earlier. A stored 0, or a missing key
			// read as 0, keeps the current AppConfig.activatePort.
			SettingsStore sp = SettingsStore.open("ini", GeekGamer.instance);
			int localPort = sp.getInt("ActivatePort", 0);
			if (localPort > 0) {
				AppConfig.activatePort = localPort;
			}
		}
		Logger.debug(TAG, "initData: port-> " + AppConfig.activatePort);
	}

	/**
	 * Sends each known action to the matching UI refresh. Unknown actions fall through every
	 * branch, and a missing action string would throw at the first equals call.
	 */
	private BroadcastReceiver mHomeActBDReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				Logger.error(TAG, "mHomeActBDReceiver: intent == null !!!");
				return;
			}
			String action = intent.getAction();
			Logger.debug(TAG, "mHomeActBDReceiver: action-> " + action);
			// Refreshes both device views before the exit check, so labels update even while
			// exiting. The dialog dismissal, OTA check and notice run only when the app is not
			// exiting.
			if (action.equals("zikway.geekgamer.action.BLE_FirmwareVersion")) {
				bleConnectStateUI();
				DeviceModeUI();
				if (AppConfig.appExiting) {
					return;
				}
				mAlertDialog.dismiss();
				
				// 检测更新
				new Thread(new OtaUpdateChecker(HomeActivity.this)).start();
				// The notice is posted only when a link is up, and the flag is set right after so
				// that later firmware reports do not post it again.
				if ((AppConfig.bleConnected || AppConfig.usbConnected) && !mIsADHandled) {
                    mHandler.sendEmptyMessage(HOME_AD_HANDLER);
                    mIsADHandled = true;
                }
			} else if (action.equals("zikway.geekgamer.action.ADB_state_change")) {
				DeviceModeUI();// 更新UI显示
			} else if (action.equals("zikway.geekgamer.action.BLE_Disconnect")) {
				bleConnectStateUI();
				DeviceModeUI();
			} else if (action.equals("zikway.geekgamer.action.Switch_Android")) {
				// Only while resumed is the dialog closed and shown again with the switch prompt.
				// setContentView comes after show because the dialog builds its own layout when
				// first shown, which would replace content set earlier.
				if (isResume) {
					mAlertDialog.dismiss();
					mAlertDialog.show();
					mAlertDialog.setContentView(switch_android_dialog);
				}
			} else if (action.equals("zikway.geekgamer.action.BLE_Data_Reading")) {
				// Shows the spinner only if a reading flag is set; otherwise it does nothing.
				readBluetoothDataDialog();
			} else if (action.equals("zikway.geekgamer.action.BT_REBOND")) {
				if (isResume) {
					mAlertDialog.dismiss();
					mAlertDialog.show();
					mAlertDialog.setContentView(mRebond_bluetooth);
				}
			} else if (action.equals("zikway.geekgamer.action.activeDeviceReport")) {
				activeDeviceReport();
			} else if (action.equals("zikway.geekgamer.action.AIProcess.Status")) {
				DeviceModeUI();// 更新UI显示
			}
		}
	};

	/**
	 * Updates two parts of the screen. First the activation indicator: a spinner while the
	 * Bluetooth service is running, otherwise active or not-active text. Then the play-mode row,
	 * chosen by deviceType, and a USB override last. A missing Bluetooth service returns before
	 * either part changes.
	 */
	private void DeviceModeUI() {
		Logger.debug(TAG, "DeviceModeUI: Enter.");
		BlueToothManagerService bluetoothService = geekGamer.getBlueToothService();
		if (bluetoothService == null) {
			return;
		}
		Logger.debug(TAG, "DeviceModeUI: mWisegaActiving = " + bluetoothService.isRunning + ", isActived = " + AppConfig.isActive);
		// A running service means activation is in progress, so the spinning icon replaces the
		// status text.
		if (bluetoothService.isRunning) {  //正在激活中
			mTv_active_txt.setText(R.string.activing);
			mIv_acting.setVisibility(View.VISIBLE);
			startActivingAnimation();
		} else { //没有激活
			stopActivingAnimation();
			if (AppConfig.isActive) {//已激活可用
				mTv_active_txt.setText(R.string.mode_is_active);
				mTv_active.setText(R.string.mode_is_active_to_play);
				mIv_acting.setVisibility(View.GONE);
			} else if (!AppConfig.isActive) {//未激活
				mIv_acting.setVisibility(View.GONE);
				mTv_active_txt.setText(R.string.mode_is_not_active);
				mTv_active.setText(R.string.open_active);
			}
		}

		// deviceType 0: the jump arrow shows only with a Bluetooth link. Branches are tested in
		// order and the first match wins, so a playMode of androidMtMode shows direct mode even
		// when secondaryMode is 83. Any other mode hides the arrow and leaves the texts as they
		// were.
		if (AppConfig.deviceType == 0) {
			if (AppConfig.bleConnected) {
				jump.setVisibility(View.VISIBLE);
			} else {
				jump.setVisibility(View.GONE);
			}
			if (AppConfig.playMode == JavaParserBLEData.androidMtMode) {//蓝牙直联（原厂模拟空项）
				mTv_play_mode.setText(R.string.direct_play_mode);
				mTv_device_mode.setVisibility(View.VISIBLE);
				mTv_active.setVisibility(View.GONE);
				mRl_active.setVisibility(View.GONE);
				mTv_device_mode.setText(R.string.direct_play_opened);
			} else if (AppConfig.playMode == JavaParserBLEData.androidMappingMode || AppConfig.secondaryMode == 83) {//键鼠模式（模拟）
				mTv_play_mode.setText(R.string.mapping_mode);
				mTv_device_mode.setVisibility(View.GONE);
				mTv_active.setVisibility(View.VISIBLE);
				mRl_active.setVisibility(View.VISIBLE);
			} else if (AppConfig.secondaryMode == JavaParserBLEData.androidMcuMtMode || AppConfig.playMode == JavaParserBLEData.androidMcuMtMode) { //蓝牙原厂直联（原厂）
				mTv_play_mode.setText(R.string.bluetooth_mt_mode);
				mTv_device_mode.setVisibility(View.VISIBLE);
				mTv_active.setVisibility(View.GONE);
				mRl_active.setVisibility(View.GONE);
				mTv_device_mode.setText(R.string.direct_play_opened);
			} else {
				jump.setVisibility(View.GONE);
			}
		} else if (AppConfig.deviceType == 1 || AppConfig.deviceType == 3) {//手柄（手柄模拟）
			//play_mode
			jump.setVisibility(View.GONE);
			// Types 1 and 3 always show the control-mode text with the activation row and no
			// arrow, whatever playMode is.
			mTv_play_mode.setText(R.string.mut_contorl_mode);
			mTv_device_mode.setVisibility(View.GONE);
			mTv_active.setVisibility(View.VISIBLE);
			mRl_active.setVisibility(View.VISIBLE);

		} else if (AppConfig.deviceType == 2) {
			// deviceType 2 tests secondaryMode for direct mode, where type 0 tests playMode. There
			// is no final else, so a mode that matches neither branch leaves the texts unchanged.
			if (AppConfig.bleConnected) {
				jump.setVisibility(View.VISIBLE);
			} else {
				jump.setVisibility(View.GONE);
			}
			if (AppConfig.secondaryMode == JavaParserBLEData.androidMtMode) {//蓝牙直联（原厂模拟空项）
				mTv_play_mode.setText(R.string.direct_play_mode);
				mRl_active.setVisibility(View.GONE);
				mTv_active.setVisibility(View.GONE);
				mTv_device_mode.setVisibility(View.VISIBLE);
				mTv_device_mode.setText(R.string.direct_play_opened);

			} else if (AppConfig.playMode == JavaParserBLEData.androidMappingMode || AppConfig.secondaryMode == 83) {//键鼠模式（模拟）
				mTv_play_mode.setText(R.string.mapping_mode);
				mTv_device_mode.setVisibility(View.GONE);
				mTv_active.setVisibility(View.VISIBLE);
				mRl_active.setVisibility(View.VISIBLE);

			}
		}
		// Runs after the per-type block, so a USB-only link with secondaryMode androidMcuMtMode
		// replaces whatever that block set with the USB line texts and hides the arrow and
		// activation row.
		if (!AppConfig.bleConnected && AppConfig.usbConnected) {//usb line

			if (AppConfig.secondaryMode == JavaParserBLEData.androidMcuMtMode) {
				jump.setVisibility(View.GONE);
				mTv_play_mode.setText(R.string.usb_line_mode);
				mTv_device_mode.setVisibility(View.VISIBLE);
				mRl_active.setVisibility(View.GONE);
				mTv_active.setVisibility(View.GONE);
				mTv_device_mode.setText(R.string.usb_connected);
			}
		} else if (!AppConfig.usbConnected && TextUtils.equals(mTv_play_mode.getText().toString(), getString(R.string.usb_line_mode))) {
			// The USB mode text stays after the cable is removed, and the device line changes to
			// usb_disconnect. This also runs when Bluetooth is connected, as long as USB is not.
			mTv_device_mode.setVisibility(View.VISIBLE);
			mTv_device_mode.setText(R.string.usb_disconnect);
		}
	}

	/**
	 * Sends analytics events only for models in the special list and only outside debug mode. The
	 * work runs on a new thread because it reads and writes SettingsStore.
	 */
	private void activeDeviceReport() {
		if (!BaseTools.isInSpecialList(AppConfig.deviceModel)) {
			return;
		}
		if (AppConfig.isDebugMode) {
			Logger.debug(TAG, "activeDeviceReport: Geekgamer is debug, no need to report.");
			return;
		}
		new Thread() {
			@Override
			public void run() {
				SettingsStore sp = SettingsStore.open("ini", GeekGamer.instance);
				// A missing key defaults to true, so the first report on a device counts as a new
				// user.
				boolean newUer = sp.getBoolean("NewUserFlag", true);

				Logger.debug(TAG, "activeDeviceReport: Enter.");
				// Example: for deviceModel X1 every call sends Active_X1; the first call also
				// sends NewUser_X1 and saves the flag as false, so later calls skip it.
				String activeEventId = "Active_" + AppConfig.deviceModel;
				// 上报激活 xxx 为具体手机型号数据，注意大小写是否匹配
				Logger.debug(TAG, "activeDeviceReport: eventId-> " + activeEventId);
				MobclickAgent.onEvent(HomeActivity.this, activeEventId);
				Logger.debug(TAG, "activeDeviceReport: isNew = " + newUer);
				if (newUer) {
					String newUserEventId = "NewUser_" + AppConfig.deviceModel;
					MobclickAgent.onEvent(HomeActivity.this, newUserEventId);
					sp.putBoolean("NewUserFlag", false);
				}
			}
		}.start();
	}
	
	/**
	 * Chooses between two device layouts. deviceType 3 with attribute 0x20 uses style two with the
	 * handle side. Everything else uses style one: name and device type when connected, or the
	 * disconnected state, which also closes the dialog and hides the float menu.
	 */
	private void bleConnectStateUI() {
		// DEVICE_TYPE & DEV_ATT, 用户连接设备的类型与配置号
		Logger.debug(TAG, "bleConnectStateUI: DEVICE_TYPE = " + AppConfig.deviceType + ", DEV_ATT = " + AppConfig.deviceAttribute);
		if (AppConfig.deviceType == 3 && AppConfig.deviceAttribute == 0x20) {
			mDevice_info_style_one.setVisibility(View.GONE);
			mDevice_info_style_two.setVisibility(View.VISIBLE);
			mTv_two_device_connectname.setText(R.string.str_device_connect);
			// setText followed by append produces the connect prefix followed by the device name
			// in one label.
			mTv_two_device_connectname.append(AppConfig.bleDeviceName);
			// Only handleMode 1 and 2 change the label; any other value keeps the previous text.
			switch (AppConfig.handleMode) {
				case 1:
					mTv_handle_type.setText(R.string.left_handle);
					break;
				case 2:
					mTv_handle_type.setText(R.string.right_handle);
					break;
			}
			if (geekGamer.getFloatViewService() != null) {
				geekGamer.getFloatViewService().onFloatMenuVisible(true);
			}
			mTv_device_connected.setText(getString(R.string.device_connect));
		} else {
			mDevice_info_style_one.setVisibility(View.VISIBLE);
			mDevice_info_style_two.setVisibility(View.GONE);
			mTv_device_connectname.setText(R.string.str_device_connect);

			// A model name containing CJ007 counts as connected even with no Bluetooth or USB
			// link, but the float menu is not shown for it.
			if (AppConfig.bleConnected || AppConfig.usbConnected ||AppConfig.deviceModel.contains("CJ007")) {

				if(!AppConfig.deviceModel.contains("CJ007") && geekGamer.getFloatViewService() != null) {
					geekGamer.getFloatViewService().onFloatMenuVisible(true);
				}
				String usbStr = getString(R.string.usb_device);
				// devMode starts as the USB label when USB is connected and empty otherwise. The
				// switch below overwrites it for types 0, 1, 2, 3 and 16, and any other type keeps
				// that starting value.
				String devMode = AppConfig.usbConnected ? usbStr: "";

				// Example: USB-only in androidMcuMtMode on a non-CJ007 model appends the USB label
				// as the name and shows it again as the type. With Bluetooth and deviceType 1 the
				// name is bleDeviceName and the type is hand_device.
				if(AppConfig.bleConnected == false && !AppConfig.deviceModel.contains("CJ007") && AppConfig.playMode == JavaParserBLEData.androidMcuMtMode) {
					mTv_device_connectname.append(usbStr);
				} else {
					if (AppConfig.bleConnected) {
						mTv_device_connectname.append(AppConfig.bleDeviceName);
					} else {
						mTv_device_connectname.append(AppConfig.usbDeviceName);
					}
					switch (AppConfig.deviceType) {
						case 0:
							devMode = getString(R.string.km_device);
							break;
						case 1:
						case 2:
						case 3:
							devMode = getString(R.string.hand_device);
							break;
						case 16:
							devMode = getString(R.string.host_device);
							break;
					}
				}
				mTv_device_connected.setText(getString(R.string.device_connect));
				mTv_device_type.setText(devMode);
			} else {
				// Disconnected: any open prompt is closed, and the device-type label keeps its
				// last text.
				mAlertDialog.dismiss();
				FloatViewManagerService floatViewService = geekGamer.getFloatViewService();
				if (floatViewService != null) {
					floatViewService.onFloatMenuVisible(false);
				} else {
					Logger.error(TAG, "bleConnectStateUI: Fload Service handler is null !!!");
				}
				mTv_device_connected.setText(getString(R.string.device_disconnect));
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	private void initEvent() {
		HomeActivity.this.mLv_show_my_game.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
		mLv_show_my_game.setOnItemClickListener((parent, view, position, id) -> {
            // The last row is the add-game entry. The flag blocks repeat taps until onResume
            // clears it. onActivityResult checks only the result code 6666, not this request code.
            if (position == mLv_show_my_game.getCount() - 1 && !isClickStartAddgame) {
                isClickStartAddgame = true;
                startActivityForResult(new Intent(HomeActivity.this, AddGameActivity.class), 1000);
            }
        });

		View click_connect_bluetooth = mRebond_bluetooth.findViewById(R.id.click_connect_bluetooth);
		// The re-pair prompt's button closes the dialog and opens the system Bluetooth settings. A
		// failed launch is only printed, and the dialog stays closed.
		click_connect_bluetooth.setOnClickListener(v -> {
            mAlertDialog.dismiss();
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });

		// 长点击，弹出PopupWin
		mLv_show_my_game.setOnItemLongClickListener((parent, view, position, id) -> {
            // 判断是否点击的是添加游戏
            if (position == (mLv_show_my_game.getCount() - 1)) {
                return false;
            }

            // 判断是否长按到listView中的空白处
            if (motionEvent == null) {
                return false;
            }

            // Long press on a game row. The add-game row and presses without a recorded touch are
            // ignored. The index is saved for the popup buttons, and the handler always returns
            // false.
            longclickindex = position;
			
			// The popup's left edge is the touch x minus half its width and its top is the touch y
			// minus its height. Example: width 400 and touch x 500 gives left 300.
			int mPopWinWidth = mPopWindow.getWidth();
			int mPopWinHeight = mPopWindow.getHeight();
            // 在触摸位置上方居中弹出
            mPopWindow.showAtLocation(view, 0, (int) motionEvent.getX() - mPopWinWidth / 2, (int) motionEvent.getY() - mPopWinHeight);
            return false;
        });

		// 求得点击的位置
		mLv_show_my_game.setOnTouchListener((v, event) -> {
            // Keeps each touch so a long press knows where the finger was. Returning false lets
            // the list go on scrolling and clicking as usual.
            motionEvent = event;
            // 不要拦截事件
            return false;
        });
		
		// popupWin中的按钮的点击事件
		mPopWindow.setOnItemClickListener(v -> {
            // Top on the first row shows a toast and returns before dismiss, so the popup stays
            // open. Any other row moves to the top, delete removes it, and both then close the
            // popup.
            switch (v.getId()) {
                case R.id.tv_toTop:
                    // 判断点击的按钮是第几个控件
                    if (longclickindex <= 0) {
                        FloatToast.makeTextRes(HomeActivity.this, R.string.Toped,
								Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        homeLoadDataRunnable.moveToTop(longclickindex);
                    }
                    break;
                case R.id.tv_delete:
                    homeLoadDataRunnable.removeRecent(longclickindex);
                    refreshGameAdView((BaseAdapter) mLv_show_my_game.getAdapter());
                    break;
            }
            mPopWindow.dismiss();
        });
		
		// The whole connection-state row opens the system Bluetooth settings; launch failures are
		// only printed.
		findViewById(R.id.ll_device_connectstate).setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
		
		// First arrow state, before any device data arrives. DeviceModeUI sets it again on each
		// refresh.
		if (AppConfig.deviceType == 1 || AppConfig.deviceType == 3) {
            jump.setVisibility(View.GONE);
        } else {
            jump.setVisibility(View.VISIBLE);
        }

		// 激活状态Rl_active的点击事件
		mRl_active.setOnClickListener(v -> {
            // Taps do nothing while activation is running or once the device is active. Otherwise
            // overlay, usage access and battery-exemption checks must all pass before the guide
            // opens.
            if (geekGamer.getBlueToothService() != null && geekGamer.getBlueToothService().isRunning) {
                return;
            }
            if (!AppConfig.isActive) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!Settings.canDrawOverlays(HomeActivity.this)
							|| !BaseTools.hasUsageAccess(HomeActivity.this)
							|| !BaseTools.isIgnoringBatteryOptimization(HomeActivity.this)) {
                   		// Inside the lambda this still refers to HomeActivity, so the activity is
                   		// passed as both arguments; any missing grant shows the dialog with code 3
                   		// and stops there.
                   		BaseTools.showPermissionDialog(HomeActivity.this, this, 3);
						return;
                    }
                } else {
					if (!BaseTools.hasUsageAccess(HomeActivity.this) || !BaseTools.isIgnoringBatteryOptimization(HomeActivity.this)) {
						BaseTools.showPermissionDialog(HomeActivity.this, this, 3);
						return;
					}
				}
				startActivity(new Intent(HomeActivity.this, ActivatorGuildActivity.class));
            }
        });

		// 切换到安卓模式
		View bt_switch = switch_android_dialog.findViewById(R.id.bt_switch);
		// The switch-to-Android button. On API 23 and above it needs the saved location flag
		// first. Without it, the button requests the permissions and returns, and the user must
		// tap again after granting. Then it shows the switching spinner, restarts the timeout and
		// sends the mode command.
		bt_switch.setOnClickListener(v -> {
            SettingsStore spref = SettingsStore.open("ini", GeekGamer.instance);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean isGranted = spref.getBoolean("locationPermissionTag", false);
                if (!isGranted) {
                    requestPermissions(LOCATION_PERMISSION_ARR, 1100);
                    return;
                }
            }
            mAlertDialog.dismiss();
            mAlertDialog.show();
            mAlertDialog.setContentView(rotateseekbar);
            tv_update.setText(R.string.device_mode_switching);
            iv_rotate.clearAnimation();
            iv_rotate.startAnimation(rotateAnimation);
            // Removing the old timeout first keeps only one 18-second timer pending, counted from
            // the latest operation.
            mHandler.removeMessages(ALERT_TIMEOUT_HANDLER);
            mHandler.sendEmptyMessageDelayed(ALERT_TIMEOUT_HANDLER, ALERT_HANDLE_TIMEOUT);

            // 发送切换到安卓指令。
            byte switchModeflag = JavaParserBLEData.androidMtMode;
            // The command defaults to androidMtMode. Types 1 and 3 send 0x53 over USB and
            // androidMappingMode otherwise.
            if (AppConfig.deviceType == 1
                    || AppConfig.deviceType == 3) {
                if (AppConfig.usbConnected) {
                    switchModeflag = (byte) 0x53;
                } else {
                    switchModeflag = JavaParserBLEData.androidMappingMode;//键鼠模式
                }
            }
            // With no Bluetooth service the command is not sent, but the spinner still shows and
            // the timeout closes it with a failure toast.
            if (geekGamer.getBlueToothService() != null) {
                geekGamer.getBlueToothService().sendKeyCommand(switchModeflag, AppConfig.deviceModel);
            }
        });

		// 显示模式设置
		findViewById(R.id.ll_play_mode).setOnClickListener(v -> {
			// Needs a link. Only a Bluetooth link on type 0 or 2 opens mode selection, so a
			// USB-only link passes the check and then does nothing.
			if (!AppConfig.usbConnected && !AppConfig.bleConnected) {
				Toast.makeText(HomeActivity.this, R.string.please_connect_device, Toast.LENGTH_LONG).show();
				return;
			}
			Logger.debug(TAG, "To jump mode select activity.");
			if (AppConfig.bleConnected) {
				if (AppConfig.deviceType == 0 || AppConfig.deviceType == 2) {
					startActivity(new Intent(HomeActivity.this, SelectModeActivity.class));
				}
			}
		});

		// 手柄方向切换选择
		mTv_handle_type.setOnClickListener(v -> startActivity(new Intent(HomeActivity.this, SelectHandleActivity.class)));

		mBtnGameAdAction.setOnClickListener(v -> {
			BaseTools.showAdbConnectDialog(HomeActivity.this, HomeActivity.this, 0);
		});
	}

	/**
	 * Rotates the activation icon from 0 to 360 degrees in 60-degree keyframes every 500 ms and
	 * repeats forever, so it makes one full turn each half second. Any earlier animator is
	 * cancelled first, so repeated calls never stack spinners.
	 */
	private void startActivingAnimation() {
		stopActivingAnimation();
		activingAnimator = ValueAnimator.ofFloat(0f, 60f, 120f, 180f, 240f, 300f, 360f);
		activingAnimator.setDuration(500);  // 动画时间
		activingAnimator.setRepeatCount(ValueAnimator.INFINITE); // 动画重复次数
		activingAnimator.addUpdateListener(animation -> {
			float angle = (float) animation.getAnimatedValue();
			mIv_acting.setRotation(angle); // 设置旋转角度
		});
		activingAnimator.start();
	}
	
	/**
	 * cancel leaves the icon at its current angle; callers hide the icon when they stop it.
	 */
	private void stopActivingAnimation() {
		if (activingAnimator == null) {
			return;
		}
		activingAnimator.cancel();
	}
	
	/**
	 * Shows the reading spinner and its 18-second timeout only when Bluetooth or USB data reading
	 * is flagged. The flags are read while holding the AppConfig.class lock, the same lock
	 * onResume takes to clear pendingText.
	 */
	private void readBluetoothDataDialog() {
		if (AppConfig.appExiting) {
			return;
		}
		Logger.debug(TAG, "readBluetoothDataDialog. BLEDataReading = " + AppConfig.bleDataReading +
				", USBDataReading = " + AppConfig.usbDataReading);

		synchronized (AppConfig.class) {
			if (AppConfig.bleDataReading || AppConfig.usbDataReading) {
				// 超时处理
				mAlertDialog.dismiss();
				mAlertDialog.show();
				mAlertDialog.setContentView(rotateseekbar);
				tv_update.setText(R.string.datareading);
				iv_rotate.clearAnimation();
				iv_rotate.startAnimation(rotateAnimation);
				mHandler.removeMessages(ALERT_TIMEOUT_HANDLER);
				mHandler.sendEmptyMessageDelayed(ALERT_TIMEOUT_HANDLER, ALERT_HANDLE_TIMEOUT);
			}
		}
	}

	/**
	 * Returns the assets of the activity's current Resources object.
	 */
	@Override
	public AssetManager getAssets() {

		return getResources().getAssets();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume.");
		HomeActIsResume = true;
		// The re-pair prompt image follows the locale: the zh version only for country CN with
		// language zh, the en version otherwise.
		String countryName = DeviceInfo.getCountry();
		String langCode = DeviceInfo.getLanguage();
		if (TextUtils.equals(countryName, "CN") && TextUtils.equals(langCode, "zh")) {
			((ImageView) mRebond_bluetooth.findViewById(R.id.iv)).setImageResource(R.mipmap.android_bluetooth_zh);
		} else {
			((ImageView) mRebond_bluetooth.findViewById(R.id.iv)).setImageResource(R.mipmap.android_bluetooth_en);
		}
		isClickStartAddgame = false;
		synchronized (AppConfig.class) {
			// Cleared under the AppConfig.class lock, the lock readBluetoothDataDialog also uses.
			AppConfig.pendingText = "";
		}
		// Shows the spinner again on return if a read is still in progress.
		readBluetoothDataDialog();

		// Repeats only the activation-indicator part of DeviceModeUI. Unlike DeviceModeUI, it does
		// not change mTv_active or the play-mode row.
		BlueToothManagerService blueService = geekGamer.getBlueToothService();
		if (blueService != null && blueService.isRunning) {
			//正在激活中
			mTv_active_txt.setText(R.string.activing);
			mIv_acting.setVisibility(View.VISIBLE);
			startActivingAnimation();
		} else {
			//没有激活
			mIv_acting.setVisibility(View.GONE);
			stopActivingAnimation();
			if (AppConfig.isActive) {
				//已激活可用
				mTv_active_txt.setText(R.string.mode_is_active);
			} else {
				//未激活
				mTv_active_txt.setText(R.string.mode_is_not_active);
			}
		}

		// Refreshes the handle side, which can change in SelectHandleActivity; only handleMode 1
		// and 2 change the label.
		if (AppConfig.deviceType == 3 && AppConfig.deviceAttribute == 0x20) {
			switch (AppConfig.handleMode) {
				case 1:
					mTv_handle_type.setText(R.string.left_handle);
					break;
				case 2:
					mTv_handle_type.setText(R.string.right_handle);
					break;
			}
		}
		
		MobclickAgent.onResume(HomeActivity.this);
		refreshGameAdView((BaseAdapter)mLv_show_my_game.getAdapter());
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
		HomeActIsResume = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
		BlueToothManagerService bluetoothService = geekGamer.getBlueToothService();
		// Stops any Bluetooth scan while the screen is not in front; either missing object skips
		// the call.
		if (bluetoothService != null && bluetoothService.getBleManager() != null) {
			bluetoothService.getBleManager().stopScan();
		}
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
		unregisterReceiver(mHomeActBDReceiver);
		// Ends the whole process after the receiver is removed, so every service and thread in it
		// stops along with this screen.
		System.exit(0);
	}
	
	/**
	 * 更新listview数据
	 *
	 * @param adapter
	 *            需要更新数据的对应adapter
	 */
	public void notifyDataSetChanged(final BaseAdapter adapter) {
		// Posts to the UI thread, so it may be called from a worker thread. The adapter refresh
		// and refreshGameAdView run together there.
		runOnUiThread(() -> {
            adapter.notifyDataSetChanged();

            refreshGameAdView(adapter);
        });
	}
	
	private void refreshGameAdView(BaseAdapter adapter) {
		
		Logger.debug(TAG, "refreshGameAdView.");

		byte handleSide = AppConfig.handleMode;
	}

	/**
	 * Overrides the BaseActivity callback: sets the list adapter on the UI thread, then calls
	 * refreshGameAdView with it.
	 */
	@Override
	public void setListViewAdapter(BaseAdapter adapter) {
		runOnUiThread(() -> {
            mLv_show_my_game.setAdapter(adapter);

            refreshGameAdView(adapter);
        });
	}

	@Override
	public void LoadDataFinish() {

	}

	/**
	 * 收到启动应用异常提示
	 *
	 * @param exceptionStr 提示文字的资源id
	 */
	public void exception(final int exceptionStr) {

		// Posts the toast to the UI thread, so callers on worker threads may use it; the argument
		// is a string resource id.
		runOnUiThread(() -> FloatToast.makeTextRes(HomeActivity.this, exceptionStr, Toast.LENGTH_LONG).show());
	}

	/**
	 * Opens SettingActivity; launch failures are only printed.
	 */
	public void onClickSetting(View view) {
		Intent intent = new Intent(this, SettingActivity.class);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 6666 carries a ResolveInfo. Removing and then adding it moves it to the end
		// of mAPPInfoList without a duplicate, and addRecent updates the loader's recent list.
		if (resultCode == 6666) {
			ResolveInfo info = data.getParcelableExtra("ResolveInfo");
			mAPPInfoList.remove(info);
			mAPPInfoList.add(info);
			homeLoadDataRunnable.addRecent(info);
		}
	}

	/**
	 * On API levels above 29, discovers the _adb-tls-connect._tcp service with mDNS on a new
	 * thread; found ports go to mPortListener.
	 */
	private void wirelessAdbPortCheck() {
		if (Build.VERSION.SDK_INT > 29) {
			Logger.debug(TAG, "wirelessAdbPortCheck: Now to request ADB connect port.");
			new Thread(() -> {
				// The discoverer is created once and reused, so later calls only start it again.
				if (mAdbPortMdns == null) {
					mAdbPortMdns = new MdnsDiscoverer(this,
							"_adb-tls-connect._tcp", mPortListener);
				}
				mAdbPortMdns.start();
			}).start();
		}
	}

	/**
	 * Called when mDNS finds the service. A positive port becomes the current activatePort and is
	 * saved under ActivatePort, which initData reads on the next start; zero or negative ports are
	 * ignored.
	 */
	public MdnsDiscoverer.PortListener mPortListener = (host, port) -> {
		Logger.debug(TAG, "mPortListener: MDNS Adb connect port " + port);
        if (port > 0) {
            AppConfig.activatePort = port;
            SettingsStore.open("ini", GeekGamer.instance).putInt("ActivatePort", port);
        }
	};

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		Logger.debug(TAG, "onRequestPermissionsResult: requestCode = " + requestCode
                + ", length = " + grantResults.length);
		// Only request 1100, from the switch button, is acted on. All grants save the flag so the
		// next tap goes ahead. Any denial posts a toast. An empty result array skips the loop and
		// so counts as granted.
		if (requestCode == 1100) {
			boolean locationPermission = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					locationPermission = false;
					break;
				}
			}
			if (locationPermission) {
				SettingsStore spref = SettingsStore.from(this);
				spref.putBoolean("locationPermissionTag", true);
			} else {
				new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(HomeActivity.this, R.string.location_deny_tips, Toast.LENGTH_LONG).show());
			}
		}
	}
}

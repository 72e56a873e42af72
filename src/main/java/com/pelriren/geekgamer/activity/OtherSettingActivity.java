/*
 * Settings screen that loads saved options from a SettingsStore into switches, spinners and text,
 * copies most of them into static AppConfig fields, and writes most user changes back to the
 * store. onCreate calls initView, initData, initEvent, freshUI and initProjectionSetting in that
 * order, then registers the broadcast receivers; every later step uses views that initView looks
 * up. One AlertDialog is shared by all pop-ups, which swap its content between the mouse-switch
 * prompt, the wait spinner, the reset/clear prompt and the re-pair hint. Mode changes are packed
 * by CommandCodec and sent on a new thread, over USB when connected there and otherwise over BLE.
 * The projection size is written to the store only in onStop.
 */
package com.pelriren.geekgamer.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import c3.Logger;
import c3.FileUtils;
import c3.ReceiverRegistrar;

import app.gun.BaseTools;
import app.gun.TitleBarUtils;
import app.overlay.FloatToast;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.USBManagerService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import config.AppConfig;
import x2.CommandCodec;
import x2.DeviceInfo;
import config.SettingsStore;
import x2.StorageUtils;

public class OtherSettingActivity extends BaseActivity
{
	private static final String TAG = "OtherSettingActivity";
	private SettingsStore mSpUtils;
	/**
	 * Values for mDialogType; the positive button of mAIWeaponDialog switches on them to pick its
	 * action.
	 */
	private final int DIALOG_RESET_AI_WEAPON_CFG_RESET = 0;
	private final int DIALOG_CLEAR_KEY_MAP_CFG_LOCAL = 1;
	private final int DIALOG_GAME_SENSITIVITY_CHANGE = 2;

	private TextView mTv_mouse_mode;
	private TextView mTv_mouse;
	private View mEnter_dialog;
	/**
	 * Both service references are fetched again from the application each time initData runs.
	 */
	private BlueToothManagerService btmservice;
	private USBManagerService USBManagerService;
	@SuppressLint("UseSwitchCompatOrMaterialCode") private Switch mSw_projection;
	@SuppressLint("UseSwitchCompatOrMaterialCode") private Switch mSw_huawei;
	@SuppressLint("UseSwitchCompatOrMaterialCode") private Switch mSwIdentifyVibration;
	@SuppressLint("UseSwitchCompatOrMaterialCode") private Switch mSwStraightClickEnable;
	@SuppressLint("UseSwitchCompatOrMaterialCode") private Switch mSwScreenFlip;

	private Animation rotateAnimation;

	/**
	 * True while a BLE mouse-mode switch is pending; while it is set, initData leaves the wait
	 * dialog open and the mouse text unchanged, then clears it.
	 */
	private boolean switch_mouse = false;
	private View mRebond_bluetooth;
	/**
	 * Single dialog reused by every pop-up here, so showing one replaces whatever content was
	 * shown before.
	 */
	private AlertDialog mAlertDialog;
	private RebondBluetoothReceiver rebondbluetooth;
	private ModeReceiver modeReceiver;
	private BleFirmwareVersionReceiver bleFirmwareVersionReceiver;
	private View rotateseekbar;
	private View iv_rotate;
	private View mAIWeaponDialog;
	/**
	 * Set by the three dialog openers below just before the dialog is shown; it decides what the
	 * shared positive button does.
	 */
	private int mDialogType;
	private List<String> mEditModeList;

	private Spinner mSpinnerEditMode;
	private View mCfgPageSelectView;

	private List<String> mScreenSizeList;
	private Spinner mSpinnerScreenSize;
	private View mLlProjectionSize;
	private Switch mSwProjectionSize;
	private EditText mEtProjectionWidth;
	private EditText mEtProjectionHeight;
	private View mLlProjectionSizeInput;
	private int mTitleClickCount = 0;
	private long mTitleClickLastTime = 0L;

	public void onBack(View view)
	{
		finish();
	}

	/**
	 * Index 0 picks the simple-mode tip and 1 the advanced-mode tip; any other index leaves
	 * tipsResId at 0, so the text already shown stays.
	 */
	private void freshCfgModeTips(int index)
	{
		TextView tipsView = findViewById(R.id.tv_edit_page_mode_tips);
		int tipsResId = 0;
		if (index == 0)
		{
			tipsResId = R.string.cfg_page_select_simple_mode_tips;
		}
		else if (index == 1)
		{
			tipsResId = R.string.cfg_page_select_advanced_mode_tips;
		}
		if (tipsResId > 0)
		{
			tipsView.setText(tipsResId);
		}
	}

	/**
	 * Called from onCreate and again from BleFirmwareVersionReceiver, so it rebuilds the edit-mode
	 * adapter on every call instead of reusing one.
	 */
	private void freshUI()
	{
		View mouseModeLayout = findViewById(R.id.ll_mouse_mode);
		View screenSetLayout = findViewById(R.id.ll_screen_set);
		View aiWeaponSetLayout = findViewById(R.id.ll_aigun_set);
		View aiVibrationLayout = findViewById(R.id.ll_vibration_switch);
		// Work mode 0 shows the mouse and screen rows and hides the vibration switch; any other
		// mode does the reverse.
		if (AppConfig.workMode == 0)
		{
			// 显示鼠标模式切换，屏幕旋转功能
			mouseModeLayout.setVisibility(View.VISIBLE);
			screenSetLayout.setVisibility(View.VISIBLE);
			// The AI weapon row depends only on the alt-list check, so both work-mode branches
			// give it the same visibility.
			if (BaseTools.isInAltList(AppConfig.deviceName))
			{
				aiWeaponSetLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				aiWeaponSetLayout.setVisibility(View.GONE);
			}
			aiVibrationLayout.setVisibility(View.GONE); // 不显示AI震动开关
		}
		else
		{
			// 隐藏鼠标模式切换，屏幕旋转功能
			mouseModeLayout.setVisibility(View.GONE);
			screenSetLayout.setVisibility(View.GONE);
			if (BaseTools.isInAltList(AppConfig.deviceName))
			{
				aiWeaponSetLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				aiWeaponSetLayout.setVisibility(View.GONE);
			}
			aiVibrationLayout.setVisibility(View.VISIBLE); // 显示AI震动开关
		}
		// SDK_INT above 29 means API level 30 or newer; initData fills the port field only under
		// the same condition.
		if (Build.VERSION.SDK_INT > 29)
		{
			findViewById(R.id.ll_activate_port).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.ll_activate_port).setVisibility(View.GONE);
		}

		if (BaseTools.isInWhiteList(AppConfig.deviceName))
		{
			findViewById(R.id.ll_straight_click_switch).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.ll_straight_click_switch).setVisibility(View.GONE);
		}

		mEditModeList = new ArrayList<>();
		mEditModeList.add(getString(R.string.cfg_page_select_simple_mode));
		mEditModeList.add(getString(R.string.cfg_page_select_advanced_mode));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, mEditModeList);
		mSpinnerEditMode.setAdapter(adapter);
		// cfgPageMode is used directly as a list index, so it must be 0 or 1 to match the two
		// entries added above.
		mSpinnerEditMode.setSelection(AppConfig.cfgPageMode);
		freshCfgModeTips(AppConfig.cfgPageMode);
		if (AppConfig.workMode == 0)
		{
			mCfgPageSelectView.setVisibility(View.VISIBLE);
		}
		else
		{
			mCfgPageSelectView.setVisibility(View.GONE);
		}
	}

	/**
	 * Registered last in onCreate and unregistered in onDestroy; each receiver calls back into
	 * this activity's views and dialog.
	 */
	private void initBroadcaseReceiver()
	{
		IntentFilter mode = new IntentFilter("mode");
		modeReceiver = new ModeReceiver();
		ReceiverRegistrar.register(this, modeReceiver, mode);

		IntentFilter rebond = new IntentFilter("zikway.geekgamer.action.BT_REBOND");
		rebondbluetooth = new RebondBluetoothReceiver();
		ReceiverRegistrar.register(this, rebondbluetooth, rebond);

		IntentFilter bleFirmwareVersion = new IntentFilter("zikway.geekgamer.action.BLE_FirmwareVersion");
		bleFirmwareVersionReceiver = new BleFirmwareVersionReceiver();
		ReceiverRegistrar.register(this, bleFirmwareVersionReceiver, bleFirmwareVersion);
	}

	/**
	 * Runs from onCreate and again on each mode broadcast, so every step here must be safe to
	 * repeat with the current stored values.
	 */
	@SuppressLint("SetTextI18n")
	@SuppressWarnings("all")
	private void initData()
	{
		boolean isHuawei = mSpUtils.getBoolean("suitable_huawei_phone_headset", false);
		mSw_huawei.setChecked(isHuawei);

		// AI震动开关
		boolean aiVibration = mSpUtils.getBoolean("AiSightsVibration", true);
		mSwIdentifyVibration.setChecked(aiVibration);
		// Each switch value is copied into AppConfig as well as shown, so the rest of the app sees
		// the stored value without opening this screen.
		AppConfig.aiSightsVibration = aiVibration;

		// 直接点击模式开关
		boolean isOpen = mSpUtils.getBoolean("straightClickEnabled", true);
		mSwStraightClickEnable.setChecked(isOpen);
		AppConfig.straightClickEnabled = isOpen;

		// 屏幕翻转
		boolean screenFlip = mSpUtils.getBoolean("ScreenFlipMode", false);
		AppConfig.screenFlipMode = screenFlip;
		mSwScreenFlip.setChecked(screenFlip);

		boolean projection = mSpUtils.getBoolean("suitable_projection", false);
		// The listener set in initEvent sends a mode command to the device, so when a mode
		// broadcast reruns this method, a stored value that differs from the switch triggers that
		// send again.
		if (mSw_projection.isChecked() != projection)
		{
			mSw_projection.setChecked(projection);
		}
		if (AppConfig.workMode == 0)
		{
			if (!switch_mouse)
			{
				// Closes the shared dialog, which includes the wait dialog from an earlier USB
				// switch, once the device reports its mode.
				mAlertDialog.dismiss();
				// The label is reset and then extended by append below; without the reset, each
				// rerun would add another mode name.
				mTv_mouse_mode.setText(getString(R.string.It_is));
			}
			// Bit 0 of deviceFlags picks the mode: clear means system mouse, so the button offers
			// the virtual mouse, and set means the reverse.
			if ((AppConfig.deviceFlags & 1) == 0)
			{// 系统鼠标
				if (!switch_mouse)
				{
					mTv_mouse_mode.append(getString(R.string.system_mouse));
					mTv_mouse.setText(getString(R.string.virtual_mouse));
				}
			}
			else
			{// 虚拟鼠标
				if (!switch_mouse)
				{
					mTv_mouse_mode.append(getString(R.string.virtual_mouse));
					mTv_mouse.setText(getString(R.string.system_mouse));
				}
			}
			switch_mouse = false;
		}

		Button btn_sensitivity = findViewById(R.id.btn_sensitivity);
		TextView tv_sensitivity_prompt = findViewById(R.id.tv_sensitivity_prompt);
		// Default 1; the value 0 selects the 30 texts and any other value selects the m texts.
		int sensitivity = mSpUtils.getInt("GameSensitivity", 1);
		if (sensitivity == 0)
		{
			btn_sensitivity.setText(R.string.aigun_sensitivity_30);
			tv_sensitivity_prompt.setText(R.string.game_sensitivity_prompt_30);
		}
		else
		{
			btn_sensitivity.setText(R.string.aigun_sensitivity_m);
			tv_sensitivity_prompt.setText(R.string.game_sensitivity_prompt_m);
		}

		GeekGamer app = (GeekGamer) getApplication();
		btmservice = app.getBlueToothService();
		USBManagerService = app.getUsbService();

		if (Build.VERSION.SDK_INT > 29)
		{
			// Falls back to AppConfig.activatePort when no port has been saved yet.
			int port = mSpUtils.getInt("ActivatePort", AppConfig.activatePort);
			EditText adbPort = findViewById(R.id.edt_adb_conn_port);
			adbPort.setText(port + "");
			adbPort.setInputType(InputType.TYPE_CLASS_PHONE);
		}

		Switch sw_hidFloat = findViewById(R.id.sw_hid_ai_float);
		sw_hidFloat.setChecked(AppConfig.hideFloatView);
	}

	@SuppressLint({"UseSwitchCompatOrMaterialCode", "SetTextI18n"})
	@SuppressWarnings("all")
	private void initEvent()
	{
		// Turning the size switch off sets width and height to 0, but saveProjectionSetting writes
		// nothing while the switch is off, so the last stored size string stays.
		mSwProjectionSize.setOnCheckedChangeListener(
				(compoundButton, bChecked) ->
				{
					mSpUtils.putBoolean("ProjectionSizeEnableTag", bChecked);
					AppConfig.projectionSizeEnabled = bChecked;
					mLlProjectionSize.setVisibility(bChecked ? View.VISIBLE : View.GONE);
					if (!bChecked)
					{
						AppConfig.projectionWidth = 0;
						AppConfig.projectionHeight = 0;
					}
				}
		);
		mSpinnerScreenSize.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						Logger.d(TAG, "onItemSelected: " + mScreenSizeList.get(position));
						// Position 3 is the manual-input entry, the fourth item added in
						// initProjectionSetting.
						if (position == 3)
						{
							mLlProjectionSizeInput.setVisibility(View.VISIBLE);
						}
						else
						{
							mLlProjectionSizeInput.setVisibility(View.GONE);
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView)
					{
						Logger.d(TAG, "onNothingSelected.");
					}
				}
		);
		mSw_projection.setOnCheckedChangeListener(
				(compoundButton, bChecked) ->
				{
					mSpUtils.putBoolean("suitable_projection", bChecked);
					// Byte 3 of the CommandCodec.modeCmd array itself is changed, so the flags
					// byte written here stays in that array for the next command. Bit 4 is set or
					// cleared: flags 0x03 give 0x13 when on, and 0x13 & 0xef gives 0x03 when off.
					byte[] datas = CommandCodec.modeCmd;
					if (bChecked)
					{
						datas[3] = (byte) (AppConfig.deviceFlags | 0x10);
					}
					else
					{
						datas[3] = (byte) (AppConfig.deviceFlags & 0xef);
					}
					final byte[] paddata = CommandCodec.pack(datas);
					new Thread()
					{
						@Override
						public void run()
						{
							// USB wins when both links are up; with neither connected nothing is
							// sent, although the new value is already in the store.
							if (AppConfig.usbConnected)
							{
								USBManagerService.writeData(paddata);
							}
							else if (AppConfig.bleConnected)
							{
								btmservice.sendBleData(paddata);
							}
						}
					}.start();
				}
		);

		mSw_huawei.setOnCheckedChangeListener(
				(compoundButton, bChecked) ->
						mSpUtils.putBoolean("suitable_huawei_phone_headset", bChecked)
		);

		mSwIdentifyVibration.setOnCheckedChangeListener(
				(compoundButton, bChecked) ->
				{
					mSpUtils.putBoolean("AiSightsVibration", bChecked);
					AppConfig.aiSightsVibration = bChecked;
				}
		);

		mSwStraightClickEnable.setOnCheckedChangeListener(
				(compoundButton, bChecked) ->
				{
					mSpUtils.putBoolean("straightClickEnabled", bChecked);
					AppConfig.straightClickEnabled = bChecked;
				}
		);

		mSwScreenFlip.setOnCheckedChangeListener(
				(compoundButton, bChecked) ->
				{
					mSpUtils.putBoolean("ScreenFlipMode", bChecked);
					AppConfig.screenFlipMode = bChecked;
					sendScreenFlipMsg();
				}
		);

		mEnter_dialog.findViewById(R.id.tv_dialog_positive).setOnClickListener(
				v ->
				{
					// Stops the spinner animation left from any earlier wait dialog before the
					// dialog is closed and possibly reopened.
					iv_rotate.clearAnimation();
					mAlertDialog.dismiss();
					new Thread()
					{
						@Override
						public void run()
						{
							byte[] datas = CommandCodec.modeCmd;
							// Flips bit 0 of the current flags: 0x12 becomes 0x13, and 0x13 & 0xfe
							// becomes 0x12.
							if ((AppConfig.deviceFlags & 1) == 0)
							{// 改为 虚拟鼠标
								datas[3] = (byte) (AppConfig.deviceFlags | 1);
							}
							else
							{// 改为 系统鼠标
								datas[3] = (byte) (AppConfig.deviceFlags & 0xfe);
							}
							byte[] paddata = CommandCodec.pack(datas);
							if (AppConfig.usbConnected)
							{
								// Over USB no wait dialog is shown; the flag stays false so the
								// next initData updates the mouse text right away.
								switch_mouse = false;
								USBManagerService.writeData(paddata);
							}
							else if (AppConfig.bleConnected)
							{
								// Over BLE the flag stays set until the next initData, which
								// therefore keeps the wait dialog open instead of dismissing it.
								switch_mouse = true;
								runOnUiThread(this::showWaitDialog);
								String address = btmservice.getFirmwareAddress();
								String[] strAddres = address.split(":");
								byte base = (byte) (Integer.parseInt(strAddres[3], 16));
								byte newBase1;
								if ((AppConfig.deviceFlags & 1) == 0)
								{// 加 2
									newBase1 = (byte) (base + 2);
								}
								else
								{
									newBase1 = (byte) (base - 2);
								}
								strAddres[3] = String.format("%02X", newBase1);
								String mBleName = AppConfig.deviceName;
								// The mode command goes first and the confirm command second, and
								// then pairing is started by device name.
								btmservice.sendBleData(paddata);
								btmservice.sendBleData(CommandCodec.confirmCommand);
								btmservice.pairDevice(mBleName);
							}
						}

						// Called through runOnUiThread because this thread may not touch views;
						// content is set after show() because AlertDialog builds its own layout on
						// first show, which would replace content set earlier.
						private void showWaitDialog()
						{
							mAlertDialog.show();
							mAlertDialog.setContentView(rotateseekbar);
							iv_rotate.startAnimation(rotateAnimation);
						}
					}.start();
				}
		);

		mAIWeaponDialog.findViewById(R.id.tv_dialog_positive).setOnClickListener(view ->
		{
			// The dialog closes first for every type; DIALOG_GAME_SENSITIVITY_CHANGE has no case,
			// so for it this button only closes the dialog.
			mAlertDialog.dismiss();
			switch (mDialogType)
			{
				case DIALOG_RESET_AI_WEAPON_CFG_RESET:
				{
					// 重置距离，比例等配置
					sendBroadcast(new Intent("zikway.geekgamer.action.AIGun.rangeAdjustReset"));
					FloatToast.makeTextRes(OtherSettingActivity.this, R.string.delete_success, 0).show();
				}
				break;
				case DIALOG_CLEAR_KEY_MAP_CFG_LOCAL:
				{//清除按键配置
					new Thread()
					{
						@Override
						public void run()
						{
							// Deletes the whole key-map config folder under the app storage root
							// on a background thread, because a recursive delete can take a while.
							String dir = StorageUtils.getStorageRoot(OtherSettingActivity.this) + "/android_official_config_v2";
							File cfgDir = new File(dir);
							if (cfgDir.exists() && cfgDir.isDirectory())
							{   //存在并且是文件夹
								// On failure only a log line is written and no toast appears; on
								// success the toast is posted and the process is then ended with
								// System.exit.
								boolean ret = FileUtils.deleteDir(cfgDir);
								if (ret == false)
								{
									Logger.e(TAG, "Clear key map cfg dir failed !!!");
									return;
								}
								else
								{
									runOnUiThread(() -> FloatToast.makeTextRes(OtherSettingActivity.this, R.string.delete_success, 0).show());
									System.exit(0); // 退出
								}
							}
							// Shown only when nothing had to be deleted.
							runOnUiThread(() -> FloatToast.makeTextRes(OtherSettingActivity.this, R.string.delete_success, 0).show());
						}
					}.start();
				}
				break;
			}
		});

		mEnter_dialog.findViewById(R.id.tv_dialog_negative)
				.setOnClickListener(v -> mAlertDialog.dismiss());
		mAIWeaponDialog.findViewById(R.id.tv_dialog_negative)
				.setOnClickListener(v -> mAlertDialog.dismiss());

		mRebond_bluetooth.findViewById(R.id.click_connect_bluetooth).setOnClickListener(v ->
		{
			mAlertDialog.dismiss();
			// Opens the system Bluetooth settings; FLAG_ACTIVITY_NEW_TASK starts it in its own
			// task.
			Intent intent = new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		});

		findViewById(R.id.btn_activate_port_save).setOnClickListener(v ->
		{
			// Anything other than decimal digits is ignored and nothing is saved.
			int port;
			try
			{
				port = Integer.parseInt(((EditText) findViewById(R.id.edt_adb_conn_port)).getText().toString());
			}
			catch (NumberFormatException e)
			{
				return;
			}
			AppConfig.activatePort = port;
			mSpUtils.putInt("ActivatePort", port);
			BaseTools.vibrate2(OtherSettingActivity.this);
		});

		mSpinnerEditMode.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener()
				{
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						Logger.d(TAG, "onItemSelected: " + mEditModeList.get(position));
						// The spinner position is saved as cfgPageMode, matching the order of
						// mEditModeList built in freshUI.
						mSpUtils.putInt("cfgPageMode", position);
						AppConfig.cfgPageMode = position;
						freshCfgModeTips(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> adapterView)
					{
						Logger.d(TAG, "onNothingSelected.");
					}
				}
		);

		// Same switch that initData checked from AppConfig.hideFloatView; a change updates both
		// that field and the store.
		Switch sw_hidFloat = findViewById(R.id.sw_hid_ai_float);
		sw_hidFloat.setOnCheckedChangeListener((buttonView, isChecked) ->
		{
			AppConfig.hideFloatView = isChecked;
			mSpUtils.putBoolean("hideFloatViewTag", isChecked);
		});
	}

	/**
	 * Runs from onStop. Positions 0 to 2 map to the fixed sizes listed in initProjectionSetting;
	 * for example position 1 gives 1020 by 1280 and stores "1020-1280".
	 */
	private void saveProjectionSetting()
	{
		Logger.d(TAG, "enable = " + AppConfig.projectionSizeEnabled);
		if (AppConfig.projectionSizeEnabled)
		{
			int position = mSpinnerScreenSize.getSelectedItemPosition();
			if (position == 0)
			{
				AppConfig.projectionWidth = 1080;
				AppConfig.projectionHeight = 1920;
			}
			else if (position == 1)
			{
				AppConfig.projectionWidth = 1020;
				AppConfig.projectionHeight = 1280;
			}
			else if (position == 2)
			{
				AppConfig.projectionWidth = 1440;
				AppConfig.projectionHeight = 2560;
			}
			else if (position == 3)
			{
				String input = mEtProjectionWidth.getText().toString();
				// An empty manual field gives 0, so a blank width with height 800 is stored as
				// "0-800".
				AppConfig.projectionWidth = !TextUtils.isEmpty(input) ? Integer.parseInt(input) : 0;
				input = mEtProjectionHeight.getText().toString();
				AppConfig.projectionHeight = !TextUtils.isEmpty(input) ? Integer.parseInt(input) : 0;
			}
			mSpUtils.putString("ProjectionSizeTag", AppConfig.projectionWidth + "-" + AppConfig.projectionHeight);
			Logger.d(TAG, "projection size " + AppConfig.projectionWidth + "-" + AppConfig.projectionHeight);
		}
	}

	/**
	 * Maps the current AppConfig width and height back to a spinner index; a pair matching no
	 * preset, such as 720 by 1280, selects manual input and fills both fields.
	 */
	private void initProjectionSetting()
	{
		mSwProjectionSize.setChecked(AppConfig.projectionSizeEnabled);
		mScreenSizeList = new ArrayList<>();
		mScreenSizeList.add("1080*1920");
		mScreenSizeList.add("1020*1280");
		mScreenSizeList.add("1440*2560");
		mScreenSizeList.add(getString(R.string.screen_size_manual_input));
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinner_item, mScreenSizeList);
		mSpinnerScreenSize.setAdapter(adapter);
		// Visibility follows AppConfig.projectionSizeEnabled, which is read here and not loaded
		// from the store.
		mLlProjectionSize.setVisibility(AppConfig.projectionSizeEnabled ? View.VISIBLE : View.GONE);

		if (AppConfig.projectionSizeEnabled)
		{
			int index;
			if (AppConfig.projectionWidth == 1080 && AppConfig.projectionHeight == 1920)
			{
				index = 0;
			}
			else if (AppConfig.projectionWidth == 1020 && AppConfig.projectionHeight == 1280)
			{
				index = 1;
			}
			else if (AppConfig.projectionWidth == 1440 && AppConfig.projectionHeight == 2560)
			{
				index = 2;
			}
			else
			{
				index = 3;
			}
			mSpinnerScreenSize.setSelection(index);
			if (index == 3)
			{
				mLlProjectionSizeInput.setVisibility(View.VISIBLE);
				mEtProjectionWidth.setText(AppConfig.projectionWidth + "");
				mEtProjectionHeight.setText(AppConfig.projectionHeight + "");
			}
			else
			{
				mLlProjectionSizeInput.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		saveProjectionSetting();
	}

	@SuppressLint("SetTextI18n")
	private void initView()
	{
		mTv_mouse_mode = findViewById(R.id.tv_mouse_mode);
		mTv_mouse = findViewById(R.id.tv_mouse);
		mSw_huawei = findViewById(R.id.sw_huawei);
		mSw_projection = findViewById(R.id.sw_projection);

		mSwIdentifyVibration = findViewById(R.id.sw_ai_vibration);
		mSwStraightClickEnable = findViewById(R.id.sw_straight_click);
		mSwScreenFlip = findViewById(R.id.sw_screen_flip);

		// Both dialog views inflate the same layout as separate instances; only mEnter_dialog gets
		// the mouse-switch title here, and the openers set the other one's texts each time.
		mEnter_dialog = View.inflate(this, R.layout.dialog_enter, null);
		mAIWeaponDialog = View.inflate(this, R.layout.dialog_enter, null);
		rotateseekbar = View.inflate(this, R.layout.rotateseekbar, null);
		iv_rotate = rotateseekbar.findViewById(R.id.iv_rotate);
		TextView tv_update = rotateseekbar.findViewById(R.id.tv_update);
		tv_update.setText(R.string.mouse_switching);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_circle_rotate);
		TextView tv_dialog_title = mEnter_dialog.findViewById(R.id.tv_dialog_title);
		tv_dialog_title.setText(R.string.switch_mouse_title);
		mRebond_bluetooth = View.inflate(this, R.layout.rebond_bluetooth, null);

		// Not cancelable, so only the dialog's own buttons or code here can close it; the 0.2 dim
		// keeps the screen behind it visible.
		mAlertDialog = new AlertDialog.Builder(this, R.style.MyDialog).create();
		WindowManager.LayoutParams lp = mAlertDialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		mAlertDialog.getWindow().setAttributes(lp);
		mAlertDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		mAlertDialog.setCancelable(false);

		mCfgPageSelectView = findViewById(R.id.ll_cfg_page_select);
		mSpinnerEditMode = findViewById(R.id.sp_edit_page_mode);

		mSpinnerScreenSize = findViewById(R.id.sp_edit_screen_size);
		mLlProjectionSize = findViewById(R.id.ll_edit_screen_size);
		mSwProjectionSize = findViewById(R.id.sw_screen_size);
		mEtProjectionWidth = findViewById(R.id.et_screen_setting_width);
		mEtProjectionHeight = findViewById(R.id.et_screen_setting_height);
		mLlProjectionSizeInput = findViewById(R.id.ll_screen_setting_input);

		TitleBarUtils.setupTitleBar(this, getString(R.string.other_settings), true);
	}

	public void SwitchMouse(View view)
	{
		// The switch prompt opens only when some link is up; its positive button then sends the
		// mode change.
		if (AppConfig.bleConnected || AppConfig.usbConnected)
		{
			mAlertDialog.show();
			mAlertDialog.setContentView(mEnter_dialog);
		}
		else
		{
			FloatToast.makeTextRes(this, R.string.device_disconnect, 0).show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_other_setting);
		mSpUtils = SettingsStore.getInstance("ini", GeekGamer.appContext);
		initView();
		initData();
		initEvent();
		freshUI();
		initProjectionSetting();
		initBroadcaseReceiver();
	}

	public void sendScreenFlipMsg()
	{
		sendBroadcast(new Intent("zikway.geekgamer.action.ScreenRotateSet"));
	}

	public void rotateSet(View view)
	{
		sendBroadcast(new Intent("zikway.geekgamer.action.ScreenRotateSet"));
		FloatToast.makeText(this, "设置完成", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(rebondbluetooth);
		rebondbluetooth = null;
		unregisterReceiver(modeReceiver);
		modeReceiver = null;
		unregisterReceiver(bleFirmwareVersionReceiver);
		bleFirmwareVersionReceiver = null;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		String country = DeviceInfo.getCountry();
		String languages = DeviceInfo.getLanguage();
		// Only country CN together with language zh gets the zh re-pair image; any other pair,
		// such as zh with TW, gets the en image.
		if (TextUtils.equals(country, "CN") && TextUtils.equals(languages, "zh"))
		{
			ImageView iv_bluetooth = mRebond_bluetooth.findViewById(R.id.iv);
			iv_bluetooth.setImageResource(R.mipmap.android_bluetooth_zh);
		}
		else
		{
			ImageView iv_bluetooth = mRebond_bluetooth.findViewById(R.id.iv);
			iv_bluetooth.setImageResource(R.mipmap.android_bluetooth_en);
		}
	}

	@Override
	public void LoadDataFinish()
	{
	}

	@Override
	public void notifyDataSetChanged(BaseAdapter adapter)
	{
	}

	@Override
	public void setListViewAdapter(BaseAdapter adapter)
	{
	}

	@Override
	public void exception(int code)
	{
	}

	/// AI武器模式，距离调整比例复位(初始化)
	public void AIGunAdjustRangeReset(View v)
	{
		// The shared dialog keeps the visibility and texts set by the previous opener, so each
		// opener sets the cancel button, title and hint itself.
		mDialogType = DIALOG_RESET_AI_WEAPON_CFG_RESET;
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_dialog_negative)).setVisibility(View.VISIBLE);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_dialog_title)).setText(R.string.aigun_range_reset0);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_hint)).setVisibility(View.GONE);
		mAlertDialog.show();
		mAlertDialog.setContentView(mAIWeaponDialog);
	}

	/// 清除本地修改的按键配置
	public void keyMapCfgReset(View view)
	{
		mDialogType = DIALOG_CLEAR_KEY_MAP_CFG_LOCAL;
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_dialog_negative)).setVisibility(View.VISIBLE);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_dialog_title)).setText(R.string.key_map_cfg_reset);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_hint)).setText(R.string.cfg_clear_prompt);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_hint)).setVisibility(View.VISIBLE);
		mAlertDialog.show();
		mAlertDialog.setContentView(mAIWeaponDialog);
	}

	/**
	 * Toggles on the button's current text and saves the new value at once, before any
	 * confirmation; the dialog only shows the prompt and hides cancel. For example, a button
	 * showing the 30 text switches to m and stores 1.
	 */
	public void gameSensitivityChangeClick(View view)
	{
		mDialogType = DIALOG_GAME_SENSITIVITY_CHANGE;
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_dialog_negative)).setVisibility(View.GONE);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_dialog_title)).setText(R.string.game_sensitivity_set);
		((TextView) mAIWeaponDialog.findViewById(R.id.tv_hint)).setVisibility(View.VISIBLE);
		Button btn_sensitivity = (Button) view;
		TextView tv_sensitivity_prompt = findViewById(R.id.tv_sensitivity_prompt);
		String str = btn_sensitivity.getText().toString();
		int sensitivity = 0;
		if (str.equals(getString(R.string.aigun_sensitivity_30)))
		{
			btn_sensitivity.setText(R.string.aigun_sensitivity_m);
			((TextView) mAIWeaponDialog.findViewById(R.id.tv_hint)).setText(R.string.game_sensitivity_prompt_m);
			tv_sensitivity_prompt.setText(R.string.game_sensitivity_prompt_m);
			sensitivity = 1;
		}
		else
		{
			btn_sensitivity.setText(R.string.aigun_sensitivity_30);
			((TextView) mAIWeaponDialog.findViewById(R.id.tv_hint)).setText(R.string.game_sensitivity_prompt_30);
			tv_sensitivity_prompt.setText(R.string.game_sensitivity_prompt_30);
		}
		mAlertDialog.show();
		mAlertDialog.setContentView(mAIWeaponDialog);
		mSpUtils.putInt("GameSensitivity", sensitivity);
		// The broadcast goes out as soon as the value is stored, while the dialog is still
		// showing.
		sendBroadcast(new Intent("zikway.geekgamer.action.AIGun.gameSensitivityChanged"));
	}

	/**
	 * Replaces whatever the shared dialog shows with the re-pair hint; its button opens the
	 * Bluetooth settings.
	 */
	private class RebondBluetoothReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			mAlertDialog.dismiss();
			mAlertDialog.show();
			mAlertDialog.setContentView(mRebond_bluetooth);
		}
	}

	/**
	 * Each mode broadcast reruns initData, which reloads the switches and, in work mode 0, updates
	 * or keeps the mouse-mode text according to switch_mouse.
	 */
	class ModeReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			initData();
			this.clearAbortBroadcast();
		}

	}

	/**
	 * For one device name the screen closes; freshUI still runs afterwards, because finish only
	 * schedules the close.
	 */
	class BleFirmwareVersionReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (TextUtils.equals(AppConfig.deviceName, "ZN-MG2"))
			{
				OtherSettingActivity.this.finish();
			}
			freshUI();
		}
	}
}

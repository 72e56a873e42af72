/*
 * Runs a full-screen overlay that lists official and local game configs and switches, deletes,
 * creates or uploads them over USB or Bluetooth, with USB taking priority. show reloads data,
 * picks the tab for the current game, fetches the link services, starts the list load and
 * registers an ActiveConfig receiver before adding the window. Each broadcast calls requestWrite,
 * which writes the config over the link. The link reports back through WriteConfigState: a success
 * dismisses the list, and when a commit is pending the stored config file is uploaded on a single
 * worker thread. Adapter and list callbacks from the link are posted to the main thread, and the
 * back button ends in applyConfig.
 */
package app.overlay;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.Logger;
import c3.ReceiverRegistrar;

import com.pelriren.geekgamer.Interface.IAdapter;
import com.pelriren.geekgamer.Interface.IWriteCfgStateEvent;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.service.BlueToothManagerService;
import com.pelriren.geekgamer.service.FloatViewManagerService;
import com.pelriren.geekgamer.service.USBManagerService;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;

import java.io.File;
import java.io.InputStream;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import adapter.ConfigListAdapter;

import app.gun.BaseTools;

import oss.OssClient;

import app.config.LocalConfigManager;
import app.config.OfficialConfigManager;

import config.AppConfig;
import x2.CommandCodec;
import x2.ConfigFile;
import x2.DeviceInfo;
import app.common.GameConfig;
import x2.KeyConfig;
import x2.StorageUtils;

public class SelectCfgManager implements IWriteCfgStateEvent, IAdapter {

    private final Service service;
    private final WindowManager windowManager;
    private WindowManager.LayoutParams rootParams;
    private WindowManager.LayoutParams backgroundParams;

    private TextView officialTab;
    private TextView myTab;
    private ListView configList;
    private View dialogView;
    private ConfigReceiver receiver;
    private TextView deleteItemView;
    private int tabMode = 1;         // 默认显示官方配置
    /**
     * Index of the entry chosen for deletion by a long press, or -1 when that entry may not be
     * deleted. It is passed unchanged to the link's delete call.
     */
    private int selectedPosition = -1;
    private TextView toastView;
    /**
     * Config under the last long press; onDeleteConfirmClick reads its valid flag.
     */
    private GameConfig selectedConfig;
    private View deletePopView;
    private RelativeLayout rootLayout;
    /**
     * The three service fields are fetched in setupAndShow and stay null until the first show.
     */
    private BlueToothManagerService bluetoothService;
    private USBManagerService usbService;
    private FloatViewManagerService floatService;

    // ---- 防重入与线程池 ----
    private boolean writeDone = false;            // 是否已经写入成功
    private boolean officialDeleted = false;      // 删除配置后需恢复为无配置的标记
    private boolean requestPending = false;       // 是否已有一个写入请求待处理
    private boolean commitPending = false;        // 是否提交配置后需要上传
    private String commitName = "";              // 提交目录名（上传路径的一部分）
    private final ExecutorService worker =
            Executors.newSingleThreadExecutor();  // 单线程后台池，顺序执行耗时操作
    // --------------------------------

    public SelectCfgManager(Service service) {
        // Views and window params are built once here, while services, data and the receiver are
        // wired up again on each show.
        this.service = service;
        windowManager = (WindowManager) service.getSystemService(Context.WINDOW_SERVICE);

        // 初始化窗口布局参数
        initLayoutParams();
        initViews();
    }

    /**
     * 退出配置列表：关闭列表窗口，
     * 再根据当前配置与按键状态决定重新显示按键界面或写入使用配置。
     */
    private void applyConfig() {
        // The keyboard is unlocked and the list removed before any decision, so every branch below
        // starts with the list already closed.
        floatService.getKeyboardManager().setLocked(false);
        dismiss();
        floatService.getFloatMenuManager().scheduleStatusRefresh(0);

        // 没有当前游戏包名时不做处理
        if (!TextUtils.isEmpty(AppConfig.curGamePkgName)) {
            // Each path that does not reopen the keyboard sends writeUseConfig(null, 0) on USB if
            // it is connected, otherwise on Bluetooth; with neither link up nothing is written.
            if (AppConfig.currentConfig == null) {
                if (AppConfig.usbConnected) {
                    usbService.writeUseConfig(null, 0);
                } else if (AppConfig.bleConnected) {
                    bluetoothService.writeUseConfig(null, 0);
                }
            } else {
                // officialDeleted is set by onDeleteConfirmClick during this session and cleared
                // on the next show.
                if (officialDeleted) {
                    // 当前配置已被删除 -> 恢复无配置
                    AppConfig.currentConfig = null;
                    if (AppConfig.usbConnected) {
                        usbService.writeUseConfig(null, 0);
                    } else if (AppConfig.bleConnected) {
                        bluetoothService.writeUseConfig(null, 0);
                    }
                } else {
                    FloatKeyboardManager kbdManager = floatService.getKeyboardManager();
                    Set<KeyConfig> keys = kbdManager.getKeySet();

                    if (keys.size() > 1) {
                        // 多个按键，直接重新显示键盘
                        updateConfigState();
                        floatService.getFloatMenuManager().scheduleStatusRefresh(0);
                        kbdManager.showKeyboardAsync(false, false);
                    } else if (keys.size() == 1) {
                        // 单键时检查三个关键键位是否都包含在内
                        updateConfigState();
                        floatService.getFloatMenuManager().scheduleStatusRefresh(0);

                        // A one-element set can hold all three keys only when keyFirst, keySecond
                        // and keyThird all equal that single key; only then does the write below
                        // run instead of the keyboard.
                        if (!keys.contains(AppConfig.keyFirst)
                                || !keys.contains(AppConfig.keySecond)
                                || !keys.contains(AppConfig.keyThird)) {
                            kbdManager.showKeyboardAsync(false, false);
                            return;
                        } else {
                            if (AppConfig.usbConnected) {
                                usbService.writeUseConfig(null, 0);
                            } else if (AppConfig.bleConnected) {
                                bluetoothService.writeUseConfig(null, 0);
                            }
                        }
                    } else { // keys.size() == 0
                        if (AppConfig.usbConnected) {
                            usbService.writeUseConfig(null, 0);
                        } else if (AppConfig.bleConnected) {
                            bluetoothService.writeUseConfig(null, 0);
                        }
                    }
                }
            }
        }
    }


    /**
     * 初始化：加载配置数据、选中对应的 Tab、获取服务并注册广播
     */
    private void setupAndShow() {
        writeDone = false;              // 每次打开列表都允许重新请求写入
        officialDeleted = false;

        // 加载本地 & 官方配置列表
        LocalConfigManager localCfgMgr = new LocalConfigManager();
        // Official configs come first and local ones are appended, so the search loops below
        // prefer an official match when both fit.
        Vector<GameConfig> configs = OfficialConfigManager.loadGameList(
                GeekGamer.instance,
                DeviceInfo.getCountry(),
                DeviceInfo.getLanguage(), true);
        configs.addAll(localCfgMgr.listConfigs(GeekGamer.instance, true));

        // 定位当前选中配置对应的 Tab
        GameConfig foundCfg = null;
        // The current config is taken without checking its valid flag, while list entries must be
        // valid to match.
        if (AppConfig.currentConfig != null) {
            String currentUsername = AppConfig.curGamePkgName;
            // The dot is appended before the prefix test. So a config stored as "com.x.y."
            // still matches the current package "com.x.y", and a leading part such as "com.x."
            // matches too.
            if ((currentUsername + ".").startsWith(AppConfig.currentConfig.packageName)) {
                foundCfg = AppConfig.currentConfig;
            } else {
                for (GameConfig cfg : configs) {
                    if ((currentUsername + ".").startsWith(cfg.packageName) && cfg.valid) {
                        foundCfg = cfg;
                        break;
                    }
                }
            }
        } else {
            for (GameConfig cfg : configs) {
                if ((AppConfig.curGamePkgName + ".").startsWith(cfg.packageName) && cfg.valid) {
                    foundCfg = cfg;
                    break;
                }
            }
        }

        // When nothing matches, tabMode keeps its last value (1 at first) and the tab colours stay
        // as they were. A configId above 1073741823 (2^30 - 1) selects tab 2, the same split
        // onItemLongClick uses to allow deletion.
        if (foundCfg != null) {
            // 根据 rank 判断是“官方配置”还是“本地配置”
            if (foundCfg.configId > 1073741823) {
                tabMode = 2;
                // The active tab gets background_light and the other gets dark, the same scheme
                // the tab handlers apply.
                officialTab.setTextColor(service.getResources().getColor(R.color.dark));
                myTab.setTextColor(service.getResources().getColor(android.R.color.background_light));
            } else {
                tabMode = 1;
                myTab.setTextColor(service.getResources().getColor(R.color.dark));
                officialTab.setTextColor(service.getResources().getColor(android.R.color.background_light));
            }
        }

        // 获取服务
        bluetoothService = GeekGamer.instance.getBlueToothService();
        usbService = GeekGamer.instance.getUsbService();
        floatService = GeekGamer.instance.getFloatViewService();

        // 初始化并加载列表数据
        if (AppConfig.usbConnected) {
            usbService.initConfigLoader(service, this);
            usbService.loadConfigData(tabMode);
        } else if (AppConfig.bleConnected) {
            bluetoothService.initCmdSender(service, this);
            bluetoothService.startCmdSender(tabMode);
        }

        // 注册广播接收者
        IntentFilter filter = new IntentFilter("zikway.geekgamer.action.ActiveConfig");
        receiver = new ConfigReceiver();
        ReceiverRegistrar.register(service, receiver, filter);
    }

    /**
     * 把各 UI 组件的点击 / 长按事件全部在这里绑定
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindClickListeners() {
        // ---- Tabs ----
        officialTab.setOnClickListener(v -> onOfficialTabClick(v));
        myTab.setOnClickListener(v -> onMyTabClick(v));

        // ---- 列表项 ----
        configList.setOnItemClickListener((parent, view, position, id) ->
                onItemClick(parent, view, position, id));
        configList.setOnItemLongClickListener((parent, view, position, id) ->
                onItemLongClick(parent, view, position, id));

        // ---- 删除相关 ----
        deleteItemView.setOnClickListener(v -> onDeleteClick(v));
        deletePopView.setOnClickListener(v -> onDeletePopDismissClick(v));
        dialogView.findViewById(R.id.tv_dialog_positive).setOnClickListener(v -> onDeleteConfirmClick(v));
        dialogView.findViewById(R.id.tv_dialog_negative).setOnClickListener(v -> onDeleteCancelClick(v));

        // ---- 顶部按钮 ----
        rootLayout.findViewById(R.id.iv_back).setOnClickListener(v -> onBackClick(v));
        rootLayout.findViewById(R.id.CommitOfficialConfig).setOnClickListener(v -> onCommitOfficialClick(v));
        rootLayout.findViewById(R.id.CommitMarcoConfig).setOnClickListener(v -> onCommitMarcoClick(v));
    }

    /**
     * 初始化两个 WindowManager.LayoutParams
     */
    private void initLayoutParams() {
        // The list window fills the screen. backgroundParams is later used for the delete
        // confirmation window, and its FLAG_NOT_FOCUSABLE keeps that window from taking input
        // focus.
        rootParams = new WindowManager.LayoutParams();
        int sdkLevel = Build.VERSION.SDK_INT;
        // 适配刘海屏等
        GeekGamer.addNotchFlag(rootParams);
        if (sdkLevel >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(rootParams,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }

        // 根据系统版本选用不同的窗口类型
        final int overlayType = sdkLevel >= Build.VERSION_CODES.O
                ? 2038 // TYPE_APPLICATION_OVERLAY
                : 2010; // TYPE_SYSTEM_ERROR

        rootParams.type = overlayType;
        rootParams.format = PixelFormat.RGBA_8888;
        rootParams.flags = 17105192;
        rootParams.gravity = Gravity.CENTER;
        rootParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        rootParams.height = WindowManager.LayoutParams.MATCH_PARENT;

        // 背景层 LayoutParams
        backgroundParams = new WindowManager.LayoutParams();
        GeekGamer.addNotchFlag(backgroundParams);
        if (sdkLevel >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(backgroundParams,
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
        }
        backgroundParams.type = overlayType;
        backgroundParams.format = PixelFormat.RGBA_8888;
        backgroundParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        backgroundParams.gravity = Gravity.CENTER;
        backgroundParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        backgroundParams.height = WindowManager.LayoutParams.MATCH_PARENT;
    }

    /**
     * 加载并初始化 UI 控件
     */
    private void initViews() {
        // The views are inflated once; show and dismiss only add and remove this same root.
        rootLayout = (RelativeLayout) LayoutInflater.from(service)
                .inflate(R.layout.floatview_select_config, null);

        // 删除确认弹窗
        dialogView = View.inflate(service, R.layout.dialog_enter, null);
        TextView dialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
        dialogTitle.setText(R.string.delete_or_not);

        // 列表与底部按钮
        configList = rootLayout.findViewById(R.id.lv_configs);

        // 根据不同的 APP 包名显示不同的提交按钮
        String pkg = service.getPackageName();
        // Only these two package names change the commit buttons here: the first shows both
        // buttons, and the second shows only the official-commit button.
        if (pkg.equals("com.pelriren.geekgamer.commitconfig")) {
            // 官方配置提交
            rootLayout.findViewById(R.id.CommitOfficialConfig).setVisibility(View.VISIBLE);
            rootLayout.findViewById(R.id.CommitMarcoConfig).setVisibility(View.VISIBLE);
        } else if (pkg.equals("com.pelriren.geekgamer.commitconfig.user")) {
            // 用户提交
            rootLayout.findViewById(R.id.CommitOfficialConfig).setVisibility(View.VISIBLE);
        }

        // 长按弹窗相关
        deletePopView = rootLayout.findViewById(R.id.del_pop_diss_view);
        deleteItemView = rootLayout.findViewById(R.id.tv_cfg_item_del);
        officialTab = rootLayout.findViewById(R.id.tv_official_config);
        myTab = rootLayout.findViewById(R.id.tv_my_config);
        View.inflate(service, R.layout.pop_top_delete_view, null).findViewById(R.id.tv_toTop).setVisibility(View.GONE);
    }

    /* ===================== 点击事件拆分 ===================== */

    // ---------- 顶部按钮 ----------

    private void onBackClick(View v) {
        applyConfig();
    }

    private void onCommitOfficialClick(View v) {
        commitConfig();
    }

    private void onCommitMarcoClick(View v) {
        defineConfig();
    }

    // ---------- Tabs ----------

    private void onOfficialTabClick(View v) {
        if (tabMode == 2) {
            tabMode = 1;
            if (AppConfig.usbConnected) {
                usbService.loadConfigData(1);
            } else if (AppConfig.bleConnected) {
                bluetoothService.startCmdSender(1);
            }
            myTab.setTextColor(service.getResources().getColor(R.color.dark));
            officialTab.setTextColor(service.getResources().getColor(android.R.color.background_light));
        }
    }

    private void onMyTabClick(View v) {
        if (tabMode == 1) {
            tabMode = 2;
            if (AppConfig.usbConnected) {
                usbService.loadConfigData(2);
            } else if (AppConfig.bleConnected) {
                bluetoothService.startCmdSender(2);
            }
            officialTab.setTextColor(service.getResources().getColor(R.color.dark));
            myTab.setTextColor(service.getResources().getColor(android.R.color.background_light));
        }
    }

    // ---------- 列表点击、长按 ----------

    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 特殊处理：仅 tabMode==2 且点击最后一项时，打开空白键盘新建配置
        if (tabMode == 2 && position == configList.getCount() - 1) {
            floatService.getKeyboardManager().setLocked(false);
            dismiss();
            // keyFirst is cleared and the keyboard is emptied and reset before it opens, ready for
            // a new layout.
            AppConfig.keyFirst = null;
            FloatKeyboardManager kbd = floatService.getKeyboardManager();
            kbd.clearKeys();
            kbd.clearMarks();
            kbd.setNewConfig(true);
            kbd.setSwitchAllowed(true);
            kbd.clearSelection();
            kbd.resetCoordinateText();
            kbd.showKeyboardAsync(true, true);

            // 发送“新增配置”指令（异步后台）
            new Thread() {
                @Override
                public void run() {
                    if (AppConfig.usbConnected) {
                        usbService.writeData(CommandCodec.addConfigCommand);
                    } else if (AppConfig.bleConnected) {
                        bluetoothService.sendBleData(CommandCodec.addConfigCommand);
                    }
                }
            }.start();
            return;
        }

        // 普通条目点击：切换配置
        if (AppConfig.usbConnected) {
            usbService.changeUsing(position);
        } else if (AppConfig.bleConnected) {
            bluetoothService.setAdapterMode(position);
        }
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Logger.debug("SelectCfgManager", "Cfg list item long clicked. position = " + position);
        // 排除最后一项“新建”按钮
        if (position == configList.getCount() - 1) {
            return false;
        }
        // 获取当前配置信息
        GameConfig cfg = ((ConfigListAdapter) configList.getAdapter()).getItem(position);
        this.selectedConfig = cfg;
        // 仅 rank > 1073741823 的“本地配置”才允许删除
        if (cfg.configId <= 1073741823) {
            selectedPosition = -1;
            return false;
        }
        selectedPosition = position;
        deletePopView.setVisibility(View.VISIBLE);
        return true;
    }

    // ---------- 删除（长按弹窗 & 对话框）----------

    /**
     * 点击长按弹窗中的“删除”按钮时，先弹出删除确认框（背景层参数）
     */
    private void onDeleteClick(View v) {
        deletePopView.setVisibility(View.GONE);
        // The confirmation is a separate overlay window on backgroundParams, and either dialog
        // button removes it again.
        windowManager.addView(dialogView, backgroundParams);
    }

    private void onDeletePopDismissClick(View v) {
        deletePopView.setVisibility(View.GONE);
    }

    /**
     * 确认删除对话框“确认”按钮
     */
    private void onDeleteConfirmClick(View v) {
        // Deleting a valid config sets officialDeleted and clears currentConfig, so applyConfig
        // later writes no config instead of reopening the keyboard.
        if (selectedConfig.valid) {
            officialDeleted = true;
            AppConfig.currentConfig = null;
        }
        if (AppConfig.usbConnected) {
            usbService.deleteLocalConfig(selectedPosition);
        } else if (AppConfig.bleConnected) {
            bluetoothService.setAdapterOption(selectedPosition);
        }
        windowManager.removeView(dialogView);
        deletePopView.setVisibility(View.GONE);
    }

    /**
     * 确认删除对话框“取消”按钮
     */
    private void onDeleteCancelClick(View v) {
        windowManager.removeView(dialogView);
        deletePopView.setVisibility(View.GONE);
    }

    /* ===================== 公共对外接口 ===================== */

    public void show() {
        // 先把数据、广播、点击事件都准备好
        setupAndShow();
        // Data, services, the receiver and the listeners are all in place before the window
        // becomes visible.
        bindClickListeners();

        // 最后把列表层添加到 WindowManager
        windowManager.addView(rootLayout, rootParams);
    }

    public void dismiss() {
        try {
            service.unregisterReceiver(receiver);
            receiver = null;
            windowManager.removeView(rootLayout); // 移除列表层
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    @Override
    public void LoadDataFinish() {
    }

    @Override
    public void WriteConfigState(boolean success, String message) {
        // 记下写入成功状态，后续判定使用
        requestPending = false;      // 本轮写入结束
        writeDone = success;

        // 主线程更新 UI
        new Handler(Looper.getMainLooper()).post(() -> {
            if (success) {
                updateConfigState();
                floatService.getFloatMenuManager().scheduleStatusRefresh(0);
                dismiss();
            }
        });

        // 后台线程执行耗时上传
        worker.execute(() -> {
            if (success && commitPending) {
                commitPending = false;
                GameConfig cfg = AppConfig.currentConfig;
                try {
                    String ossUrl = "https://oss-cn-shenzhen.aliyuncs.com";
                    String ossBucket = "usbdata";
                    // Example: commitName define_config and config name A give the object key
                    // commit_official_config/define_config/A.
                    String ossObjName = "commit_official_config/" + commitName + "/" + cfg.name;

                    // The directory becomes storage root/my_configs/package/country/language,
                    // matching the per-game folder used for local configs.
                    String path = StorageUtils.getStorageRoot(service) + "/my_configs";
                    path = path + "/" + cfg.packageName;
                    path = path + "/" + DeviceInfo.getCountry();
                    path = path + "/" + DeviceInfo.getLanguage();
                    // The file name LocalConfigManager writes: name, id and config version joined
                    // with spaces.
                    File file = new File(path, cfg.name + " " + cfg.configId + " " + AppConfig.configVersion);

                    // ConfigFile receives the directory and the bare file name; the File above
                    // only serves to build that name.
                    ConfigFile configFile = new ConfigFile(path, file.getName());
                    InputStream in = configFile.openStream();
                    byte[] data = configFile.readBytes(in);
                    in.close();
                    configFile.release();

                    OssClient oss = new OssClient(service, ossUrl);
                    // The key is trimmed before upload. An exception anywhere above is logged and
                    // shown as a failure toast.
                    boolean commitSuccess = oss.upload(ossBucket, ossObjName.trim(), data);
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showCommitToast(commitSuccess);
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        showCommitToast(false);
                    });
                }
            }
        });
    }

    private void showCommitToast(boolean succ) {
        int toastText = succ ? R.string.commit_success : R.string.commit_fail;
        FloatToast.makeTextRes(service, toastText, 1).show();
    }

    @Override
    public void notifyDataSetChanged(BaseAdapter adapter) {
        Logger.debug("SelectCfgManager", "notifyDataSetChanged.");
        // Adapters are notified on the main thread, because list views may only be touched from
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            notifyAdapter(adapter);
        });
    }

    private static void notifyAdapter(BaseAdapter adapter) {
        adapter.notifyDataSetChanged();
    }

    /**
     * 异步写配置请求（保证只执行一次）。
     */
    public void requestWrite() {
        // requestPending is cleared by WriteConfigState, and writeDone is set by that callback and
        // reset by setupAndShow on every show. With no link connected, nothing is written and
        // requestPending stays false.
        if (requestPending) {
            // 已经有一个写入请求正在进行，直接忽略
            return;
        }
        if (writeDone) {
            // 如果已经写成功过，就不再写了
            return;
        }
        // Exactly one link is written to, and USB has priority. The flag is set only when a write
        // starts, since only WriteConfigState clears it.
        if (AppConfig.usbConnected) {
            requestPending = true;
            usbService.writeConfig(this);
        } else if (AppConfig.bleConnected) {
            requestPending = true;
            bluetoothService.writeConfig(this);
        }
    }

    /* ===================== 通用广播接收 ===================== */

    /**
     * 收到激活配置广播时请求写入配置
     */
    class ConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each ActiveConfig broadcast only asks for a write; requestWrite's guards drop
            // repeats while a write is pending or after one has succeeded.
            requestWrite();
        }
    }

    /**
     * 把当前配置提交到服务器（宏配置提交器）
     */
    public void defineConfig() {
        // Uploads from this button go under the define_config directory.
        startCommit("define_config");
    }

    /**
     * 把当前配置提交到服务器（官方配置提交器）
     */
    public void commitConfig() {
        // The test uses contains rather than equals, so any package name containing the user
        // variant uploads under kehu_commit_config; all others, including the base commit package,
        // use config.
        String pkg = service.getPackageName();
        String name;
        if (pkg.contains("com.pelriren.geekgamer.commitconfig.user")) {
            name = "kehu_commit_config";
        } else {
            name = "config";
        }
        startCommit(name);
    }

    /**
     * 设置列表的 ListView 的适配器
     */
    @Override
    public void setListViewAdapter(BaseAdapter adapter) {
        Logger.debug("SelectCfgManager", "setListViewAdapter.");
        // The adapter is attached on the main thread for the same reason as in
        // notifyDataSetChanged.
        new Handler(Looper.getMainLooper()).post(() -> {
            setAdapterView(adapter);
        });
    }

    private void setAdapterView(BaseAdapter adapter) {
        configList.setAdapter(adapter);
    }

    /**
     * 更新配置状态，满足条件时重新应用 AI 枪状态
     */
    private void updateConfigState() {
        // The panel is shown only when autoAim is on, the menu is not suppressed, the AI gun is
        // enabled for the current game, and deviceMode is 1 or 3 together with either deviceType
        // equal to androidMappingMode or pendingKey equal to 'S'.
        boolean show = false;
        if(AppConfig.deviceType == JavaParserBLEData.androidMappingMode) {
            if(AppConfig.deviceMode == 1 || AppConfig.deviceMode == 3) {
                show = true;
            }
        }

        boolean showPending = false;
        if(AppConfig.pendingKey == 'S') {
            if(AppConfig.deviceMode == 1 || AppConfig.deviceMode == 3) {
                showPending = true;
            }
        }
        if(AppConfig.autoAim && !FloatViewMenuManager.suppressed && (show || showPending)) {
            if(BaseTools.isAIGunEnabled(AppConfig.curGamePkgName)){
                GeekGamer.instance.getFloatViewService().floatViewPanel.showAfterDelay(0L);
            }
        }
    }

    /* ===================== Toast ===================== */

    private void showToastRes(int resId, int duration) {
        String text = service.getString(resId);
        showToast(text, duration);
    }

    /**
     * 提交配置（开始提交到服务器）
     */
    private void startCommit(String pageTypeName) {
        // A loader state of 1 on the connected link blocks the commit and shows a message for 500
        // ms. With no link connected the check is skipped, and requestWrite then does nothing.
        if (AppConfig.usbConnected) {
            if (usbService.configLoader.state == 1) {
                showToastRes(R.string.Official_Config_cannot_commit, 500);
                return;
            }
        } else if (AppConfig.bleConnected) {
            if (bluetoothService.cmdSender.state == 1) {
                showToastRes(R.string.Official_Config_cannot_commit, 500);
                return;
            }
        }
        // Both fields must be set before requestWrite, because WriteConfigState reads them once
        // the write finishes. If a write already succeeded since the list opened, requestWrite
        // returns at once and commitPending stays set until a later successful write.
        commitName = pageTypeName;
        commitPending = true;
        // 申请写入配置
        requestWrite();
    }

    private void showToast(String text, int duration) {
        try {
            // Any earlier message is removed first, so at most one message view sits in the
            // layout.
            rootLayout.removeView(toastView);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toastView = new TextView(service);
        toastView.setTextSize(16);
        toastView.setTextColor(Color.WHITE);
        toastView.setText(text);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // The message is centred horizontally at the bottom, with a 20 px margin above the edge.
        params.bottomMargin = 20;
        toastView.setLayoutParams(params);

        rootLayout.addView(toastView);

        // The view is removed after duration milliseconds by a task on the main looper, which
        // reads toastView when it runs.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    rootLayout.removeView(toastView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, duration);
    }
}

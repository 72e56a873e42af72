/*
 * Runs as a foreground Android service that owns the in-game overlays and links three event
 * sources to them: broadcast intents handled by floatViewReceiver, status and recognition messages
 * that the AI socket client delivers to internalHandler, and clicks from the overlay managers.
 * Many paths recompute a press intensity with AiGunUtils.getIntensity from the shared static
 * fields of AppConfig (KEY, curGesture, kaijing, identified sights) plus a stored per-weapon
 * adjustment, write it to AppConfig.lastPressGunRange and post message 49 to uiHandler. Message 49
 * runs refreshAIStatusBar on the main looper, which redraws the AI panel and, for supported
 * models, passes the value to sendAIGunValue. Socket commands and device writes go through a
 * static six-thread pool, so onCreate must build that pool, the managers and the socket client
 * before the receiver and handlers run. Configuration and OCR data are versioned downloads that
 * background threads fetch at creation.
 */
package com.pelriren.geekgamer.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import b3.FileDownloader;

import c3.FileUtils;
import c3.Logger;
import c3.ReceiverRegistrar;

import com.geekgamer.adb.MdnsDiscoverer;
import com.google.gson.Gson;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.pelriren.geekgamer.Interface.IAdbStatus;
import com.pelriren.geekgamer.Interface.IFloatViewDefineEvent;
import com.pelriren.geekgamer.Interface.IFloatViewMenuEvent;
import com.pelriren.geekgamer.Interface.IKeyboardEvent;
import com.pelriren.geekgamer.Interface.IWriteCfgStateEvent;
import com.pelriren.geekgamer.activity.HomeActivity;
import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.JavaParserBLEData;
import com.zikway.AISocket.RecognitionEventBean;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.overlay.ActiveConfigDialog;
import app.overlay.ActivePairManager;
import app.overlay.AiGunOverlay;
import app.overlay.BannerOverlay;
import app.overlay.ConfigPanelOverlay;
import app.overlay.DeveloperGuideWindow;
import app.overlay.DrawOverlay;
import app.overlay.FloatKeyboardManager;
import app.overlay.FloatTestView;
import app.overlay.FloatToast;
import app.overlay.FloatViewMenuManager;
import app.overlay.KeyPropertyManager;
import app.overlay.MacroEditOverlay;
import app.overlay.ScreenLayout;
import app.overlay.SelectCfgManager;
import app.overlay.SightManager;
import app.overlay.VirtualMouseWindow;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.gun.AiGunUtils;
import app.gun.BaseTools;
import app.gun.ConfigSyncHelper;

import config.AiConfig;
import config.AppConfig;
import x2.CommandCodec;
import x2.HexUtil;
import x2.KeyConfig;
import config.SettingsStore;
import x2.StorageUtils;

import app.ai.AiCallback;
import app.ai.AiHandler;
import app.ai.MinitouchListener;

import model.AdRange;

public class FloatViewManagerService extends Service implements IFloatViewMenuEvent, IKeyboardEvent, IFloatViewDefineEvent,
        IWriteCfgStateEvent {
    /**
     * Built once when the class loads: the primary external storage root plus a trailing
     * separator.
     */
    private static final String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    private final int unusedFlag = 0;
    /**
     * Each overlay manager below is created once in initManagers and kept for the life of the
     * service. Several field names do not match their declared types (cfgManager holds a
     * MacroEditOverlay, ruleManager a VirtualMouseWindow), so go by the type when changing one.
     */
    public FloatViewMenuManager floatMenuManager;
    public SightManager sightManager;
    public AiGunOverlay floatViewPanel;
    public ScreenLayout aiSightsManager;
    private MacroEditOverlay cfgManager;
    private VirtualMouseWindow ruleManager;
    private KeyPropertyManager macroManager;
    private FloatKeyboardManager keyboardManager;
    private SelectCfgManager defineManager;
    private ConfigPanelOverlay configPanelManager;
    private ActiveConfigDialog sightPanelManager;
    private FloatTestView testViewManager;
    private BannerOverlay guideManager;
    private ActivePairManager activePairManager;
    private DeveloperGuideWindow optionGuideManager;
    private ConfigSyncHelper eventSender;
    /**
     * Created with the instance, before the constructor body runs. onCreate passes it to
     * AiHandler, so AI process messages arrive here. The service also posts its own codes to it
     * (88 to 100), and AiGunOverlay receives it in initManagers.
     */
    private final AIEventHandler internalHandler = new AIEventHandler();
    /**
     * Assigned in onCreate and installed as the socket client's gesture listener. Gesture codes
     * from the AI process reach onGestureClick through it.
     */
    private GestureListener aiEventListener;
    private GeekGamer geekGamer;
    /**
     * Static so that the static sendMinitouchCmd can reach it. It is set only in onCreate and only
     * above API 22, so sendMinitouchCmd checks it for null before queuing work.
     */
    public static AiHandler aiSocketClient;
    private MdnsDiscoverer mdnsDiscoverer;
    /**
     * Six-thread pool created in onCreate. sendMinitouchCmd checks it for null, but
     * sendData2Device, startAI, stopAI and the AI event dispatch use it directly, so they must not
     * run before onCreate.
     */
    private static ExecutorService executorService;
    private final AiGunUtils aiRangeCalculator = AiGunUtils.getInstance(this);
    /**
     * The two OCR engines stay null until initTess finishes on its own thread. Event 4 in
     * AIEventHandler passes whichever engine the sight text type selects to the BaseTools
     * recognizers, possibly while it is still null.
     */
    private TessBaseAPI tessApi0 = null;
    private TessBaseAPI tessApi1 = null;
    /**
     * Stays null until loadAIGunAdjustCfg finds saved data or saveAIWeaponAdRange creates it. Each
     * entry pairs a tag from AiGunUtils.buildKey with an adjusted range and a fire mode. The list
     * is mirrored as a JSON array under the key "AIGUN_ADJUST_RANG_ARR".
     */
    private ArrayList<AdRange> aiWeaponAdjustList = null;
    /**
     * Pending adjustment from rangeAdjust broadcasts or the seek bar. It is added on top of
     * lastPressGunRange for display and limit checks, then saveAIWeaponAdRange folds it into
     * lastPressGunRange and resets it to zero.
     */
    private float aiAdjustRange = 0.0f;
    SettingsStore prefs = SettingsStore.getInstance(geekGamer);
    /**
     * Bound to the main looper, so every case in its switch runs on the UI thread, whichever
     * thread sent the message.
     */
    private final Handler uiHandler;
    private BroadcastReceiver floatViewReceiver;
    private View.OnClickListener onClickListener;
    private IAdbStatus adbStatusCallback;
    /**
     * Set to true by startMdnsDiscover and back to false by onMdnsPort once a port arrives.
     * checkWirelessAdbPort reads it so a second discovery thread is not started while one is
     * searching.
     */
    private boolean mdnsRunning;
    public MdnsDiscoverer.PortListener mdnsListener;

    /**
     * The constructor only builds the handler, the receiver and the listeners. The code that uses
     * the service context inside them runs later, when a message, a broadcast or a click arrives.
     */
    public FloatViewManagerService() {
        this.uiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Logger.d("FloatService", "handleMessage: msg-> " + msg.what);
                // Message codes: 0 shows the connect-device toast, 49 runs the full status
                // refresh, 50 to 53 update single texts, 54 to 56 toggle, hide or show the status
                // bar, 57 saves the pending adjustment, 58 and 59 show the sight switch or hide
                // the prompt, and 60 opens the installer for a downloaded file.
                switch (msg.what) {
                    case 0:
                        FloatToast.makeTextRes(geekGamer, R.string.please_connect_device, Toast.LENGTH_SHORT).show();
                        break;
                    case 49:
                        refreshAIStatusBar();
                        break;
                    case 50:
                        // An empty KEY, or one made of a single space, means no weapon is
                        // recognized, so the prompt falls back to the unknown label instead of a
                        // weapon lookup.
                        if (AppConfig.KEY.equals("") || AppConfig.KEY.equals(" ")) {
                            floatViewPanel.setPromptText(getString(R.string.unknown));
                        } else {
                            String nameStr = aiRangeCalculator.getWeaponShowName(AppConfig.KEY);
                            floatViewPanel.setPromptText(nameStr);
                        }
                        break;
                    case 51:
                        String hintTextStr = BaseTools.getRecoilString(geekGamer, AppConfig.curGesture);
                        floatViewPanel.setHintText(hintTextStr);
                        break;
                    case 52:
                        String message = getString(AppConfig.kaijing ? R.string.sight_turn_on : R.string.sight_off);
                        floatViewPanel.setTitleText(message);
                        break;
                    case 53:
                        int tmpRangeText = AppConfig.lastPressGunRange;
                        // Shows the pending adjustment on top of the last range, truncated to an
                        // int. For example, lastPressGunRange 120 and aiAdjustRange 2.5 give the
                        // text "122".
                        floatViewPanel.setStatusText("" + (int) (tmpRangeText + aiAdjustRange));
                        break;
                    case 54:
                        floatViewPanel.toggleAiGunStatusBar();
                        break;
                    case 55:
                        floatViewPanel.hideAiGunStatusBar();
                        break;
                    case 56:
                        floatViewPanel.showAiGunStatusBar();
                        break;
                    /*
                    保存对AI步枪微调值
                     */
                    case 57:
                        // rangeAdjust removes any queued 57 before posting a new one, so a burst
                        // of adjust broadcasts results in a single save 50 ms after the last one.
                        saveAIWeaponAdRange();
                        break;
                    case 58:
                        floatViewPanel.showSightSwitch();
                        break;
                    case 59:
                        floatViewPanel.hideAiGunPrompt();
                        break;
                    case 60:
                        // msg.obj must be the File that startAdGameDownload's onSuccess attached.
                        // A message 60 without a File would fail at this cast.
                        File outfile = (File) msg.obj;
                        Intent intent11 = new Intent(Intent.ACTION_VIEW);
                        intent11.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Uri outuri;
                        if (Build.VERSION.SDK_INT >= 24) {
                            outuri = FileProvider.getUriForFile(FloatViewManagerService.this, getPackageName() + ".fileprovider", outfile);
                            intent11.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            outuri = Uri.fromFile(outfile);
                        }
                        // The APK MIME type routes the intent to the package installer.
                        // FLAG_ACTIVITY_NEW_TASK, added above, is required because a Service has
                        // no task to start the activity in.
                        intent11.setDataAndType(outuri, "application/vnd.android.package-archive");
                        startActivity(intent11);
                        break;
                    default:
                        break;
                }
            }
        };
        this.floatViewReceiver = new BroadcastReceiver() {
            // Packs the portrait rotation command and swaps in the flipped variant when
            // AppConfig.screenFlipMode is set, then sends it to the connected USB or BLE device
            // through the pool.
            private void sendRotateCommand() {
                byte[] rotatePortrait = CommandCodec.pack(CommandCodec.rotatePortrait);
                byte[] rotatePortraitFlipAbout = rotatePortrait;
                if (AppConfig.screenFlipMode) {
                    rotatePortraitFlipAbout = CommandCodec.pack(CommandCodec.rotatePortraitFlip);
                }
                sendData2Device(rotatePortraitFlipAbout);
            }

            private void showOptionGuide() {
                optionGuideManager.show();
            }

            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the macro-record branch sets this. Each broadcast starts it at false.
                boolean aiGunManualDirect = false;
                // Guards against a null intent, which would otherwise crash on getAction below.
                if (intent == null) {
                    Logger.e("FloatService", "mFloatViewReceiver: intent == null !!!");
                    return;
                }
                String action = intent.getAction();
                Logger.d("FloatService", "mFloatViewReceiver: action-> " + action);
                // Each action string must match one added in registerActionReceiver. An action
                // listed there but not handled in this chain is silently ignored.
                if (action.equals("zikway.geekgamer.action.AIGun.RefreshRange")) {
                    uiHandler.sendEmptyMessage(49);
                } else if (action.equals("zikway.geekgamer.action.AIGun.statusBar")) {
                    // Status bar requests are dropped for unsupported models. When the AI process
                    // is not connected, nothing happens in portrait (screenOrientation 0) or while
                    // the activator guide is on top; otherwise the activation prompt is shown.
                    if (!BaseTools.isAIGunSupportedModel(AppConfig.modelName)) {
                        Logger.d("FloatService", "AI Gun filter works. ModelName-> " + AppConfig.modelName);
                        return;
                    }
                    if (!AppConfig.aiProcessConnected) {
                        Logger.d("FloatService", "AI Process Not Running.");
                        if (AppConfig.screenOrientation == 0) {
                            return;
                        }
                        boolean isGuideActivityOnForegroup = BaseTools.isTopActivity(context, "com.pelriren.geekgamer.activity.ActivatorGuildActivity");
                        if (isGuideActivityOnForegroup) {
                            Logger.d("FloatService", "Guide Activity is on foreground.");
                            return;
                        }
                        floatViewPanel.showAiGunActivePrompt();
                        return;
                    }
                    // With the AI connected, the first request starts the AI when press-gun is
                    // off. Once press-gun is on, a request only toggles the status bar through
                    // message 54.
                    if (!AppConfig.openPressGun) {
                        keyboardManager.hideKeyboard();
                        startAI();
                    } else {
                        uiHandler.sendEmptyMessage(54);
                    }
                } else if (action.equals("zikway.geekgamer.action.AIGun.rangeAdjust")) {
                    // Checks the request against 0 to 250 before accepting it. For example,
                    // lastPressGunRange 100, aiAdjustRange 3 and value -5 give tmpRange =
                    // (int)(103 - 5) = 98, which is accepted, and aiAdjustRange becomes -2. A
                    // value that would reach 251 is dropped.
                    int adjustValue = intent.getIntExtra("value", 0);
                    float tmpAIGunAdjustRange = ((float) AppConfig.lastPressGunRange) + aiAdjustRange;
                    int tmpRange = (int) (tmpAIGunAdjustRange + ((float) adjustValue));
                    Logger.d("FloatService", "AI Gun adjust value = " + adjustValue + ", tmpRange = " + tmpRange);
                    if (AppConfig.KEY.equals("") || AppConfig.KEY.equals(" ")) {
                        return;
                    }
                    if (AppConfig.KEY.equals(getString(R.string.aigun_gun_no_bullet))) {
                        return;
                    }
                    // For weapons in BaseTools' key list, adjustment is refused with a tip unless
                    // straight click is enabled.
                    if (BaseTools.isInKeyList(AppConfig.KEY) && !AppConfig.straightClickEnabled) {
                        FloatToast.makeTextRes(geekGamer, R.string.ai_click_adjust_tips, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (tmpRange < 0 || tmpRange > 250) {
                        return;
                    }
                    // Adds to the pending value, replaces any queued save with one at 50 ms and
                    // queues a refresh at 60 ms. Both run on the same looper, so the refresh sees
                    // the value the save folded into lastPressGunRange.
                    aiAdjustRange += (float) adjustValue;
                    uiHandler.removeMessages(57);
                    uiHandler.sendEmptyMessageDelayed(57, 50);
                    uiHandler.sendEmptyMessageDelayed(49, 60);
                } else if (action.equals("zikway.geekgamer.action.showHide.floatIcon")) {
                    // Works only while a game is in landscape (screenOrientation 90). A persisted
                    // hidden flag is cleared first, so showing the icon again survives a restart.
                    if (AppConfig.screenOrientation != 90) {
                        Logger.d("FloatService", "SHOW_HIDE_FLOAT_ICON: Is landscape, event discarded.");
                        return;
                    }
                    if (AppConfig.hideFloatView) {
                        AppConfig.hideFloatView = false;
                        prefs.putBoolean("hideFloatViewTag", false);
                    }
                    Logger.d("FloatService", "Root menu visible status: " + floatMenuManager.isMenuShown());
                    // When the menu is visible it is hidden together with the AI status bar, and
                    // the AI panel is dismissed if it was active. Otherwise the menu appears after
                    // 500 ms and, while the AI runs, the panel after 100 ms.
                    if (floatMenuManager.isMenuShown()) {
                        floatMenuManager.hideMenuOnMain(true);
                        if (floatViewPanel.isGunActive() && AppConfig.aiRunning) {
                            floatViewPanel.dismiss();
                        }
                        floatViewPanel.hideAiGunStatusBar();
                    } else {
                        floatMenuManager.showMenu(500);
                        if (AppConfig.aiRunning && !floatViewPanel.isGunActive()) {
                            floatViewPanel.showAfterDelay(100L);
                        }
                    }
                } else if (action.equals("zikway.geekgamer.action.show.AiGunCfgPage")) {
                    // Ignored unless the AI is running. Device type 0 toggles the recognition
                    // rectangle page. Other types show the panel, or flip its visibility against
                    // its stretched state, and drop the sight switch when the panel is stretched
                    // out.
                    if (AppConfig.aiRunning) {
                        if (AppConfig.deviceType == 0) {
                            if (floatViewPanel.isRectEnabled()) {
                                floatViewPanel.postHideRectView();
                            } else {
                                floatViewPanel.showAiIdentifyRectPage(0L);
                            }
                        } else {
                            if (floatViewPanel.isGunActive()) {
                                floatViewPanel.setFloatViewVisible(!floatViewPanel.isStretchedOut());
                            } else {
                                floatViewPanel.showAfterDelay(100L);
                            }
                            if (floatViewPanel.isStretchedOut() && floatViewPanel.isSightSwitchShown()) {
                                floatViewPanel.hideSightSwitch();
                            }
                        }
                    }
                } else if (action.equals("zikway.geekgamer.action.show.IdentifyRectPage")) {
                    if (!floatViewPanel.isRectEnabled()) {
                        floatViewPanel.showAiIdentifyRectPage(0L);
                    }
                } else if (action.equals("zikway.geekgamer.action.showHide.configIcon")) {
                    floatMenuManager.toggleKeyboardButton();
                } else if ((action.equals("zikway.geekgamer.action.mouse.rightBtnClick"))) {
                    onSightClick();
                } else if (action.equals("zikway.action.test")) {
                    // Passes the request type through internalHandler code 90 after delayMs, and
                    // code 90 sends it to the AI process as a test command.
                    int delayMs = intent.getIntExtra("delayMs", 0);
                    int shouldOpenAIGun = intent.getIntExtra("type", 0);
                    Logger.d("FloatService", "Receive gun rect shot message. delayMs = " + delayMs);
                    Message msgTest = internalHandler.obtainMessage(90);
                    msgTest.arg1 = shouldOpenAIGun;
                    internalHandler.sendMessageDelayed(msgTest, delayMs);
                } else if ((action.equals("zikway.geekgamer.action.probeClick"))) {
                    // A probe click is discarded while AppConfig.kaijing is already true.
                    // Otherwise it toggles the same way as a right mouse click.
                    if (AppConfig.kaijing) {
                        Logger.d("FloatService", "Current is Kaijing, so abandon probe event.");
                        return;
                    }
                    onSightClick();
                } else if ((action.equals("zikway.action.log"))) {
                    // Logging is switched on or off locally at once. The same value then goes to
                    // the AI process through code 91, so both sides follow one setting.
                    int logVal = intent.getIntExtra("log", 0);
                    if (logVal > 0) {
                        Logger.enable();
                    } else {
                        Logger.disable();
                    }
                    Message msgLog = internalHandler.obtainMessage(91);
                    msgLog.arg1 = logVal;
                    internalHandler.sendMessage(msgLog);
                } else if ((action.equals("zikway.geekgamer.action.AIGun.rangeAdjustReset"))) {
                    resetAIWeaponRange();
                } else if ((action.equals("zikway.geekgamer.action.AIGun.gameSensitivityChanged"))) {
                    floatViewPanel.refreshSettingsText();
                } else if ((action.equals("zikway.geekgamer.action.ScreenRotateSet"))) {
                    // The rotation command is delayed by one second after the request.
                    uiHandler.postDelayed(this::sendRotateCommand, 1000);
                } else if ((action.equals("zikway.geekgamer.action.showActivePairDlg"))) {
                    activePairManager.showActivePairDialog();
                } else if ((action.equals("zikway.geekgamer.action.showOptionGuide"))) {
                    uiHandler.postDelayed(this::showOptionGuide, 500);
                } else if ((action.equals("zikway.geekgamer.action.dissOptionGuide"))) {
                    optionGuideManager.dismiss();
                } else if (action.equals("zikway.action.scale")) {
                    int needAiGun = intent.getIntExtra("type", 0);
                    // Sends the "type" extra to the AI process as a scale command.
                    sendMinitouchCmd("BestIconScale:" + needAiGun);
                } else if (action.equals("zikway.action.DynamicAd")) {
                    floatViewPanel.resetAiRectViews();
                } else if (action.equals("zikway.macro.record")) {
                    // Recording is enabled only when the extra equals 1. Any other value, or a
                    // missing extra, builds the disabling command.
                    aiGunManualDirect = intent.getIntExtra("enable", 0) == 1;
                    final String macroCmd = BaseTools.buildMacroCommand(aiGunManualDirect);
                    Logger.d("FloatService", macroCmd);
                    sendMinitouchCmd(macroCmd);
                } else if (action.equals("zikway.shadow.button")) {
                    intent.getIntExtra("enable", 0);
                    final String shadowBtnCmd = BaseTools.buildShadowButtonsCommand();
                    Logger.d("FloatService", "shadowBtnCmd-> " + shadowBtnCmd);
                    sendShadowCmd(shadowBtnCmd);
                } else if (action.equals("zikway.adgame.download")) {
                    // Index 1 and 2 select their own download page; any other value, including the
                    // default 0, falls back to the first.
                    int adIndex = intent.getIntExtra("index", 0);
                    startAdGameDownload(adIndex);
                }
            }
        };
        this.onClickListener = this::onSightSwitchBtn;
        this.adbStatusCallback = null;
        this.mdnsRunning = false;
        this.mdnsListener = this::onMdnsPort;
    }

    /**
     * Rebuilds every AI status field on the main thread, then recomputes the intensity. The steps
     * are the weapon name, the recoil hint, the sight title (with the adjusted sight when it
     * differs), the slide command for sights of 6 and up, the sight switch through code 92, the
     * intensity, the straight-click switch and the device send. Many handlers reach it only
     * through message 49.
     */
    private void refreshAIStatusBar() {
        if (AppConfig.KEY.equals("") || AppConfig.KEY.equals(" ")) {
            floatViewPanel.setPromptText(getString(R.string.unknown));
            if (floatViewPanel.isSightSwitchShown()) {
                Message msgRange = internalHandler.obtainMessage(92);
                msgRange.obj = false;
                internalHandler.sendMessage(msgRange);
            }
        } else {
            String nameStr = aiRangeCalculator.getWeaponShowName(AppConfig.KEY);
            floatViewPanel.setPromptText(nameStr);
        }

        final String hintTextStr = BaseTools.getRecoilString(geekGamer, AppConfig.curGesture);
        floatViewPanel.setHintText(hintTextStr);

        // BaseTools.getCurrentSightValue returns -1 when no sight is known, and 0 is treated as 1.
        // For an identified 8 that the user stepped down to 4, the title reads "(8-4)". When
        // getAdSights returns 0 or 8 it reads "(8)".
        int curSights = BaseTools.getCurrentSightValue();
        Logger.d("FloatService", "Current identify sight " + curSights);
        String showTxt = "";
        if (curSights > -1) {
            curSights = (curSights == 0) ? 1 : curSights;
            int apiSights = 0;
            if (curSights == 6 || curSights == 8) {
                apiSights = aiRangeCalculator.getAdSights(AppConfig.KEY, curSights);
            }
            if (apiSights != 0 && apiSights != curSights) {
                showTxt = ((AppConfig.kaijing) ?
                        getString(R.string.sight_turn_on) : getString(R.string.sight_off)) + "(" + curSights + "-" + apiSights + ")";
            } else {
                showTxt = ((AppConfig.kaijing) ?
                        getString(R.string.sight_turn_on) : getString(R.string.sight_off)) + "(" + curSights + ")";
            }
        } else {
            showTxt = (AppConfig.kaijing) ?
                    getString(R.string.sight_turn_on) : getString(R.string.sight_off);
        }
        // Only 6x and 8x sights get the slide command, so -1 (no sight) sends nothing.
        if (curSights >= 6) {
            sendShadowCmd(BaseTools.buildSightSlidingAdCommand(prefs, AppConfig.kaijing));
        }

        floatViewPanel.setTitleText(showTxt);
        curSights = (curSights == 0) ? 1 : curSights;
        if (curSights != 6 && curSights != 8
                && floatViewPanel.isSightSwitchShown()) {
            Message msgRange = internalHandler.obtainMessage(92);
            msgRange.obj = false;
            internalHandler.sendMessage(msgRange);
        }

        // While kaijing is true, a recognized weapon with a 6x or 8x sight brings up the switch if
        // it is hidden. The user's stepped-down sight then replaces the identified one for the
        // intensity below.
        if (AppConfig.kaijing) {
            if ((curSights == 6 || curSights == 8)
                    && !floatViewPanel.isSightSwitchShown() && !AppConfig.KEY.equals("")) {
                Message msgRange = internalHandler.obtainMessage(92);
                msgRange.obj = true;
                internalHandler.sendMessage(msgRange);
            }
            int apiTypet = aiRangeCalculator.getAdSights(AppConfig.KEY, curSights);
            if (apiTypet != 0 && apiTypet != curSights) {
                curSights = apiTypet;
            }
        }

        // The sight enters the calculation only while kaijing is true. The offset is the pending
        // adjustment plus the stored adjustment found by getCurAiWeaponAdRange.
        float apiRange = getCurAiWeaponAdRange();
        int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, AppConfig.kaijing ? curSights : 0, aiAdjustRange + apiRange,
                floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
        // A negative result means no usable intensity, so the status text keeps its previous
        // value.
        if (tmpRange >= 0) {
            floatViewPanel.setStatusText(tmpRange + "");
        }

        if (AppConfig.straightClickEnabled && BaseTools.isInKeyList(AppConfig.KEY) && BaseTools.isInWhiteList(AppConfig.modelName)) {
            floatViewPanel.postShowSwitch(true);
        } else {
            floatViewPanel.postShowSwitch(false);
        }

        floatViewPanel.refreshAiWeaponRange(tmpRange);

        Logger.d("FloatService", "refreshAIStatusBar: tmpRange = " + tmpRange + ", lastPressGunRange = " + AppConfig.lastPressGunRange);
        // The result becomes the value that sendAIGunValue below and later displays read from
        // AppConfig.
        if (tmpRange != AppConfig.lastPressGunRange) {
            AppConfig.lastPressGunRange = tmpRange;
        }
        floatViewPanel.refreshWeaponAccessoryText();
        // Only models BaseTools recognizes as supported get the broadcast and shadow command, so a
        // refresh alone does not reach the device on others.
        if (BaseTools.isAIGunSupportedModel(AppConfig.modelName)) {
            sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
        }
    }

    /**
     * Used after a bag event (codes 93 and 94). The intensity leaves out the pending adjustment,
     * and the device is told only when the result is non-negative and differs from the last range.
     */
    private void onAIBagEvent() {
        uiHandler.sendEmptyMessage(49);
        int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, AppConfig.kaijing ? getCurSightType() : 0, getCurAiWeaponAdRange(),
                floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
        if (tmpRange != AppConfig.lastPressGunRange && tmpRange >= 0) {
            AppConfig.lastPressGunRange = tmpRange;
            Logger.d("FloatService", "AI Bag Event, Range is " + AppConfig.lastPressGunRange + ", OpenPressGun = " + AppConfig.openPressGun);
            sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
        }
    }

    /**
     * Clears stored adjustments in memory and in settings. The list stays non-null, so
     * loadAIGunAdjustCfg will not reload it. aiAdjustRange is not touched.
     */
    private void resetAIWeaponRange() {
        Logger.d("FloatService", "resetAIWeaponRange: Enter.");
        if (aiWeaponAdjustList != null) {
            aiWeaponAdjustList.clear();
        }
        prefs.remove("AIGUN_ADJUST_RANG_ARR");
    }

    /**
     * Broadcasts the switch as 1 or 0, the range and the sight flag. For non-zero device types
     * with press-gun on, it also sends "f 1 <range>" plus an optional BLE suffix as a shadow
     * command. That command reads AppConfig.lastPressGunRange and AppConfig.openPressGun, not the
     * arguments.
     */
    private void sendAIGunValue(Context context, boolean openPressGun, int range, boolean kaijing) {
        if (context == null) {
            return;
        }
        Logger.d("FloatService", "sendAIGunValue: switch-> " + openPressGun + ", value-> " + range + ", sight-> " + kaijing);
        Logger.d("FloatService", "sendAIGunValue: lastPressGunRange = " + AppConfig.lastPressGunRange);

        Intent intent = new Intent();
        intent.setAction("zikway.geekgamer.action.AIGun.Setting");
        if (openPressGun) {
            intent.putExtra("switch", 1);
        } else {
            intent.putExtra("switch", 0);
        }
        intent.putExtra("value", range);
        intent.putExtra("sight", kaijing);
        context.sendBroadcast(intent);

        if (AppConfig.deviceType != 0 && AppConfig.openPressGun) {
            String str = JavaParserBLEData.buildPressGunCmd(null, AppConfig.lastPressGunRange);
            String cmd = "f 1 " + AppConfig.lastPressGunRange;
            if (null != str) {
                cmd += str;
            }
            sendShadowCmd(cmd);
        }
    }

    /**
     * Static so that static callbacks and other classes can send. When the pool or the socket
     * client does not exist yet, the command is dropped without notice. Otherwise the send runs on
     * a pool thread, so the caller, often the main thread, does not wait on the socket.
     */
    public static void sendMinitouchCmd(final String cmd) {
        if (executorService != null && aiSocketClient != null) {
            executorService.execute(() -> sendToSocket(cmd));
        }
    }

    /**
     * Shadow commands are ordinary socket commands with the "minitouch-" prefix, for example "f
     * 0\n" becomes "minitouch-f 0\n".
     */
    private void sendShadowCmd(final String cmd) {
        sendMinitouchCmd("minitouch-" + cmd);
    }

    /**
     * Logs the bytes as hex and writes them on a pool thread to every connected link. The pool
     * must exist, so this cannot run before onCreate.
     */
    private void sendData2Device(final byte[] data) {
        Logger.d("FloatService", "sendData2Device: data-> " + HexUtil.toHexString(data));
        executorService.execute(() -> sendToDevice(data));
    }

    /**
     * API 26 and later require a notification channel, so one is created with id "123", the
     * USBManagerService class name as its name and minimum importance. Older versions use the
     * channel-less builder. Notification id 1 keeps the service in the foreground.
     */
    @SuppressLint("ObsoleteSdkInt")
    private void startForegroundNotice(String message) {
        Notification.Builder mBuilder;
        if (android.os.Build.VERSION.SDK_INT >= 26) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String NOTIFICATION_CHANNEL_ID = "123";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    USBManagerService.class.getName(), NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        } else {
            mBuilder = new Notification.Builder(this);
        }
        // The title comes from the app_name resource, and the message becomes both the content
        // text and the ticker.
        startForeground(1, mBuilder.setContentTitle(this.getString(com.umeng.umzid.R.string.app_name))
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(R.mipmap.logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.icon))
                .build());
    }

    /**
     * Toggles kaijing by hand. Nothing happens without a weapon or while reloading, except that a
     * visible sight switch is hidden. The timestamp set here lets the AI gesture handlers skip
     * their own kaijing changes for a short while: 90 ms in onGestureClick, 900 ms in
     * handleGestureEvent and a 700 to 1000 ms window in handleWeaponEvent.
     */
    private void onSightClick() {
        String bagDataStr = this.getString(R.string.aigun_gun_no_bullet);
        if (AppConfig.KEY.equals("") || AppConfig.KEY.equals(" ") || bagDataStr.equals(AppConfig.KEY)) {
            Logger.d("FloatService", "sightEventHande: No Picked weapon or Reloading bullet.");
            if (floatViewPanel.isSightSwitchShown()) {
                Message msgRange = this.internalHandler.obtainMessage(92);
                msgRange.obj = false;
                internalHandler.sendMessage(msgRange);
            }
            return;
        }

        AppConfig.lastSightClickTime = System.currentTimeMillis();
        AppConfig.kaijing = !AppConfig.kaijing;
        this.uiHandler.sendEmptyMessage(49);

        // Recomputed right away, with the current sight only when the toggle turned kaijing on. A
        // negative result leaves the last range alone.
        final int tmpRange = this.aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, AppConfig.kaijing ? this.getCurSightType() : 0, this.getCurAiWeaponAdRange(),
                this.floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
        if (tmpRange >= 0) {
            AppConfig.lastPressGunRange = tmpRange;
            this.uiHandler.sendEmptyMessage(49);
        }
        // Turning kaijing on always asks code 92 to show the switch, and code 92 decides whether
        // it really appears. Turning it off hides the switch only if it is shown.
        if (AppConfig.kaijing) {
            Message msgRange = this.internalHandler.obtainMessage(92);
            msgRange.obj = true;
            internalHandler.sendMessage(msgRange);
        } else {
            if (floatViewPanel.isSightSwitchShown()) {
                Message msgRange = this.internalHandler.obtainMessage(92);
                msgRange.obj = false;
                internalHandler.sendMessage(msgRange);
            }
        }
    }

    /**
     * Message type 0 steps a 6x or 8x sight down: 8 becomes 4 and 6 becomes 3 (a value that is
     * already stepped stays as it is). Any other type restores the identified sight. The chosen
     * value is stored per weapon and shown, then the intensity is recomputed and sent. For
     * example, identified 8 with no override gives 4 for type 0.
     */
    private void switchSightType(int mMessageType) {
        int curSights = BaseTools.getCurrentSightValue();
        int apiSights = aiRangeCalculator.getAdSights(AppConfig.KEY, curSights);
        int sightsAd = apiSights;
        if (mMessageType == 0) {
            Logger.d("FloatService", "8/6-4/3, curSights-> " + apiSights);
            if (apiSights == 8) {
                sightsAd = 4;
            } else if (apiSights == 6) {
                sightsAd = 3;
            }
        } else {
            Logger.d("FloatService", "4/3-8/6, curIdentifySights-> " + curSights);
            sightsAd = curSights;
        }
        aiRangeCalculator.setCurAdSights(AppConfig.KEY, curSights, sightsAd);
        floatViewPanel.setMessageText(sightsAd + "");

        uiHandler.sendEmptyMessage(49);

        int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, sightsAd, getCurAiWeaponAdRange(),
                floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
        if (tmpRange >= 0) {
            AppConfig.lastPressGunRange = tmpRange;
            sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
        }
    }

    /**
     * Wireless debugging on API 30 and later advertises its port over mDNS, so discovery is
     * started only there. It runs on a new thread, and mdnsRunning stops a second one from
     * starting.
     */
    private void checkWirelessAdbPort() {
        if (Build.VERSION.SDK_INT > 29) {
            if (mdnsRunning) {
                return;
            }
            Logger.d("FloatService", "wirelessAdbPortCheck: Now to send MDNS.");
            new Thread(this::startMdnsDiscover).start();
        }
    }

    /**
     * Loads stored adjustments once. An existing list or empty settings return early. The JSON is
     * an array of objects with "name", "range" and "type". On a parse error the stored key is
     * removed so the next start does not fail again, and any entries read before the error stay in
     * the list.
     */
    private void loadAIGunAdjustCfg() {
        if (aiWeaponAdjustList != null) {
            Logger.d("FloatService", "wzAIGunAdjustInit: AI Weapon adjust cfg already loaded.");
            return;
        }
        String cfgJsonStr = prefs.getString("AIGUN_ADJUST_RANG_ARR", null);
        Logger.d("FloatService", "wzAIGunAdjustInit: " + cfgJsonStr);
        if (TextUtils.isEmpty(cfgJsonStr)) {
            return;
        }
        try {
            if (aiWeaponAdjustList == null) {
                aiWeaponAdjustList = new ArrayList<>();
            } else {
                aiWeaponAdjustList.clear();
            }
            JSONArray jsonArray = new JSONArray(cfgJsonStr);
            Logger.d("FloatService", "wzAIGunAdjustInit: Json parse ok. " + jsonArray.toString());
            int len = jsonArray.length();
            Logger.d("FloatService", "wzAIGunAdjustInit: JsonArr len = " + len);
            for (int i = 0; i < len; i++) {
                JSONObject arrObj = (JSONObject) jsonArray.get(i);
                if (arrObj == null) {
                    continue;
                }
                AdRange adRange = new AdRange(arrObj.getString("name"), (float) arrObj.getDouble("range"), arrObj.getInt("type"));
                aiWeaponAdjustList.add(adRange);
            }
            Logger.d("FloatService", "wzAIGunAdjustInit: AI Gun adjust range list size: " + aiWeaponAdjustList.size());
        } catch (JSONException e) {
            Logger.e("FloatService", "wzAIGunAdjustInit: JSONException-> " + e.getMessage());
            prefs.remove("AIGUN_ADJUST_RANG_ARR");
            e.printStackTrace();
        }
    }

    /**
     * Allows one download at a time through AppConfig.adGameDownloading. The flag is set before
     * the transfer and cleared on success or failure, and success posts message 60 with the file
     * so the main thread opens the installer.
     */
    private void startAdGameDownload(int adIndex) {
        if (AppConfig.adGameDownloading) {
            Logger.d("FloatService", "adGameDownloadStart: Is downloading");
            return;
        }
        new Thread() {
            @Override
            public void run() {
                String adUrl;
                if (adIndex == 1) {
                    adUrl = "https://ads.example/smartpage/campaign-2.html?androidpid=ANDROID_PID&iospid=IOS_PID&radid=AD_ID_2&rsid=&check=1";
                } else if (adIndex == 2) {
                    adUrl = "https://ads.example/smartpage/campaign-3.html?androidpid=ANDROID_PID&iospid=IOS_PID&radid=AD_ID_3&rsid=&check=1";
                } else {
                    adUrl = "https://ads.example/smartpage/campaign-1.html?androidpid=ANDROID_PID&iospid=IOS_PID&radid=AD_ID_1&rsid=&check=1";
                }
                AppConfig.adGameDownloading = true;
                StorageUtils.getDownloadPath(getApplicationContext());
                // The file is always saved as "adGame.apk" in the download folder, so a new
                // download replaces the last one.
                FileDownloader.download(adUrl, new File(StorageUtils.getDownloadPath(getApplicationContext()), "adGame.apk"), true, new FileDownloader.DownloadCallback() {
                    private void showDownloadFailed() {
                        Toast.makeText(geekGamer, "远程2下载失败！", Toast.LENGTH_LONG).show();
                    }

                    private void showDownloading() {
                        Toast.makeText(geekGamer, "远程2下载中，请稍后", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onStart() {
                        Logger.d("FloatService", "adGameDownload onStart() called");
                        AppConfig.adGameDownloading = true;
                        // Toasts are posted to uiHandler because the downloader may call back off
                        // the main thread.
                        uiHandler.post(this::showDownloading);
                    }

                    @Override
                    public void onProgress(long cur, long total) {
                        Logger.d("FloatService", "adGameDownload onProgress " + cur + "/" + total);
                    }

                    @Override
                    public void onFailure(String errorInfo) {
                        Logger.e("FloatService", "adGameDownload: onFailure() called with: error = [" + errorInfo + "]");
                        AppConfig.adGameDownloading = false;
                        uiHandler.post(this::showDownloadFailed);
                    }

                    @Override
                    public void onSuccess(File file) {
                        Logger.d("FloatService", "adGameDownload: onSuccess() called with: file = [" + file.getName() + "]");
                        AppConfig.adGameDownloading = false;
                        Message msgDown = uiHandler.obtainMessage(60);
                        msgDown.obj = file;
                        uiHandler.sendMessage(msgDown);
                    }
                });
            }
        }.start();
    }

    /**
     * Saves the pending adjustment for the current weapon state. The stored value is
     * (lastPressGunRange + aiAdjustRange) / factor - base. For example, last 100, adjust 4, factor
     * 1.3 and base 70 give 104 / 1.3 - 70 = 10. Then the adjustment is folded into
     * lastPressGunRange, sent, and reset to zero.
     */
    private void saveAIWeaponAdRange() {
        Logger.d("FloatService", "aiWeaponAdRangeSave: mAIGunAdjustRange = " + aiAdjustRange + ", VariableData.lastPressGunRange = " + AppConfig.lastPressGunRange);
        // Both early returns keep aiAdjustRange as it is: a zero adjustment has nothing to save,
        // and a negative total is not stored.
        if (aiAdjustRange == 0.0f) {
            Logger.d("FloatService", "aiWeaponAdRangeSave: range is 0, no changed.");
            return;
        }
        float tmpRange = aiAdjustRange + (float) AppConfig.lastPressGunRange;
        if (tmpRange < 0) {
            Logger.d("FloatService", "aiWeaponAdRangeSave: range is 0, no changed.");
            return;
        }
        int curSights = BaseTools.getCurrentSightValue();
        curSights = (curSights == 0) ? 1 : curSights;
        if (curSights == 6 || curSights == 8) {
            curSights = aiRangeCalculator.getAdSights(AppConfig.KEY, curSights);
        }
        // The sight in the tag is 0 whenever kaijing is false. While kaijing is true, a
        // non-positive sight (for example -1, none identified) becomes 1. getCurAiWeaponAdRange
        // builds the same tag in the same way, so the two methods must stay in step.
        curSights = (AppConfig.kaijing) ? ((curSights > 0) ? curSights : 1) : 0;
        int sensitivity = floatViewPanel.getGameSensitivity();
        int fireMode = aiRangeCalculator.getFireMode(curSights, sensitivity);
        String adTag = aiRangeCalculator.buildKey(AppConfig.KEY, curSights, AppConfig.curGesture, sensitivity, fireMode);
        Logger.d("FloatService", "aiWeaponAdRangeSave: adTag-> " + adTag + ", adType = " + fireMode);

        float apiRangeFactor = aiRangeCalculator.getAdjustFactor(sensitivity);
        float apiBaseRangeTemp =
                aiRangeCalculator.getBaseIntensity(AppConfig.KEY, AppConfig.kaijing, sensitivity, floatViewPanel.getDevType());
        float range = (fireMode == 4) ? (((float) AppConfig.lastPressGunRange) + aiAdjustRange) / apiRangeFactor - apiBaseRangeTemp :
                (((float) AppConfig.lastPressGunRange) + aiAdjustRange) / apiRangeFactor - apiBaseRangeTemp;
        Logger.d("FloatService", "aiWeaponAdRangeSave: totalFactor = " + apiRangeFactor + ", baseRange = " + apiBaseRangeTemp + ", targetAdRange = " + range);

        if (aiWeaponAdjustList == null) {
            aiWeaponAdjustList = new ArrayList<>();
        }
        int listSize = aiWeaponAdjustList.size();
        int findFlag = 0;
        StringBuilder objArrStr = new StringBuilder("[");
        // Every entry whose name equals the tag gets the new range, and each entry is written into
        // the JSON string whether it changed or not. The whole array is therefore rebuilt on every
        // save.
        for (int i = 0; i < listSize; i++) {
            AdRange adRange = aiWeaponAdjustList.get(i);
            if (adRange.getName().equals(adTag)) {
                adRange.setRange(range);
                findFlag = 1;
            }
            if (i == 0) {
                objArrStr.append(adRange.toJson());
            } else {
                objArrStr.append(",");
                objArrStr.append(adRange.toJson());
            }
        }
        if (findFlag == 0) {
            AdRange adRange = new AdRange(adTag, range, fireMode);
            aiWeaponAdjustList.add(adRange);
            // When the list was empty the builder still holds only "[", so the first element goes
            // in without a leading comma.
            if (objArrStr.toString().equals("[")) {
                objArrStr.append(adRange.toJson());
            } else {
                objArrStr.append(",");
                objArrStr.append(adRange.toJson());
            }
            Logger.d("FloatService", "aiWeaponAdRangeSave: New node " + adRange.toJson());
        }
        objArrStr.append("]");
        Logger.d("FloatService", "aiWeaponAdRangeSave: objArrStr-> " + objArrStr);
        prefs.putString("AIGUN_ADJUST_RANG_ARR", objArrStr.toString());
        if (fireMode == 4) {
            // Truncated to an int. For example, 100 + 2.6 becomes 102.
            AppConfig.lastPressGunRange = (int) (AppConfig.lastPressGunRange + aiAdjustRange);
        } else {
            AppConfig.lastPressGunRange = (int) (AppConfig.lastPressGunRange + aiAdjustRange);
        }

        Logger.d("FloatService", "aiWeaponAdRangeSave: lastPressGunRange = " + AppConfig.lastPressGunRange);
        sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
        aiAdjustRange = 0;
    }

    /**
     * Looks up the stored adjustment for the current tag. When it is zero and the fire mode is
     * above 2, it tries the mode-3 tag (only for mode 4), then the mode-1 tag while kaijing is
     * true or the mode-0 tag otherwise. KEY must be longer than one character, which rules out ""
     * and " ". A stored 0 cannot be told apart from a missing entry.
     */
    private float getCurAiWeaponAdRange() {
        float range = 0.0f;
        if (aiWeaponAdjustList != null && aiWeaponAdjustList.size() > 0 && AppConfig.KEY.length() > 1) {
            int curSights = BaseTools.getCurrentSightValue();
            curSights = (curSights == 0) ? 1 : curSights;
            if (curSights == 6 || curSights == 8) {
                curSights = aiRangeCalculator.getAdSights(AppConfig.KEY, curSights);
            }
            curSights = (AppConfig.kaijing) ? ((curSights > 0) ? curSights : 1) : 0;
            int sensitivity = floatViewPanel.getGameSensitivity();
            int fireMode = aiRangeCalculator.getFireMode(curSights, sensitivity);
            String adTag = aiRangeCalculator.buildKey(AppConfig.KEY, curSights, AppConfig.curGesture, sensitivity, fireMode);
            range = aiRangeCalculator.getAdRangeByTag(aiWeaponAdjustList, adTag);
            Logger.d("FloatService", "getCurAiWeaponAdRange: adTag-> " + adTag + ", adType = " + fireMode + ", range = " + range);
            if (range == 0 && fireMode > 2) {
                if (fireMode == 4) {
                    String adTagTmp = aiRangeCalculator.buildKey(AppConfig.KEY, curSights, AppConfig.curGesture, sensitivity, 3);
                    float rangeTmp = aiRangeCalculator.getAdRangeByTag(aiWeaponAdjustList, adTagTmp);
                    Logger.d("FloatService", "getCurAiWeaponAdRange: " + "type 3, ad range = " + rangeTmp);
                    range = rangeTmp;
                }
                if (range == 0.0f) {
                    String baseTag;
                    if (AppConfig.kaijing) {
                        baseTag = aiRangeCalculator.buildKey(AppConfig.KEY, curSights, AppConfig.curGesture, sensitivity, 1);
                    } else {
                        baseTag = aiRangeCalculator.buildKey(AppConfig.KEY, curSights, AppConfig.curGesture, sensitivity, 0);
                    }
                    range = aiRangeCalculator.getAdRangeByTag(aiWeaponAdjustList, baseTag);
                    Logger.d("FloatService", "getCurAiWeaponAdRange: baseTag-> " + baseTag + ", ad range = " + range);
                }
            }
        }
        Logger.d("FloatService", "getCurAiWeaponAdRange: range = " + range);
        return range;
    }

    /**
     * Returns the identified sight with 0 treated as 1. While kaijing is true, a non-zero user
     * override that differs replaces it. A missing sight (-1) is returned unchanged.
     */
    private int getCurSightType() {
        int typeStr = BaseTools.getCurrentSightValue();
        typeStr = (typeStr == 0) ? 1 : typeStr;
        if (AppConfig.kaijing) {
            int tmp1 = aiRangeCalculator.getAdSights(AppConfig.KEY, typeStr);
            if (tmp1 != 0 && tmp1 != typeStr) {
                typeStr = tmp1;
            }
        }
        return typeStr;
    }

    /**
     * Must run after every manager exists, which is why initManagers calls it last. Several
     * keyboard callbacks point back to this service's private handlers.
     */
    private void bindFloatViewListeners() {
        this.floatMenuManager.setMenuEventListener(this);
        this.floatViewPanel.setMessageClickListener(this.onClickListener);
        this.keyboardManager.setAdCancelListener(this::onCancelBtnClick);
        this.keyboardManager.setAdSaveListener(this::onSaveBtnClick);
        this.testViewManager.setCloseListener(this::onCloseBtnClick);
        this.keyboardManager.setKeyboardListener(this);
        this.cfgManager.setListener(this);
    }

    /**
     * The DrawOverlay is built and shown on every call and is not kept. Every other manager is
     * created only when its field is null, so a repeat call keeps the existing ones. The AI panel
     * receives internalHandler, the shared calculator and the static force callback, and is
     * registered as AiGunUtils' callback.
     */
    private void initManagers() {
        new DrawOverlay(this).show();
        if (this.guideManager == null) {
            this.guideManager = new BannerOverlay(this);
        }
        if (this.floatMenuManager == null) {
            this.floatMenuManager = new FloatViewMenuManager(this);
            this.floatMenuManager.setCloseAIListener(this::onAIStopRequest);
        }
        if (this.testViewManager == null) {
            this.testViewManager = new FloatTestView(this);
        }
        if (this.keyboardManager == null) {
            this.keyboardManager = new FloatKeyboardManager(this);
        }
        if (this.macroManager == null) {
            this.macroManager = new KeyPropertyManager(this);
        }
        if (this.cfgManager == null) {
            this.cfgManager = new MacroEditOverlay(this);
        }
        if (this.sightManager == null) {
            this.sightManager = new SightManager(this);
        }
        if (this.defineManager == null) {
            this.defineManager = new SelectCfgManager(this);
        }
        if (this.configPanelManager == null) {
            this.configPanelManager = new ConfigPanelOverlay(this);
        }
        if (this.sightPanelManager == null) {
            this.sightPanelManager = new ActiveConfigDialog(this);
        }
        if (this.floatViewPanel == null) {
            this.floatViewPanel = new AiGunOverlay(this, internalHandler, aiRangeCalculator, FloatViewManagerService::handleAIGunForce);
            AiGunUtils.setCallback(floatViewPanel);
        }
        if (this.ruleManager == null) {
            this.ruleManager = new VirtualMouseWindow(this);
        }
        if (this.aiSightsManager == null) {
            this.aiSightsManager = new ScreenLayout(this);
        }
        if (this.activePairManager == null) {
            this.activePairManager = new ActivePairManager(this);
        }
        if (this.optionGuideManager == null) {
            this.optionGuideManager = new DeveloperGuideWindow(this);
        }
        bindFloatViewListeners();
    }

    /**
     * The filter has to list every action that onReceive handles. An action handled there but
     * missing here never arrives.
     */
    private void registerActionReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("zikway.geekgamer.action.AIGun.RefreshRange");
        filter.addAction("zikway.geekgamer.action.AIGun.statusBar");
        filter.addAction("zikway.geekgamer.action.AIGun.rangeAdjust");
        filter.addAction("zikway.geekgamer.action.AIGun.rangeAdjustReset");
        filter.addAction("zikway.geekgamer.action.showHide.floatIcon");
        filter.addAction("zikway.geekgamer.action.show.AiGunCfgPage");
        filter.addAction("zikway.geekgamer.action.show.IdentifyRectPage");
        filter.addAction("zikway.geekgamer.action.showHide.configIcon");
        filter.addAction("zikway.geekgamer.action.mouse.rightBtnClick");
        filter.addAction("zikway.action.test");
        filter.addAction("zikway.geekgamer.action.probeClick");
        filter.addAction("zikway.action.log");
        filter.addAction("zikway.geekgamer.action.AIGun.gameSensitivityChanged");
        filter.addAction("zikway.geekgamer.action.ScreenRotateSet");
        filter.addAction("zikway.geekgamer.action.showActivePairDlg");
        filter.addAction("zikway.geekgamer.action.showOptionGuide");
        filter.addAction("zikway.geekgamer.action.dissOptionGuide");
        filter.addAction("zikway.action.scale");
        filter.addAction("zikway.action.DynamicAd");
        filter.addAction("zikway.macro.record");
        filter.addAction("zikway.shadow.button");
        filter.addAction("zikway.adgame.download");
        ReceiverRegistrar.register(this, floatViewReceiver, filter);
    }

    /**
     * Loads one OCR engine on its own thread. Flag 0 uses the first traineddata file and fills
     * tessApi0, and any other flag uses the second and fills tessApi1. TessBaseAPI.init takes the
     * folder that contains "tessdata", not the file itself. A missing file or a failed init leaves
     * the field null.
     */
    private void initTess(int flag) {
        new Thread() {
            @Override
            public void run() {
                String serTag;
                String tessPath;
                if (flag == 0) {
                    serTag = "zikway0";
                    tessPath = StorageUtils.getFilesPath(getApplicationContext()) + File.separator + "tessdata" + File.separator + "zikway0.traineddata";
                } else {
                    serTag = "zikway1";
                    tessPath = StorageUtils.getFilesPath(getApplicationContext()) + File.separator + "tessdata" + File.separator + "zikway1.traineddata";
                }
                final File tessdataFile = new File(tessPath);
                if (tessdataFile.exists() && !tessdataFile.isDirectory()) {
                    Logger.d("FloatService", "initTess: Tess data exist " + serTag);
                    TessBaseAPI tessApi = new TessBaseAPI();
                    if (!tessApi.init(StorageUtils.getFilesPath(getApplicationContext()) + File.separator, serTag)) {
                        Logger.d("FloatService", "initTess: Tess data init failed !!! " + serTag);
                    } else {
                        Logger.d("FloatService", "initTess: Tess data init OK. " + serTag);
                        if (flag == 0) {
                            tessApi0 = tessApi;
                        } else {
                            tessApi1 = tessApi;
                        }
                    }
                } else {
                    Logger.e("FloatService", "initTess: Tess .traineddata not exist !!! " + serTag);
                }
            }
        }.start();
    }

    /**
     * Waits up to 30 × 300 ms = 9 s for the server version, then compares it with the stored one.
     * The stored version counts as "" when either file is missing, which forces a download. On a
     * mismatch both old files are deleted and both are downloaded in parallel, and each success
     * records the version and starts its engine. On a match both engines start from the files on
     * disk.
     */
    private void initTessData() {
        new Thread() {
            @Override
            public void run() {
                int i = 0;
                while (AppConfig.tessVersion == null && ++i <= 30) {
                    SystemClock.sleep(300);
                }
                final String tessdataPath = StorageUtils.getFilesPath(getApplicationContext()) + File.separator + "tessdata";
                final File tessdataDir = new File(tessdataPath);
                if (!tessdataDir.exists() || !tessdataDir.isDirectory()) {
                    Logger.d("FloatService", "initTessData: tessdata dir not exist, now to create dir.");
                    tessdataDir.mkdirs();
                }

                Logger.d("FloatService", "initTessData: tessSerVersion-> " + AppConfig.tessVersion);
                Logger.d("FloatService", "initTessData: tessData0Url-> " + AppConfig.tessUrlData0);
                Logger.d("FloatService", "initTessData: tessData1Url-> " + AppConfig.tessUrlData1);

                String verLoc = prefs.getString("tessdata_ver", "");
                Logger.d("FloatService", "initTessData: localVer-> " + verLoc);
                if (!"".equals(verLoc)) {
                    File tessDataFile0 = new File(tessdataDir, "zikway0.traineddata");
                    File tessDataFile1 = new File(tessdataDir, "zikway1.traineddata");
                    if (!tessDataFile0.exists() || !tessDataFile1.exists()) {
                        verLoc = "";
                    }
                }

                if (!verLoc.equals(AppConfig.tessVersion)) {
                    Logger.d("FloatService", "initTessData: aigun cfg version changed.");
                    if (!verLoc.equals("")) {
                        File tessDataFile0 = new File(tessdataDir, "zikway0.traineddata");
                        File tessDataFile1 = new File(tessdataDir, "zikway1.traineddata");
                        if (tessDataFile0.exists()) {
                            if (tessDataFile0.delete()) {
                                Logger.d("FloatService", "initTessData: Delete old data0 file OK.");
                            } else {
                                Logger.e("FloatService", "initTessData: Delete old data0 file failed !!!");
                            }
                        }
                        if (tessDataFile1.exists()) {
                            if (tessDataFile1.delete()) {
                                Logger.d("FloatService", "initTessData: Delete old data1 file OK.");
                            } else {
                                Logger.e("FloatService", "initTessData: Delete old data1 file failed !!!");
                            }
                        }
                    }

                    File data0File = new File(tessdataDir, "zikway0.traineddata");
                    FileDownloader.download(AppConfig.tessUrlData0, data0File, true, new FileDownloader.DownloadCallback() {
                        private void showDownloadFailed() {
                            Toast.makeText(geekGamer, "Tess数据下载失败0", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onStart() {
                            Logger.d("FloatService", "onStart() called");
                        }

                        @Override
                        public void onProgress(long cur, long total) {
                        }

                        @Override
                        public void onFailure(String errorInfo) {
                            Logger.e("FloatService", "initTessData: onFailure() called with: error = [" + errorInfo + "]");
                            uiHandler.post(this::showDownloadFailed);
                        }

                        @Override
                        public void onSuccess(File file) {
                            Logger.d("FloatService", "initTessData: onSuccess() called with: file = [" + file.getName() + "]");
                            prefs.putString("tessdata_ver", AppConfig.tessVersion);
                            initTess(0);
                        }
                    });

                    File data1File = new File(tessdataDir, "zikway1.traineddata");
                    FileDownloader.download(AppConfig.tessUrlData1, data1File, true, new FileDownloader.DownloadCallback() {
                        private void showDownloadFailed() {
                            Toast.makeText(geekGamer, "Tess数据下载失败1", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onStart() {
                            Logger.d("FloatService", "onStart() called");
                        }

                        @Override
                        public void onProgress(long cur, long total) {
                        }

                        @Override
                        public void onFailure(String errorInfo) {
                            Logger.e("FloatService", "initTessData: onFailure() called with: error = [" + errorInfo + "]");
                            uiHandler.post(this::showDownloadFailed);
                        }

                        @Override
                        public void onSuccess(File file) {
                            Logger.d("FloatService", "initTessData: onSuccess() called with: file = [" + file.getName() + "]");
                            prefs.putString("tessdata_ver", AppConfig.tessVersion);
                            initTess(1);
                        }
                    });
                } else {
                    Logger.d("FloatService", "initTessData: tess data version no changed.");
                    initTess(0);
                    initTess(1);
                }
            }
        }.start();
    }

    /**
     * Leaves edit mode on the device and throws away the on-screen key edits. Then config slot 0
     * is rewritten over BLE if connected, otherwise over USB. Finally the AI panel visibility and
     * the menu are restored.
     */
    private void onCancelBtnClick(View view) {
        Logger.d("FloatService", "Cancel btn click.");
        this.sendData2Device(CommandCodec.exitEdit);
        this.keyboardManager.dismissEditDialog();
        this.keyboardManager.hideKeyboard();
        this.keyboardManager.clearKeys();
        this.keyboardManager.clearMarks();
        if (AppConfig.bleConnected) {
            geekGamer.getBlueToothService().writeUseConfig(this, 0);
        } else if (AppConfig.usbConnected) {
            geekGamer.getUsbService().writeUseConfig(this, 0);
        }
        this.adjustFloatVisibility(0);
        this.floatMenuManager.showMenu(0);
    }

    /**
     * Save ends edit mode only when keys were changed. Otherwise a tip is shown and the keyboard
     * stays in edit mode.
     */
    private void onSaveBtnClick(View view) {
        Logger.d("FloatService", "Save btn click.");
        if (this.keyboardManager.hasEditedKeys()) {
            this.sendData2Device(CommandCodec.exitEdit);
            this.keyboardManager.dismissEditDialog();
            this.keyboardManager.exitEditMode();
            this.sightManager.showStatusIcon();
        } else {
            FloatToast.makeTextRes(this, R.string.no_key_edit_tips, Toast.LENGTH_SHORT).show();
        }
    }

    private void onCloseBtnClick(View view) {
        Logger.d("FloatService", "Close btn click.");
        this.testViewManager.hide();
        this.keyboardManager.dismissEditDialog();
        this.keyboardManager.showKeyboardAsync(false, false);
        this.floatMenuManager.showMenu(0);
    }

    /**
     * Passed to the menu manager as its close-AI callback, so closing from the menu clears the
     * same state as stopAI.
     */
    private void onAIStopRequest() {
        stopAI();
    }

    /**
     * Follows the same version check as initTessData, with one file named "<version>.cfg" under
     * the app's external "config" folder. A missing local file counts as no version. A built-in
     * address is used when AppConfig.aiGunCfgUrl is null. Both the download path and the
     * up-to-date path end in loadAIGunCfgFromFile.
     */
    private void aigunCfgInit() {
        new Thread() {
            public void run() {
                int i = 0;
                while (AiConfig.aigunCfgVersion == null && ++i <= 30) {
                    SystemClock.sleep(300);
                }
                File configDir = getExternalFilesDir("config");
                if (!configDir.exists()) {
                    Logger.d("FloatService", "aigunCfgInit: Cfg dir not exist, now to create dir.");
                    configDir.mkdirs();
                }
                Logger.d("FloatService", "aigunCfgInit: aigunCfgVersion-> " + AiConfig.aigunCfgVersion);
                Logger.d("FloatService", "aigunCfgInit: aigunCfgUrl-> " + AppConfig.aiGunCfgUrl);
                String tmpStr = prefs.getString("aigunCfg_ver", "");
                Logger.d("FloatService", "aigunCfgInit: localVer-> " + tmpStr);
                if (!"".equals(tmpStr)) {
                    File cfgFile = new File(configDir, tmpStr + ".cfg");
                    if (!cfgFile.exists()) {
                        tmpStr = "";
                    }
                }
                if (!tmpStr.equals(AiConfig.aigunCfgVersion)) {
                    Logger.d("FloatService", "aigunCfgInit: aigun cfg version changed.");
                    if (!tmpStr.equals("")) {
                        File cfgFile = new File(configDir, tmpStr + ".cfg");
                        if (cfgFile.exists()) {
                            if (cfgFile.delete()) {
                                Logger.d("FloatService", "aigunCfgInit: Delete old aigun cfg file OK.");
                            } else {
                                Logger.e("FloatService", "aigunCfgInit: Delete old aigun cfg file failed !!!");
                            }
                        }
                    }

                    String localUrl = (AppConfig.aiGunCfgUrl == null) ? "https://data.example/AI/pubgmhd./aigun_cfg_dbg_V3.0.json" : AppConfig.aiGunCfgUrl;
                    FileDownloader.download(localUrl, new File(configDir, AiConfig.aigunCfgVersion + ".cfg"), true, new FileDownloader.DownloadCallback() {
                        private void showDownloadFailed() {
                            Toast.makeText(geekGamer, "智能枪配置下载失败", Toast.LENGTH_LONG).show();
                        }

                        @Override
                        public void onStart() {
                            Logger.d("FloatService", "onStart() called");
                        }

                        @Override
                        public void onProgress(long cur, long total) {
                        }

                        @Override
                        public void onFailure(String errorInfo) {
                            Logger.d("FloatService", "aigunCfgInit: onFailure() called with: error = [" + errorInfo + "]");
                            uiHandler.post(this::showDownloadFailed);
                        }

                        @Override
                        public void onSuccess(File file) {
                            Logger.d("FloatService", "aigunCfgInit: onSuccess() called with: file = [" + file.getName() + "]");
                            prefs.putString("aigunCfg_ver", AiConfig.aigunCfgVersion);
                            loadAIGunCfgFromFile();
                        }
                    });
                } else {
                    Logger.d("FloatService", "aigunCfgInit: aigun cfg version no changed.");
                    loadAIGunCfgFromFile();
                }
            }
        }.start();
    }

    /**
     * Static callback handed to AiGunOverlay. It logs the current state and records the force in
     * AppConfig.aiGunForce, which stopAI resets to 0.
     */
    private static void handleAIGunForce(int force) {
        Logger.d("FloatService", "Handle AI Gun: openPressGun-> " + AppConfig.openPressGun +
                ", kaijing-> " + AppConfig.kaijing + ", force-> " + force + ", deviceType-> " + (int) AppConfig.deviceType);
        AppConfig.aiGunForce = force;
        byte deviceMode = AppConfig.deviceMode;
    }

    /**
     * Cycles the sight shown on the switch: an identified 6x goes 6, 4, 3, 6, and an identified 8x
     * goes 8, 6, 4, 8. For example, identified 8 with override 6 becomes 4. Other identified
     * sights are not stored, but the intensity is still recomputed with the sight from
     * getAdSights.
     */
    private void onSightSwitchBtn(View view) {
        Logger.d("FloatService", "Sight switch BTN clicked. weapon-> " + AppConfig.KEY);
        int identifySight = BaseTools.getCurrentSightValue();
        int sightsAd = aiRangeCalculator.getAdSights(AppConfig.KEY, identifySight);
        if (identifySight == 6) {
            if (sightsAd == 6) {
                sightsAd = 4;
            } else if (sightsAd == 4) {
                sightsAd = 3;
            } else if (sightsAd == 3) {
                sightsAd = 6;
            }
            aiRangeCalculator.setCurAdSights(AppConfig.KEY, identifySight, sightsAd);
            floatViewPanel.setMessageText(sightsAd + "");
        } else if (identifySight == 8) {
            if (sightsAd == 8) {
                sightsAd = 6;
            } else if (sightsAd == 6) {
                sightsAd = 4;
            } else if (sightsAd == 4) {
                sightsAd = 8;
            }
            aiRangeCalculator.setCurAdSights(AppConfig.KEY, identifySight, sightsAd);
            floatViewPanel.setMessageText(sightsAd + "");
        }
        uiHandler.sendEmptyMessage(49);
        int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, sightsAd, getCurAiWeaponAdRange(),
                floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
        if (tmpRange >= 0) {
            AppConfig.lastPressGunRange = tmpRange;
            sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
        }
    }

    /**
     * Only a positive port ends discovery. The port goes to AppConfig and the "ini" settings, and
     * the discoverer is stopped and dropped so the next check builds a new one. A non-positive
     * report leaves discovery running.
     */
    private void onMdnsPort(String servName, int port) {
        Logger.d("FloatService", "MDNS Adb connect port " + port);
        if (port > 0) {
            mdnsRunning = false;
            AppConfig.activatePort = port;
            SettingsStore.getNamed("ini", GeekGamer.instance).putInt("ActivatePort", port);
            mdnsDiscoverer.stop();
            mdnsDiscoverer = null;
        }
    }

    /**
     * Runs on a pool thread, so the 500 ms sleep does not block the UI. Config slot 0 is written
     * over BLE if connected, otherwise over USB.
     */
    private void delayedStartAI() {
        SystemClock.sleep(500);
        if (AppConfig.bleConnected) {
            geekGamer.getBlueToothService().writeUseConfig(this, 0);
        } else if (AppConfig.usbConnected) {
            geekGamer.getUsbService().writeUseConfig(this, 0);
        }
    }

    /**
     * Runs on a pool thread after a landscape change. It loops until the game is AI-enabled or the
     * screen has left landscape (qualifies), or until a package name is known or 3 s have passed
     * (does not qualify), asking for the running app on each pass. It then shows the AI panel only
     * if still landscape, the game qualifies and the float view is not hidden.
     */
    private void checkLandscapeApp() {
        long start = System.currentTimeMillis();
        boolean isAIGunGame;
        while (true) {
            if (BaseTools.isAIGunEnabled(AppConfig.curGamePkgName) || AppConfig.screenOrientation != 90) {
                isAIGunGame = true;
                break;
            }
            String pkgName = AppConfig.curGamePkgName;
            if (pkgName != null && pkgName.length() > 0 || System.currentTimeMillis() - start > 3000) {
                isAIGunGame = false;
                break;
            }
            Logger.d("FloatService", "onConfigurationChanged: Now to quiryRunningApp.");
            eventSender.queryRunningApp(200);
        }

        Logger.d("FloatService", "VariableData.curGamePkgName-> " + AppConfig.curGamePkgName);
        if (AppConfig.screenOrientation != 90) {
            return;
        }
        if (isAIGunGame && !AppConfig.hideFloatView) {
            adjustFloatVisibility(1000);
            if (AppConfig.aiRunning) {
                floatViewPanel.showAfterDelay(0L);
                uiHandler.sendEmptyMessage(56);
            }
        }
    }

    private static void sendToSocket(String data) {
        aiSocketClient.send(data);
    }

    /**
     * Writes to every connected link, so with USB and BLE both connected the same bytes go out
     * twice.
     */
    private void sendToDevice(final byte[] data) {
        if (AppConfig.usbConnected) {
            geekGamer.getUsbService().writeData(data);
        }
        if (AppConfig.bleConnected) {
            geekGamer.getBlueToothService().sendBleData(data);
        }
    }

    /**
     * Runs on a pool thread from startAI. AppConfig.aiRunning is not set here; it becomes true
     * only when the AI process reports code 5.
     */
    private void startAIProcess() {
        if (!aiSocketClient.start()) {
            FloatToast.makeTextRes(this, R.string.restart_app_tips, Toast.LENGTH_SHORT).show();
            Logger.d("FloatService", "startAI: Failed !!!");
        }
    }

    /**
     * Stops the AI socket client, then queues the shadow command that turns press-gun off.
     */
    private void stopAIProcess() {
        aiSocketClient.stop();
        sendShadowCmd("f 0\n");
    }

    /**
     * Searches for the wireless debugging connect service type. The discoverer is reused when it
     * still exists and is created only after onMdnsPort has dropped it.
     */
    private void startMdnsDiscover() {
        if (mdnsDiscoverer == null) {
            mdnsDiscoverer = new MdnsDiscoverer(getApplicationContext(), "_adb-tls-connect._tcp", mdnsListener);
        }
        mdnsDiscoverer.start();
        mdnsRunning = true;
    }

    /**
     * Reads "<version>.cfg" from the app's external "config" folder and hands the JSON to the
     * calculator. An empty or unreadable file is logged and skipped, and a JSON error is logged
     * without changing the calculator.
     */
    private void loadAIGunCfgFromFile() {
        final String filePath = getExternalFilesDir("config").getAbsolutePath() + File.separator + AiConfig.aigunCfgVersion + ".cfg";
        Logger.d("FloatService", "loadAIGunCfgFromLocalFile: filePath-> " + filePath);
        try {
            String cfgJsonStr = FileUtils.readFile(filePath);
            if (cfgJsonStr == null || cfgJsonStr.length() <= 0) {
                Logger.d("FloatService", "loadAIGunCfgFromLocalFile: Read file failed !!!");
                return;
            }
            aiRangeCalculator.parseConfig(cfgJsonStr);
        } catch (JSONException e) {
            Logger.e("FloatService", "loadAIGunCfgFromLocalFile: JSONException msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Maps quick-sight text by prefix: "qs-hd" and "qs-qx" give 1, "qs-jm" gives 0, and "qs-2" to
     * "qs-8" give their digit. For example, "qs-6" on gun 0 with 4 identified stores 6, refreshes
     * and recomputes with 6. Other text gives -1 and is ignored.
     */
    private void handleQuickSightCmd(String text) {
        if (null == text || !AppConfig.aiQuickSightEnable) {
            return;
        }
        int command = -1;
        if (text.startsWith("qs-hd") || text.startsWith("qs-qx")) {
            command = 1;
        } else if (text.startsWith("qs-jm")) {
            command = 0;
        } else if (text.startsWith("qs-2")) {
            command = 2;
        } else if (text.startsWith("qs-3")) {
            command = 3;
        } else if (text.startsWith("qs-4")) {
            command = 4;
        } else if (text.startsWith("qs-6")) {
            command = 6;
        } else if (text.startsWith("qs-8")) {
            command = 8;
        }

        // Only gun slots 0 and 1 exist in identifiedSights, and an unchanged value does nothing.
        // The new sight is used for the intensity even while kaijing is false, but the device is
        // told only when kaijing is true and the range changed.
        if (command >= 0 && AppConfig.curGunIndex >= 0 && AppConfig.curGunIndex <= 1 && AppConfig.identifiedSights[AppConfig.curGunIndex] != command) {
            AppConfig.identifiedSights[AppConfig.curGunIndex] = command;

            uiHandler.sendEmptyMessage(49);
            final int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, command, getCurAiWeaponAdRange(),
                    floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
            if (tmpRange >= 0) {
                if (AppConfig.lastPressGunRange != tmpRange && AppConfig.kaijing) {
                    AppConfig.lastPressGunRange = tmpRange;
                    sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
                }
            }
        }
    }

    /**
     * The callback receives activing on AI code 4 and active_successed on code 1. Passing null
     * turns both notices off.
     */
    public void setAdbStatus(IAdbStatus call) {
        adbStatusCallback = call;
    }

    /**
     * Repeated calls with the same visibility return early through notifyEnabled. Hiding while a
     * game is open closes every editing and AI overlay and puts the menu back. Showing while a
     * game is open asks for the running app and reapplies the AI panel visibility. The virtual
     * pointer is hidden whenever visible is false.
     */
    public void onFloatMenuVisible(boolean visible) {
        if (null == this.floatMenuManager) {
            return;
        }
        if (this.floatMenuManager.notifyEnabled == visible) {
            return;
        }
        this.floatMenuManager.setNotifyEnabled(visible);

        if (!visible && this.floatMenuManager.getGameOpen()) {
            this.cfgManager.hide();
            this.macroManager.dismiss();
            this.testViewManager.hide();
            this.keyboardManager.dismissEditDialog();
            this.defineManager.dismiss();
            this.sightManager.hideStatusIcon();
            this.floatMenuManager.showMenu(0);
            this.sightPanelManager.dismiss();
            this.floatViewPanel.dismiss();
        } else if (visible && this.floatMenuManager.getGameOpen()) {
            eventSender.queryRunningApp(0);
            this.adjustFloatVisibility(0);
        }
        if (!visible) {
            this.ruleManager.hidePointer();
        }
    }

    public void adjustFloatVisibility(int delay) {
        // True for device types 1 and 3 when the model equals the target model or the version flag
        // is 'S'. The panel appears only if that holds, the AI runs, the menu is not suppressed
        // and the game is AI-enabled.
        boolean needDelay = (AppConfig.deviceModel == JavaParserBLEData.targetDeviceModel && (AppConfig.deviceType == 1 || AppConfig.deviceType == 3)) ||
                (AppConfig.deviceVersionFlag == 'S' && (AppConfig.deviceType == 1 || AppConfig.deviceType == 3));
        if (needDelay && AppConfig.aiRunning && !FloatViewMenuManager.suppressed &&
                BaseTools.isAIGunEnabled(AppConfig.curGamePkgName)) {
            this.floatViewPanel.showAfterDelay(delay);
        }
    }

    /**
     * Does nothing below API 23 or while the AI already runs. The start itself happens on a pool
     * thread, and the running state is set later by code 5.
     */
    public void startAI() {
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        Logger.d("FloatService", "startAI: AIRunning = " + AppConfig.aiRunning);
        if (!AppConfig.aiRunning) {
            executorService.execute(this::startAIProcess);
        }
    }

    /**
     * The shared AI state is cleared and the panel dismissed at once on the calling thread. Only
     * the socket shutdown is queued on the pool.
     */
    public void stopAI() {
        Logger.d("FloatService", "stopAI: Enter.");
        AppConfig.aiRunning = false;
        AppConfig.KEY = "";
        AppConfig.curGesture = -1;
        AppConfig.aiGunForce = 0;
        AppConfig.lastPressGunRange = 0;
        this.floatViewPanel.dismiss();
        executorService.execute(this::stopAIProcess);
    }

    @Override
    public void OnClickDefineKbtn(KeyConfig KBT) {
        macroManager.showProperties(KBT);
    }

    @Override
    public void OnClickOver() {
        // Closes the macro editor and brings the keyboard back in edit mode.
        this.cfgManager.hide();
        this.keyboardManager.showKeyboardAsync(true, true);
    }

    @Override
    public void WriteConfigState(boolean isSuccess, String Msgstr) {
        Logger.d("FloatService", "WriteConfigState: issuccess = " + isSuccess + ", msg-> " + Msgstr);
    }

    public FloatViewMenuManager getFloatMenuManager() {
        return this.floatMenuManager;
    }

    public ActiveConfigDialog getSightPanelManager() {
        return sightPanelManager;
    }

    public MacroEditOverlay getCfgManager() {
        return this.cfgManager;
    }

    public VirtualMouseWindow getRuleManager() {
        return ruleManager;
    }

    public FloatKeyboardManager getKeyboardManager() {
        return this.keyboardManager;
    }

    public KeyPropertyManager getMacroManager() {
        return this.macroManager;
    }

    /**
     * Each bind returns a new ServiceBinder, which declares no members of its own.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return new FloatViewManagerService.ServiceBinder();
    }

    /**
     * Needs a known game and a USB or BLE link; without a link, message 0 shows the connect tip. A
     * loaded config is dropped when its package is not contained in the game package plus ".". For
     * example, game "com.game" keeps config "com.game" and drops "com.other". A missing config
     * file marks the config as new.
     */
    @Override
    public void onClickEditCfgBtn() {
        Logger.d("FloatService", "onClickChangeConfigButton");
        if (TextUtils.isEmpty(AppConfig.curGamePkgName)) {
            return;
        }
        if (!AppConfig.usbConnected && !AppConfig.bleConnected) {
            this.uiHandler.obtainMessage(0).sendToTarget();
            return;
        }
        this.sendData2Device(CommandCodec.enterEdit);
        if (AppConfig.currentConfig != null && !(AppConfig.curGamePkgName + ".").contains(AppConfig.currentConfig.packageName)) {
            AppConfig.currentConfig = null;
            this.keyboardManager.clearKeys();
        }

        File file = new File(this.keyboardManager.getConfigFilePath());
        if (file.exists()) {
            this.keyboardManager.setNewConfig(false);
        } else {
            this.keyboardManager.setNewConfig(true);
        }

        this.floatMenuManager.hideMenuOnMain(false);
        this.floatViewPanel.setFloatViewVisible(false);
        this.keyboardManager.dismissEditDialog();
        this.keyboardManager.loadConfig();
        this.keyboardManager.setVisible(true);
        this.keyboardManager.showKeyboardAsync(true, true);
    }

    /**
     * A Service has no task of its own, so FLAG_ACTIVITY_NEW_TASK is set. A failed start is only
     * logged.
     */
    @Override
    public void onClickExitAppclication() {
        Logger.d("FloatService", "Back to APP.");
        this.floatMenuManager.hideMenuOnMain(false);
        try {
            Intent intent = new Intent(this, HomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            FloatViewManagerService.this.startActivity(intent);
        } catch (Exception e) {
            Logger.d("FloatService", "Back to APP Exception, msg-> " + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onClickHideKeyboardButton() {
        if (!AppConfig.usbConnected && !AppConfig.bleConnected) {
            this.uiHandler.obtainMessage(0).sendToTarget();
            return;
        }
        this.keyboardManager.hideKeyboard();
    }

    @Override
    public void onClickSelectConfigButton() {
        if (TextUtils.isEmpty(AppConfig.curGamePkgName)) {
            return;
        }
        if (!AppConfig.usbConnected && !AppConfig.bleConnected) {
            Message msgTips = this.uiHandler.obtainMessage(0);
            this.uiHandler.sendMessage(msgTips);
            return;
        }
        // Uses the same package test as onClickEditCfgBtn, so a config left from another game is
        // cleared before the selector opens.
        if (null != AppConfig.currentConfig && !(AppConfig.curGamePkgName + ".").contains(AppConfig.currentConfig.packageName)) {
            AppConfig.currentConfig = null;
            this.keyboardManager.clearKeys();
        }
        this.floatMenuManager.hideMenuOnMain(false);
        this.keyboardManager.hideKeyboard();
        this.keyboardManager.dismissEditDialog();
        this.defineManager.show();
    }

    @Override
    public void onClickShowKeyboardButton() {
        if (!AppConfig.usbConnected && !AppConfig.bleConnected) {
            this.uiHandler.obtainMessage(0).sendToTarget();
            return;
        }
        this.keyboardManager.showKeyboardAsync(false, false);
    }

    @Override
    public void onClickTestViewButton() {
        // Test mode needs a link. The keyboard is shown for testing, and the menu and its AI panel
        // are hidden while the test view is open.
        if (!AppConfig.usbConnected && !AppConfig.bleConnected) {
            Message msgTips = this.uiHandler.obtainMessage(0);
            this.uiHandler.sendMessage(msgTips);
            return;
        }
        this.keyboardManager.dismissEditDialog();
        this.keyboardManager.showKeyboardAsync(false, true);
        this.floatMenuManager.hideMenuOnMain(true);
        this.testViewManager.show();
    }

    /**
     * Orientation 2 is Configuration.ORIENTATION_LANDSCAPE and 1 is portrait. Entering landscape
     * does the setup only when coming from screenOrientation 0, and returning to portrait does the
     * teardown only when coming from 90, so repeated events in the same orientation skip both.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        if (this.floatMenuManager == null) {
            Logger.e("FloatService", "onConfigurationChanged: mFloatMenuManager is null !!!");
            return;
        }
        Logger.d("FloatService", "onConfigurationChanged: orientation = " + config.orientation);
        if (config.orientation == 2) {
            AppConfig.isLandscape = true;
            this.floatMenuManager.setGameOpen(true);
        } else {
            // Any change that is not landscape also sends the exit-edit command, so the device
            // leaves edit mode whenever the screen stops being landscape.
            this.sendData2Device(CommandCodec.exitEdit);
            AppConfig.isLandscape = false;
            this.floatMenuManager.setGameOpen(false);
        }
        this.keyboardManager.dismissEditDialog();
        this.keyboardManager.onOrientationChanged();
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE && AppConfig.screenOrientation == 0) {
            Logger.d("FloatService", "onConfigurationChanged: 此时横屏");
            this.eventSender.queryRunningApp(0);
            Point realsize = BaseTools.getRealScreenSize(FloatViewManagerService.this);
            Logger.d("FloatService", "onConfigurationChanged: X = " + realsize.x + ", y = " + realsize.y);
            // In landscape the shorter side becomes the height. For example, a real size of 1080 ×
            // 2400 gives height 1080 and width 2400.
            AppConfig.screenHeight = Math.min(realsize.x, realsize.y);
            AppConfig.screenWidth = Math.max(realsize.x, realsize.y);
            Logger.d("FloatService", "onConfigurationChanged: ProjectionSizeEnable = " + AppConfig.projectionSizeEnabled);
            if (AppConfig.projectionSizeEnabled) {
                Logger.d("FloatService", "onConfigurationChanged: ProjectionSize: " + AppConfig.projectionWidth + "*" + AppConfig.projectionHeight);
            }

            AppConfig.screenOrientation = 90;
            AppConfig.currentConfig = null;
            // While the menu is suppressed, the orientation and size are still recorded, but no
            // banner, menu or AI check follows.
            if (FloatViewMenuManager.suppressed) {
                return;
            }
            Logger.d("FloatService", "VariableData.curGamePkgName-> " + AppConfig.curGamePkgName);
            // The first-boot flag is kept separately for each play mode. The banner shows only
            // while it is true and the game is the one BaseTools.isPubgHd matches. Otherwise the
            // menu appears after 1 s and config slot 0 is rewritten.
            if (this.prefs.getBoolean("banner_first_boot" + (int) AppConfig.playMode, true) && BaseTools.isPubgHd(AppConfig.curGamePkgName)) {
                Logger.d("FloatService", "此时取得sp值为true");
                if (AppConfig.deviceType != (byte) 0 && AppConfig.deviceType != (byte) 1 && AppConfig.deviceType != (byte) 2) {
                    this.guideManager.showBanner();
                    this.guideManager.showWithDelay();
                } else {
                    this.guideManager.showBanner();
                    this.guideManager.showWithDelay();
                }
            } else {
                Logger.d("FloatService", "此时取得sp值为false");
                this.floatMenuManager.showMenu(1000);
                executorService.execute(this::delayedStartAI);
            }
            executorService.execute(this::checkLandscapeApp);
        } else if (config.orientation == 1 && AppConfig.screenOrientation == 90) {
            Logger.d("FloatService", "onConfigurationChanged: 此时竖屏");
            Point realsize = BaseTools.getRealScreenSize(FloatViewManagerService.this);
            Logger.d("FloatService", "onConfigurationChanged: X = " + realsize.x + ", Y = " + realsize.y);
            AppConfig.screenWidth = Math.min(realsize.x, realsize.y);
            AppConfig.screenHeight = Math.max(realsize.x, realsize.y);
            // The game name is cleared under the AppConfig class lock, the same lock quiryAapp
            // holds while it reads the game package.
            synchronized (AppConfig.class) {
                AppConfig.curGamePkgName = "";
                AppConfig.curGameName = "";
            }
            AppConfig.screenOrientation = 0;
            this.keyboardManager.clearKeys();
            this.macroManager.dismiss();
            this.keyboardManager.exitEditMode();
            this.cfgManager.hide();
            this.sightManager.hideStatusIcon();
            this.defineManager.dismiss();
            this.testViewManager.hide();
            this.guideManager.removeOverlay();
            this.floatViewPanel.dismiss();
            this.floatViewPanel.postHideRectView();
            Logger.d("FloatService", "onConfigurationChanged: 此时竖屏, VariableData.AIProcessRunning = " + AppConfig.aiRunning);
            // The status bar is hidden only when the AI was running, because only then was it
            // shown.
            if (AppConfig.aiRunning) {
                this.uiHandler.sendEmptyMessage(55);
            }
            this.floatMenuManager.hideMenuOnMain(true);
        }
    }

    /**
     * The order matters. The service registers with the application and wakes one thread waiting
     * on its monitor. It goes foreground, builds the pool, then the managers, then the socket
     * client that feeds internalHandler. The receiver registers after the managers it uses exist,
     * and saved settings load last.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d("FloatService", "onCreate");
        synchronized (GeekGamer.instance) {
            geekGamer = (GeekGamer) getApplicationContext();
            geekGamer.setFloatViewService(this);
            geekGamer.notify();
        }
        this.startForegroundNotice(this.getString(R.string.Foreground_service_waring));
        // Static, so a second onCreate replaces the pool that static senders use.
        executorService = Executors.newFixedThreadPool(6);
        aiEventListener = new GestureListener();
        initManagers();
        if (Build.VERSION.SDK_INT > 22) {
            // Below API 23 the socket client is never created, and sendMinitouchCmd then drops
            // every command.
            aiSocketClient = AiHandler.getInstance(internalHandler);
            if (null != aiSocketClient) {
                Logger.d("FloatService", "onCreate: to set AISocketClient application context.");
                aiSocketClient.setContext(geekGamer);
                aiSocketClient.setListener(aiEventListener);
            }
        }

        this.eventSender = new ConfigSyncHelper(geekGamer);
        this.registerActionReceiver();
        this.loadAIGunAdjustCfg();
        this.aigunCfgInit();
        this.initTessData();
        AppConfig.aiSightsVibration = prefs.getBoolean("AiSightsVibration", true);
        AppConfig.screenFlipMode = prefs.getBoolean("ScreenFlipMode", false);
        AppConfig.straightClickEnabled = prefs.getBoolean("straightClickEnabled", true);
        AppConfig.aiClickRange = prefs.getInt("AIClickRange", 30);
        AppConfig.aiSightsEnable = prefs.getBoolean("AiSightsEnable", true);
        AppConfig.aiPeijianEnable = prefs.getBoolean("AiPeijianEnable", true);
        AppConfig.weaponScale = prefs.getFloat("WeaponScale", 0.0F);
        AppConfig.peijianScale = prefs.getFloat("PeijianScale", 0.0F);
        AppConfig.quickSightScale = prefs.getFloat("QuickSightScale", 0.0F);
        AppConfig.hideFloatView = prefs.getBoolean("hideFloatViewTag", false);
        AppConfig.recommendEnabled = prefs.getBoolean("recommendEnableTag", false);
        AppConfig.aiQuickSightEnable = prefs.getBoolean("AiQuickSightEnable", false);
        AppConfig.probeSightEnabled = prefs.getBoolean("AiProbeSightEnable", false);
        AppConfig.projectionSizeEnabled = prefs.getBoolean("ProjectionSizeEnableTag", false);
        if (AppConfig.projectionSizeEnabled) {
            // The stored value has the form "W-H", for example the default "1080-1920" gives width
            // 1080 and height 1920. A value without "-" or with non-numeric parts throws during
            // onCreate.
            String sizeStr = prefs.getString("ProjectionSizeTag", "1080-1920");
            String[] sizeArr = sizeStr.split("-");
            AppConfig.projectionWidth = Integer.parseInt(sizeArr[0]);
            AppConfig.projectionHeight = Integer.parseInt(sizeArr[1]);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.d("FloatService", "onDestroy.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("FloatService", "onStartCommand.");
        // Returns the platform default from Service, which is START_STICKY on current API levels.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void propertyEdit(KeyConfig KBT) {
        // The keyboard is hidden before the property editor opens, so the two overlays do not
        // overlap.
        this.keyboardManager.hideKeyboard();
        this.macroManager.showForKey(KBT);
    }

    /**
     * Returns true when the current game is not in the added list, after showing a tip, and false
     * otherwise. The running-app query is started first, and the list is read under the AppConfig
     * class lock.
     */
    @Override
    public boolean quiryAapp() {
        this.eventSender.queryRunningApp(0);
        synchronized (AppConfig.class) {
            if (!AppConfig.addedGames.contains(AppConfig.curGamePkgName)) {
                FloatToast.makeTextRes(this, R.string.please_add_game, Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        return false;
    }

    /**
     * Turns gesture codes "1" to "11" from the AI process into changes of curGesture, kaijing and
     * probeState. The key fields are final and set from literals, so Java treats them as constants
     * that may be used as case labels.
     */
    class GestureListener implements MinitouchListener {
        private final String key1 = "1";
        private final String key2 = "2";
        private final String key3 = "3";
        private final String key4 = "4";
        private final String key5 = "5";
        private final String key6 = "6";
        private final String key7 = "7";
        private final String key8 = "8";
        private final String key9 = "9";
        private final String key10 = "10";
        private final String key11 = "11";

        @Override
        public void onGestureClick(String text) {
            Logger.d("FloatService", "onclickGesture: clickType-> " + text);
            synchronized (JavaParserBLEData.class) {
                if (AppConfig.KEY.equals("")) {
                    return;
                }
                if ((System.currentTimeMillis() - AppConfig.lastSightClickTime) < 90) {
                    return;
                }
                AppConfig.lastSightClickTime = System.currentTimeMillis();
                switch (text) {
                    // Codes "1" and "2" switch their gesture on, or back to 0 when it is already
                    // active.
                    case key1:
                        if (AppConfig.curGesture != 1) {
                            AppConfig.curGesture = 1;
                        } else {
                            AppConfig.curGesture = 0;
                        }
                        break;
                    case key2:
                        if (AppConfig.curGesture != 2) {
                            AppConfig.curGesture = 2;
                        } else {
                            AppConfig.curGesture = 0;
                        }
                        break;
                    case key3:
                        AppConfig.kaijing = !AppConfig.kaijing;
                        break;
                    // Code "4" first leaves kaijing when standing with kaijing on. Otherwise it
                    // only returns the gesture to 0.
                    case key4:
                        if (AppConfig.curGesture == 0 && AppConfig.kaijing) {
                            AppConfig.kaijing = false;
                        } else {
                            AppConfig.curGesture = 0;
                        }
                        break;
                    // probeState 0 means no probe, 1 follows code "10" and 2 follows code "11".
                    // Trace: kaijing false and state 0, "10" gives state 1 with kaijing true; "10"
                    // again gives state 0 with kaijing false; "11" from state 1 instead moves to
                    // state 2 and stays in kaijing.
                    case key10:
                    case key11:
                        if (AppConfig.kaijing) {
                            if (AppConfig.probeState == 0) {
                                AppConfig.probeState = text.equals(key10) ? 1 : 2;
                            } else if (AppConfig.probeState == 1) {
                                if (text.equals(key10)) {
                                    AppConfig.probeState = 0;
                                    AppConfig.kaijing = false;
                                } else {
                                    AppConfig.probeState = 2;
                                }
                            } else if (AppConfig.probeState == 2) {
                                if (text.equals(key11)) {
                                    AppConfig.probeState = 0;
                                    AppConfig.kaijing = false;
                                } else {
                                    AppConfig.probeState = 1;
                                }
                            }
                        } else {
                            if (AppConfig.probeState == 0) {
                                AppConfig.probeState = text.equals(key10) ? 1 : 2;
                                AppConfig.kaijing = true;
                            } else if (AppConfig.probeState == 1) {
                                if (text.equals(key10)) {
                                    AppConfig.probeState = 0;
                                } else {
                                    AppConfig.probeState = 2;
                                    AppConfig.kaijing = true;
                                }
                            } else if (AppConfig.probeState == 2) {
                                if (text.equals(key11)) {
                                    AppConfig.probeState = 0;
                                } else {
                                    AppConfig.probeState = 1;
                                    AppConfig.kaijing = true;
                                }
                            }
                        }
                        break;
                    // Code "5" changes nothing, but it still counts against the 90 ms window and
                    // triggers the recompute below.
                    case key5:
                        break;
                    case key6:
                    case key7:
                        // Codes "6" and "7" ask code 100 to step the sight down, and "8" and "9"
                        // ask it to restore the identified one. Both are ignored when the switch
                        // is visible, no weapon is known or kaijing is false, and that return also
                        // skips the recompute.
                        if (floatViewPanel.isSightSwitchShown() || TextUtils.isEmpty(AppConfig.KEY) || !AppConfig.kaijing) {
                            Logger.d("FloatService", "onclickGesture: AI_EVENT_SLIDING quit !!!");
                            return;
                        }
                        Message msgSight = internalHandler.obtainMessage(100);
                        msgSight.arg1 = 0;
                        internalHandler.sendMessage(msgSight);
                        break;
                    case key8:
                    case key9:
                        if (floatViewPanel.isSightSwitchShown() || TextUtils.isEmpty(AppConfig.KEY) || !AppConfig.kaijing) {
                            Logger.d("FloatService", "onclickGesture: AI_EVENT_SLIDING quit !!!");
                            return;
                        }
                        Message msgSightBack = internalHandler.obtainMessage(100);
                        msgSightBack.arg1 = 1;
                        internalHandler.sendMessage(msgSightBack);
                        break;
                    default:
                        Logger.d("FloatService", "default: " + text);
                        return;
                }

                // Every handled code ends here. The intensity is recomputed from the new state,
                // pushed to the panel, and the full status refresh is queued, which also sends the
                // value to supported devices.
                AppConfig.lastPressGunRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, (AppConfig.kaijing ? getCurSightType() : 0), getCurAiWeaponAdRange(),
                        floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
                floatViewPanel.refreshAiWeaponRange(AppConfig.lastPressGunRange);
                uiHandler.sendEmptyMessage(49);
            }
        }
    }

    /**
     * Receives both AI process states and events (1, 2, 4, 5, 6, 7) and the service's own codes
     * (40, 88 and 90 to 100). It runs on the looper of the AiCallback base class. The weapon and
     * gesture events it dispatches run on pool threads.
     */
    @SuppressLint("HandlerLeak")
    private class AIEventHandler extends AiCallback {
        private final Gson gson = new Gson();
        /**
         * weaponChanged is set again by each weapon event and tells the rest of handleWeaponEvent
         * whether KEY was replaced. noIdentifyCount counts consecutive empty recognitions while a
         * weapon is held.
         */
        private boolean weaponChanged = false;
        private int noIdentifyCount = 0;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 5:
                    Logger.d("FloatService", "AI Handler, AIRunning.");
                    // A model name of one character or less is treated as unknown, and the AI is
                    // stopped instead of started.
                    if (AppConfig.modelName.length() <= 1) {
                        stopAI();
                    } else {
                        AppConfig.KEY = "";
                        AppConfig.curGesture = -1;
                        AppConfig.aiRunning = true;
                        floatMenuManager.showRunningState();
                        floatViewPanel.refreshSettingsText();
                        // Starting the AI always turns press-gun on. The status bar toggle is
                        // queued for 500 ms, and the sight switch also for device type 0 on
                        // supported models.
                        if (!AppConfig.openPressGun) {
                            AppConfig.openPressGun = true;
                        }
                        uiHandler.sendEmptyMessageDelayed(54, 500);
                        if (BaseTools.isAIGunSupportedModel(AppConfig.modelName) && AppConfig.deviceType == 0) {
                            uiHandler.sendEmptyMessageDelayed(58, 500);
                        }
                        floatViewPanel.initView();
                        floatViewPanel.showAfterDelay(0L);
                        floatMenuManager.showRunningState();
                        keyboardManager.hideKeyboard();
                        String posturePosition = prefs.getStringOrEmpty("AIGunPosturePosition");
                        Logger.d("FloatService", "AIGunPosturePosition: " + posturePosition);
                        // A saved posture position is replayed through code 88 after 50 ms.
                        // Without one, non-zero device types open the recognition rectangle page
                        // so a position can be set.
                        if (!posturePosition.equals("")) {
                            Message msgPos = internalHandler.obtainMessage(88);
                            msgPos.obj = posturePosition;
                            internalHandler.sendMessageDelayed(msgPos, 50);
                        } else {
                            if (AppConfig.deviceType != 0 && !floatViewPanel.isRectEnabled()) {
                                floatViewPanel.showAiIdentifyRectPage(0L);
                            }
                        }
                        // The first broadcast after starting carries range 0 and kaijing false,
                        // since no weapon is known yet.
                        sendAIGunValue(geekGamer, AppConfig.aiRunning, 0, false);
                    }
                    break;
                case 2:
                    Logger.d("FloatService", "AI Handler, AI_Process_NoRunning.");
                    if (null != floatMenuManager) {
                        floatMenuManager.showIdleGunState();
                    }
                    BaseTools.sendAIProcessStatus(getApplicationContext(), 0);
                    floatViewPanel.dismiss();
                    AppConfig.KEY = "";
                    AppConfig.curGesture = -1;
                    AppConfig.aiRunning = false;
                    AppConfig.aiProcessConnected = false;
                    // A lost AI process resets the weapon state and starts wireless debugging port
                    // discovery, so a later reconnect can use the new port.
                    checkWirelessAdbPort();
                    break;
                case 1: {
                    Logger.d("FloatService", "AI Handler, AI_IsConnected.");
                    BaseTools.sendAIProcessStatus(getApplicationContext(), 1);
                    AppConfig.aiProcessConnected = true;
                    // Debug builds turn remote logging on at every connect through code 91.
                    if (TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.debug")) {
                        Message msgLog = internalHandler.obtainMessage(91);
                        msgLog.arg1 = 1;
                        internalHandler.sendMessage(msgLog);
                    }
                    // When a game is open, the AI side gets the rotation, the screen size as
                    // "short_long", an input flag (1 only for device types 1 and 3 at rotation 1
                    // or 3) and, over USB, an init command. This runs on a new thread, and each
                    // send is queued on the pool.
                    if (null != floatMenuManager && floatMenuManager.getGameOpen()) {
                        new Thread() {
                            public void run() {
                                Logger.d("FloatService", "Wisega_IsConnected ...... run ...");
                                String cmd = "minitouch-" + "r " + AppConfig.rotation + "\n";
                                sendMinitouchCmd(cmd);
                                String s = Math.min(AppConfig.screenWidth, AppConfig.screenHeight) + "_"
                                        + Math.max(AppConfig.screenWidth, AppConfig.screenHeight);
                                sendMinitouchCmd("minitouch-s " + s + "\n");
                                if (AppConfig.deviceType == (byte) 1 || AppConfig.deviceType == (byte) 3) {
                                    if (AppConfig.rotation == 1 || AppConfig.rotation == 3) {
                                        sendMinitouchCmd("minitouch-i 1\n");
                                    } else {
                                        sendMinitouchCmd("minitouch-i 0\n");
                                    }
                                } else {
                                    sendMinitouchCmd("minitouch-i 0\n");
                                }
                                if (AppConfig.usbConnected) {
                                    sendMinitouchCmd("minitouch-" + CommandCodec.minitouchInit);
                                }
                            }
                        }.start();
                    }
                    if (adbStatusCallback != null) {
                        adbStatusCallback.active_successed();
                    }
                }
                break;
                case 4: {
                    Logger.d("FloatService", "AI Handler, Activing.");
                    if (adbStatusCallback != null) {
                        adbStatusCallback.activing();
                    }
                }
                break;
                case 6: {
                    Logger.d("FloatService", "AI Handler, AIStop.");
                    floatViewPanel.hideAiGunStatusBar();
                    sendAIGunValue(geekGamer, false, 0, false);
                }
                break;
                // msg.obj holds JSON with an "event" number and an "eventObj". Weapon and gesture
                // events go to the pool, and the others run here. A JSON error at any step is
                // printed and the event is dropped.
                case 7:
                    String jsonStr = (String) msg.obj;
                    try {
                        JSONObject resultObj = new JSONObject(jsonStr);
                        int event = resultObj.getInt("event");
                        final JSONObject obj = resultObj.getJSONObject("eventObj");
                        switch (event) {
                            case 1:
                                executorService.execute(() -> handleWeaponEvent(obj));
                                break;
                            case 2:
                                executorService.execute(() -> handleGestureEvent(obj));
                                break;
                            case 3:
                                String postureStr = "g " + obj.toString();
                                sendShadowCmd(postureStr);
                                break;
                            // "result" carries a nested JSON string. When sight recognition is on,
                            // its "sights" field must look like "a-b". Type 1 or 2 picks the
                            // recognizer and engine for each gun, and any other type records -1. A
                            // value without exactly two parts breaks out before the completion
                            // command is sent.
                            case 4:
                                String accessStr = obj.getString("result");
                                JSONObject accessObj = new JSONObject(accessStr);
                                Logger.d("FloatService", "Accessores-> " + accessStr);
                                if (AppConfig.aiPeijianEnable) {
                                    aiRangeCalculator.parsePeijian(accessStr);
                                }
                                if (AppConfig.aiSightsVibration && (AppConfig.deviceType != (byte) 0)
                                        && (AppConfig.aiSightsEnable || AppConfig.aiPeijianEnable)) {
                                    Logger.d("FloatService", "Now to shake.");
                                    BaseTools.vibrate2(FloatViewManagerService.this);
                                }
                                if (AppConfig.aiSightsEnable) {
                                    String sights = accessObj.getString("sights");
                                    String[] sightSplitArr = sights.split("-");
                                    if (sightSplitArr.length != 2) {
                                        Logger.d("FloatService", "textTypeArr length not 2 !!!");
                                        break;
                                    }
                                    Logger.d("FloatService", "Now to parse sights text type. textTypeArr[0] = " + sightSplitArr[0] +
                                            ", textTypeArr[1] = " + sightSplitArr[1]);
                                    AppConfig.sight0TextType = Integer.parseInt(sightSplitArr[0]);
                                    AppConfig.sight1TextType = Integer.parseInt(sightSplitArr[1]);
                                    Logger.d("FloatService", "Not to identify sights. mSight0TextType = " + AppConfig.sight0TextType + ", mSight1TextType = " + AppConfig.sight1TextType);
                                    if (AppConfig.sight0TextType == 1) {
                                        AppConfig.identifiedSights[0] = BaseTools.recognizeSights0(tessApi0);
                                    } else if (AppConfig.sight0TextType == 2) {
                                        AppConfig.identifiedSights[0] = BaseTools.recognizeSights2(tessApi1);
                                    } else {
                                        AppConfig.identifiedSights[0] = -1;
                                    }
                                    if (AppConfig.sight1TextType == 1) {
                                        AppConfig.identifiedSights[1] = BaseTools.recognizeSights1(tessApi0);
                                    } else if (AppConfig.sight1TextType == 2) {
                                        AppConfig.identifiedSights[1] = BaseTools.recognizeSights3(tessApi1);
                                    } else {
                                        AppConfig.identifiedSights[1] = -1;
                                    }
                                    Logger.d("FloatService", "Sights identify result: weapon0-> " + AppConfig.identifiedSights[0] + ", weapon1-> " + AppConfig.identifiedSights[1]);
                                    uiHandler.sendEmptyMessage(49);
                                } else {
                                    Logger.d("FloatService", "Identify sights is closed.");
                                }
                                String completeStr = "accessories-identify-complete";
                                sendMinitouchCmd(completeStr);
                                break;
                            // The result must be a JSON array with at least two objects that have
                            // x, y, width and height. A shorter array throws and is caught below.
                            case 5:
                                String sightPosition = obj.getString("result");
                                Logger.d("FloatService", "AI Sights position event-> " + sightPosition);
                                final JSONArray positionArr = new JSONArray(sightPosition);
                                final JSONObject sight0PositionObj = positionArr.getJSONObject(0);
                                floatViewPanel.setSight1Rect(sight0PositionObj.getInt("x"), sight0PositionObj.getInt("y"),
                                        sight0PositionObj.getInt("width"), sight0PositionObj.getInt("height"));
                                final JSONObject sight1PositionObj = positionArr.getJSONObject(1);
                                floatViewPanel.setSight2Rect(sight1PositionObj.getInt("x"), sight1PositionObj.getInt("y"),
                                        sight1PositionObj.getInt("width"), sight1PositionObj.getInt("height"));
                                break;
                            // The result is a comma list whose third field is the scale, for
                            // example "a,b,1.25" stores 1.25. Release builds show a localized grip
                            // name when the text contains a known code and an empty name
                            // otherwise, and debug builds show the raw text.
                            case 6:
                                String resultStr = obj.getString("result");
                                Logger.d("FloatService", "peijianScale-> " + resultStr);

                                String[] resultSplitArr = resultStr.split(",");
                                AppConfig.peijianScale = Float.parseFloat(resultSplitArr[2]);
                                prefs.putFloat("PeijianScale", (float) AppConfig.peijianScale);
                                if (!TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.debug")) {
                                    String peijianName = "";
                                    if (resultStr.contains("zjqwb")) {
                                        peijianName = getString(R.string.grip_zjqwb);
                                    } else if (resultStr.contains("czwb")) {
                                        peijianName = getString(R.string.grip_czwb);
                                    } else if (resultStr.contains("qxwb")) {
                                        peijianName = getString(R.string.grip_qxwb);
                                    } else if (resultStr.contains("bjswb")) {
                                        peijianName = getString(R.string.grip_bjswb);
                                    } else if (resultStr.contains("mzwb")) {
                                        peijianName = getString(R.string.grip_mzwb);
                                    }

                                    floatViewPanel.postAiResult(peijianName);
                                } else {
                                    floatViewPanel.postAiResult(resultStr);
                                }
                                break;
                            // Same comma layout as event 6. Release builds show only the first
                            // field as the result.
                            case 7:
                                String resultStr1 = obj.getString("result");
                                Logger.d("FloatService", "weaponScale-> " + resultStr1);

                                String[] resultSplitArr1 = resultStr1.split(",");
                                AppConfig.weaponScale = Float.parseFloat(resultSplitArr1[2]);
                                prefs.putFloat("WeaponScale", (float) AppConfig.weaponScale);
                                if (!TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.debug")) {
                                    floatViewPanel.postAiResult(resultSplitArr1[0]);
                                } else {
                                    floatViewPanel.postAiResult(resultStr1);
                                }
                                break;
                            case 8:
                                String resultStr2 = obj.getString("result");
                                Logger.d("FloatService", "weaponScale-> " + resultStr2);

                                String[] resultSplitArr2 = resultStr2.split(",");
                                AppConfig.quickSightScale = Float.parseFloat(resultSplitArr2[2]);
                                prefs.putFloat("QuickSightScale", (float) AppConfig.quickSightScale);
                                if (!TextUtils.equals(getPackageName(), "com.pelriren.geekgamer.debug")) {
                                    floatViewPanel.postAiResult(resultSplitArr2[0]);
                                } else {
                                    floatViewPanel.postAiResult(resultStr2);
                                }
                                break;
                            case 9:
                                String resultStr3 = obj.getString("result");
                                handleQuickSightCmd(resultStr3);
                                break;
                            default:
                                break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 97:
                    uiHandler.sendEmptyMessage(49);
                    break;
                // msg.obj must be a Boolean. true shows the switch only when the menu is visible,
                // the identified sight is 6 or 8, kaijing is true and the panel is not stretched
                // out, and labels it with the user's sight. Every other combination, and false,
                // hides it.
                case 92:
                    Logger.d("FloatService", "AIGUN_SIGHT_ADJUST_BTN_REFRESH. " + floatMenuManager.isMenuShown());
                    if ((boolean) msg.obj) {
                        if (floatMenuManager.isMenuShown()) {
                            int curSights = BaseTools.getCurrentSightValue();
                            Logger.d("FloatService", "AIGUN_SIGHT_ADJUST_BTN_REFRESH.  curSights-> " + curSights + ", isKaijing-> " + AppConfig.kaijing);
                            if (curSights == 6 || curSights == 8) {
                                if (AppConfig.kaijing) {
                                    if (!floatViewPanel.isStretchedOut()) {
                                        floatViewPanel.showSightSwitch();
                                        int apiTypet = aiRangeCalculator.getAdSights(AppConfig.KEY, curSights);
                                        floatViewPanel.setMessageText(apiTypet + "");
                                    }
                                } else {
                                    Logger.d("FloatService", "AIGUN_SIGHT_ADJUST_BTN_REFRESH.  2222");
                                    if (floatViewPanel.isSightSwitchShown()) {
                                        Logger.d("FloatService", "AIGUN_SIGHT_ADJUST_BTN_REFRESH.  3333");
                                        floatViewPanel.hideSightSwitch();
                                    }
                                }
                            } else {
                                Logger.d("FloatService", "AIGUN_SIGHT_ADJUST_BTN_REFRESH.  2222");
                                if (floatViewPanel.isSightSwitchShown()) {
                                    Logger.d("FloatService", "AIGUN_SIGHT_ADJUST_BTN_REFRESH.  3333");
                                    floatViewPanel.hideSightSwitch();
                                }
                            }
                        } else {
                            floatViewPanel.hideSightSwitch();
                        }
                    } else {
                        floatViewPanel.hideSightSwitch();
                    }
                    break;
                case 91:
                    sendMinitouchCmd("zikway-log:" + msg.arg1);
                    break;
                case 99:
                    floatViewPanel.refreshWeaponAccessoryText();
                    break;
                // Code 93 resets the identified sights before the bag recompute, and code 94
                // recomputes without the reset.
                case 93:
                    BaseTools.resetSightValues();
                    onAIBagEvent();
                    break;
                case 94:
                    onAIBagEvent();
                    break;
                case 100:
                    switchSightType(msg.arg1);
                    break;
                case 90:
                    sendMinitouchCmd("zikway-test:type," + msg.arg1);
                    break;
                case 88:
                    String positionStr = (String) msg.obj;
                    if (TextUtils.isEmpty(positionStr)) {
                        positionStr = prefs.getStringOrEmpty("AIGunPosturePosition");
                    }
                    Logger.d("FloatService", "AI Gun rect: " + positionStr);
                    if (!TextUtils.isEmpty(positionStr) && AppConfig.aiRunning) {
                        String type_area = BaseTools.buildWeaponScaleJson(positionStr, AppConfig.screenHeight);
                        Logger.d("FloatService", "AIRectStr-> " + type_area);
                        sendMinitouchCmd("AIIdentifyRect-" + type_area);
                        String aiAreaStr = BaseTools.buildMiniTouchGesture(positionStr, prefs.getString("aiTouchAreaTag", null));
                        Logger.d("FloatService", "gestureCmd-> " + aiAreaStr);
                        sendShadowCmd(aiAreaStr);
                    }
                    break;
                case 40:
                    Toast.makeText(geekGamer, R.string.external_cache_dir_not_exist, Toast.LENGTH_LONG).show();
                    break;
                // The seek bar sends an absolute range, and the difference becomes the pending
                // adjustment. For example, progress 110 with a last range of 100 gives 10. After
                // the save, code 95 recomputes from the stored table.
                case 96:
                    int seskAdProDone = msg.arg1;
                    Logger.d("FloatService", "AI_SEEKBAR_ADJUST_DONE: seskBar.progress = " + seskAdProDone + ", curBaseRange = " + AppConfig.lastPressGunRange);
                    aiAdjustRange = seskAdProDone - AppConfig.lastPressGunRange;
                    saveAIWeaponAdRange();
                    internalHandler.sendEmptyMessage(95);
                    break;
                // Takes the intensity as computed, even when negative, and refreshes the panel and
                // status bar.
                case 95:
                    int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, (AppConfig.kaijing ? getCurSightType() : 0), getCurAiWeaponAdRange(),
                            floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
                    AppConfig.lastPressGunRange = tmpRange;
                    floatViewPanel.refreshAiWeaponRange(tmpRange);
                    uiHandler.sendEmptyMessage(49);
                    break;
                default:
                    break;
            }
        }

        /**
         * Runs on a pool thread under the JavaParserBLEData lock. While a weapon is held, an empty
         * recognition is ignored until the third in a row. For example, with weapon M, empty
         * results 1 and 2 keep M and the third clears KEY. A weapon change also ends kaijing when
         * it comes 700 to 1000 ms after a sight click.
         */
        private void handleWeaponEvent(JSONObject obj) {
            synchronized (JavaParserBLEData.class) {
                final RecognitionEventBean recognitionEventBean = gson.fromJson(obj.toString(), RecognitionEventBean.class);
                AppConfig.curGunIndex = recognitionEventBean.gun_index;
                if (AiConfig.noBulletName.equals(recognitionEventBean.gun_name)) {
                    recognitionEventBean.gun_name = getString(R.string.aigun_gun_no_bullet);
                }
                /*
                保护机制-3次无效重复
                */
                if (AppConfig.KEY != null && !"".equals(AppConfig.KEY)) {
                    if ("".equals(recognitionEventBean.gun_name)) {
                        Logger.d("FloatService", "No identify gun event comes. mGunNoIdentifyEventCount = " + noIdentifyCount);
                        noIdentifyCount++;
                        if (noIdentifyCount < 3) {
                            return;
                        }
                    } else {
                        noIdentifyCount = 0;
                    }
                }
                weaponChanged = false;
                if (!TextUtils.equals(AppConfig.KEY, recognitionEventBean.gun_name)) {
                    if (AppConfig.kaijing && (System.currentTimeMillis() - AppConfig.lastSightClickTime) > 700 && (System.currentTimeMillis() - AppConfig.lastSightClickTime) < 1000) {
                        AppConfig.kaijing = false;
                    }
                    weaponChanged = true;
                    Logger.d("FloatService", "Weapon event, weapon changed curWeapon-> " + AppConfig.KEY + ", newWeapon-> " + recognitionEventBean.gun_name);
                    // KEY takes the new name inside the test. An empty name also resets the aim
                    // state, and every change resets the weapon state and posts the display name.
                    if (TextUtils.isEmpty(AppConfig.KEY = recognitionEventBean.gun_name)) {
                        floatViewPanel.resetAimState();
                    }
                    floatViewPanel.resetWeaponState();
                    String nameStr = aiRangeCalculator.getWeaponShowName(AppConfig.KEY);
                    floatViewPanel.postWeaponName(nameStr);
                }

                // A new weapon gets a fresh intensity, sent only when non-negative. Dropping to no
                // weapon forces the range to 0 and sends that.
                if (!(AppConfig.KEY.equals("")) && weaponChanged) {
                    Logger.d("FloatService", "Weapon event, now to get intensity.");
                    int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, (AppConfig.kaijing ? getCurSightType() : 0), getCurAiWeaponAdRange(),
                            floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
                    if (tmpRange >= 0) {
                        AppConfig.lastPressGunRange = tmpRange;
                        floatViewPanel.refreshAiWeaponRange(tmpRange);
                        Logger.d("FloatService", "AI Gun Event, Range is " + AppConfig.lastPressGunRange + ", OpenPressGun = " + AppConfig.openPressGun);
                        sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
                    }
                } else if ((AppConfig.KEY.equals("")) && weaponChanged) {
                    Logger.d("FloatService", "Weapon event, No weapon picked, may need to set 0 range.  lastPressGunRange = " + AppConfig.lastPressGunRange);
                    AppConfig.lastPressGunRange = 0;
                    sendAIGunValue(geekGamer, AppConfig.aiRunning, AppConfig.lastPressGunRange, AppConfig.kaijing);
                }
                if (weaponChanged) {
                    Logger.d("FloatService", "Weapon event, Weapon changed, now to refresh status bar");
                    uiHandler.sendEmptyMessage(49);
                }
            }
        }

        /**
         * Runs on a pool thread under the same lock. Events within 900 ms of a sight click are
         * ignored, so a manual toggle wins over recognition for that time. Otherwise probe,
         * gesture and kaijing are copied from the event, entering kaijing asks for the sight
         * switch, and leaving it hides a visible one.
         */
        private void handleGestureEvent(JSONObject obj) {
            int gestureType, kaiJingType;
            synchronized (JavaParserBLEData.class) {
                final RecognitionEventBean recognitionEventBean = gson.fromJson(obj.toString(), RecognitionEventBean.class);
                gestureType = recognitionEventBean.gesture;
                kaiJingType = recognitionEventBean.iskaijing;
                int tmpProbe = recognitionEventBean.probe;
                if ((!AppConfig.KEY.equals(""))) {
                    if ((System.currentTimeMillis() - AppConfig.lastSightClickTime) > 900) {
                        AppConfig.probeState = tmpProbe;
                        boolean needRefresh = false;
                        if (AppConfig.curGesture != gestureType) {
                            needRefresh = true;
                        }
                        AppConfig.curGesture = gestureType;
                        boolean kaijing = (kaiJingType == 1);
                        if (AppConfig.kaijing != kaijing) {
                            needRefresh = true;
                        }
                        if (!AppConfig.kaijing && kaijing) {
                            AppConfig.kaijing = kaijing;
                            Message msgPos = internalHandler.obtainMessage(92);
                            msgPos.obj = true;
                            internalHandler.sendMessage(msgPos);
                        } else {
                            AppConfig.kaijing = kaijing;
                            if (!AppConfig.kaijing) {
                                if (floatViewPanel.isSightSwitchShown()) {
                                    Message msgPos = internalHandler.obtainMessage(92);
                                    msgPos.obj = false;
                                    internalHandler.sendMessage(msgPos);
                                }
                            }
                        }
                        // The recompute runs only when the gesture or kaijing changed. The device
                        // is not told here; the queued message 49 sends the value through
                        // refreshAIStatusBar.
                        if (needRefresh) {
                            int tmpRange = aiRangeCalculator.getIntensity(AppConfig.KEY, AppConfig.curGesture, (AppConfig.kaijing ? getCurSightType() : 0), getCurAiWeaponAdRange(),
                                    floatViewPanel.getGameSensitivity(), floatViewPanel.getDevType());
                            if (tmpRange != AppConfig.lastPressGunRange && tmpRange >= 0) {
                                AppConfig.lastPressGunRange = tmpRange;
                                floatViewPanel.refreshAiWeaponRange(tmpRange);
                                Logger.d("FloatService", "AI Gesture Event, Range is " + AppConfig.lastPressGunRange + ", OpenPressGun = " + AppConfig.openPressGun);
                                if (AppConfig.deviceType == 0) {
                                    floatViewPanel.refreshWeaponAccessoryText();
                                }
                            }
                            uiHandler.sendEmptyMessage(49);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returned by onBind. It adds nothing to Binder.
     */
    public class ServiceBinder extends Binder {
    }
}

/*
 * Runs a full-screen overlay for editing one KeyConfig: a column of title rows on one side and a
 * content area holding the KeyBtnPanel view for the selected row. The constructor inflates the
 * window once, builds every panel once, and wires cancel and confirm. Each show method sets
 * currentKey, fills itemNames, rebuilds the rows, attaches the window and then queues message 0
 * carrying the key's page index. The main-thread handler rebuilds the page-to-row maps from
 * AppConfig.mode and the key type and clicks the matching row, and selectItem binds that row's
 * panel to the key. Confirm saves, then follows the cancel path, which removes the window and
 * calls cancel on the bound panel.
 */
package app.overlay;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.fragment.DefineFragment;
import com.pelriren.geekgamer.fragment.FPSFragment;
import com.pelriren.geekgamer.fragment.HongdingyiFragment;
import com.pelriren.geekgamer.fragment.ImportMarcoFragment;
import com.pelriren.geekgamer.fragment.KeyboardMOBAFragment;
import com.pelriren.geekgamer.fragment.LeftRockerFragment;
import com.pelriren.geekgamer.fragment.MOBAFragment;
import com.pelriren.geekgamer.fragment.MouseWeightFragment;
import com.pelriren.geekgamer.fragment.NormalKeyFragment;
import com.pelriren.geekgamer.fragment.PerspectiveFragment;
import com.pelriren.geekgamer.fragment.PositionofcharactersFragment;
import com.pelriren.geekgamer.fragment.RightRockerFragment;
import com.pelriren.geekgamer.fragment.RollerFragment;
import com.pelriren.geekgamer.fragment.SlidingScreenFragment;
import com.pelriren.geekgamer.fragment.WASDFragment;
import com.pelriren.geekgamer.fragment.YaqiangFragment;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import java.util.HashMap;
import java.util.Objects;
import java.util.Vector;

import app.gun.BaseTools;

import q2.KeyBtnPanel;

import config.AppConfig;
import x2.KeyConfig;

/**
 * 按键属性编辑管理类
 */
public class KeyPropertyManager {
    private final WindowManager windowManager;
    private final Context context;
    private final Handler handler;
    /**
     * Main titles mapped to their panels; the entry for the third main title is replaced on each
     * showForKey call.
     */
    public HashMap<String,View> fragments;
    /**
     * Per-key-type panels, each keyed by its row title; selectItem merges all of these maps to
     * look up a panel.
     */
    private final HashMap<String,View> leftRockerViews,rightRockerViews,wasdViews,mouseViews,rollerViews,propertiesViews,importMacroViews;
    /**
     * itemNames holds the titles of the rows currently shown; the other vectors are fixed title
     * sets that initFragments fills once.
     */
    private final Vector<String> itemNames, mainTitles, rockerTitles,rightRockerTitles,
            rollerTitles, wasdTitles, mouseTitles, propertiesTitles,importMacroTitles;
    private final int initialIndex;
    private View rootView;
    private WindowManager.LayoutParams layoutParams;
    private KeyBtnPanel propertyView;
    private TextView cancelButton, titleView, confirmButton;
    private LinearLayout itemList;
    private RelativeLayout contentLayout;
    private KeyConfig currentKey;
    /**
     * Index of the highlighted row, or -1 when none is highlighted; every show method resets it so
     * that the automatic click is never ignored as a repeat.
     */
    private int lastPosition;
    /**
     * Page index (as a string) mapped to row index (as a string); reversePositionMap holds the
     * same pairs the other way round, row to page.
     */
    private final HashMap<String,String> positionMap;
    private final HashMap<String,String> reversePositionMap;

    public KeyPropertyManager(Context context) {
        fragments = new HashMap<>();
        leftRockerViews = new HashMap<>();
        rightRockerViews = new HashMap<>();
        wasdViews = new HashMap<>();
        mouseViews = new HashMap<>();
        rollerViews = new HashMap<>();
        propertiesViews = new HashMap<>();
        importMacroViews = new HashMap<>();
        itemNames = new Vector<>();

        this.initialIndex = 0;
        this.lastPosition = -1;
        this.positionMap = new HashMap<>();
        this.reversePositionMap = new HashMap<>();
        this.context = context;
        mainTitles = new Vector<>();
        rockerTitles = new Vector<>();
        rightRockerTitles = new Vector<>();
        rollerTitles = new Vector<>();
        wasdTitles = new Vector<>();
        mouseTitles = new Vector<>();
        propertiesTitles = new Vector<>();
        importMacroTitles = new Vector<>();
        this.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Both maps are rebuilt on every message, because the mapping depends on the
                // current mode and on the key being edited.
                positionMap.clear();
                reversePositionMap.clear();
                // Mode 0 is tested first, so a rocker key in mode 0 also gets the six-entry
                // identity mapping.
                if (AppConfig.mode == 0) {
                    // 模式0：位置一一对应
                    positionMap.put("0", "0");
                    positionMap.put("1", "1");
                    positionMap.put("2", "2");
                    positionMap.put("3", "3");
                    positionMap.put("4", "4");
                    positionMap.put("5", "5");
                } else if (currentKey.M == ConfigJNIParser.MROCKER() || currentKey.M == ConfigJNIParser.MROCKERVISUAL()) {
                    // 摇杆按键
                    positionMap.put("0", "0");
                    // Reached only when mode is not 0 and the key's M matches one of the two
                    // rocker values; its two rows map straight to pages 0 and 1.
                    positionMap.put("1", "1");
                } else {
                    if (AppConfig.mode == 3) {
                        // 模式3：去掉位置1和2
                        positionMap.put("0", "0");
                        // Pages 1 and 2 get no row here, which matches showForKey dropping the
                        // second and third main titles in mode 3; for example page 4 lands on row
                        // 2.
                        positionMap.put("3", "1");
                        positionMap.put("4", "2");
                        positionMap.put("5", "3");
                    } else {
                        // 默认位置映射
                        positionMap.put("0", "0");
                        // Only page 1 is missing, which matches showForKey dropping the second
                        // main title in these modes; for example page 3 lands on row 2.
                        positionMap.put("2", "1");
                        positionMap.put("3", "2");
                        positionMap.put("4", "3");
                        positionMap.put("5", "4");
                    }
                }

                // 创建反向映射
                for (String key : positionMap.keySet()) {
                    // Within each branch every row value is distinct, so the reverse map never
                    // loses an entry.
                    reversePositionMap.put(positionMap.get(key), key);
                }

                // 如果是0号消息，自动选中对应项
                if (msg.what == 0) {
                    // A page with no row of its own in this list opens on the first row.
                    String row = positionMap.get(msg.arg1 + "");
                    // arg1 is the page index sent by the show methods.
                    int i = row == null ? 0 : Integer.parseInt(row);
                    // Row lists can be shorter than the mapping; for example a WASD key in mode 0
                    // with page 3 maps to row 3, but the list has one row, so row 0 is used.
                    if (i >= itemList.getChildCount()) {
                        i = 0;
                    }
                    // The click goes through onItemClicked into selectItem, which loads and binds
                    // the panel for that row.
                    itemList.getChildAt(i).performClick();
                }
            }
        };
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // 初始化视图和布局参数
        initViews(context);
        initFragments(context);
        bindClickListeners();
    }

    private void initFragments(Context context) {
        // Returns early if the titles are already filled, so repeated calls cannot duplicate
        // titles or build the panels again.
        if(this.mainTitles.size()>0){
            return;
        }
        // 按键编辑默认弹出界面
        String normal_key = context.getString(R.string.normalkey);
        // The order in which main titles are added fixes their row indices (0 normal through 5
        // macro); positionMap and the removals in showForKey both depend on this order.
        this.mainTitles.add(normal_key);
        // 第一人称射击
        String fps = context.getString(R.string.FPS);
        this.mainTitles.add(fps);
        // moba
        String moba = context.getString(R.string.moba);
        this.mainTitles.add(moba);
        // 滑动屏幕
        String sliding_screen = context.getString(R.string.slidingscreen);
        this.mainTitles.add(sliding_screen);
        // 压枪模式
        String yaqiangTitle = context.getString(R.string.yaqiangmodel);
        this.mainTitles.add(yaqiangTitle);
        // 宏定义
        String hongdingyiTitle = context.getString(R.string.hongdingyi);
        this.mainTitles.add(hongdingyiTitle);


        // WASD
        String wasdTitle = "WASD";
        this.wasdTitles.add(wasdTitle);

        // 鼠标设置
        String moousecoupleTitle = context.getString(R.string.shubiaoshijiao);
        // 人物位置
        String peopleCharactersTitle = context.getString(R.string.position_of_characters);
        this.mouseTitles.add(moousecoupleTitle);
        this.mouseTitles.add(peopleCharactersTitle);

        // 摇杆设置
        String leftRockerTitle = context.getString(R.string.left_rocker);
        // The same string is used as the second title of both rocker lists, so the left and right
        // perspective panels share one key.
        String mouseSpeedTitle = context.getString(R.string.Perspective_mode);
        this.rockerTitles.add(leftRockerTitle);
        this.rockerTitles.add(mouseSpeedTitle);

        String rightRockerTitle = context.getString(R.string.right_rocker);
        this.rightRockerTitles.add(rightRockerTitle);
        this.rightRockerTitles.add(mouseSpeedTitle);

        // 滚轮设置
        String rollerTitle = context.getString(R.string.rollerkey);
        this.rollerTitles.add(rollerTitle);

        // 可配置按键设置
        String propertiesTitle = context.getString(R.string.properties);
        this.propertiesTitles.add(propertiesTitle);

        // 导入宏
        String import_macro= context.getString(R.string.import_macro);
        this.importMacroTitles.add(import_macro);

        // Index 2 gets no panel here; showForKey stores a mode-dependent panel under that title
        // each time it shows an ordinary key.
        this.fragments.put(mainTitles.get(0), new NormalKeyFragment(context));
        this.fragments.put(mainTitles.get(1), new FPSFragment(context));
        this.fragments.put(mainTitles.get(3), new SlidingScreenFragment(context));
        this.fragments.put(mainTitles.get(4), new YaqiangFragment(context));
        this.fragments.put(mainTitles.get(5), new HongdingyiFragment(context));

        wasdViews.put("WASD", new WASDFragment(context));

        mouseViews.put(mouseTitles.get(0), new MouseWeightFragment(context));
        mouseViews.put(mouseTitles.get(1), new PositionofcharactersFragment(context));

        leftRockerViews.put(rockerTitles.get(0), new LeftRockerFragment(context));
        leftRockerViews.put(rockerTitles.get(1), new PerspectiveFragment(context));
        rightRockerViews.put(rightRockerTitles.get(0), new RightRockerFragment(context));
        // Because this title equals rockerTitles.get(1), selectItem's merge lets this instance
        // override the left-rocker one for both left and right rocker keys.
        rightRockerViews.put(rightRockerTitles.get(1), new PerspectiveFragment(context));

        rollerViews.put(rollerTitles.get(0), new RollerFragment(context));
        propertiesViews.put(propertiesTitles.get(0), new DefineFragment(context));
        importMacroViews.put(import_macro,new ImportMarcoFragment(context));
    }

    /**
     * 绑定View点击事件
     */
    private void bindClickListeners() {
        cancelButton.setOnClickListener((View v) -> onCancelClick(v));
        confirmButton.setOnClickListener((View v) -> onConfirmClick(v));
    }

    /**
     * 初始化视图组件
     */
    private void initViews(Context context) {
        // The root view and its parts are inflated once and reused for every show call.
        rootView = View.inflate(context, R.layout.floatview_properties, null);
        cancelButton = rootView.findViewById(R.id.tv_property_edit_cancel);
        titleView = rootView.findViewById(R.id.tv_property_edit_title);
        confirmButton = rootView.findViewById(R.id.tv_property_edit_confirm);
        itemList = rootView.findViewById(R.id.ll_property_item);
        contentLayout = rootView.findViewById(R.id.rl_property_content);

        // 配置布局参数
        layoutParams = new WindowManager.LayoutParams();
        int currentApiVersion = Build.VERSION.SDK_INT;
        GeekGamer.addNotchFlag(layoutParams);// 适配刘海屏全面屏适应

        if (currentApiVersion >= Build.VERSION_CODES.P) {
            WindowLayoutUtils.setCutoutMode(layoutParams, 1); // 全面屏适应
        }

        if (currentApiVersion >= Build.VERSION_CODES.O) {
            layoutParams.type = 2038;
        } else {
            layoutParams.type = 2010;
        }
        layoutParams.format = 1;


        layoutParams.flags = 8 | 32 | 256 | 65536 | 262144 | 16777216;


        // The editing window fills the whole screen.
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;

    }

    /**
     * 取消按钮点击处理
     */
    private void onCancelClick(View view) {
        // The window is removed first, then the panel last bound by selectItem is told to cancel.
        dismiss();
        propertyView.cancel();
    }

    /**
     * 确认按钮点击处理
     */
    private void onConfirmClick(View view) {
        // After saving, clicking cancel reuses the same close steps, so the panel's cancel also
        // runs after a save.
        propertyView.save();
        cancelButton.performClick();
    }

    /**
     * 列表项点击处理
     */
    private void onItemClicked(int position, View view) {
        selectItem(view, position);
    }

    /**
     * 选择列表项
     */
    private void selectItem(View itemView, int position) {
        // Clicking the row that is already selected does nothing.
        if (lastPosition == position) {
            return;
        }
        Logger.log("KeyPropertyManager", "onItemClick: mLastPosition = " + lastPosition + ", position = " + position);

        // 重置上一个选中项的样式
        if (lastPosition >= 0 && lastPosition < itemList.getChildCount()) {
            TextView lastTextView = itemList.getChildAt(lastPosition).findViewById(R.id.tv);
            lastTextView.setBackgroundColor(0);
            lastTextView.setTextColor(Color.parseColor("#999999"));
        }

        // lastPosition is updated before binding, so a row whose binding fails still counts as
        // selected, and clicking it again does nothing.
        lastPosition = position;
        confirmButton.setVisibility(View.VISIBLE);

        Context context = itemView.getContext();
        String itemKey = itemNames.get(position);
        contentLayout.removeAllViews();

        // 查找对应的Fragment
        HashMap<String,View> allViews = new HashMap<>();
        // Maps are merged in this order, so when two maps share a title, the later map's view
        // wins.
        allViews.putAll(fragments);
        allViews.putAll(leftRockerViews);
        allViews.putAll(rightRockerViews);
        allViews.putAll(mouseViews);
        allViews.putAll(wasdViews);
        allViews.putAll(rollerViews);
        allViews.putAll(propertiesViews);
        allViews.putAll(importMacroViews);

        View targetView = allViews.get(itemKey);
        propertyView = (KeyBtnPanel) targetView;

        try {
            // 初始化并设置属性
            propertyView.refresh();
            // Converts the row back into a page number; for example in mode 3 with an ordinary
            // key, row 2 gives page 4. A row with no page makes requireNonNull throw, and the
            // catch below leaves the content area empty.
            String reverseKey = reversePositionMap.get(position + "");
            Objects.requireNonNull(reverseKey);
            // The panel receives the key and the page number that the row stands for.
            propertyView.bindKey(currentKey, Integer.parseInt(reverseKey));
            allViews.clear();

            // 添加到内容区域
            contentLayout.addView(targetView);

            // 设置选中样式
            TextView currentTextView = itemView.findViewById(R.id.tv);
            currentTextView.setTextColor(Color.parseColor("#ffffff"));
            currentTextView.setBackgroundColor(context.getResources().getColor(R.color.light_black));

        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("KeyPropertyManager", "onItemClick: Exception, msg-> " + e.getMessage());
        }
    }

    /**
     * 刷新列表项
     */
    private void refreshItemList() {
        // Rows are rebuilt from itemNames, and each listener captures its own index for
        // selectItem.
        itemList.removeAllViews();
        for (int i = 0; i < itemNames.size(); i++) {
            String item = itemNames.get(i);
            View itemView = LayoutInflater.from(context).inflate(R.layout.listitem, null);
            TextView textView = itemView.findViewById(R.id.tv);
            textView.setText(item);
            itemList.addView(itemView);

            final int position = i;
            View.OnClickListener listener = (View view) -> onItemClicked(position, view);
            itemView.setOnClickListener(listener);
        }
    }

    /**
     * 隐藏属性编辑界面
     */
    public void dismiss() {
        try {
            // Only IllegalArgumentException is caught here, which covers removing a view that is
            // not attached.
            windowManager.removeView(rootView);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示导入的宏按键配置界面
     */
    public void showImportMacro(KeyConfig keyConfig) {
        this.titleView.setText(R.string.import_macro);
        this.lastPosition = -1;
        this.currentKey = keyConfig;
        contentLayout.removeAllViews();
        // The macro panel is shown right away; the queued click later clears the content and adds
        // the same panel through selectItem.
        contentLayout.addView(this.importMacroViews.get(this.importMacroTitles.get(0)));
        itemNames.clear();
        itemNames.addAll(this.importMacroTitles);
        refreshItemList();
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page index is fixed at 0 here, so the first row is always selected.
        Message message = handler.obtainMessage(0, 0, 0);
        message.sendToTarget();
    }


    /**
     * 显示可配置按键界面
     */
    public void showProperties(KeyConfig keyConfig) {
        // This method does not set the title, so the title text from the previous show remains.
        this.lastPosition = -1;
        this.currentKey = keyConfig;
        contentLayout.removeAllViews();
        contentLayout.addView(this.propertiesViews.get(this.propertiesTitles.get(0)));
        itemNames.clear();
        itemNames.addAll(this.propertiesTitles);
        refreshItemList();
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The message is queued on the main looper, so the handler runs only after this method
        // returns, once the rows and the window are in place.
        Message message = handler.obtainMessage(0, currentKey.pageIndex, 0);
        message.sendToTarget();
    }

    /**
     * 显示按键属性编辑界面
     */
    public void showForKey(KeyConfig keyConfig) {
        this.lastPosition = -1;
        this.currentKey = keyConfig;
        contentLayout.removeAllViews();
        itemNames.clear();
        // 检查按键类型
        boolean isRoller = TextUtils.equals(currentKey.keyNameIcon, "ic_roller");
        boolean isWASD = TextUtils.equals(currentKey.keyNameIcon, "ic_fangxiangjian");
        boolean isMouse = TextUtils.equals(currentKey.keyNameIcon, "ic_mouse");
        boolean isLeftRocker = TextUtils.equals(currentKey.keyNameIcon, "ic_rocker_l");
        boolean isRightRocker = TextUtils.equals(currentKey.keyNameIcon, "ic_rocker_r");

        // Roller, rocker, WASD and mouse keys skip the main titles and get only their own rows
        // below.
        if (isRoller || isLeftRocker || isRightRocker || isWASD || isMouse) {

        } else {
            // 根据模式添加通用Fragment
            if (AppConfig.mode == 0) {
                // Mode 0 stores a keyboard MOBA panel and other modes store a MOBA panel, each
                // time as a new instance under the same title.
                this.fragments.put(mainTitles.get(2), new KeyboardMOBAFragment(context));
            } else {
                this.fragments.put(mainTitles.get(2), new MOBAFragment(context));
            }

            String keyName = BaseTools.translateKeyName(context, currentKey.keyNameIcon);
            String title = titleView.getResources().getString(R.string.key_attr_edit_title);
            titleView.setText(keyName + " " + title);
            // The normal-key panel fills the content area until the queued click selects the row
            // for the key's page.
            View view = this.fragments.get(mainTitles.get(0));
            contentLayout.addView(view);
            itemNames.addAll(mainTitles);

            if (AppConfig.mode == 3) {
                // Removing index 2 before index 1 keeps index 1 pointing at the second title; the
                // result is normal, sliding, yaqiang, macro, matching the mode-3 mapping where
                // page 3 is row 1.
                itemNames.remove(2);
                itemNames.remove(1);
            } else if (AppConfig.mode != 0) {
                // Here only the second title is removed, leaving normal, moba, sliding, yaqiang,
                // macro, matching the default mapping where page 2 is row 1.
                itemNames.remove(1);
            }
        }

        if (isRoller) {
            titleView.setText(R.string.rollerpropertiessetting);
            View view = this.rollerViews.get(rollerTitles.get(0));
            contentLayout.addView(view);
            itemNames.addAll(rollerTitles);
        }

        if (isWASD) {
            titleView.setText(titleView.getResources().getString(R.string.wasd) + " "
                    + titleView.getResources().getString(R.string.key_attr_edit_title));
            View view = this.wasdViews.get(wasdTitles.get(0));
            contentLayout.addView(view);
            itemNames.addAll(this.wasdTitles);
        }

        if (isMouse) {
            titleView.setText(titleView.getResources().getString(R.string.shubiaoshijiao) + " "
                    + titleView.getResources().getString(R.string.key_attr_edit_title));
            // No panel is added for a mouse key, so the content area stays empty until the queued
            // click selects a row.
            itemNames.addAll(mouseTitles);
        }
        if (isLeftRocker) {
            // 配置左摇杆设置
            titleView.setText(R.string.rockerpropertiessetting);
            View view = this.leftRockerViews.get(rockerTitles.get(0));
            contentLayout.addView(view);
            itemNames.addAll(rockerTitles);
        }
        if (isRightRocker) {
            // 配置右摇杆设置
            titleView.setText(R.string.rockerpropertiessetting);
            View view = this.rightRockerViews.get(rightRockerTitles.get(0));
            contentLayout.addView(view);
            this.itemNames.addAll(this.rightRockerTitles);
        }
        // Order matters: rows are built before the window is attached, and both happen before the
        // message that clicks a row.
        refreshItemList();
        try {
            windowManager.addView(rootView, layoutParams);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Message message = handler.obtainMessage(0, currentKey.pageIndex, 0);
        message.sendToTarget();
    }
}

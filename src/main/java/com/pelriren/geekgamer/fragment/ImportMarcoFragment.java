/*
 * Lists the official macro definitions for the current game as radio buttons and imports the
 * chosen one into a key's child list. bindKey stores the KeyConfig, and loadMacroList fills the
 * group, pre-checking the macro last saved for this game. Checking a button highlights it and
 * shows its introduction. save reads the chosen definition's JSON file, replaces the key's
 * childKbtns with the first non-empty define array, and records the macro id. refresh empties the
 * group, and cancel returns to the macro view for the same key.
 */
package com.pelriren.geekgamer.fragment;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;

import java.io.InputStream;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

import q2.KeyBtnPanel;

import app.config.OfficialConfigManager;

import config.AimConfig;
import config.AppConfig;
import x2.ConfigFile;
import x2.DeviceInfo;
import app.common.GameConfig;
import x2.KeyConfig;
import config.SettingsStore;
import x2.StorageUtils;

public class ImportMarcoFragment extends RelativeLayout implements KeyBtnPanel {
    private View contentView;
    private Service service;
    private RadioGroup macroRadioGroup;
    private TextView introductionText;
    private KeyConfig keyConfig;
    /**
     * Holds the definitions only between loadMacroList and save; save sets it to null.
     */
    private Vector<GameConfig> macroList;
    // 2. topView 的宽高属性
    private RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1,-1);


    public ImportMarcoFragment(Context context) {
        this(context,null);
    }


    public ImportMarcoFragment(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be a Service, because it is used to build buttons, read settings and
        // reach the application.
        service = (Service) context;

        // 4. 加载 XML 文件
        contentView = View.inflate(context, R.layout.fragment_import_marco, null);
        contentView.setLayoutParams(layoutParams);
        addView(contentView);

        macroRadioGroup = (RadioGroup) contentView.findViewById(R.id.rg);
        introductionText = (TextView) contentView.findViewById(R.id.tv_introduction);
        resetView();

    }

    /**
     * loadMacroList only adds buttons, so this is the step that empties the group before a new
     * list is loaded.
     */
    private void resetView() {

        // 1. 重置 功能介绍文本框
        introductionText.setText(R.string.macro_no_select);
        // 2. 重置 单选框 选中状态
        macroRadioGroup.clearCheck();
        // 3. 移除所有 单选按钮
        macroRadioGroup.removeAllViews();

    }

    private void loadMacroList() {

        // 如果当前游戏没有官方配置，则什么都不执行
        GameConfig gc = AppConfig.useGcp != null && AppConfig.useGcp.configId <= 0x3FFFFFFF ? AppConfig.useGcp : null;
        // With no official config in use, or with its id above 0x3FFFFFFF, the group stays empty
        // and macroList stays unset.
        if(gc == null)
            return;

        String key = "configid:" + gc.configId+"_marcoid";

        // The macro id stored for this game takes priority. -1 means nothing is stored, and then
        // AimConfig.currentMacroId is used.
        int curId = SettingsStore.getInstance("ini", service).getInt(key, -1);
        if (curId == -1) {
            curId = AimConfig.currentMacroId;
        }


        macroList = new OfficialConfigManager()
                .loadDefineConfigs(service, DeviceInfo.getCountry(), DeviceInfo.getLanguage());

        // 1. 设置值改变监听
        macroRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            // 1.1 声明变量 上一个选中的 当前RadioGroup的id
            private int selectedIndex = -1;

            // Button ids equal list indexes, so checkedId indexes both the group's children and
            // macroList directly. clearCheck reports a negative id, which is ignored.
            @SuppressLint("ResourceType")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (macroList == null)
                    return;
                if (checkedId < 0)
                    return;

                // 1. 取消上一个选中的的RadioGroup的背景色
                if (selectedIndex > -1) {
                    // Only the previously highlighted button is reset, which is tracked by
                    // selectedIndex in this listener instance.
                    macroRadioGroup.getChildAt(selectedIndex).setBackgroundColor(0);
                }

                // 2. 设置当前选中的RadioGroup的背景色
                macroRadioGroup.getChildAt(checkedId).setBackgroundColor(268435455);

                // 3. 设置当前选中的 [新旧RadioGroup之间通信的变量]
                selectedIndex = checkedId;
                GameConfig config = macroList.get(checkedId);
                String introduction = config.introduction;
                introductionText.setText(introduction);


            }
        });


        // 2. 添加单选按钮
        for (int i = 0; i < macroList.size(); i++) {
            GameConfig config = macroList.get(i);

            RadioButton radioButton = new RadioButton(service);
            // 当前RadioGroup的id == i
            radioButton.setId(i);

            // Each button is full width and 200 pixels high.
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(-1, 200);


            radioButton.setLayoutParams(layoutParams);
            radioButton.setTextColor(-1);
            // 宏的名字
            radioButton.setText(config.name);
            macroRadioGroup.addView(radioButton);

            // The listener is attached before the buttons are added, so checking here runs it and
            // shows the stored macro's introduction.
            if (config.configId == curId)
                radioButton.setChecked(true);

        }

    }



    @Override
    public void bindKey(KeyConfig btn, int pageIndex) {
        keyConfig = btn;
        loadMacroList();
    }

    @Override
    public void save() {
        // -1 means nothing is checked; the method then returns without reading anything and leaves
        // macroList as loaded.
        int checkedId = macroRadioGroup.getCheckedRadioButtonId();
        //  如果有官方配置，但未勾选则什么都不执行
        if (checkedId == -1)
            return;

        String baseDirectory = StorageUtils.getStorageRoot(service);
        String configFolder = baseDirectory + "/android_official_config_v2";
        String definePath = configFolder + "/define_config";

        // 根据id读取官方配置
        GameConfig config = macroList.get(checkedId);
        // For packageName "com.a" and id 7 this gives "com.a_7" + AppConfig.fileSuffix + ".json",
        // read from define_config.
        String fullName = config.packageName + "_" + config.configId + AppConfig.fileSuffix + ".json";
        ConfigFile file = new ConfigFile(definePath, fullName);

        InputStream inputStream = file.openStream();
        try {
            byte[] resultArray = file.readBytes(inputStream);
            String json = new String(resultArray);
            // 获取集合的对象
            JSONObject js = new JSONObject(json);
            JSONArray array2 = js.getJSONArray("keyarray");
            JSONArray valueArr = null;
            int valueLen = 0;

            // 获取宏的节点
            for (int i = 0; i < array2.length(); i++) {
                JSONObject obj = array2.getJSONObject(i);
                // A missing define key throws, is caught per element, and the scan moves on. The
                // loop stops at the first non-empty array, and if every array found is empty, the
                // last one is kept and the key ends with no children.
                try {
                    valueArr = obj.getJSONArray("define");
                    valueLen = valueArr.length();

                    if (valueLen != 0) {
                        break;
                    }

                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }

            // 子按键集合
            if (valueArr == null)
                throw new IllegalStateException("no define array in macro file");
            // If no element has define, the throw above reaches the outer catch before this clear,
            // so the old children stay. A missing field inside the loop also reaches that catch,
            // leaving only the children added so far.
            keyConfig.childKbtns.clear();
            for (int i = 0; i < valueArr.length(); i++) {
                JSONObject kbtnObj = valueArr.getJSONObject(i);

                KeyConfig kbtn = new KeyConfig();

                // Each child takes the parent's keyNameIcon. The other fields come from the JSON
                // object.
                kbtn.keyNameIcon = keyConfig.keyNameIcon;

                // M
                kbtn.M = kbtnObj.getInt("M");
                // P
                kbtn.P = kbtnObj.getInt("P");

                kbtn.R = kbtnObj.getInt("R");
                // D
                kbtn.D = kbtnObj.getInt("D");
                // X
                kbtn.X = kbtnObj.getInt("X");
                // Y
                kbtn.Y = kbtnObj.getInt("Y");

                kbtn.pageIndex = kbtnObj.getInt("pageindex");
                // 添加到当前节点的存储容器
                keyConfig.childKbtns.add(kbtn);
            }

            // 6. 储存当前宏的id
            AimConfig.currentMacroId = config.configId;
            // and under the official config's key, where loadMacroList looks for it
            if (AppConfig.useGcp != null) {
                SettingsStore.getInstance("ini", service).putInt("configid:" + AppConfig.useGcp.configId + "_marcoid", config.configId);
            }

            // The stream is closed only on success, because any exception jumps straight to the
            // catch.
            inputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // The release and the list cleanup run after both success and failure. macroList is then
        // null, so the radio listener ignores checks until bindKey loads the list again.
        file.release();
        // 7. recycle memory
        macroList.clear();
        macroList = null;

    }

    @Override
    public void refresh() {
        // reset
        resetView();
    }

    /**
     * Reopens the macro property view for the same key without changing its children.
     */
    @Override
    public void cancel() {
        ((GeekGamer) (service).getApplication()).getFloatViewService()
                .getMacroManager().showForKey(keyConfig);
    }



}

/*
 * Edits one key as a first-person-shooter function, using five modes: 0 prevents the view from
 * freezing, 1 locks shift, 2 is the link-mouse crosshair, 3 opens the map and 4 is silent move.
 * The constructor inflates the layout, resets the state and wires the clicks. Each mode row calls
 * setMode, which swaps the hollow and filled markers, enables the crosshair slider in mode 2 and
 * enables the sensitivity slider in mode 3. bindKey keeps the KeyConfig, and for the four M values
 * this panel writes, loadConfig turns M, P and D back into a mode and slider values. save clears
 * that same KeyConfig and writes M, P and D for the current mode.
 */
package com.pelriren.geekgamer.fragment;

import android.app.Service;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import c3.Logger;

import com.pelriren.geekgamer.application.GeekGamer;
import com.pelriren.geekgamer.global.R;
import com.pelriren.geekgamer.widget.MySeekbar;
import com.pelriren.geekgamerbluetoothnative.utils.ConfigJNIParser;

import app.overlay.FloatKeyboardManager;

import q2.KeyBtnPanel;

import x2.KeyConfig;

/**
 * Must be constructed with a Service as its Context, because initViews casts the context and
 * cancel reaches the application through it.
 */
public class FPSFragment extends RelativeLayout implements KeyBtnPanel {
    private Service service;
    private View contentView;
    /**
     * Both values are -1, which is MATCH_PARENT, so the inflated content fills this layout in
     * width and height.
     */
    private RelativeLayout.LayoutParams layoutParams= new RelativeLayout.LayoutParams(-1,-1);
    // 当前模式
    private int mode= 0;
    private TextView introductionText;
    private ImageView fangzhiIcon;// 防止视角卡死
    private ImageView sprintKeyIcon;// shift键
    private ImageView sprintCloseIcon;// shift键关闭
    private ImageView silenceMoveIcon;// 静步
    private ImageView linkMouseIcon ;
    private ImageView liftIcon;
    /**
     * P for mode 2: 2 when the lift option is ticked, otherwise 0.
     */
    private int linkMouseProperties = 0;  //默认未勾选
    /**
     * P shared by modes 1 and 4: 64 when shift-close is ticked, 0 when it is not, and 32 for
     * silent move.
     */
    private int sprintKeyProperties = 0;   //默认未勾选
    private MySeekbar sensitivitySeekbar;
    private ImageView openMapIcon;

    private MySeekbar linkMouseSightSeekbar;

    /**
     * Set by bindKey and written in place by save, so save changes the caller's own KeyConfig.
     */
    private KeyConfig keyButton;
    private int pageIndex;

    public FPSFragment(Context context) {
        this(context,null);
    }


    public FPSFragment(Context context, AttributeSet attrs) {

        super(context, attrs);

        // The order matters, because initData and bindClickListeners both use the views that
        // initViews looks up.
        initViews(context);
        initData();
        bindClickListeners();
    }

    private void initViews(Context context) {
        service = (Service) context;
        contentView = View.inflate(context, R.layout.fragment_fps_key, null);
        contentView.setLayoutParams(layoutParams);
        addView(contentView);

        introductionText = contentView.findViewById(R.id.tv_function_introduction);

        fangzhiIcon = contentView.findViewById(R.id.iv_fangzhi_shijiao_qiasi);
        sprintKeyIcon = contentView.findViewById(R.id.iv_sprint_key);
        sprintCloseIcon = contentView.findViewById(R.id.iv_sprint_close);
        silenceMoveIcon = contentView.findViewById(R.id.iv_silence_move);
        linkMouseIcon = contentView.findViewById(R.id.iv_link_mouse);
        liftIcon = contentView.findViewById(R.id.iv_lift);
        openMapIcon = contentView.findViewById(R.id.iv_openmap);

        //灵敏度滑块
        sensitivitySeekbar = contentView.findViewById(R.id.sensitivity_seekbar);

        linkMouseSightSeekbar = contentView.findViewById(R.id.sb_fps_link_mouse_sight);
        // Crosshair size runs from 0 to 30. loadConfig shows a stored D of 0 or below as 10.
        linkMouseSightSeekbar.setRange(0, 30);
    }

    private void initData() {
        Logger.log("FPSFragment","initData: Enter.");

        // Only the lift value is reset here. sprintKeyProperties keeps its value until a mode
        // click or loadConfig sets it.
        linkMouseProperties = 0;//默认未勾选
        sprintCloseIcon.setImageResource(R.mipmap.ic_noselect); // 取消勾选
        liftIcon.setImageResource(R.mipmap.ic_noselect);// 取消勾选


        // mode already starts at 0, so on first construction this call returns at the equality
        // check. The icons and introduction then keep their layout state. The same happens on
        // refresh() while mode 0 is active.
        setMode(0);

        // 重置灵敏度
        sensitivitySeekbar.setProgress(0);

        linkMouseSightSeekbar.setProgress(0);
    }

    /**
     * The shift-close and lift ticks listen on the icons themselves rather than on a row. Each of
     * their handlers ignores clicks outside its own mode.
     */
    private void bindClickListeners() {

        // 防止视角卡死切换
        contentView.findViewById(R.id.rl_fangzhi_shijiao_qiasi).setOnClickListener(view -> onFangzhiClick(view));

        // shift切换
        contentView.findViewById(R.id.rl_sprint_key).setOnClickListener(view -> onSprintKeyClick(view));

        // 联动准星区切换
        contentView.findViewById(R.id.rl_link_mouse).setOnClickListener(view -> onLinkMouseClick(view));

        // 开启地图
        contentView.findViewById(R.id.rl_openmap).setOnClickListener(view -> onOpenMapClick(view));

        //  静步
        contentView.findViewById(R.id.rl_silence_move).setOnClickListener(view -> onSilenceMoveClick(view));

        // shift绑定开关点击事件
        sprintCloseIcon.setOnClickListener(view -> onSprintCloseClick(view));

        // 联动鼠标状态状态切换
        liftIcon.setOnClickListener(view -> onLiftClick(view));

    }

    /**
     * Works in two passes: it unmarks the old mode, then marks the new one, and it stores newMode
     * last so the first switch still sees the old value. Example: going from 3 to 2 turns the map
     * marker hollow, disables the sensitivity slider, and then enables the crosshair slider.
     */
    private void setMode(int newMode ) {

        Logger.log("FPSFragment","changeMode: cur mode = " + mode + ", newMode = " + newMode);

        // Returning here skips every view update, so re-selecting the active mode leaves the
        // sliders and text as they are.
        if (mode == newMode) {
            return;
        }

        // The crosshair slider is disabled on every real change, and only case 2 turns it back on.
        linkMouseSightSeekbar.setEnable(false);

        // 1. 取消当前模式状态
        switch (mode) {
            case 0: // 防止视角卡死
                fangzhiIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 1: // shift键
                sprintKeyIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 2: // 联动鼠标
                linkMouseIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
            case 3: // openmap
                openMapIcon.setImageResource(R.mipmap.ic_kongxin);
                sensitivitySeekbar.setEnable(false);
                break;
            case 4: // 静步
                silenceMoveIcon.setImageResource(R.mipmap.ic_kongxin);
                break;
        }


        // 2. 激活新的模式状态
        switch (newMode) {
            case 0:
                introductionText.setText(R.string.fang_zhi_shi_jiao_qia_si_function_introduce);
                fangzhiIcon.setImageResource(R.mipmap.ic_shixin);

                break;

            case 1:
                introductionText.setText(R.string.link_shift_function_introduce);
                sprintKeyIcon.setImageResource(R.mipmap.ic_shixin);
                break;

            case 2:

                introductionText.setText(R.string.link_mouse_weight_function_introduce);

                linkMouseIcon.setImageResource(R.mipmap.ic_shixin);

                linkMouseSightSeekbar.setEnable(true);
                break;

            case 3: // openmap
                openMapIcon.setImageResource(R.mipmap.ic_shixin);
                sensitivitySeekbar.setEnable(true);
                break;

            case 4: // 静步

                introductionText.setText(R.string.link_silence_move_introduce);

                silenceMoveIcon.setImageResource(R.mipmap.ic_shixin);
                break;

        }

        // Assigned only after both switches, because the first switch must read the outgoing mode.
        mode = newMode;
    }

    private void onFangzhiClick(View view) {
        setMode(0);
    }

    private void onSprintKeyClick(View view) {
        setMode(1);
        // Entering shift lock keeps a ticked shift-close (64) and otherwise starts P at 0. This also
        // drops a 32 left over from silent move.
        if (sprintKeyProperties != 64) {
            sprintKeyProperties = 0;
            sprintCloseIcon.setImageResource(R.mipmap.ic_noselect);
        }
    }

    private void onLinkMouseClick(View view) {
        setMode(2);
    }

    private void onOpenMapClick(View view) {
        setMode(3);
    }

    private void onSilenceMoveClick(View view) {
        // Silent move is saved under the same M as shift lock. The P of 32 set below is what lets
        // loadConfig tell the two apart.
        setMode(4);

        // 静步的选项
        sprintKeyProperties = 32;//静步的点击事件中设定静步时对应的P值
    }

    private void onSprintCloseClick(View view) {
        // 只有在shift键模式下才能选择，其他模式下禁止选择shift绑定
        if (mode == 1) {
            Logger.log("FPSFragment","ivShiftClose listener mode is " + mode);
            Logger.log("FPSFragment","ivShiftClose sprint_key_properties is " + sprintKeyProperties);
            // Toggles P between 64 (ticked) and 0. Any other value, such as 32, becomes 64.
            if (sprintKeyProperties == 64) {
                sprintCloseIcon.setImageResource(R.mipmap.ic_noselect);
                sprintKeyProperties = 0;
            } else {
                sprintCloseIcon.setImageResource(R.mipmap.ic_selected);
                sprintKeyProperties = 64;
            }
        } else {
            Logger.log("FPSFragment","ivShiftClose listener mode is " + mode);
        }
    }

    private void onLiftClick(View view) {
        // 只有在联动鼠标模式下才能选择，其他模式下禁止选择联动鼠标升降
        if (mode == 2) {
            Logger.log("FPSFragment","ivLift listener mode is " + mode);

            Logger.log("FPSFragment","ivLift link_mouse_properties is " + linkMouseProperties);
            // Toggles P between 2 (lift ticked) and 0. Any other loaded value becomes 2.
            if (linkMouseProperties == 2) {
                liftIcon.setImageResource(R.mipmap.ic_noselect);
                linkMouseProperties = 0;
            } else {
                liftIcon.setImageResource(R.mipmap.ic_selected);
                linkMouseProperties = 2;
            }
        } else {
            Logger.log("FPS_Fragment","ivLift listener mode is " + mode);
        }
    }

    /**
     * Always stores the key and page. For any other M the panel keeps its current state, and a
     * later save overwrites the key with that state.
     */
    @Override
    public void bindKey(KeyConfig btn, int pageIndex) {

        this.pageIndex = pageIndex;
        this.keyButton = btn;

        if (keyButton.M == ConfigJNIParser.MVDEAD() || keyButton.M == ConfigJNIParser.MLKRUN()
                || keyButton.M == ConfigJNIParser.MLKXY() || keyButton.M == ConfigJNIParser.MOPENMAP()) {
            loadConfig();
        }

    }

    /**
     * Maps a stored key back to a mode. MLKRUN serves two modes, told apart by P: 0 or 64 give
     * shift lock, 32 gives silent move, and any other P falls back to mode 0. MLKXY gives mode 2,
     * MOPENMAP mode 3 with its sensitivity, and MVDEAD keeps mode 0.
     */
    private void loadConfig() {
        int curMode = 0;
        if (keyButton.M == ConfigJNIParser.MLKRUN()) {
            curMode = 1;       //锁shift键

            sprintKeyProperties = keyButton.P;

            Logger.log("FPS_Fragment","load sprint_key_properties is " + sprintKeyProperties);

            if (sprintKeyProperties == 64) {
                sprintCloseIcon.setImageResource(R.mipmap.ic_selected);
            } else if (sprintKeyProperties == 0) {
                sprintCloseIcon.setImageResource(R.mipmap.ic_noselect);
            } else if (sprintKeyProperties == 32) {
                curMode = 4;
            } else {
                curMode = 0;
            }
        } else if (keyButton.M == ConfigJNIParser.MOPENMAP()) {
            curMode = 3;
            sensitivitySeekbar.setProgress(keyButton.D);
        } else if (keyButton.M == ConfigJNIParser.MLKXY()) {
            curMode = 2;                                                        //联动鼠标准星键

            // 联动准星
            int d = keyButton.D;
            // A stored size of 0 or below is shown as 10. For example, D = 0 gives progress 10,
            // while D = 25 gives 25.
            if(d <=0 ){
                linkMouseSightSeekbar.setProgress(10);
            }else
                linkMouseSightSeekbar.setProgress(d);

            // Only 2 ticks the lift icon. Any other P leaves it unticked but is kept as loaded
            // until onLiftClick changes it.
            linkMouseProperties = keyButton.P;

            Logger.log("FPS_Fragment","load link_mouse_properties is " + linkMouseProperties);

            if (linkMouseProperties == 2) {
                liftIcon.setImageResource(R.mipmap.ic_selected);
            } else {
                liftIcon.setImageResource(R.mipmap.ic_noselect);
            }
        }
        // Runs after the icons and sliders are set. If curMode already equals mode, setMode
        // returns early and the markers stay as they were.
        setMode(curMode);
    }

    /**
     * bindKey must have run first, because keyButton is used here without a check.
     */
    @Override
    public void save() {

        Logger.log("FPSFragment","save: Enter.");

        keyButton.pageIndex = this.pageIndex;
        // clear() runs before M, P and D are assigned, so it cannot undo them. Mode 0 writes only
        // M.
        keyButton.clear();

        switch (mode) {
            case 0:
                //防止视角卡死
                keyButton.M = ConfigJNIParser.MVDEAD();
                break;
            case 1:
                //锁shift键
                keyButton.M = ConfigJNIParser.MLKRUN();
                keyButton.P = sprintKeyProperties;
                Logger.log("FPS_Fragment","save sprint_key_properties is " + sprintKeyProperties);
                break;
            case 2:
                //联动鼠标准星键
                keyButton.M = ConfigJNIParser.MLKXY();
                keyButton.P = linkMouseProperties;
                keyButton.D = linkMouseSightSeekbar.getProgress();      //联动准星大小,直接存D

                Logger.log("FPS_Fragment","save link_mouse_properties is " + linkMouseProperties);
                break;

            case 3: // openmap
                keyButton.M = ConfigJNIParser.MOPENMAP();
                // The sensitivity slider's progress goes to D, and loadConfig feeds that D back
                // into the same slider.
                keyButton.D = sensitivitySeekbar.getProgress();
                break;
            case 4: // 静步
                keyButton.M = ConfigJNIParser.MLKRUN();
                // Both ways into mode 4 (onSilenceMoveClick, and loadConfig with P = 32) leave P
                // at 32, so this writes M = MLKRUN with P = 32.
                keyButton.P = sprintKeyProperties;

                Logger.log("FPSFragment","SilenceMove save. M = " + keyButton.M
                        + ", P = " + keyButton.P);

                break;
        }
    }

    @Override
    public void refresh() {
        // 重置
        initData();
    }

    @Override
    public void cancel() {
        Logger.log("FPSFragment","onBack.");

        // Reaches the keyboard manager by casting the Service's application to GeekGamer. The
        // keyboard is hidden first and then shown again asynchronously.
        FloatKeyboardManager keyboardManager = ((GeekGamer) (service).getApplication())
                .getFloatViewService().getKeyboardManager();
        keyboardManager.hideKeyboard();
        // 重新显示键盘
        keyboardManager.showKeyboardAsync(true, true);
    }


}

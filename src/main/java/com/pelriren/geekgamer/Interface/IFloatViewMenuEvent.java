/*
 * One callback for each floating-menu button, plus quiryAapp, the only member that returns a
 * value, a boolean.
 */
package com.pelriren.geekgamer.Interface;

/**
 * The floating menu's buttons.
 */
public interface IFloatViewMenuEvent {
    void onClickTestViewButton();

    void onClickExitAppclication();

    void onClickEditCfgBtn();

    void onClickSelectConfigButton();

    void onClickHideKeyboardButton();

    void onClickShowKeyboardButton();

    boolean quiryAapp();
}

package com.pelriren.geekgamer.Interface;

/**
 * A tap on a game row.
 */
public interface IGameItemBtClick {
    void onGameItemBtClick(int position);
}

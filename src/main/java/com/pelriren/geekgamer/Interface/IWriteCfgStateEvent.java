package com.pelriren.geekgamer.Interface;

/**
 * The end of a config write to the controller.
 */
public interface IWriteCfgStateEvent {
    void WriteConfigState(boolean isSuccess, String msg);
}

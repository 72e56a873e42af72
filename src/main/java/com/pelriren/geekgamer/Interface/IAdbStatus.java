package com.pelriren.geekgamer.Interface;

/**
 * The AI process activation status.
 */
public interface IAdbStatus {
    void activing();

    void active_successed();
}

/*
 * A single callback, DialogItemClick, with no arguments or result.
 */
package com.pelriren.geekgamer.Interface;

public interface IFloatDialogClickEvent {
    void DialogItemClick();
}

/*
 * A single callback, closeAI, with no arguments or result.
 */
package com.pelriren.geekgamer.Interface;

public interface ICloseAI {
    void closeAI();
}

package com.pelriren.geekgamer.Interface;

/**
 * Applies the recoil strength chosen on the AI helper.
 */
public interface IPressGunApply {
    void apply(int force);
}

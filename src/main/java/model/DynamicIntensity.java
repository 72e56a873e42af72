package model;

/**
 * One step of a weapon's dynamic recoil: from {@code threshold} on, the strength is
 * {@code intensity} percent.
 */
public class DynamicIntensity {
    public int threshold;
    public int intensity;
}

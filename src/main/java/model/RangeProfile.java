package model;

import java.util.Arrays;

/**
 * One weapon of the AI recoil table: its names, recoil intensities (hand-held and pad, with and
 * without sights), the attachments it takes and its dynamic recoil steps.
 */
public class RangeProfile {
    private int id;
    private String name;
    private String showName;
    private String tips;
    private int shot;
    private boolean switchable;
    private boolean continuous;
    private int intensity;
    private int sightsOnIntensity;
    private int sightsOnIntensity30;
    private int padIntensity;
    private int padSightsOnIntensity;
    private int padSightsOnIntensity30;
    private boolean butt;
    private boolean grip;
    private boolean muzzle;
    private int[] sights;
    private int[] butts;
    private int[] grips;
    private int[] muzzles;
    private DynamicIntensity[] dynamicIntensities;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getShowName() {
        return showName;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public void setShot(int shot) {
        this.shot = shot;
    }

    public void setSwitchable(boolean switchable) {
        this.switchable = switchable;
    }

    public boolean isContinuous() {
        return continuous;
    }

    public void setContinuous(boolean continuous) {
        this.continuous = continuous;
    }

    public int getIntensity() {
        return intensity;
    }

    public void setIntensity(int intensity) {
        this.intensity = intensity;
    }

    public int getSightsOnIntensity() {
        return sightsOnIntensity;
    }

    public void setSightsOnIntensity(int sightsOnIntensity) {
        this.sightsOnIntensity = sightsOnIntensity;
    }

    public int getSightsOnIntensity30() {
        return sightsOnIntensity30;
    }

    public void setSightsOnIntensity30(int sightsOnIntensity30) {
        this.sightsOnIntensity30 = sightsOnIntensity30;
    }

    public int getPadIntensity() {
        return padIntensity;
    }

    public void setPadIntensity(int padIntensity) {
        this.padIntensity = padIntensity;
    }

    public int getPadSightsOnIntensity() {
        return padSightsOnIntensity;
    }

    public void setPadSightsOnIntensity(int padSightsOnIntensity) {
        this.padSightsOnIntensity = padSightsOnIntensity;
    }

    public int getPadSightsOnIntensity30() {
        return padSightsOnIntensity30;
    }

    public void setPadSightsOnIntensity30(int padSightsOnIntensity30) {
        this.padSightsOnIntensity30 = padSightsOnIntensity30;
    }

    public boolean hasButt() {
        return butt;
    }

    public void setButt(boolean butt) {
        this.butt = butt;
    }

    public boolean hasGrip() {
        return grip;
    }

    public void setGrip(boolean grip) {
        this.grip = grip;
    }

    public boolean hasMuzzle() {
        return muzzle;
    }

    public void setMuzzle(boolean muzzle) {
        this.muzzle = muzzle;
    }

    public void setSights(int[] sights) {
        this.sights = sights;
    }

    public void setButts(int[] butts) {
        this.butts = butts;
    }

    public void setGrips(int[] grips) {
        this.grips = grips;
    }

    public void setMuzzles(int[] muzzles) {
        this.muzzles = muzzles;
    }

    public DynamicIntensity[] getDynamicIntensities() {
        return dynamicIntensities;
    }

    public void setDynamicIntensities(DynamicIntensity[] dynamicIntensities) {
        this.dynamicIntensities = dynamicIntensities;
    }

    @Override
    public String toString() {
        return "RangeProfile{id=" + id + ", name=" + name + ", showName=" + showName + ", shot=" + shot
                + ", intensity=" + intensity + ", sightsOn=" + sightsOnIntensity + ", sights="
                + Arrays.toString(sights) + '}';
    }
}

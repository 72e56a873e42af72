package model;

/**
 * The attachments recognised on one gun; -1 where there is none.
 */
public class AttachSlot {
    private int muzzle = -1;
    private int grip = -1;
    private int butt = -1;
    private int extraSlot = -1;

    public int getMuzzle() {
        return muzzle;
    }

    public void setMuzzle(int muzzle) {
        this.muzzle = muzzle;
    }

    public int getGrip() {
        return grip;
    }

    public void setGrip(int grip) {
        this.grip = grip;
    }

    public int getButt() {
        return butt;
    }

    public void setButt(int butt) {
        this.butt = butt;
    }

    public int getExtraSlot() {
        return extraSlot;
    }

    public void setExtraSlot(int extraSlot) {
        this.extraSlot = extraSlot;
    }
}

package model;

/**
 * The sight ranges the user set for one weapon's 6x and 8x sights.
 */
public class AdSightRecord {
    private String weapon;
    private int sights6;
    private int sights8;

    public String getWeapon() {
        return weapon;
    }

    public void setWeapon(String weapon) {
        this.weapon = weapon;
    }

    public int getSights6() {
        return sights6;
    }

    public void setSights6(int sights6) {
        this.sights6 = sights6;
    }

    public int getSights8() {
        return sights8;
    }

    public void setSights8(int sights8) {
        this.sights8 = sights8;
    }
}

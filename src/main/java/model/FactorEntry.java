package model;

/**
 * A named factor of the recoil table (gesture, sensitivity, sight or attachment).
 */
public class FactorEntry {
    private int id;
    private String name;
    private float factor;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public float getFactor() {
        return factor;
    }

    public void setFactor(float factor) {
        this.factor = factor;
    }
}

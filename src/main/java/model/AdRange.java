package model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A recoil range the user adjusted for one weapon, sight and fire mode.
 */
public class AdRange {
    private final String name;
    private float range;
    private final int type;

    public AdRange(String name, float range, int type) {
        this.name = name;
        this.range = range;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public float getRange() {
        return range;
    }

    public void setRange(float range) {
        this.range = range;
    }

    /** {"name", "range", "type"}, as the saved list is read back. */
    public String toJson() {
        try {
            return new JSONObject().put("name", name).put("range", (double) range).put("type", type).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}

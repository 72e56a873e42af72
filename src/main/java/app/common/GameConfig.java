/*
 * Holds one config's fields and round-trips them through JSON. toString writes every field, and
 * the string constructor reads them back with opt getters, so any missing key falls back to an
 * empty or false value.
 */
package app.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One key-mapping config of a game: official (configId up to 0x3FFFFFFF) or the user's own
 * (above). toString gives the string form that the string constructor reads back.
 */
public class GameConfig {
    public String packageName = "";
    public int configId;
    public String name = "";
    public String configData = "";
    public String introduction = "";
    public boolean valid = true;
    public boolean inUse;

    public GameConfig() {
    }

    public GameConfig(String saved) {
        try {
            JSONObject json = new JSONObject(saved);
            packageName = json.optString("packageName");
            configId = json.optInt("configId");
            name = json.optString("name");
            configData = json.optString("configData");
            introduction = json.optString("introduction");
            // An absent valid key reads as true, which matches the field's default.
            valid = json.optBoolean("valid", true);
            inUse = json.optBoolean("inUse");
        } catch (JSONException e) {
            // A string that isn't a JSON object keeps the defaults but clears valid, so callers
            // can tell a bad saved string from a good one.
            valid = false;
        }
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("packageName", packageName).put("configId", configId).put("name", name)
                    .put("configData", configData).put("introduction", introduction)
                    .put("valid", valid).put("inUse", inUse);
        } catch (JSONException e) {
            // Reading this empty string back with the string constructor fails to parse and gives
            // an invalid config.
            return "";
        }
        return json.toString();
    }
}

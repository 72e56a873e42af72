package app.common;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

/**
 * Reads the official configs of a game list: {@code {"games_config": [{"packagename", "<model>":
 * "1_2", "default_N": "1", "config_id:1,name", "config_id:1,introduction", ...}]}}. A game lists
 * its config ids under the controller model, else under the default key.
 */
public final class GameConfigParser {
    private GameConfigParser() {
    }

    public static Collection<GameConfig> parse(Context context, JSONObject gameList, String model, String defKey)
            throws JSONException {
        List<GameConfig> configs = new ArrayList<>();
        JSONArray games = gameList.getJSONArray("games_config");
        for (int i = 0; i < games.length(); i++) {
            JSONObject game = games.getJSONObject(i);
            String ids = game.optString(model, game.optString(defKey));
            if (ids.isEmpty()) {
                continue;
            }
            for (String id : ids.split("_")) {
                GameConfig config = new GameConfig();
                config.packageName = game.getString("packagename");
                config.configId = Integer.parseInt(id);
                config.name = game.optString("config_id:" + id + ",name");
                config.introduction = game.optString("config_id:" + id + ",introduction");
                configs.add(config);
            }
        }
        return configs;
    }

    /** Keeps the first of configs with the same game and id. */
    public static void filter(Vector<GameConfig> configs) {
        Set<String> seen = new HashSet<>();
        configs.removeIf(c -> !seen.add(c.packageName + "_" + c.configId));
    }
}

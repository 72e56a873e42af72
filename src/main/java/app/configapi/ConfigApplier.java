package app.configapi;

import android.content.Context;

import app.common.GameConfig;

/**
 * A source of game configs (official or the user's own) that can write one to the controller.
 */
public interface ConfigApplier {
    void writeConfig(GameConfig config, Context context, ConfigCallback callback, int validFlag);

    void deleteConfig(GameConfig config, Context context);
}

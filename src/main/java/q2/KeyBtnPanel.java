package q2;

import x2.KeyConfig;

/**
 * A page of the key property editor: it edits one key (bindKey), stores the edit into the key
 * (save), shows the key's stored values again (refresh) and leaves (cancel).
 */
public interface KeyBtnPanel {
    void bindKey(KeyConfig key, int pageIndex);

    void save();

    void refresh();

    void cancel();
}

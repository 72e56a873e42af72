/*
 * Backs a list view with a game's configs and, when newRow is set, one extra trailing row. getItem
 * returns null for that extra row, and getView uses the null to show the new-config label instead
 * of a name. The marked row is whatever index setUsing last stored, so a caller that changes the
 * list must set it again.
 */
package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import java.util.List;

import app.common.GameConfig;

/**
 * The config list of a game: one row a config, the one in use marked; with newRow the last row
 * creates a new config.
 */
public class ConfigListAdapter extends BaseAdapter {
    private final Context context;
    private final List<GameConfig> configs;
    private final boolean newRow;
    /**
     * -1 marks no row, because no position ever equals it.
     */
    private int using = -1;

    public ConfigListAdapter(Context context, List<GameConfig> configs, boolean newRow) {
        this.context = context;
        this.configs = configs;
        this.newRow = newRow;
    }

    public void setUsing(int position) {
        using = position;
    }

    @Override
    public int getCount() {
        // With newRow set and three configs this gives 4, and position 3 is the new-config row.
        return configs.size() + (newRow ? 1 : 0);
    }

    @Override
    public GameConfig getItem(int position) {
        return position < configs.size() ? configs.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_config_list, parent, false);
        TextView name = view.findViewById(R.id.tv_config_name);
        GameConfig config = getItem(position);
        name.setText(config == null ? context.getString(R.string.new_config) : config.name);
        // Both branches set the visibility, so a recycled view never keeps another row's mark;
        // INVISIBLE keeps the mark's space in the row.
        view.findViewById(R.id.iv_config_using).setVisibility(position == using ? View.VISIBLE : View.INVISIBLE);
        return view;
    }
}

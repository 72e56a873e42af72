/*
 * Shows the items handed to load as rows with an icon, a label and an add button. A button click
 * reaches the listener as the row position, not the item, so the listener must index the same
 * vector. load keeps the caller's vector itself, so clear empties the caller's list too. load must
 * run before the first getView, because inflation uses the context that load sets.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.geekgamer.Interface.IGameItemBtClick;
import com.pelriren.geekgamer.global.R;

import java.util.Vector;

/**
 * The installed games that can be added: icon, name and an add button (a game already added
 * shows it as added).
 */
public class AppListAdapter extends BaseAdapter {
    /**
     * Starts empty, so getCount is 0 until load runs.
     */
    private Vector<AppItem> items = new Vector<>();
    private Context context;
    private IGameItemBtClick clickListener;

    public void load(Vector<AppItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setClickListener(IGameItemBtClick listener) {
        clickListener = listener;
    }

    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AppItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_add_game, parent, false);
        AppItem item = items.get(position);
        ((ImageView) view.findViewById(R.id.iv_game_icon)).setImageDrawable(item.icon);
        ((TextView) view.findViewById(R.id.tv_game_name)).setText(item.label);
        TextView add = view.findViewById(R.id.tv_game_add);
        // A game already added gets the added text and a disabled button, so it can't be added a
        // second time.
        add.setText(item.recent ? R.string.game_added : R.string.add);
        add.setEnabled(!item.recent);
        // Set again on every bind so that a recycled view reports its new position. clickListener
        // is read when the click happens, so a listener set after binding still gets it.
        add.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onGameItemBtClick(position);
            }
        });
        return view;
    }
}

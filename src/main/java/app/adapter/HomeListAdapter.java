/*
 * Lists the games given to load plus one trailing add-game row, so getCount is always one more
 * than the item count and getItem returns null for that last row. Game rows show the icon, the
 * label and a start button whose click reports the row position to the listener. The add row shows
 * a placeholder icon and hides the button. load must run before views are built, because inflation
 * uses the stored activity.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriren.geekgamer.Interface.IGameItemBtClick;
import com.pelriren.geekgamer.activity.BaseActivity;
import com.pelriren.geekgamer.global.R;

import java.util.Vector;

/**
 * The home screen's games: icon, name and a start button, then a last row that adds a game
 * (HomeActivity opens AddGameActivity from it).
 */
public class HomeListAdapter extends BaseAdapter {
    private Vector<AppItem> items = new Vector<>();
    private BaseActivity activity;
    private IGameItemBtClick clickListener;

    public void load(Vector<AppItem> items, BaseActivity activity) {
        this.items = items;
        this.activity = activity;
    }

    public void setClickListener(IGameItemBtClick listener) {
        clickListener = listener;
    }

    @Override
    public int getCount() {
        // With two games this gives 3, and position 2 is the add row.
        return items.size() + 1;
    }

    @Override
    public AppItem getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(activity).inflate(R.layout.item_home_game, parent, false);
        View start = view.findViewById(R.id.tv_game_start);
        if (position == items.size()) {
            ((ImageView) view.findViewById(R.id.iv_game_icon)).setImageResource(R.drawable.placeholder_icon);
            ((TextView) view.findViewById(R.id.tv_game_name)).setText(R.string.addgame);
            // The start button is hidden here. Game rows make it visible again because a recycled
            // view may come from this row.
            start.setVisibility(View.GONE);
            return view;
        }
        start.setVisibility(View.VISIBLE);
        AppItem item = items.get(position);
        ((ImageView) view.findViewById(R.id.iv_game_icon)).setImageDrawable(item.icon);
        ((TextView) view.findViewById(R.id.tv_game_name)).setText(item.label);
        // Rebound on every call so that a recycled row reports its current position.
        start.setOnClickListener(v -> {
            if (clickListener != null) {
                clickListener.onGameItemBtClick(position);
            }
        });
        return view;
    }
}

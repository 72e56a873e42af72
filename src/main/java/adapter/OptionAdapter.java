/*
 * Renders a list of option strings, styling the row at the selected index and, in mode 0, putting
 * a tick before its text. Each setter stores its value and calls notifyDataSetChanged, so the list
 * redraws after setData, setMode or setSelectedIndex. selected and mode both start at 0, so before
 * any setter runs the first row shows as chosen and ticked.
 */
package adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelriren.geekgamer.global.R;

import java.util.ArrayList;

/**
 * The simple key editor's options: the chosen one is highlighted. In mode 0 (a key's presets) the
 * chosen row is also ticked.
 */
public class OptionAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<String> options;
    /**
     * Not range-checked; an index outside the list leaves no row chosen.
     */
    private int selected;
    private int mode;

    public OptionAdapter(Context context, ArrayList<String> options) {
        this.context = context;
        this.options = options;
    }

    public void setData(ArrayList<String> options) {
        this.options = options;
        notifyDataSetChanged();
    }

    public void setMode(int mode) {
        this.mode = mode;
        notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        selected = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public String getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_option, parent, false));
        boolean chosen = position == selected;
        view.setText((chosen && mode == 0 ? "\u2713 " : "") + options.get(position));
        // Text, color and background are all set on every call, so a recycled view never keeps
        // another row's styling.
        view.setTextColor(chosen ? Color.WHITE : Color.parseColor("#999999"));
        view.setBackgroundColor(chosen ? context.getResources().getColor(R.color.light_black) : Color.TRANSPARENT);
        return view;
    }
}

package com.pelriren.geekgamer.Interface;

import android.widget.BaseAdapter;

/**
 * A screen that shows what a loader has loaded.
 */
public interface IAdapter {
    void setListViewAdapter(BaseAdapter adapter);

    void notifyDataSetChanged(BaseAdapter adapter);

    void LoadDataFinish();
}

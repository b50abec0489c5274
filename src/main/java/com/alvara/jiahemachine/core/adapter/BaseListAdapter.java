/*
 * Keeps a generic list of items behind a RecyclerView adapter and tells RecyclerView about size
 * changes through its notify calls. Subclasses must supply view creation and binding, because the
 * base versions bind nothing and return no holder.
 */
package com.alvara.jiahemachine.core.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;

public abstract class BaseListAdapter<T> extends RecyclerView.Adapter {

    protected ArrayList<T> mDataList = new ArrayList<>();

    protected Context mContext;

    public BaseListAdapter() {
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return null;
    }

    /**
     * 设置最新的列表数据
     */
    public void setDataList(Collection<T> dataList) {
        mDataList.clear();
        mDataList.addAll(dataList);
        notifyDataSetChanged();
    }

    /**
     * 向列表中添加数据
     */
    public void addAll(Collection<T> datas) {
        // The size is taken before appending so the insert notice starts at the first new item.
        // For example, 3 existing items plus 2 new ones notify the range (3, 2). An empty
        // collection leaves the list unchanged, so addAll returns false and nothing is notified.
        int index = mDataList.size();
        if (mDataList.addAll(datas)) {
            notifyItemRangeInserted(index, datas.size());
        }
    }

    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so edits made through it are not reported to RecyclerView.
     */
    public ArrayList<T> getDataList() {
        return mDataList;
    }

}

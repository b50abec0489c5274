/*
 * Shows a list of strings, one per row, using the chad library's BaseQuickAdapter. Each string is
 * set into the TextView with id textView inside item_layout, and the base class holds the item
 * list.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.chad.library.adapter4.BaseQuickAdapter;
import com.chad.library.adapter4.viewholder.QuickViewHolder;
import com.alvara.jiahemachine.R;

public class LogListAdapter extends BaseQuickAdapter<String, QuickViewHolder> {

    @Override
    protected void onBindViewHolder(QuickViewHolder holder, int position, String item) {
        TextView tv = holder.getView(R.id.textView);
        tv.setText(item);
    }

    @Override
    protected QuickViewHolder onCreateViewHolder(Context context, ViewGroup parent, int viewType) {
        return new QuickViewHolder(R.layout.item_layout, parent);
    }


    public void clean(){
    }
}

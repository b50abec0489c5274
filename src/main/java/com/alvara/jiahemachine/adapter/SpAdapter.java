/*
 * Serves a String array as list rows through the platform BaseAdapter, one TextView per element.
 * setDatas replaces the array and tells the view to redraw. getView inflates a row only when there
 * is no recycled view, and keeps the TextView in a holder stored as the view's tag.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvara.jiahemachine.R;

public class SpAdapter extends BaseAdapter {

    Context mContext;

    public SpAdapter(Context context) {
        this.mContext = context;
    }

    String[] datas;

    public void setDatas(String[] datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null array counts as zero rows, so nothing is drawn before setDatas is called.
        return datas == null ? 0 : datas.length;
    }

    @Override
    public Object getItem(int position) {
        return datas == null ? null : datas[position];
    }

    @Override
    public long getItemId(int position) {
        // The item id is simply the position, so ids are not stable when the array is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new row is built only when the list has none to recycle; after that, the holder on the
        // tag skips the lookup.
        if (null == convertView) {
            holder = new ViewHolder();
            // The cast requires the root of item_layout to be a TextView.
            TextView itemView = (TextView) LayoutInflater.from(mContext)
                .inflate(R.layout.item_layout, null);
            holder.mTextView = itemView;
            itemView.setTag(holder);
            convertView = itemView;
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mTextView.setText(datas[position]);
        return convertView;
    }

    private static class ViewHolder {
        TextView mTextView;
    }
}

/*
 * Lists personal lockers for withdrawal and lets the user pick one door, also reporting each tap
 * to an optional host listener. Binding fills the code, staff name, goods title, type text and a
 * two-state status, and gives the row equal to selectedPosition the highlighted background. The
 * click listener first moves the selection and redraws, then calls the host with the tapped view,
 * position and bean. setDataList clears the selection before the new list is loaded, and
 * getSelectedPosition reports the current choice.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;
import com.alvara.jiahemachine.core.adapter.BaseListAdapter;

import java.util.Collection;

public class DoorSelfPersonalWithdrawAdapter extends BaseListAdapter<MachineDoorSelfBean> {

    /**
     * -1 means no door is chosen; otherwise an index into mDataList from the last setDataList.
     */
    private int selectedPosition = -1;//初始不选中任何柜门

    public DoorSelfPersonalWithdrawAdapter(Context context) {
        mContext = context;
    }

    /**
     * The callback receives the tapped container, its position and the bean at that position in
     * mDataList.
     */
    public interface OnDoorSelfItemClickListener {
        void onDoorSelfItemClick(View view, int position, MachineDoorSelfBean item);
    }

    /**
     * Null until setOnDoorSelfItemClickListener is called; selection still works without it.
     */
    private OnDoorSelfItemClickListener mOnDoorSelfItemClickListener;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_doorself_personal_withdraw_item, parent, false);
        return new DoorSelfWithdrawViewHolder(view);
    }

    public MachineDoorSelfBean getItemData(int position) {
        return mDataList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        DoorSelfWithdrawViewHolder viewHolder = (DoorSelfWithdrawViewHolder) holder;
        MachineDoorSelfBean itemData = mDataList.get(position);

        viewHolder.mTvDoorCode.setText(String.valueOf(itemData.getCode()));

        // The staff name always comes from the bean, even when log entries exist.
        viewHolder.mTvDoorName.setText(itemData.getSelf_staff_name());

        // The goods block is made visible on every bind, so a recycled row cannot stay hidden.
        viewHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
        // The goods title comes from the first self_door_logs entry (from the bean when there is
        // none), while the name comes from the bean itself.
        viewHolder.mTvDoorGoodsTitle.setText(itemData.getSelf_door_logs().isEmpty() ? itemData.getSelf_thing_title()
                : itemData.getSelf_door_logs().get(0).getSelf_thing_title());
        viewHolder.mTvDoorType.setText(itemData.getSelf_type_str());
        // Only status 1 reads as idle; every other value shows the has-goods text.
        if (itemData.getSelf_status() == 1) {
            viewHolder.mTvDoorStatus.setText("状态: 空闲中");
        } else {
            viewHolder.mTvDoorStatus.setText("状态: 有货品");
        }

        viewHolder.mLayoutContainer.setTag(position);
        viewHolder.mLayoutContainer.setOnClickListener(onLayoutItemClickListener);

        // Personal doors use the menu1 shapes, with the outlined variant for the selected row.
        // Because the choice is checked on each bind, the redraw after a tap moves the highlight
        // from the old row to the new one.
        if (position == selectedPosition) {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu1_o);
        } else {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu1);
        }
    }


    private final View.OnClickListener onLayoutItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // The index comes from the tag written during bind.
            int position = (int) v.getTag();
            // The redraw happens only when the selection changes, so tapping the selected row
            // again does not clear or refresh it.
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
            }

            // This check sits after the selection update, so taps still move the highlight when no
            // listener is set.
            if (mOnDoorSelfItemClickListener == null) return;

            // The callback runs on every tap, including a repeat tap on the selected row, and by
            // then selectedPosition already holds the tapped index.
            MachineDoorSelfBean selfBean = mDataList.get(position);

            mOnDoorSelfItemClickListener.onDoorSelfItemClick(v, position, selfBean);
        }
    };

    @Override
    public void setDataList(Collection<MachineDoorSelfBean> list) {
        // The reset precedes the base call so no rebind from the new data highlights an index left
        // from the old list, which might also lie past the end of a shorter one.
        selectedPosition = -1;
        super.setDataList(list);
    }

    /**
     * Caches the row's child views once so each bind only writes text, visibility and background.
     */
    public static class DoorSelfWithdrawViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLayoutContainer;
        public TextView mTvDoorCode;

        public TextView mTvDoorType;
        public TextView mTvDoorStatus;

        public TextView mTvDoorName;

        public LinearLayout mLayoutDoorGoods;
        public TextView mTvDoorGoodsTitle;
        public TextView mTvDoorGoodsStandard1;
        public TextView mTvDoorGoodsStandard2;

        public DoorSelfWithdrawViewHolder(View itemView) {
            super(itemView);

            mLayoutContainer = itemView.findViewById(R.id.layout_doorself_main);
            mTvDoorCode = itemView.findViewById(R.id.tv_doorself_code);

            mTvDoorType = itemView.findViewById(R.id.tv_doorself_type);
            mTvDoorStatus = itemView.findViewById(R.id.tv_doorself_status);

            mTvDoorName = itemView.findViewById(R.id.tv_doorself_name);

            mLayoutDoorGoods = itemView.findViewById(R.id.layout_doorself_goods);
            mTvDoorGoodsTitle = itemView.findViewById(R.id.tv_doorself_goods_title);
            mTvDoorGoodsStandard1 = itemView.findViewById(R.id.tv_doorself_goods_standard1);
            mTvDoorGoodsStandard2 = itemView.findViewById(R.id.tv_doorself_goods_standard2);

        }
    }

    public void setOnDoorSelfItemClickListener(OnDoorSelfItemClickListener listener) {
        mOnDoorSelfItemClickListener = listener;
    }

    /**
     * Returns -1 before any tap and after each setDataList; check for it before calling
     * getItemData.
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }
}

/*
 * Lists self-service doors for scrap withdrawal and lets the user pick exactly one. Each row shows
 * the door code, staff name, goods title, type and a status line. Tapping a row stores its
 * position in selectedPosition and redraws the list, so the highlighted background moves to that
 * row. Callers read the pick through getSelectedPosition and the row's bean through getItemData.
 * setDataList clears the pick before loading new data, so an old index is never applied to a new
 * list.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;
import com.alvara.jiahemachine.core.adapter.BaseListAdapter;

import java.util.Collection;

public class DoorSelfScrapWithdrawAdapter extends BaseListAdapter<MachineDoorSelfBean> {
    /**
     * Adapter position of the highlighted row, or -1 when nothing is picked; this is not the door
     * code.
     */
    private int selectedPosition = -1;

    public DoorSelfScrapWithdrawAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attach set to false gives the row the RecyclerView's
        // layout params while leaving the attaching to RecyclerView.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_doorself_scrap_withdraw_item, parent, false);
        return new DoorSelfScrapWithdrawViewHolder(view);
    }

    public MachineDoorSelfBean getItemData(int position) {
        return mDataList.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        DoorSelfScrapWithdrawViewHolder itemHolder = (DoorSelfScrapWithdrawViewHolder) holder;
        final MachineDoorSelfBean bean = mDataList.get(position);
        itemHolder.mTvDoorCode.setText(String.valueOf(bean.getCode()));
        itemHolder.mTvDoorName.setText(bean.getSelf_staff_name());

        itemHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
        // Only the first log's title is shown; a bean without a self door log shows its own title.
        itemHolder.mTvDoorGoodsTitle.setText(bean.getSelf_door_logs().isEmpty() ? bean.getSelf_thing_title()
                : bean.getSelf_door_logs().get(0).getSelf_thing_title());
        itemHolder.mTvDoorType.setText(bean.getSelf_type_str());
        // Only status 1 shows the idle text ("状态: 空闲中"); every other value, including unknown
        // ones, shows "状态: 有货品".
        if (bean.getSelf_status() == 1) {
            itemHolder.mTvDoorStatus.setText("状态: 空闲中");
        } else {
            itemHolder.mTvDoorStatus.setText("状态: 有货品");
        }
        // The row's position is stored as the tag so the one shared click listener can tell which
        // row was tapped; it is set on every bind because recycled holders move to new positions.
        itemHolder.mLayoutContainer.setTag(position);
        itemHolder.mLayoutContainer.setOnClickListener(onLayoutItemClickListener);
        // Both branches set a background so a recycled view never keeps a stale highlight. For
        // example, with selectedPosition 2 only row 2 gets the _o shape and every other row gets
        // the plain one.
        if (position == selectedPosition) {
            itemHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu4_o);
        } else {
            itemHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu4);
        }
    }

    /**
     * Tapping the row that is already picked changes nothing, so a pick can only be moved, never
     * cleared by a click.
     */
    private final View.OnClickListener onLayoutItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int pos = (int) view.getTag();
            if (selectedPosition != pos) {
                selectedPosition = pos;
                // The whole list is rebound so the old row loses its highlight and the new row
                // gains it.
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public void setDataList(Collection<MachineDoorSelfBean> list) {
        // The reset comes before the new data is loaded, so no bind of the new list can highlight
        // a leftover position.
        selectedPosition = -1;
        super.setDataList(list);
    }

    /**
     * -1 until a row is tapped, and -1 again after every setDataList.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    public static class DoorSelfScrapWithdrawViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mLayoutContainer;

        public TextView mTvDoorCode;

        public TextView mTvDoorType;

        public TextView mTvDoorStatus;

        public TextView mTvDoorName;

        public LinearLayout mLayoutDoorGoods;

        public TextView mTvDoorGoodsTitle;

        public TextView mTvDoorGoodsStandard1;

        public TextView mTvDoorGoodsStandard2;

        public DoorSelfScrapWithdrawViewHolder(@NonNull View itemView) {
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
}

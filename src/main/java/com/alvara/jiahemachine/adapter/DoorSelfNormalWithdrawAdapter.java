/*
 * Lists standard lockers for withdrawal, each cell showing the door code, staff name, goods title
 * with two spec lines, type text and whether the door is idle or holds goods. The user picks a
 * single door: a tap records its index in selectedPosition and triggers a full redraw, during
 * which only the matching row gets the highlighted background. Callers fetch the choice with
 * getSelectedPosition and the bean with getItemData, and every setDataList call drops the previous
 * choice.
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

public class DoorSelfNormalWithdrawAdapter extends BaseListAdapter<MachineDoorSelfBean> {


    /**
     * -1 stands for no selection; otherwise the value indexes mDataList as loaded by the most
     * recent setDataList.
     */
    private int selectedPosition = -1;//初始不选中任何柜门

    public DoorSelfNormalWithdrawAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row comes from layout_doorself_normal_withdraw_item and is not attached here, since
        // RecyclerView adds it itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_doorself_normal_withdraw_item, parent, false);
        return new DoorSelfNormalWithdrawViewHolder(view);
    }

    public MachineDoorSelfBean getItemData(int position) {
        return mDataList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        DoorSelfNormalWithdrawViewHolder viewHolder = (DoorSelfNormalWithdrawViewHolder) holder;
        MachineDoorSelfBean itemData = mDataList.get(position);

        viewHolder.mTvDoorCode.setText(String.valueOf(itemData.getCode()));

        viewHolder.mTvDoorName.setText(itemData.getSelf_staff_name());

        // Visibility is set on each bind, so a reused row cannot carry over a hidden goods block.
        viewHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
        viewHolder.mTvDoorGoodsTitle.setText(itemData.getSelf_thing_title());
        viewHolder.mTvDoorGoodsStandard1.setText("型号: " + itemData.getSelf_thing_standard1());
        viewHolder.mTvDoorGoodsStandard2.setText("规格: " + itemData.getSelf_thing_standard2());
        viewHolder.mTvDoorType.setText(itemData.getSelf_type_str());
        // Status 1 alone is shown as idle; any other value, such as 0 or 2, shows the has-goods
        // text.
        if(itemData.getSelf_status() == 1){
            viewHolder.mTvDoorStatus.setText("状态: 空闲中");
        }else {
            viewHolder.mTvDoorStatus.setText("状态: 有货品");
        }

        // Storing the index as the tag lets one listener serve all rows.
        viewHolder.mLayoutContainer.setTag(position);
        viewHolder.mLayoutContainer.setOnClickListener(onLayoutItemClickListener);

        // The highlight is worked out again on every bind, so after notifyDataSetChanged only the
        // row equal to selectedPosition gets the outlined background. Example: with row 0
        // selected, tapping row 2 sets the field to 2 and row 0 reverts to the plain shape.
        if (position == selectedPosition) {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu2_o);
        } else {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu2);
        }
    }


    /**
     * A second tap on the selected row changes nothing and triggers no redraw, so the choice can
     * move but never return to -1 this way. Nothing is reported outward; the host polls
     * getSelectedPosition.
     */
    private View.OnClickListener onLayoutItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            int position = (int) v.getTag();
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetChanged();
            }
        }
    };

    @Override
    public void setDataList(Collection<MachineDoorSelfBean> list) {
        // Clearing before the base call keeps a rebind from the new data from highlighting an
        // index that belonged to the old list or lies beyond a shorter one.
        selectedPosition = -1;
        super.setDataList(list);
    }

    public static class DoorSelfNormalWithdrawViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLayoutContainer;
        public TextView mTvDoorCode;

        public TextView mTvDoorType;
        public TextView mTvDoorStatus;

        public TextView mTvDoorName;

        public LinearLayout mLayoutDoorGoods;
        public TextView mTvDoorGoodsTitle;
        public TextView mTvDoorGoodsStandard1;
        public TextView mTvDoorGoodsStandard2;

        public DoorSelfNormalWithdrawViewHolder(View itemView) {
            super(itemView);

            // The layout must provide every id read here; a missing one leaves its field null
            // until bind fails on it.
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

    /**
     * Gives -1 before any tap and after each setDataList; check for it before calling getItemData.
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }
}

/*
 * Renders each self-service locker door as a cell whose background, labels and goods block depend
 * on the door's self_type and self_status, and passes taps on a cell to one listener set from
 * outside. onBindViewHolder first clears the fields that only some types fill. It then sets the
 * status line from whether the door is set up and idle, and one of four type branches picks a
 * background and fills the name and goods. The row index is stored as the container's tag at bind
 * time, and the shared click listener reads it back to look up the bean in mDataList.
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

/**
 * Keeps no selection state: each tap is handed straight to the host, which decides what a click on
 * a door means.
 */
public class DoorSelfManageAdapter extends BaseListAdapter<MachineDoorSelfBean> {
    /**
     * The callback receives the tapped container view, its adapter position and the bean found at
     * that position in mDataList.
     */
    public interface OnDoorSelfItemClickListener {
        void onDoorSelfItemClick(View view, int position, MachineDoorSelfBean item);
    }

    /**
     * Stays null until setOnDoorSelfItemClickListener is called, and taps are ignored while it is
     * null.
     */
    private OnDoorSelfItemClickListener mOnDoorSelfItemClickListener;

    /**
     * Only fills the inherited mContext; inflation below uses the parent's context instead.
     */
    public DoorSelfManageAdapter(Context context) {
        mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_doorself_item, parent, false);
        return new DoorSelfViewHolder(view);
    }

    /**
     * Indexes mDataList directly with no range check.
     */
    public MachineDoorSelfBean getItemData(int position) {
        return mDataList.get(position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        DoorSelfViewHolder viewHolder = (DoorSelfViewHolder) holder;
        MachineDoorSelfBean itemData = mDataList.get(position);

        // String.valueOf hands setText a text value; a bare int would be read as a string resource
        // id.
        viewHolder.mTvDoorCode.setText(String.valueOf(itemData.getCode()));

        // Rows are recycled, so the goods block is hidden and every optional text is cleared
        // before the type branches refill only what they use; without this a row would keep
        // another door's name or goods. INVISIBLE keeps the block's space, so the cell height does
        // not change between types.
        viewHolder.mLayoutDoorGoods.setVisibility(View.INVISIBLE);
        viewHolder.mTvDoorType.setText("");
        viewHolder.mTvDoorName.setText("");
        viewHolder.mTvDoorGoodsTitle.setText("");
        viewHolder.mTvDoorGoodsStandard1.setText("");
        viewHolder.mTvDoorGoodsStandard2.setText("");

        // Type 0 is a door not yet set up: it gets the pending-setup text and its own background,
        // and no type branch below matches it. For any other type, status 1 shows idle and every
        // other status shows occupied, unless a branch below overrides it.
        if (itemData.getSelf_type() == 0) {
            viewHolder.mTvDoorStatus.setText("待初始化");
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu0);
        }
        else {
            viewHolder.mTvDoorType.setText(itemData.getSelf_type_str());

            if (itemData.getSelf_status() == 1) {
                viewHolder.mTvDoorStatus.setText("状态: 空闲中");
            }
            else {
                viewHolder.mTvDoorStatus.setText("状态: 已占用");
            }
        }

        //个人存柜
        if (itemData.getSelf_type() == 1) {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu1);
            // The staff name is shown for every status here, while types 3 and 4 show a name only
            // when the door is not idle.
            viewHolder.mTvDoorName.setText(itemData.getSelf_staff_name());

            // When the door isn't idle, the goods title is read from the first self_door_logs
            // entry, or from the bean when there is none.
            if (itemData.getSelf_status() != 1) {
                viewHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
                viewHolder.mTvDoorGoodsTitle.setText(itemData.getSelf_door_logs().isEmpty() ? itemData.getSelf_thing_title()
                        : itemData.getSelf_door_logs().get(0).getSelf_thing_title());
            }
        }

        //标准存柜
        if (itemData.getSelf_type() == 2) {
            // Type 2 shows its goods and both spec lines for every status, and replaces the status
            // text set above: status 1 keeps the idle text, while any other status gets the
            // borrowable text instead of occupied.
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu2);
            viewHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
            viewHolder.mTvDoorGoodsTitle.setText(itemData.getSelf_thing_title());
            viewHolder.mTvDoorGoodsStandard1.setText("型号: " + itemData.getSelf_thing_standard1());
            viewHolder.mTvDoorGoodsStandard2.setText("规格: " + itemData.getSelf_thing_standard2());

            if (itemData.getSelf_status() == 1) {
                if (!itemData.getSelf_door_logs().isEmpty()) {
                    // When idle, the name comes only from the first log entry, so with an empty
                    // log list it stays blank from the reset above.
                    viewHolder.mTvDoorName.setText(itemData.getSelf_door_logs().get(0).getSelf_staff_name());
                }
                viewHolder.mTvDoorStatus.setText("状态: 空闲中");
            }
            else {
                viewHolder.mTvDoorStatus.setText("状态: 可借用");
            }
        }

        // Types 3 and 4 show goods only when the door isn't idle, and both then read the first log
        // entry, or the bean when the list is empty. Type 3 takes the goods title from the log,
        // type 4 from the bean.
        if (itemData.getSelf_type() == 3) {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu3);

            if (itemData.getSelf_status() != 1) {
                viewHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
                viewHolder.mTvDoorGoodsTitle.setText(itemData.getSelf_door_logs().isEmpty() ? itemData.getSelf_thing_title()
                        : itemData.getSelf_door_logs().get(0).getSelf_thing_title());
                // Example: type 3 with status 2 and no logs shows the bean's title and staff name;
                // with logs, both come from entry 0.
                viewHolder.mTvDoorName.setText(itemData.getSelf_door_logs().isEmpty() ? itemData.getSelf_staff_name()
                        : itemData.getSelf_door_logs().get(0).getSelf_staff_name());
            }
        }

        if (itemData.getSelf_type() == 4) {
            viewHolder.mLayoutContainer.setBackgroundResource(R.drawable.shape_selfdoor_menu4);

            if (itemData.getSelf_status() != 1) {
                viewHolder.mLayoutDoorGoods.setVisibility(View.VISIBLE);
                viewHolder.mTvDoorGoodsTitle.setText(itemData.getSelf_thing_title());
                viewHolder.mTvDoorName.setText(itemData.getSelf_door_logs().isEmpty() ? itemData.getSelf_staff_name()
                        : itemData.getSelf_door_logs().get(0).getSelf_staff_name());
            }
        }

        // Saving the position on the container lets the shared listener find the bean without a
        // reference to this holder; the tag is only as current as the last bind.
        viewHolder.mLayoutContainer.setTag(position);
        viewHolder.mLayoutContainer.setOnClickListener(onLayoutItemClickListener);
    }

    /**
     * One listener instance serves every row, so binding creates no new object per row.
     */
    private final View.OnClickListener onLayoutItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mOnDoorSelfItemClickListener == null) return;

            // Unboxes the Integer tag written during bind.
            final int position = (int) v.getTag();

            MachineDoorSelfBean selfBean = mDataList.get(position);

            mOnDoorSelfItemClickListener.onDoorSelfItemClick(v, position, selfBean);
        }
    };

    public void setOnDoorSelfItemClickListener(OnDoorSelfItemClickListener listener) {
        mOnDoorSelfItemClickListener = listener;
    }

    /**
     * Caches the child views once per inflated row, so each bind only sets text, visibility and
     * background.
     */
    public static class DoorSelfViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLayoutContainer;
        public TextView mTvDoorCode;

        public TextView mTvDoorType;
        public TextView mTvDoorStatus;

        public TextView mTvDoorName;

        public LinearLayout mLayoutDoorGoods;
        public TextView mTvDoorGoodsTitle;
        public TextView mTvDoorGoodsStandard1;
        public TextView mTvDoorGoodsStandard2;

        public DoorSelfViewHolder(View itemView) {
            super(itemView);

            // The casts require these ids to be a LinearLayout and TextViews in
            // layout_doorself_item; any other view type throws ClassCastException here.
            mLayoutContainer = (LinearLayout) itemView.findViewById(R.id.layout_doorself_main);
            mTvDoorCode = (TextView) itemView.findViewById(R.id.tv_doorself_code);

            mTvDoorType = (TextView) itemView.findViewById(R.id.tv_doorself_type);
            mTvDoorStatus = (TextView) itemView.findViewById(R.id.tv_doorself_status);

            mTvDoorName = (TextView) itemView.findViewById(R.id.tv_doorself_name);

            mLayoutDoorGoods = (LinearLayout) itemView.findViewById(R.id.layout_doorself_goods);
            mTvDoorGoodsTitle = (TextView) itemView.findViewById(R.id.tv_doorself_goods_title);
            mTvDoorGoodsStandard1 = (TextView) itemView.findViewById(R.id.tv_doorself_goods_standard1);
            mTvDoorGoodsStandard2 = (TextView) itemView.findViewById(R.id.tv_doorself_goods_standard2);
        }
    }
}

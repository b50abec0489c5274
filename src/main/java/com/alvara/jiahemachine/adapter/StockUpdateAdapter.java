/*
 * Shows a list of MachineOutStockBean records in a RecyclerView, one row per bean, with text built
 * from the bean and its goods and two buttons per row. onCreateViewHolder inflates a row and
 * onBindViewHolder fills it from the inherited mDataList, tagging both buttons with the row
 * position. One shared click listener reads that tag and forwards it to the
 * OnStockUpdateItemClickListener set through setOnStockUpdateItemClickListener. The host can then
 * map the position back to its bean with getItemData.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.MachineOutStockBean;
import com.alvara.jiahemachine.core.adapter.BaseListAdapter;

public class StockUpdateAdapter extends BaseListAdapter<MachineOutStockBean> {

    /**
     * Receiver of row button clicks; it stays null until set, and clicks that arrive while it is
     * null are dropped.
     */
    private OnStockUpdateItemClickListener mOnStockUpdateItemClickListener;


    /**
     * mContext is a field inherited from BaseListAdapter; this constructor only stores it.
     */
    public StockUpdateAdapter(Context mContext) {
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.layout_stock_update_item, viewGroup, false);

        return new StockUpdateViewHolder(view);
    }

    /**
     * Turns a position handed to the listener back into its bean; a position outside mDataList
     * makes List.get throw IndexOutOfBoundsException.
     */
    public MachineOutStockBean getItemData(int position) {
        return mDataList.get(position);
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        super.onBindViewHolder(viewHolder, position);
        StockUpdateViewHolder holder = (StockUpdateViewHolder) viewHolder;
        MachineOutStockBean bean = mDataList.get(position);

        // The fixed label prefixes are joined to the bean values by string concatenation, so a
        // null value shows as the text null.
        holder.mTvDoorNum.setText("货道:" + bean.getCode());
        holder.mTvStockNum.setText("缺货:" + bean.getNumber());
        holder.mTvStockCode.setText("缺货编码:" + bean.getStock_code());

        // bean.getGoods() must not be null, since its getters are called on it directly.
        holder.mTvGoodsTitle.setText("货品:" + bean.getGoods().getName());
        holder.mTvGoodsModel.setText("型号:" + bean.getGoods().getGoods_model());
        holder.mTvGoodsSpecifications.setText("规格:" + bean.getGoods().getGoods_specifications());

        // The position is stored as a boxed Integer so the shared listener can tell which row was
        // tapped, and it is rewritten on every bind because holders are recycled across positions.
        holder.mBtnUpdate.setTag(position);
        holder.mBtnOpen.setTag(position);

        holder.mBtnUpdate.setOnClickListener(onLayoutClickListener);
        holder.mBtnOpen.setOnClickListener(onLayoutClickListener);

    }

    public void setOnStockUpdateItemClickListener(OnStockUpdateItemClickListener onStockUpdateItemClickListener) {
        this.mOnStockUpdateItemClickListener = onStockUpdateItemClickListener;
    }

    /**
     * One instance serves every row: the view id tells the open button from the update button, and
     * the int cast unboxes the Integer tag set in onBindViewHolder.
     */
    View.OnClickListener onLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_door_open) {
                if (mOnStockUpdateItemClickListener == null) return;
                int position = (int) v.getTag();
                mOnStockUpdateItemClickListener.onOpenDoorClick(position);
            }
            if (v.getId() == R.id.btn_door_update) {
                if (mOnStockUpdateItemClickListener == null) return;
                int position = (int) v.getTag();
                mOnStockUpdateItemClickListener.onStockUpdateClick(position);
            }
        }
    };

    /**
     * Looks up each child view once per inflated row, so binding does not search the view tree
     * again.
     */
    public static class StockUpdateViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mLayoutContainer;
        public Button mBtnOpen;
        public Button mBtnUpdate;
        public TextView mTvDoorNum;
        public TextView mTvStockNum;
        public TextView mTvStockCode;
        public TextView mTvGoodsTitle;
        public TextView mTvGoodsModel;
        public TextView mTvGoodsSpecifications;

        public StockUpdateViewHolder(@NonNull View itemView) {
            super(itemView);
            mLayoutContainer = itemView.findViewById(R.id.layout_stock_item);
            mBtnOpen = itemView.findViewById(R.id.btn_door_open);
            mBtnUpdate = itemView.findViewById(R.id.btn_door_update);
            mTvDoorNum = itemView.findViewById(R.id.tv_door_num);
            mTvStockNum = itemView.findViewById(R.id.tv_stock_num);
            mTvStockCode = itemView.findViewById(R.id.tv_stock_code);
            mTvGoodsTitle = itemView.findViewById(R.id.tv_goods_title);
            mTvGoodsModel = itemView.findViewById(R.id.tv_goods_model);
            mTvGoodsSpecifications = itemView.findViewById(R.id.tv_goods_specifications);
        }
    }

    public interface OnStockUpdateItemClickListener {
        void onOpenDoorClick(int position);

        void onStockUpdateClick(int position);
    }

}

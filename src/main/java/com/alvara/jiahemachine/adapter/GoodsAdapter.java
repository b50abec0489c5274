/*
 * Shows the goods in each lane as a list of cards and reports taps to a registered listener.
 * Binding loads the product photo through Glide and fills in the name, price, model, specification
 * and lane code. It also toggles a stock tag and a process-recommend tag. A tap looks up the bean
 * through the row's position tag and passes the view, position and bean to
 * OnGoodsItemClickListener. changeDoorStock sets the matching lane's bean to STATUS_STOCK, then
 * rebinds the list so the stock tag appears.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.MachineDoorBean;
import com.alvara.jiahemachine.common.DensityUtil;
import com.alvara.jiahemachine.core.adapter.BaseListAdapter;

public class GoodsAdapter extends BaseListAdapter<MachineDoorBean> {

    /**
     * Optional receiver for row taps; while it is null, taps are dropped.
     */
    private OnGoodsItemClickListener mOnGoodsItemClickListener;

    public GoodsAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for layout params but not attached, as RecyclerView requires.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_main_goods_item, parent, false);
        return new GoodsViewHolder(view);
    }

    public MachineDoorBean getItemData(int position) {
        return mDataList.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        GoodsViewHolder itemHolder = (GoodsViewHolder) holder;
        // The photo below is fit-centered and then given corners of 8dp, converted to pixels for
        // this screen. The same default picture fills the view while loading and again if loading
        // fails.
        final MachineDoorBean bean = mDataList.get(position);
        //加载图片
        Glide.with(mContext)
                .load(bean.getGoods_photo_url())
                .transform(new FitCenter(), new RoundedCorners(DensityUtil.dip2px(mContext, 8.0F)))
                .placeholder(R.mipmap.img_shangpin_list_morentu)
                .error(R.mipmap.img_shangpin_list_morentu)
                .into(itemHolder.mPhoto);
        itemHolder.mTitle.setText(bean.getGoods_name());
        // Values are concatenated as returned by the bean, with no number formatting; a price
        // reading 12.5 shows as "¥12.5".
        itemHolder.mPrice.setText("¥" + bean.getPrice());
        itemHolder.mModel.setText("型号:" + bean.getGoods_model());
        itemHolder.mStandard.setText("规格:" + bean.getGoods_specifications());
        itemHolder.mDoor.setText("货道 " + bean.getCode());
        // The stock tag appears only for STATUS_STOCK; GONE for every other status so the tag
        // takes no space.
        if (bean.getStatus() == MachineDoorBean.STATUS_STOCK) {
            itemHolder.mStock.setVisibility(View.VISIBLE);
        } else {
            itemHolder.mStock.setVisibility(View.GONE);
        }
        // The position tag tells the shared listener which bean was tapped, and is refreshed on
        // each bind for recycled holders.
        itemHolder.mLayoutContainer.setTag(position);
        itemHolder.mLayoutContainer.setOnClickListener(onLayoutItemClickListener);

        // 处理推荐
        itemHolder.mProcessRecommend.setVisibility(View.GONE);
        // The tag is hidden first and shown only when the bean asks for it, so a reused holder
        // never keeps an old tag.
        if (bean.isProcessRecommend()) {
            itemHolder.mProcessRecommend.setVisibility(View.VISIBLE);
        }
    }

    private final View.OnClickListener onLayoutItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Without a listener the tap is ignored before the tag is read.
            if (mOnGoodsItemClickListener == null) {
                return;
            }
            int pos = (int) view.getTag();
            MachineDoorBean bean = mDataList.get(pos);
            mOnGoodsItemClickListener.onItemClick(view, pos, bean);
        }
    };

    /**
     * 将指定货道的状态置为1并刷新列表
     *
     * @param doorCode 货道号
     */
    public void changeDoorStock(int doorCode) {
        // Only the first bean whose code matches is changed because of the break; if no code
        // matches, the list is still rebound but nothing changes.
        for (MachineDoorBean doorBean : mDataList) {
            if (doorBean.getCode() == doorCode) {
                doorBean.setStatus(MachineDoorBean.STATUS_STOCK);
                break;
            }
        }
        // A full rebind makes the stock tag appear at once on the changed lane.
        this.notifyDataSetChanged();
    }

    /**
     * Passing null turns off tap reporting, because the listener checks for null on each click.
     */
    public void setOnGoodsItemClickListener(OnGoodsItemClickListener onGoodsItemClickListener) {
        this.mOnGoodsItemClickListener = onGoodsItemClickListener;
    }

    /**
     * 货道选择接口
     */
    public interface OnGoodsItemClickListener {

        /**
         * 点击回调
         *
         * @param view      itemView
         * @param position  位置
         * @param doorBean 货道数据
         */
        void onItemClick(View view, int position, MachineDoorBean doorBean);
    }

    public static class GoodsViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout mLayoutContainer;
        /**
         * 商品图片
         */
        public ImageView mPhoto;

        /**
         * 商品标题
         */
        public TextView mTitle;
        /**
         * 商品价格
         */
        public TextView mPrice;
        /**
         * 商品规格
         */
        public TextView mStandard;

        /**
         * 商品型号
         */
        public TextView mModel;

        /**
         * 商品库存
         */
        public TextView mStock;

        /**
         * 货道
         */
        public TextView mDoor;

        /**
         * 流程推荐
         */
        public TextView mProcessRecommend;


        /**
         * The view lookups are done once per inflated row, so binds do not repeat findViewById.
         */
        public GoodsViewHolder(@NonNull View itemView) {
            super(itemView);
            mLayoutContainer = itemView.findViewById(R.id.layout_goods_item);
            mPhoto = itemView.findViewById(R.id.iv_goods_photo);
            mTitle = itemView.findViewById(R.id.tv_goods_title);
            mPrice = itemView.findViewById(R.id.tv_goods_price);
            mStandard = itemView.findViewById(R.id.tv_goods_standard);
            mModel = itemView.findViewById(R.id.tv_goods_model);
            mDoor = itemView.findViewById(R.id.tv_goods_door);
            mStock = itemView.findViewById(R.id.tv_goods_stock);
            mProcessRecommend = itemView.findViewById(R.id.tv_goods_process_recommend);
        }
    }
}

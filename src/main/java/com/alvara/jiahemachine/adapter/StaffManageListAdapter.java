/*
 * Lists staff members with their name, phone and fingerprint state, each row carrying fingerprint,
 * update and delete buttons. Every button reads its row position from the tag and passes that
 * row's bean to OnStaffManageListListener, and does nothing while no listener is set. The listener
 * is expected to call back into addData, updateData or removeData once it has handled the action.
 * Each of those methods changes mDataList in place and then rebinds the whole list.
 */
package com.alvara.jiahemachine.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.StaffManageBean;
import com.alvara.jiahemachine.core.adapter.BaseListAdapter;

public class StaffManageListAdapter extends BaseListAdapter<StaffManageBean> {

    private OnStaffManageListListener onStaffManageListListener;

    public StaffManageListAdapter(Context context) {
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_staff_manage_item, parent, false);
        return new StaffManageListViewHolder(view);
    }

    public StaffManageBean getItemData(int position) {
        return mDataList.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        StaffManageListViewHolder itemHolder = (StaffManageListViewHolder) holder;
        final StaffManageBean bean = mDataList.get(position);
        itemHolder.mStaffName.setText(bean.getName());
        itemHolder.mStaffPhone.setText(bean.getPhone());
        // Only an empty code counts as no fingerprint ("无指纹"). Otherwise the first four characters
        // are shown in upper case, so "ab12cd" displays as "有指纹(AB12)".
        if ("".equals(bean.getFingerprint_code())) {
            itemHolder.mStaffFingerStatus.setText("无指纹");
        } else {
            itemHolder.mStaffFingerStatus.setText("有指纹(" + bean.getFingerprint_code().substring(0, 4).toUpperCase() + ")");
        }
        // Positions are stored as tags on all three buttons so each click maps back to its row;
        // they are rewritten on every bind for recycled holders.
        itemHolder.mBtnDelete.setTag(position);
        itemHolder.mBtnUpdate.setTag(position);
        itemHolder.mBtnFinger.setTag(position);
        // New lambdas are attached on each bind, replacing those of the row's previous use, and
        // each one reads the current tag when clicked.
        itemHolder.mBtnFinger.setOnClickListener(view -> {
            if (onStaffManageListListener == null) {
                return;
            }
            int pos = (int) view.getTag();
            onStaffManageListListener.onItemFingerprinter(mDataList.get(pos));
        });
        itemHolder.mBtnUpdate.setOnClickListener(view -> {
            if (onStaffManageListListener == null) {
                return;
            }
            int pos = (int) view.getTag();
            onStaffManageListListener.onItemUpdate(mDataList.get(pos));
        });
        itemHolder.mBtnDelete.setOnClickListener(view -> {
            if (onStaffManageListListener == null) {
                return;
            }
            int pos = (int) view.getTag();
            onStaffManageListListener.onItemDelete(mDataList.get(pos));
        });
    }

    public void addData(StaffManageBean bean) {
        // New staff go to the top at index 0, which moves every other row down by one; the full
        // rebind then rewrites every row's position tags.
        mDataList.add(0, bean);
        notifyDataSetChanged();
    }

    /**
     * 更新员工的指纹和姓名
     */
    public void updateData(StaffManageBean staffManageBean) {
        // Matches by id with ==, so only the first staff member with the same id is changed. Only
        // the fingerprint code and name are copied across, while the phone is kept as it was. If
        // no id matches, the list is rebound without changes.
        for (StaffManageBean bean : mDataList) {
            if (bean.getId() == staffManageBean.getId()) {
                bean.setFingerprint_code(staffManageBean.getFingerprint_code());
                bean.setName(staffManageBean.getName());
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    public void removeData(StaffManageBean bean) {
        // List.remove(Object) drops the first element equal to the bean by equals, then the full
        // list is rebound.
        mDataList.remove(bean);
        notifyDataSetChanged();
    }

    /**
     * Passing null disables all three buttons' callbacks, since each one checks for null first.
     */
    public void setOnStaffManageListListener(OnStaffManageListListener onStaffManageListListener) {
        this.onStaffManageListListener = onStaffManageListListener;
    }

    public static class StaffManageListViewHolder extends RecyclerView.ViewHolder {
        public TextView mStaffName;
        public TextView mStaffPhone;
        public TextView mStaffFingerStatus;
        public Button mBtnFinger;
        public Button mBtnUpdate;
        public Button mBtnDelete;

        public StaffManageListViewHolder(@NonNull View itemView) {
            super(itemView);
            mStaffName = itemView.findViewById(R.id.tv_staff_name);
            mStaffPhone = itemView.findViewById(R.id.tv_staff_phone);
            mStaffFingerStatus = itemView.findViewById(R.id.tv_staff_finger_status);
            mBtnFinger = itemView.findViewById(R.id.btn_staff_finger);
            mBtnUpdate = itemView.findViewById(R.id.btn_staff_update);
            mBtnDelete = itemView.findViewById(R.id.btn_staff_delete);
        }
    }

    /**
     * Each callback gets the row's bean rather than its position, so the receiver can pass the
     * same bean back to updateData or removeData.
     */
    public interface OnStaffManageListListener {
        /**
         * 录指纹
         */
        void onItemFingerprinter(StaffManageBean bean);

        /**
         * 删除员工
         */
        void onItemDelete(StaffManageBean bean);

        /**
         * 更新员工
         */
        void onItemUpdate(StaffManageBean bean);
    }
}

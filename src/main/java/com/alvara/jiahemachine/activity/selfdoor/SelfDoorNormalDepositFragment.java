/*
 * Normal-deposit page. It lists, in a five-column grid, the doors the current staff member may
 * deposit into, and hands the submit tap to SelfDoorActivity.postDoorSelfNormalDeposit. The door
 * list is requested from the activity once the view exists. setMachineDoorSelfData then filters
 * that list by status, by type and by the staff id on each door's first log record. Callers set
 * the staff id used by the filter with setCurrentStaffId and read the chosen door back through
 * getSelectedMachineDoorSelfBean.
 */
package com.alvara.jiahemachine.activity.selfdoor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.SelfDoorActivity;
import com.alvara.jiahemachine.adapter.DoorSelfNormalDepositAdapter;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;
import com.alvara.jiahemachine.bean.MachineDoorSelfLogBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 普通存件页面
 *
 */
public class SelfDoorNormalDepositFragment extends SelfDoorBaseFragment
{
    private String TAG = "SelfDoorNormalDepositFragment";

    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;
    private RecyclerView mRecyclerView;
    private DoorSelfNormalDepositAdapter mDoorSelfNormalDepositAdapter;
    private Button mBtnSubmit;

    /**
     * Defaults to 0, so until setCurrentStaffId is called, only doors whose first log has staff id
     * 0 pass the filter. It must be set before the list arrives to take effect.
     */
    private int mCurrentStaffId = 0; // 当前的员工id


    public static SelfDoorNormalDepositFragment newInstance(){
        SelfDoorNormalDepositFragment fragment = new SelfDoorNormalDepositFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_self_door_normal_deposit, container, false);
        mLayoutDoorSelf = view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty = view.findViewById(R.id.layout_doorself_empty);
        mRecyclerView = view.findViewById(R.id.main_recycler);
        // 布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // 适配器
        mDoorSelfNormalDepositAdapter = new DoorSelfNormalDepositAdapter(getContext());
        mRecyclerView.setAdapter(mDoorSelfNormalDepositAdapter);

        // 提交按钮监听
        mBtnSubmit = view.findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).postDoorSelfNormalDeposit();
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 请求自助门列表
        ((SelfDoorActivity) getActivity()).requestDoorSelfList();
    }

    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> list) {
        super.setMachineDoorSelfData(list);
        // 筛选可用的门
        List<MachineDoorSelfBean> newList = new ArrayList<MachineDoorSelfBean>();
        for(MachineDoorSelfBean bean: list){
            // Doors with no log records are skipped before get(0), which would throw on an empty
            // list; the log list itself must be non-null.
            if(bean.getSelf_door_logs().isEmpty()){
                continue;
            }
            // 取第一个卡记录
            MachineDoorSelfLogBean machineDoorSelfLog = bean.getSelf_door_logs().get(0);
            // Worked example with current staff id 7: a door with status 1, type 2 and first-log
            // staff 7 is kept. A door with status 2 is dropped, and so is a door with status 1,
            // type 2 and first-log staff 3.
            if(bean.getSelf_status() == 1
                    && bean.getSelf_type() == 2
                    && machineDoorSelfLog.getSelf_staff_id() == mCurrentStaffId // 必须为当前员工的门
            ){
                newList.add(bean);
            }
        }
        // 加载新数据
        if(newList.isEmpty()){
            // 显示空图片
            mLayoutDoorSelf.setVisibility(View.GONE);
            // With nothing left after filtering, the grid is hidden and the empty layout is shown
            // in its place; the else branch reverses both views and fills the adapter.
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG, "当前无可用货道");
        }else{
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);
            Log.e(TAG, "显示可用货道");
            mDoorSelfNormalDepositAdapter.setDataList(newList);
        }
    }

    // 获取选中的货柜序号
    public int getSelectedPosition(){
        return mDoorSelfNormalDepositAdapter.getSelectedPosition();
    }

    /**
     * Reads the door at the adapter's selected position, so the result indexes the filtered list
     * shown, not the full list passed in.
     */
    public MachineDoorSelfBean getSelectedMachineDoorSelfBean(){
        return mDoorSelfNormalDepositAdapter.getItemData(getSelectedPosition());
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    public void setCurrentStaffId(int currentStaffId) {
        this.mCurrentStaffId = currentStaffId;
    }
}

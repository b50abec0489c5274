/*
 * Normal-withdraw page. It lists the doors available for withdrawal in a five-column grid and
 * hands the submit tap to SelfDoorActivity.postDoorSelfNormalWithdraw. The door list is requested
 * from the activity once the view exists, and setMachineDoorSelfData keeps only doors with status
 * 2 and type 2. The chosen door is read back through getSelectedMachineDoorSelfBean, which
 * resolves the adapter's selected position against the filtered list.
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
import com.alvara.jiahemachine.adapter.DoorSelfNormalWithdrawAdapter;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 普通取件页面
 *
 */
public class SelfDoorNormalWithdrawFragment extends SelfDoorBaseFragment
{
    private String TAG = "SelfDoorNormalWithdrawFragment";

    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;
    private RecyclerView mRecyclerView;
    private DoorSelfNormalWithdrawAdapter mDoorSelfNormalWithdrawAdapter;
    private Button mBtnSubmit;

    private int mCurrentStaffId = 0; // 当前的员工id


    public static SelfDoorNormalWithdrawFragment newInstance(){
        SelfDoorNormalWithdrawFragment fragment = new SelfDoorNormalWithdrawFragment();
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

        View view = inflater.inflate(R.layout.fragment_self_door_normal_withdraw, container, false);
        mLayoutDoorSelf = view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty = view.findViewById(R.id.layout_doorself_empty);
        mRecyclerView = view.findViewById(R.id.main_recycler);
        // 布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // 适配器
        mDoorSelfNormalWithdrawAdapter = new DoorSelfNormalWithdrawAdapter(getContext());
        // The adapter is created here, before onViewCreated requests data, so
        // setMachineDoorSelfData has somewhere to put the result.
        mRecyclerView.setAdapter(mDoorSelfNormalWithdrawAdapter);

        // 提交按钮监听
        mBtnSubmit = view.findViewById(R.id.btn_submit);
        // The button only forwards the tap to the activity; this fragment sends no data with it.
        mBtnSubmit.setOnClickListener((View v) -> {
            ((SelfDoorActivity)getActivity()).postDoorSelfNormalWithdraw();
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
        for (MachineDoorSelfBean bean : list) {
            // Unlike the deposit page, this filter checks no log records: status 2 and type 2
            // alone decide. For example, doors with (status, type) of (1, 2), (2, 2) and (2, 1)
            // yield one item, the second.
            if (bean.getSelf_status() == 2
                    && bean.getSelf_type() == 2
            ) {
                newList.add(bean);
            }
        }
        // 加载新数据
        if(newList.isEmpty()){
            // 显示空图片
            mLayoutDoorSelf.setVisibility(View.GONE);
            // An empty filtered list hides the grid and shows this empty layout instead; otherwise
            // both views are swapped back and the adapter is filled.
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG, "当前无可用货道");
        }else{
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);
            Log.e(TAG, "显示可用货道");
            mDoorSelfNormalWithdrawAdapter.setDataList(newList);
        }
    }

    // 获取选中的货柜序号
    public int getSelectedPosition(){
        // The returned index points into the filtered list held by the adapter, not into the list
        // passed to setMachineDoorSelfData.
        return mDoorSelfNormalWithdrawAdapter.getSelectedPosition();
    }

    public MachineDoorSelfBean getSelectedMachineDoorSelfBean(){
        return mDoorSelfNormalWithdrawAdapter.getItemData(getSelectedPosition());
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    public void setCurrentStaffId(int currentStaffId) {
        this.mCurrentStaffId = currentStaffId;
    }
}

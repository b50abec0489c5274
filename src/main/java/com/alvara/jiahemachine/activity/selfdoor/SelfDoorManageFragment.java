/*
 * Shows the full self-door list in a five-column grid for management. A tapped item is forwarded
 * to SelfDoorActivity.onDoorSelfManageClick. The list is requested from the activity once the view
 * exists, and whatever list arrives through setMachineDoorSelfData goes to the adapter unfiltered.
 */
package com.alvara.jiahemachine.activity.selfdoor;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.SelfDoorActivity;
import com.alvara.jiahemachine.adapter.DoorSelfManageAdapter;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.List;

public class SelfDoorManageFragment extends SelfDoorBaseFragment
{
    private static final String TAG = "SelfDoorManageFragment";
    private RecyclerView mRecyclerView;
    private DoorSelfManageAdapter mDoorSelfManageAdapter;

    public static SelfDoorManageFragment newInstance(){
        SelfDoorManageFragment fragment = new SelfDoorManageFragment();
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

        View view = inflater.inflate(R.layout.fragment_self_door_manage, container, false);

        mRecyclerView = view.findViewById(R.id.main_recycler);
        // 布局管理器
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 5);
        // Five columns per row, so a list of 12 doors fills two full rows and two cells of a
        // third.
        mRecyclerView.setLayoutManager(gridLayoutManager);
        // 适配器
        mDoorSelfManageAdapter = new DoorSelfManageAdapter(getContext());
        // The adapter is set before its click listener below. That listener forwards only the
        // tapped entity and drops the view and position.
        mRecyclerView.setAdapter(mDoorSelfManageAdapter);
        // item点击监听
        mDoorSelfManageAdapter.setOnDoorSelfItemClickListener((view1, position, entity) -> {
            ((SelfDoorActivity)getActivity()).onDoorSelfManageClick(entity);
        });



        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list request below runs after onCreateView has created the adapter, which
        // setMachineDoorSelfData writes into.
        super.onViewCreated(view, savedInstanceState);
        // 请求自助门列表
        ((SelfDoorActivity)getActivity()).requestDoorSelfList();
    }

    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> list) {
        // The list must be non-null, and onCreateView must already have created the adapter, or
        // this throws.
        Log.e(TAG, "list count: " + list.size());
        mDoorSelfManageAdapter.setDataList(list);
    }
}

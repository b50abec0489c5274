/*
 * Lists the doors available for temporary withdrawal in a five-column grid and lets the user pick
 * one. onViewCreated asks the hosting SelfDoorActivity for the door list. setMachineDoorSelfData
 * keeps entries with self_type 3 and self_status 2, shows the empty layout when none match and
 * otherwise hands the matches to DoorSelfTempWithdrawAdapter. The submit button hands control to
 * the activity, which reads the pick through getSelectedPosition and
 * getSelectedMachineDoorSelfBean. Both delegate to the adapter, which holds the selection, so this
 * fragment keeps no current door of its own.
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
import com.alvara.jiahemachine.adapter.DoorSelfTempWithdrawAdapter;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.ArrayList;
import java.util.List;

public class SelfDoorTempWithdrawFragment extends SelfDoorBaseFragment{

    private String TAG=SelfDoorTempWithdrawFragment.class.getSimpleName();

    private DoorSelfTempWithdrawAdapter mDoorSelfTempWithdrawAdapter;
    private RecyclerView mRecyclerView;
    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;
    private Button mBtnSubmit;

    /**
     * Defaults to 0 and is only written by setCurrentStaffId, for the activity to read back.
     */
    private int mCurrentStaffId=0;

    /**
     * 创建一个新实例
     */
    public static SelfDoorTempWithdrawFragment newInstance() {
        SelfDoorTempWithdrawFragment fragment = new SelfDoorTempWithdrawFragment();

        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_self_door_temp_withdraw, container, false);

        mLayoutDoorSelf=view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty=view.findViewById(R.id.layout_doorself_empty);

        mRecyclerView=view.findViewById(R.id.main_recycler);
        // Five doors per row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(),5));
        // The adapter exists only once the view is built, and setMachineDoorSelfData writes into
        // it, so door data must arrive after onCreateView.
        mDoorSelfTempWithdrawAdapter=new DoorSelfTempWithdrawAdapter(getContext());
        mRecyclerView.setAdapter(mDoorSelfTempWithdrawAdapter);

        mBtnSubmit=view.findViewById(R.id.btn_submit);
        // The cast requires the host to be a SelfDoorActivity.
        mBtnSubmit.setOnClickListener(v -> ((SelfDoorActivity)getActivity()).postDoorSelfTempWithdraw());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Requesting here ensures the adapter and layouts are already assigned when door data is
        // delivered.
        super.onViewCreated(view, savedInstanceState);
        ((SelfDoorActivity)getActivity()).requestDoorSelfList();
    }

    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> mMachineDoorSelfList) {
        super.setMachineDoorSelfData(mMachineDoorSelfList);

        //筛选临时存货道
        List<MachineDoorSelfBean> machineDoorSelfList=new ArrayList<>();
        for(MachineDoorSelfBean machineDoorSelfBean:mMachineDoorSelfList){
            // Same type as the deposit screen but status 2 instead of 1, so one door list splits
            // between the two screens by status.
            if(machineDoorSelfBean.getSelf_type()==3&&machineDoorSelfBean.getSelf_status()==2){
                machineDoorSelfList.add(machineDoorSelfBean);
            }
        }

        // On no match the adapter is left untouched and only hidden behind the empty layout.
        if(machineDoorSelfList.isEmpty()){
            mLayoutDoorSelf.setVisibility(View.GONE);
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG,"当前无可用货道");
        }else{
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);
            Log.e(TAG,"显示可用货道");
            //设置货道适配信息
            mDoorSelfTempWithdrawAdapter.setDataList(machineDoorSelfList);
        }
    }

    /**
     * 获取选中货道位置
     */
    public int getSelectedPosition(){
        // The position indexes the filtered list given to the adapter, not the full list passed to
        // setMachineDoorSelfData.
        return mDoorSelfTempWithdrawAdapter.getSelectedPosition();
    }

    public MachineDoorSelfBean getSelectedMachineDoorSelfBean(){
        // Looks up the entry at the adapter's selected position, so it depends on the adapter's
        // own handling of that index.
        return mDoorSelfTempWithdrawAdapter.getItemData(getSelectedPosition());
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    public void setCurrentStaffId(int currentStaffId) {
        mCurrentStaffId = currentStaffId;
    }

}

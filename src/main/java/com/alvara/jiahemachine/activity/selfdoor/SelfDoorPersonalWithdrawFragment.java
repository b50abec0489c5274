/*
 * Runs the personal withdraw screen. Once its view exists, it asks SelfDoorActivity for the door
 * list. It keeps doors bound to mCurrentStaffId with self_type 1 and self_status 2, and shows them
 * in a five-column grid through DoorSelfPersonalWithdrawAdapter. The selection lives in the
 * adapter, and getSelectedPosition and getSelectedMachineDoorSelfBean read it back. The submit
 * button calls the activity's personal withdraw request.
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
import com.alvara.jiahemachine.adapter.DoorSelfPersonalWithdrawAdapter;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人领取
 */
public class SelfDoorPersonalWithdrawFragment extends SelfDoorBaseFragment {

    private String TAG = "SelfDoorPersonalWithdrawFragment";
    private int mCurrentStaffId = 0;
    private RecyclerView mRecyclerView;
    private DoorSelfPersonalWithdrawAdapter mDoorSelfPersonalWithdrawAdapter;
    private Button mBtnSubmit;
    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;

    public SelfDoorPersonalWithdrawFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty Bundle as the arguments, so getArguments() returns non-null in onCreate.
     */
    public static SelfDoorPersonalWithdrawFragment newInstance() {
        SelfDoorPersonalWithdrawFragment fragment = new SelfDoorPersonalWithdrawFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_self_door_personal_withdraw, container, false);

        mLayoutDoorSelf = view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty = view.findViewById(R.id.layout_doorself_empty);

        //初始化RecyclerView
        mRecyclerView = view.findViewById(R.id.main_recycler);
        // Lays the doors out in rows of five cells. For example, 7 matching doors fill one row and
        // two cells of a second row.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mDoorSelfPersonalWithdrawAdapter = new DoorSelfPersonalWithdrawAdapter(getContext());
        mRecyclerView.setAdapter(mDoorSelfPersonalWithdrawAdapter);
        mDoorSelfPersonalWithdrawAdapter.setOnDoorSelfItemClickListener(new DoorSelfPersonalWithdrawAdapter.OnDoorSelfItemClickListener() {
            @Override
            public void onDoorSelfItemClick(View view, int pos, MachineDoorSelfBean machineDoorSelfBean) {

            }
        });

        mBtnSubmit = view.findViewById(R.id.btn_submit);
        // The cast needs the host activity to be a SelfDoorActivity, or it throws
        // ClassCastException.
        mBtnSubmit.setOnClickListener((view1) -> {
            ((SelfDoorActivity) getActivity()).postDoorSelfPersonalWithdraw();
        });

        return view;
    }

    /**
     * The list is requested after the grid and layouts exist, because setMachineDoorSelfData uses
     * them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SelfDoorActivity) getActivity()).requestDoorSelfList();
    }

    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> mDatas) {
        super.setMachineDoorSelfData(mDatas);
        // No door fields are kept here to reset; the chosen door is read from the adapter when
        // needed.
        List<MachineDoorSelfBean> showDoorSelfList = new ArrayList<>();
        for (MachineDoorSelfBean bean : mDatas) {
            // With staff id 7, a door with staff 7, type 1 and status 2 is listed. The same door
            // with status 1 is not listed.
            if (bean.getSelf_staff_id() == mCurrentStaffId &&
                    //存放
                    bean.getSelf_type() == 1 &&
                    //已领取
                    bean.getSelf_status() == 2) {
                showDoorSelfList.add(bean);
            }
        }

        // When nothing matches, the adapter is not given a new list here; the grid's layout is
        // hidden and the empty layout is shown.
        if (showDoorSelfList.isEmpty()) {
            mLayoutDoorSelf.setVisibility(View.GONE);
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG, "当前无可用货道");
        } else {
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);
            Log.e(TAG, "显示可用货道");
            mDoorSelfPersonalWithdrawAdapter.setDataList(showDoorSelfList);
        }
    }

    public int getSelectedPosition(){
        return mDoorSelfPersonalWithdrawAdapter.getSelectedPosition();
    }
    public MachineDoorSelfBean getSelectedMachineDoorSelfBean(){
        // Looks up the adapter's item at its own selected position, so the result depends on what
        // the adapter has marked.
        return mDoorSelfPersonalWithdrawAdapter.getItemData(getSelectedPosition());
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    /**
     * Takes effect on the next list update, not on the grid already shown.
     */
    public void setCurrentStaffId(int mCurrentStaffId) {
        this.mCurrentStaffId = mCurrentStaffId;
    }

}

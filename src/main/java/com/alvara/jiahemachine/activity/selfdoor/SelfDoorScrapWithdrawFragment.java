/*
 * Runs the scrap withdraw screen. Once its view exists, it asks SelfDoorActivity for the door list
 * and keeps doors with self_type 4 and self_status 2, whoever they belong to. It shows them in a
 * five-column grid through DoorSelfScrapWithdrawAdapter. One button sends a withdraw for the door
 * selected in the adapter; the other sends a batch withdraw, with getMachineDoorSelfBeanList
 * exposing every listed door.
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
import com.alvara.jiahemachine.adapter.DoorSelfScrapWithdrawAdapter;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 废刀领取
 */
public class SelfDoorScrapWithdrawFragment extends SelfDoorBaseFragment {

    private String TAG = "SelfDoorScrapWithdrawFragment";
    private int mCurrentStaffId = 0;
    private RecyclerView mRecyclerView;
    private DoorSelfScrapWithdrawAdapter mDoorSelfScrapWithdrawAdapter;
    private Button mBtnSubmit;
    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;

    public SelfDoorScrapWithdrawFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty Bundle as the arguments, so getArguments() returns non-null in onCreate.
     */
    public static SelfDoorScrapWithdrawFragment newInstance() {
        SelfDoorScrapWithdrawFragment fragment = new SelfDoorScrapWithdrawFragment();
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
        View view = inflater.inflate(R.layout.fragment_self_door_scrap_withdraw, container, false);

        mLayoutDoorSelf = view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty = view.findViewById(R.id.layout_doorself_empty);

        //初始化RecyclerView
        mRecyclerView = view.findViewById(R.id.main_recycler);
        // Lays the doors out in rows of five cells. For example, 12 doors make two full rows and
        // two cells of a third.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));
        mDoorSelfScrapWithdrawAdapter = new DoorSelfScrapWithdrawAdapter(getContext());
        mRecyclerView.setAdapter(mDoorSelfScrapWithdrawAdapter);

        mBtnSubmit = view.findViewById(R.id.btn_submit);
        // Single withdraw. The activity can read the choice through
        // getSelectedMachineDoorSelfBean. The cast needs a SelfDoorActivity host.
        mBtnSubmit.setOnClickListener((view1) -> {
            ((SelfDoorActivity) getActivity()).postDoorSelfScrapWithdraw();
        });

        // Batch withdraw, which acts on the activity side. getMachineDoorSelfBeanList gives the
        // whole displayed list.
        view.findViewById(R.id.btn_submit_batch).setOnClickListener((view1) -> {
            ((SelfDoorActivity) getActivity()).postDoorSelfScrapWithdrawBatch();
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
        List<MachineDoorSelfBean> showDoorSelfList = new ArrayList<>();
        for (MachineDoorSelfBean bean : mDatas) {
            // mCurrentStaffId is not part of this test. A door with type 4 and status 2 is listed;
            // the same door with status 1 is not.
            if (
                   //废刀存放
                    bean.getSelf_type() == 4 &&
                    //已领取
                    bean.getSelf_status() == 2) {
                showDoorSelfList.add(bean);
            }
        }

        // When nothing matches, the adapter is not given a new list here; only the visibility of
        // the two layouts changes.
        if (showDoorSelfList.isEmpty()) {
            mLayoutDoorSelf.setVisibility(View.GONE);
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG, "当前无可用货道");
        } else {
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);
            Log.e(TAG, "显示可用货道");
            mDoorSelfScrapWithdrawAdapter.setDataList(showDoorSelfList);
        }
    }

    public int getSelectedPosition(){
        return mDoorSelfScrapWithdrawAdapter.getSelectedPosition();
    }
    public MachineDoorSelfBean getSelectedMachineDoorSelfBean(){
        return mDoorSelfScrapWithdrawAdapter.getItemData(getSelectedPosition());
    }
    /**
     * Returns the adapter's current list, the last one passed to setDataList from the filter
     * above.
     */
    public List<MachineDoorSelfBean> getMachineDoorSelfBeanList(){
        return mDoorSelfScrapWithdrawAdapter.getDataList();
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    public void setCurrentStaffId(int mCurrentStaffId) {
        this.mCurrentStaffId = mCurrentStaffId;
    }

}

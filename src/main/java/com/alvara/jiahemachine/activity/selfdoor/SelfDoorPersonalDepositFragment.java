/*
 * Runs the personal deposit screen. Once its view exists, it asks the host SelfDoorActivity for
 * the machine's self-service door list. setMachineDoorSelfData keeps only doors whose
 * self_staff_id equals mCurrentStaffId, with self_type 1 and self_status 1, and takes the first
 * one as the target door. The pick area asks the activity for the staff member's item list, which
 * comes back through setStaffThingsData as a choice dialog that fills the goods-name fields. The
 * submit button calls the activity, and the getters expose the chosen door and goods name.
 */
package com.alvara.jiahemachine.activity.selfdoor;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.SelfDoorActivity;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人存放
 */
public class SelfDoorPersonalDepositFragment extends SelfDoorBaseFragment {

    private String TAG = "SelfDoorPersonalDepositFragment";

    /**
     * 当前选中的员工ID
     */
    private int mCurrentStaffId = 0;
    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;
    private EditText mEtDoorSelfGoodsName;
    private TextView mTvDoorSelfGoodsName;
    /**
     * 0 means no door is chosen. It is cleared on every list update and set only when a matching
     * door exists.
     */
    private int mCurrentDoorId = 0;
    /**
     * Holds the chosen door's code as text, or null when no door matched.
     */
    private String mCurrentDoorCode;
    private MachineDoorSelfBean mCurrentMachineDoorSelfBean;

    public SelfDoorPersonalDepositFragment() {
        // Required empty public constructor
    }

    /**
     * Sets an empty Bundle as the arguments, so getArguments() returns non-null in onCreate.
     */
    public static SelfDoorPersonalDepositFragment newInstance() {
        SelfDoorPersonalDepositFragment fragment = new SelfDoorPersonalDepositFragment();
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
        View view = inflater.inflate(R.layout.fragment_self_door_personal_deposit, container, false);

        mLayoutDoorSelf = view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty = view.findViewById(R.id.layout_doorself_empty);

        mEtDoorSelfGoodsName = view.findViewById(R.id.et_doorself_goods_name);
        mTvDoorSelfGoodsName = view.findViewById(R.id.tv_doorself_goods_name);

        View pickView = view.findViewById(R.id.layout_doorself_goods_pick);
        // Sends the current staff id to the activity's item-list request. The cast needs the host
        // activity to be a SelfDoorActivity, or it throws ClassCastException.
        pickView.setOnClickListener((view1) -> {
            ((SelfDoorActivity) getActivity()).postStaffThingsList(mCurrentStaffId);
        });
        View submitView = view.findViewById(R.id.btn_doorself_submit);
        submitView.setOnClickListener((view1) -> {
            ((SelfDoorActivity) getActivity()).postDoorSelfPersonalDeposit();
        });

        return view;
    }

    /**
     * The list is requested only after onCreateView has bound the layouts, because
     * setMachineDoorSelfData writes to them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SelfDoorActivity) getActivity()).requestDoorSelfList();
    }

    /**
     * Returns whatever the edit field holds, whether typed or set from the pick dialog. This is an
     * empty string when nothing was entered.
     */
    public String getDoorSelfGoodsName(){
        return mEtDoorSelfGoodsName.getText().toString();
    }

    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> mDatas) {
        super.setMachineDoorSelfData(mDatas);
        // The door fields are cleared before filtering, so a refresh with no match does not leave
        // the door from an earlier list in place.
        mCurrentDoorId = 0;
        mCurrentDoorCode = null;
        mCurrentMachineDoorSelfBean = null;
        List<MachineDoorSelfBean> showDoorSelfList = new ArrayList<>();
        for (MachineDoorSelfBean bean : mDatas) {
            // Each of the three tests must pass. With staff id 7, a door with staff 7, type 1 and
            // status 1 is kept; the same door with status 2 or staff 8 is dropped.
            if (bean.getSelf_staff_id() == mCurrentStaffId &&
                    //存放
                    bean.getSelf_type() == 1 &&
                    //可用
                    bean.getSelf_status() == 1) {
                showDoorSelfList.add(bean);
            }
        }

        if (showDoorSelfList.isEmpty()) {
            mLayoutDoorSelf.setVisibility(View.GONE);
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG, "当前无可用货道");
        } else {
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);
            Log.e(TAG, "当前有可用货道");
            Log.e(TAG, "货道ID:" + showDoorSelfList.get(0).getId());
            Log.e(TAG, "货道号:" + showDoorSelfList.get(0).getCode());
            // Only the first match, in list order, becomes the target door; any later matches are
            // ignored.
            mCurrentDoorId = showDoorSelfList.get(0).getId();
            mCurrentDoorCode = String.valueOf(showDoorSelfList.get(0).getCode());
            mCurrentMachineDoorSelfBean = showDoorSelfList.get(0);
        }
    }

    @Override
    public void setStaffThingsData(List<String> mDatas) {
        super.setStaffThingsData(mDatas);

        // An empty item list shows a toast and no dialog.
        if (mDatas.isEmpty()) {
            Log.e(TAG, "当前员工无可选刀具");
            Toast.makeText(this.getContext(),"当前员工无可选刀具",Toast.LENGTH_SHORT).show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            // The array is built from mDatas in the same order, so the index which points to the
            // tapped label in mDatas.
            builder.setItems(mDatas.toArray(new String[0]), (dialog, which) -> {
                String text = mDatas.get(which);

                // The picked name goes into both the edit field, which getDoorSelfGoodsName reads,
                // and the text view.
                mEtDoorSelfGoodsName.setText(text);
                mTvDoorSelfGoodsName.setText(text);
            });
            builder.setTitle("选择刀具");
            builder.show();
        }
    }

    public String getCurrentDoorCode(){
        return mCurrentDoorCode;
    }

    public int getCurrentDoorId() {
        return mCurrentDoorId;
    }

    public MachineDoorSelfBean getCurrentMachineDoorSelfBean(){
        return mCurrentMachineDoorSelfBean;
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    /**
     * Only affects later filtering and pick requests. The door list already shown is not filtered
     * again.
     */
    public void setCurrentStaffId(int mCurrentStaffId) {
        this.mCurrentStaffId = mCurrentStaffId;
    }
}

/*
 * Shows one door for a staff member's temporary deposit and collects the name of the item to put
 * in it. onViewCreated asks the hosting SelfDoorActivity for the door list. setMachineDoorSelfData
 * keeps only entries with self_type 3 and self_status 1; it shows the empty layout when none match
 * and otherwise records the first match as the current door. Tapping the pick area asks the
 * activity for the item list of mCurrentStaffId, and setStaffThingsData offers those strings in a
 * dialog whose choice fills both goods-name views. The submit button hands control to the
 * activity, which reads the door, staff id and goods name back through the getters, so
 * setCurrentStaffId should run before the pick area is tapped.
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

public class SelfDoorTempDepositFragment extends SelfDoorBaseFragment {

    private String TAG = SelfDoorTempDepositFragment.class.getSimpleName();

    private LinearLayout mLayoutDoorSelf;
    private LinearLayout mLayoutDoorSelfEmpty;
    private EditText mEtDoorSelfGoodsName;
    private TextView mTvDoorSelfGoodsName;

    /**
     * Stays 0 until setCurrentStaffId runs; the pick listener reads it at tap time, so whatever
     * value was set last is the one sent.
     */
    private int mCurrentStaffId = 0;//当前员工id

    private int mCurrentDoorId = 0;//当前显示货道id
    private String mCurrentDoorCode;//当前显示货道号
    private MachineDoorSelfBean mCurrentMachineDoorSelfBean;

    /**
     * 创建一个新实例
     */
    public static SelfDoorTempDepositFragment newInstance() {
        SelfDoorTempDepositFragment fragment = new SelfDoorTempDepositFragment();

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
        View view = inflater.inflate(R.layout.fragment_self_door_temp_deposit, container, false);

        mLayoutDoorSelf=view.findViewById(R.id.layout_doorself);
        mLayoutDoorSelfEmpty=view.findViewById(R.id.layout_doorself_empty);

        mEtDoorSelfGoodsName=view.findViewById(R.id.et_doorself_goods_name);
        mTvDoorSelfGoodsName=view.findViewById(R.id.tv_doorself_goods_name);
        // The host must be a SelfDoorActivity, or this cast throws ClassCastException when the
        // area is tapped.
        view.findViewById(R.id.layout_doorself_goods_pick).setOnClickListener(v -> {
            ((SelfDoorActivity)getActivity()).postStaffThingsList(mCurrentStaffId);
        });

        view.findViewById(R.id.btn_doorself_submit).setOnClickListener(v -> {
            ((SelfDoorActivity)getActivity()).postDoorSelfTempDeposit();
        });


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The list is requested only after onCreateView has assigned the layout fields, so
        // setMachineDoorSelfData has non-null views to toggle.
        super.onViewCreated(view, savedInstanceState);
        ((SelfDoorActivity)getActivity()).requestDoorSelfList();
    }


    /**
     * 获取临时存货道物品名称
     */
    public String getDoorSelfGoodsName() {
        // Returns the edit text's content, which is either typed input or the last dialog pick;
        // the text view mirror is not consulted.
        return mEtDoorSelfGoodsName.getText().toString();
    }

    @Override
    public void setMachineDoorSelfData(List<MachineDoorSelfBean> mMachineDoorSelfList) {
        super.setMachineDoorSelfData(mMachineDoorSelfList);

        //筛选临时存货道
        mCurrentDoorId=0;
        // Clearing all three first means an empty result leaves id 0 and a null code and bean,
        // rather than a door from an earlier list.
        mCurrentDoorCode=null;
        mCurrentMachineDoorSelfBean=null;
        List<MachineDoorSelfBean> machineDoorSelfList=new ArrayList<>();
        for(MachineDoorSelfBean machineDoorSelfBean:mMachineDoorSelfList){
            // Both conditions must hold; from entries (type 3, status 2), (type 3, status 1) and
            // (type 1, status 1), only the second is kept.
            if(machineDoorSelfBean.getSelf_type()==3&&machineDoorSelfBean.getSelf_status()==1){
                machineDoorSelfList.add(machineDoorSelfBean);
            }
        }

        // No match swaps in the empty layout and leaves the cleared door fields as they are.
        if(machineDoorSelfList.isEmpty()){
            mLayoutDoorSelf.setVisibility(View.GONE);
            mLayoutDoorSelfEmpty.setVisibility(View.VISIBLE);
            Log.e(TAG,"当前无可用货道");
        }else{
            mLayoutDoorSelf.setVisibility(View.VISIBLE);
            mLayoutDoorSelfEmpty.setVisibility(View.GONE);

            Log.e(TAG,"当前有可用货道");
            Log.e(TAG,"货道ID:"+machineDoorSelfList.get(0).getId());
            Log.e(TAG,"货道号:"+machineDoorSelfList.get(0).getCode());

            // Only the first match becomes current, so the caller's list order decides the door;
            // with matches coded 5 and 8, code 5 is chosen.
            mCurrentDoorId=machineDoorSelfList.get(0).getId();
            // The code is kept as text for getCurrentDoorCode, while the id stays an int.
            mCurrentDoorCode=String.valueOf(machineDoorSelfList.get(0).getCode());

            mCurrentMachineDoorSelfBean=machineDoorSelfList.get(0);
        }
    }

    @Override
    public void setStaffThingsData(List<String> mStaffThingsList) {
        super.setStaffThingsData(mStaffThingsList);
        // An empty list gives only a toast and no dialog, so the goods-name views keep their
        // previous text.
        if(mStaffThingsList.isEmpty()){
            Log.e(TAG,"当前员工无可选刀具");
            Toast.makeText(getContext(),"当前员工无可选刀具",Toast.LENGTH_SHORT).show();
        }else{
            AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
            // The array is built from the same list in the same order, so which indexes straight
            // back into mStaffThingsList.
            builder.setItems(mStaffThingsList.toArray(new String[0]), (dialog, which) -> {
                String item=mStaffThingsList.get(which);
                // Both views get the pick, so getDoorSelfGoodsName returns it unless the user
                // edits the text afterwards.
                mEtDoorSelfGoodsName.setText(item);
                mTvDoorSelfGoodsName.setText(item);
            });
            builder.setTitle("选择刀具");
            builder.show();
        }
    }

    /**
     * 获取当前选定货道号(字符串形式)
     */
    public String getCurrentDoorCode(){

        return mCurrentDoorCode;
    }

    /**
     * 获取当前选定货道ID
     */
    public int getCurrentDoorId(){

        return mCurrentDoorId;
    }

    public MachineDoorSelfBean getCurrentMachineDoorSelfBean(){
        return mCurrentMachineDoorSelfBean;
    }

    public int getCurrentStaffId() {
        return mCurrentStaffId;
    }

    public void setCurrentStaffId(int currentStaffId) {
        mCurrentStaffId = currentStaffId;
    }

}

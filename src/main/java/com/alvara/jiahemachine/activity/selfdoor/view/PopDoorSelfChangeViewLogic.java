/*
 * Popup that names one door and lets the user choose one of three actions before submitting. The
 * constructor inflates the layout into mVPop and routes the back button, the three action views
 * and the submit button to onClick. show(bean) stores the door, puts its code in the title, resets
 * the choice to action 1 and then shows the popup. In onClick, back dismisses, an action tap
 * highlights that option and records it, and submit only notifies the listener. The caller then
 * reads getActionType and getMachineDoorSelf.
 */
package com.alvara.jiahemachine.activity.selfdoor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.sales.view.BasePopViewLogic;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;

public class PopDoorSelfChangeViewLogic extends BasePopViewLogic {

    private final static String TAG=PopDoorSelfChangeViewLogic.class.getSimpleName();

    private TextView mTvDoorTitle;
    private TextView mTvPopAction1;
    private TextView mTvPopAction2;
    private TextView mTvPopAction3;
    private ImageView mBtnBack;

    private OnPopDoorSelfChangeViewLogicListener mOnPopDoorSelfChangeViewLogicListener;

    /**
     * Holds 1, 2 or 3, always the option whose background is the selected drawable; show resets it
     * to 1.
     */
    private int mFlagSelected=1;//当前选中的操作:1、2、3

    private MachineDoorSelfBean mMachineDoorSelfBean;//选中货道

    public PopDoorSelfChangeViewLogic(Context context,View mViewParent) {
        super(context,mViewParent);


        // Inflated with no parent; the base class decides where mVPop is displayed.
        mVPop= LayoutInflater.from(context).inflate(R.layout.layout_pop_doorself_change,null);

        mBtnBack=mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

        mTvPopAction1=mVPop.findViewById(R.id.tv_pop_action1);
        // The tags equal the values mFlagSelected takes for each option.
        mTvPopAction1.setTag(1);
        mTvPopAction1.setOnClickListener(this::onClick);
        mTvPopAction2=mVPop.findViewById(R.id.tv_pop_action2);
        mTvPopAction2.setTag(2);
        mTvPopAction2.setOnClickListener(this::onClick);
        mTvPopAction3=mVPop.findViewById(R.id.tv_pop_action3);
        mTvPopAction3.setTag(3);
        mTvPopAction3.setOnClickListener(this::onClick);

        mTvDoorTitle=mVPop.findViewById(R.id.tv_doorself_title);

        mVPop.findViewById(R.id.btn_doorself_submit).setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Back only dismisses; the action checks below do not match this id, so nothing else runs.
        if(v.getId()==R.id.btn_pop_back){
            dismiss(true);
        }
        if(v.getId()==R.id.tv_pop_action1){
            // Re-tapping the highlighted option returns early and skips redrawing; the later
            // checks cannot match this id anyway.
            if(mFlagSelected==1){
                return;
            }
            mTvPopAction1.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            mTvPopAction2.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopAction3.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mFlagSelected=1;
        }
        if(v.getId()==R.id.tv_pop_action2){
            if(mFlagSelected==2){
                return;
            }
            mTvPopAction1.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopAction2.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            mTvPopAction3.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mFlagSelected=2;
        }
        if(v.getId()==R.id.tv_pop_action3){
            if(mFlagSelected==3){
                return;
            }
            mTvPopAction1.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopAction2.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopAction3.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            mFlagSelected=3;
        }

        // Submit neither dismisses nor passes data; the listener must pull the action and door
        // through the getters. With no listener set, the tap does nothing.
        if(v.getId()==R.id.btn_doorself_submit){
            if(mOnPopDoorSelfChangeViewLogicListener!=null){
                mOnPopDoorSelfChangeViewLogicListener.onBtnSubmitClick();
            }
        }


    }

    /**
     * 获取当前操作类型
     */
    public int getActionType(){
        return mFlagSelected;
    }

    public MachineDoorSelfBean getMachineDoorSelf(){
        return mMachineDoorSelfBean;
    }


    @Override
    public int getTimerMillisInFuture() {
        // 5 × 60 × 1000 = 300000 ms, a value the base class reads.
        return 5*60*1000;
    }

    public void show(MachineDoorSelfBean machineDoorSelfBean) {

        // The bean must be non-null, since its code is read for the title on the next line.
        mMachineDoorSelfBean=machineDoorSelfBean;
        //设置货道号
        mTvDoorTitle.setText("选择货道【"+machineDoorSelfBean.getCode()+"】操作:");

        //初始化选中操作1
        mTvPopAction1.setBackgroundResource(R.drawable.shape_btn_blue_selected);
        // Resetting on every show stops the previous session's choice from carrying over, keeping
        // the highlight and mFlagSelected in agreement.
        mTvPopAction2.setBackgroundResource(R.drawable.shape_btn_blue_no);
        mTvPopAction3.setBackgroundResource(R.drawable.shape_btn_blue_no);
        mFlagSelected=1;
        // Base show runs last, so the popup appears with the title and choice already set.
        super.show();
    }

    public void setOnPopDoorSelfChangeViewLogicListener(OnPopDoorSelfChangeViewLogicListener onPopDoorSelfChangeViewLogicListener) {
        mOnPopDoorSelfChangeViewLogicListener = onPopDoorSelfChangeViewLogicListener;
    }

    /**
     * The callback carries no arguments; the state lives on this object.
     */
    public interface OnPopDoorSelfChangeViewLogicListener{
        void onBtnSubmitClick();
    }
}

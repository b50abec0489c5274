/*
 * Shows a popup for setting up one self-service door from a MachineDoorSelfBean, where the user
 * picks one of four type tabs and the tab decides which input area is visible. show() resets the
 * popup to tab 1, clears every input and then displays it. onClick routes each click by view id:
 * it repaints the tab backgrounds, switches which area is visible, and forwards tab changes, staff
 * picking and submit to the registered listener. The selected tab is kept in mFlagSelected, and
 * the getters read it so that only the active tab's inputs come back and the rest return null. A
 * caller handling onBtnPickStaffClick can pass the chosen staff back through setPartnerStaff, and
 * after onBtnSubmitClick the getters supply the values.
 */
package com.alvara.jiahemachine.activity.selfdoor.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.sales.view.BasePopViewLogic;
import com.alvara.jiahemachine.bean.MachineDoorSelfBean;
import com.alvara.jiahemachine.bean.PartnerStaffBean;

public class PopDoorSelfSetupViewLogic extends BasePopViewLogic {

    private static final String TAG = "PopDoorSelfSetupViewLogic";

    private ImageView mBtnBack;

    private TextView mTvPopType1;

    private TextView mTvPopType2;

    private TextView mTvPopType3;

    private TextView mTvPopType4;

    private LinearLayout mLayoutStaffPick;

    private TextView mTvStaffName;

    private LinearLayout mLayoutGoodsInput;

    private EditText mEtGoodsTitle;

    private EditText mEtGoodsStandard1;

    private EditText mEtGoodsStandard2;

    private TextView mTvDoorTitle;

    /**
     * Selected type tab, 1 to 4. Tab 1 shows the staff picker, tab 2 shows the goods input, and
     * tabs 3 and 4 show neither.
     */
    private int mFlagSelected = 1;

    /**
     * Staff set through setPartnerStaff. clearInputData sets it back to null on every show and
     * every real tab switch.
     */
    private PartnerStaffBean mPartnerStaff;

    private MachineDoorSelfBean mMachineDoorSelfBean;

    /**
     * Its tag holds the goods-in toggle as an Integer, 1 or 0, which getGoodsInFlag reads. show()
     * does not reset it, so the state carries over from one opening to the next.
     */
    private LinearLayout mLayoutGoodsIn;

    private ImageView mIvGoodsIn;

    /**
     * May be null, so every use of it is guarded.
     */
    private OnPopDoorSelfSetupViewLogicListener mOnPopDoorSelfSetupViewLogicListener;

    /**
     * Inflates the popup into the inherited mVPop and wires each clickable view to onClick. The
     * tags 1 to 4 on the type views are stored, but onClick picks its branch by view id.
     */
    public PopDoorSelfSetupViewLogic(Context context, View layoutMainView) {
        super(context, layoutMainView);

        mVPop = LayoutInflater.from(context).inflate(R.layout.layout_pop_doorself_setup, null);

        mBtnBack = mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

        mTvPopType1 = mVPop.findViewById(R.id.tv_pop_type_1);
        mTvPopType1.setTag(1);
        mTvPopType1.setOnClickListener(this::onClick);

        mTvPopType2 = mVPop.findViewById(R.id.tv_pop_type_2);
        mTvPopType2.setTag(2);
        mTvPopType2.setOnClickListener(this::onClick);

        mTvPopType3 = mVPop.findViewById(R.id.tv_pop_type_3);
        mTvPopType3.setTag(3);
        mTvPopType3.setOnClickListener(this::onClick);

        mTvPopType4 = mVPop.findViewById(R.id.tv_pop_type_4);
        mTvPopType4.setTag(4);
        mTvPopType4.setOnClickListener(this::onClick);

        mLayoutStaffPick = mVPop.findViewById(R.id.layout_staff_pick);
        mTvStaffName = mVPop.findViewById(R.id.tv_staff_name);

        mLayoutGoodsInput = mVPop.findViewById(R.id.layout_goods_input);
        mEtGoodsTitle = mVPop.findViewById(R.id.et_goods_title);
        mEtGoodsStandard1 = mVPop.findViewById(R.id.et_goods_standard1);
        mEtGoodsStandard2 = mVPop.findViewById(R.id.et_goods_standard2);

        mTvDoorTitle = mVPop.findViewById(R.id.tv_doorself_title);

        mLayoutStaffPick.setOnClickListener(this::onClick);

        mLayoutGoodsIn = mVPop.findViewById(R.id.layout_goods_in);
        mIvGoodsIn = mVPop.findViewById(R.id.iv_goods_in);

        // The toggle starts at 1, so until the first click getGoodsInFlag returns 1.
        mLayoutGoodsIn.setTag(1);
        mLayoutGoodsIn.setOnClickListener(this::onClick);

        mVPop.findViewById(R.id.btn_doorself_submit).setOnClickListener(this::onClick);

    }

    /**
     * Calls getCode on the bean, so a null bean throws. The listener is not told about this reset
     * to tab 1.
     */
    public void show(MachineDoorSelfBean machineDoorSelfBean) {

        this.mMachineDoorSelfBean = machineDoorSelfBean;

        mTvDoorTitle.setText("选择货道【" + machineDoorSelfBean.getCode() + "】类型:");

        mFlagSelected = 1;

        mTvPopType1.setBackgroundResource(R.drawable.shape_btn_blue_selected);
        mTvPopType2.setBackgroundResource(R.drawable.shape_btn_blue_no);
        mTvPopType3.setBackgroundResource(R.drawable.shape_btn_blue_no);
        mTvPopType4.setBackgroundResource(R.drawable.shape_btn_blue_no);

        mLayoutStaffPick.setVisibility(View.VISIBLE);
        mLayoutGoodsInput.setVisibility(View.GONE);

        // Clearing happens before super.show() so the popup opens with no staff name and empty
        // goods fields.
        clearInputData();

        super.show();
    }

    @Override
    public void onClick(View v) {
        // Base handling runs first. The checks below are separate ifs keyed on the view id.
        super.onClick(v);

        if (v.getId() == R.id.layout_goods_in) {
            // Flips the tag between 1 and 0 and swaps the icon. Starting from 1, one click makes
            // getGoodsInFlag return 0, and a second click brings it back to 1.
            if ((Integer) v.getTag() == 1) {//未选中
                mLayoutGoodsIn.setTag(0);
                mIvGoodsIn.setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
            } else {
                mLayoutGoodsIn.setTag(1);
                mIvGoodsIn.setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
            }
        }

        if (v.getId() == R.id.btn_pop_back) {
            dismiss(true);
        }

        if (v.getId() == R.id.tv_pop_type_1) {

            // Re-clicking the current tab returns early, so inputs are kept and the listener is
            // not called.
            if (mFlagSelected == 1) {
                return;
            }

            mTvPopType1.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            mTvPopType2.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType3.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType4.setBackgroundResource(R.drawable.shape_btn_blue_no);

            mLayoutStaffPick.setVisibility(View.VISIBLE);
            mLayoutGoodsInput.setVisibility(View.GONE);

            // A real switch drops the picked staff and any typed goods text. Going from tab 1 to
            // tab 2 and back means the staff has to be picked again.
            clearInputData();

            if (mOnPopDoorSelfSetupViewLogicListener != null) {
                mOnPopDoorSelfSetupViewLogicListener.onItemTabChange(1);
            }

            // The flag is updated only after the listener call, so inside onItemTabChange
            // getSelfType still returns the old tab.
            mFlagSelected = 1;
        }

        if (v.getId() == R.id.tv_pop_type_2) {

            if (mFlagSelected == 2) {
                return;
            }

            mTvPopType1.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType2.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            mTvPopType3.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType4.setBackgroundResource(R.drawable.shape_btn_blue_no);

            mLayoutStaffPick.setVisibility(View.GONE);
            mLayoutGoodsInput.setVisibility(View.VISIBLE);

            clearInputData();

            if (mOnPopDoorSelfSetupViewLogicListener != null) {
                mOnPopDoorSelfSetupViewLogicListener.onItemTabChange(2);
            }

            mFlagSelected = 2;
        }

        if (v.getId() == R.id.tv_pop_type_3) {

            if (mFlagSelected == 3) {
                return;
            }

            mTvPopType1.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType2.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType3.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            mTvPopType4.setBackgroundResource(R.drawable.shape_btn_blue_no);

            // Tabs 3 and 4 hide both input areas. For them the staff and goods getters return
            // null.
            mLayoutStaffPick.setVisibility(View.GONE);
            mLayoutGoodsInput.setVisibility(View.GONE);

            clearInputData();

            if (mOnPopDoorSelfSetupViewLogicListener != null) {
                mOnPopDoorSelfSetupViewLogicListener.onItemTabChange(3);
            }

            mFlagSelected = 3;
        }

        if (v.getId() == R.id.tv_pop_type_4) {

            if (mFlagSelected == 4) {
                return;
            }

            mTvPopType1.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType2.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType3.setBackgroundResource(R.drawable.shape_btn_blue_no);
            mTvPopType4.setBackgroundResource(R.drawable.shape_btn_blue_selected);

            mLayoutStaffPick.setVisibility(View.GONE);
            mLayoutGoodsInput.setVisibility(View.GONE);

            clearInputData();

            if (mOnPopDoorSelfSetupViewLogicListener != null) {
                mOnPopDoorSelfSetupViewLogicListener.onItemTabChange(4);
            }

            mFlagSelected = 4;
        }

        if (v.getId() == R.id.layout_staff_pick) {

            // With no listener set, the click is ignored.
            if (mOnPopDoorSelfSetupViewLogicListener == null) {
                return;
            }

            mOnPopDoorSelfSetupViewLogicListener.onBtnPickStaffClick();
        }

        if (v.getId() == R.id.btn_doorself_submit) {

            if (mOnPopDoorSelfSetupViewLogicListener == null) {
                return;
            }

            mOnPopDoorSelfSetupViewLogicListener.onBtnSubmitClick();
        }
    }

    /**
     * Calls getName on the argument, so it must not be null. A later tab switch or show() clears
     * both the stored staff and the shown name.
     */
    public void setPartnerStaff(PartnerStaffBean partnerStaffBean) {
        this.mPartnerStaff = partnerStaffBean;
        mTvStaffName.setText(partnerStaffBean.getName());
    }

    /**
     * Leaves the selected tab and the goods-in toggle untouched.
     */
    private void clearInputData() {
        mTvStaffName.setText("");
        mEtGoodsTitle.setText("");
        mEtGoodsStandard1.setText("");
        mEtGoodsStandard2.setText("");
        mPartnerStaff = null;
    }


    /**
     * Returns a value only on tab 1 once a staff has been set. The id is turned into text with
     * String.valueOf.
     */
    public String getSelfStaffId() {
        if (mFlagSelected != 1) {
            return null;
        }

        if (mPartnerStaff != null) {
            return String.valueOf(mPartnerStaff.getId());
        }

        return null;
    }

    /**
     * On tab 2 this returns the field text, which is an empty string after clearing, not null.
     */
    public String getSelfThingTitle() {
        if (mFlagSelected != 2) {
            return null;
        }

        return mEtGoodsTitle.getText().toString();
    }

    public String getSelfThingStandard1() {
        if (mFlagSelected != 2) {
            return null;
        }

        return mEtGoodsStandard1.getText().toString();
    }

    public String getSelfThingStandard2() {
        if (mFlagSelected != 2) {
            return null;
        }

        return mEtGoodsStandard2.getText().toString();
    }

    /**
     * The constructor sets the tag, so this normally yields 1 or 0. The 0 fallback covers a null
     * tag.
     */
    public int getGoodsInFlag() {
        if (mLayoutGoodsIn.getTag() != null) {
            return (int) mLayoutGoodsIn.getTag();
        }

        return 0;
    }

    public MachineDoorSelfBean getMachineDoorSelf() {
        return mMachineDoorSelfBean;
    }

    public int getSelfType() {
        return mFlagSelected;
    }

    @Override
    public int getTimerMillisInFuture() {
        // 1000 × 60 × 5 = 300000 ms, which is five minutes, handed to the base class as its timer
        // length.
        return 1000 * 60 * 5;
    }

    public void setOnPopDoorSelfSetupViewLogicListener(OnPopDoorSelfSetupViewLogicListener onPopDoorSelfSetupViewLogicListener) {
        this.mOnPopDoorSelfSetupViewLogicListener = onPopDoorSelfSetupViewLogicListener;
    }

    /**
     * Implemented by the host screen. Tab indexes passed to onItemTabChange run from 1 to 4.
     */
    public interface OnPopDoorSelfSetupViewLogicListener {
        void onItemTabChange(int index);

        void onBtnPickStaffClick();

        void onBtnSubmitClick();
    }
}

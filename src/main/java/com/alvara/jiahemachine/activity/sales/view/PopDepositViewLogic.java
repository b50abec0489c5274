/*
 * Shows a deposit popup that offers up to three deposit standards as buttons and shows a QR code
 * for the chosen one. Choosing a standard highlights its button and asks the listener to make a QR
 * code for that standard. The caller then passes the image URL to setQrCodeImage. Once the caller
 * reports a scan through showMaskView(true), the mask covers the popup and the standard buttons
 * refuse changes. Clicking the mask reports the selected standard again. mFlagSelected links the
 * choice made in changeStandardType to the later mask click.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.DoorTypeBean;

import java.util.ArrayList;
import java.util.List;

public class PopDepositViewLogic extends BasePopViewLogic {
    private static final String TAG="PopDepositViewLogic";

    private LinearLayout mLayoutMask;
    private ImageView mIvQrCode;
    private ImageView mBtnBack;

    /**
     * The three option buttons in fixed order, so a list index equals a selection flag from 0 to
     * 2; after show, each visible button carries its DoorTypeBean as its view tag.
     */
    private List<TextView> mDepositStandardList;

    /**
     * 当前选中的 类型
     */
    private int mFlagSelected=-1;

    private Bitmap mBitmapQrCode;

    private OnPopDepositViewCallBackListener mOnPopDepositViewCallBackListener;

    public interface OnPopDepositViewCallBackListener{
        /**
         * Both receive the selected slot's standard value (DoorTypeBean.getStandard()).
         */
        void onMaskClick(int standard);
        void generalQrCode(int standard);
    }

    /**
     * Inflates the popup into the inherited mVPop. It keeps all three option buttons invisible
     * until show fills them.
     */
    public PopDepositViewLogic(Context context, View rootView) {
        super(context,rootView);

        mVPop= LayoutInflater.from(context).inflate(R.layout.layout_pop_deposit,null);

        mLayoutMask=mVPop.findViewById(R.id.layout_pop_mask);
        mLayoutMask.setOnClickListener(this::onClick);
        mIvQrCode=mVPop.findViewById(R.id.iv_pop_deposit_qrcode);

        mBtnBack=mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

        mDepositStandardList=new ArrayList<>();

        TextView tvDeposit1=mVPop.findViewById(R.id.tv_pop_deposit_1);
        tvDeposit1.setOnClickListener(this::onClick);
        tvDeposit1.setVisibility(View.INVISIBLE);
        TextView tvDeposit2=mVPop.findViewById(R.id.tv_pop_deposit_2);
        tvDeposit2.setOnClickListener(this::onClick);
        tvDeposit2.setVisibility(View.INVISIBLE);
        TextView tvDeposit3=mVPop.findViewById(R.id.tv_pop_deposit_3);
        tvDeposit3.setOnClickListener(this::onClick);
        tvDeposit3.setVisibility(View.INVISIBLE);

        mDepositStandardList.add(tvDeposit1);
        mDepositStandardList.add(tvDeposit2);
        mDepositStandardList.add(tvDeposit3);
    }

    /**
     * Fills the first min(3, size) buttons from doorTypeBeans and selects slot 0. For example,
     * with two beans slots 0 and 1 become visible and slot 2 stays hidden.
     */
    public void show(List<DoorTypeBean> doorTypeBeans){
        super.show();
        clearViewData();

        for(TextView tv:mDepositStandardList){
            tv.setVisibility(View.INVISIBLE);
        }

        int showLength = Math.min(3, doorTypeBeans.size());

        for(int i=0;i<showLength;i++){
            DoorTypeBean bean = doorTypeBeans.get(i);
            TextView tv=mDepositStandardList.get(i);
            tv.setTag(bean);
            tv.setText(bean.getStandard_str());
            tv.setVisibility(View.VISIBLE);
        }
        // Resetting to -1 gets past the equality guard in changeStandardType, so slot 0 is
        // selected and a QR code requested on every show, even if slot 0 was selected last time.
        mFlagSelected=-1;
        changeStandardType(0);
    }

    /**
     * Returns at once if flag is already selected, so tapping the highlighted button again asks
     * for no new QR code. Otherwise it highlights only the chosen button and passes that button's
     * bean standard to generalQrCode.
     */
    private void changeStandardType(int flag){
        if(flag==mFlagSelected){
            return;
        }
        mFlagSelected=flag;
        for (int i=0;i<3;i++){
            TextView tv = mDepositStandardList.get(i);
            if(mFlagSelected==i){
                tv.setBackgroundResource(R.drawable.shape_btn_blue_selected);
            }else {
                tv.setBackgroundResource(R.drawable.shape_btn_blue_no);
            }
        }
        if(mOnPopDepositViewCallBackListener!=null){
            DoorTypeBean tag =(DoorTypeBean) mDepositStandardList.get(mFlagSelected).getTag();
            mOnPopDepositViewCallBackListener.generalQrCode(tag.getStandard());
        }
    }

    /**
     * Restarts the base countdown, loads the new QR image from the URL and hides the mask, so a
     * fresh code can be scanned and the standard changed again.
     */
    public void setQrCodeImage(String url){
        super.refreshShow();
        Glide.with(mContext).load(url).into(mIvQrCode);
        mLayoutMask.setVisibility(View.INVISIBLE);
    }



    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId()==R.id.btn_pop_back){
            //dismiss
            dismiss(true);
        }
        if(v.getId()==R.id.layout_pop_mask){
            // Reports the standard of the currently selected slot, read from the tag that show
            // stored on that button.
            if(mOnPopDepositViewCallBackListener!=null)
                mOnPopDepositViewCallBackListener.onMaskClick(((DoorTypeBean) mDepositStandardList.get(mFlagSelected).getTag()).getStandard());
        }
        if(v.getId()==R.id.tv_pop_deposit_1){
            // While the mask is visible a scan is pending, so a toast is shown and the selection
            // is kept.
            if(mLayoutMask.getVisibility()==View.VISIBLE){
                Toast.makeText(mContext,"您已扫码成功，请在小程序上完成操作或刷新二维码!",Toast.LENGTH_SHORT).show();
                return;
            }
            changeStandardType(0);
        }
        if(v.getId()==R.id.tv_pop_deposit_2){
            if(mLayoutMask.getVisibility()==View.VISIBLE){
                Toast.makeText(mContext,"您已扫码成功，请在小程序上完成操作或刷新二维码!",Toast.LENGTH_SHORT).show();
                return;
            }
            changeStandardType(1);
        }
        if(v.getId()==R.id.tv_pop_deposit_3){
            if(mLayoutMask.getVisibility()==View.VISIBLE){
                Toast.makeText(mContext,"您已扫码成功，请在小程序上完成操作或刷新二维码!",Toast.LENGTH_SHORT).show();
                return;
            }
            changeStandardType(2);
        }
    }

    /**
     * Clears the QR image and hides the mask before new data fills the popup.
     */
    private void clearViewData(){
        if(mBitmapQrCode!=null){
            mBitmapQrCode.recycle();
            mBitmapQrCode=null;
        }
        mIvQrCode.setImageBitmap(null);
        mLayoutMask.setVisibility(View.INVISIBLE);

    }

    /**
     * 收到用户扫码成功通知
     */
    public void showMaskView(boolean show){
        // true covers the popup with the mask, which blocks standard changes in onClick. false
        // removes it.
        mLayoutMask.setVisibility(show?View.VISIBLE:View.INVISIBLE);
    }

    /**
     * The lock countdown in milliseconds: 300000 ms is 300 s.
     */
    @Override
    public int getTimerMillisInFuture() {
        //押金弹框 锁定计时 300s
        return 300000;
    }

    /**
     * May be null; every call into the listener in this class checks for null first.
     */
    public void setOnPopDepositViewCallBackListener(OnPopDepositViewCallBackListener listener){
        this.mOnPopDepositViewCallBackListener=listener;
    }
}

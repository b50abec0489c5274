/*
 * Shows a numeric keypad popup for entering a slot (door) code. Digit buttons append to the text
 * field and the delete button removes its last character. The submit button passes any non-empty
 * text to the listener. Each show clears the field, and the back button dismisses the popup.
 */
package com.alvara.jiahemachine.activity.sales.view;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.alvara.jiahemachine.R;

public class PopDoorSearchViewLogic extends BasePopViewLogic {
    private static final String TAG="PopDoorSearchViewLogic";

    private ImageView mBtnBack;
    private EditText mEtDoorSearch;
    /**
     * Receives the entered code on submit; while it is null, submit does nothing beyond the
     * empty-input check.
     */
    private OnPopDoorSearchViewLogicListener mOnPopDoorSearchViewLogicListener;

    public interface OnPopDoorSearchViewLogicListener{
        void onDoorSearchSubmit(String doorCode);
    }

    /**
     * Inflates the popup into mVPop and sends the back button and all twelve keypad keys (ten
     * digits, delete, submit) to onClick.
     */
    public PopDoorSearchViewLogic(Context context,View rootView){
        super(context, rootView);

        mVPop= LayoutInflater.from(context).inflate(R.layout.layout_pop_door_search,null);

        mBtnBack=mVPop.findViewById(R.id.btn_pop_back);
        mBtnBack.setOnClickListener(this::onClick);

        mEtDoorSearch=mVPop.findViewById(R.id.et_pop_door_search);

        mVPop.findViewById(R.id.tv_pop_admin_0).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_1).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_2).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_3).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_4).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_5).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_6).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_7).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_8).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_9).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_del).setOnClickListener(this::onClick);
        mVPop.findViewById(R.id.tv_pop_admin_submit).setOnClickListener(this::onClick);
    }

    /**
     * Clears the field after the base show, so every opening starts with empty input.
     */
    @Override
    public void show() {
        super.show();
        clearViewData();
    }

    /**
     * Each key is handled in its own if block; a view id matches at most one of them, so only one
     * action runs per click.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if(v.getId()==R.id.btn_pop_back){
            //dismiss
            dismiss(true);
        }

        if(v.getId()==R.id.tv_pop_admin_0){
            // Each digit key rebuilds the whole text with its digit appended, e.g. "12" becomes
            // "123". This code sets no length limit.
            String str=mEtDoorSearch.getText().toString() + "0";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_1){
            String str=mEtDoorSearch.getText().toString() + "1";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_2){
            String str=mEtDoorSearch.getText().toString() + "2";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_3){
            String str=mEtDoorSearch.getText().toString() + "3";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_4){
            String str=mEtDoorSearch.getText().toString() + "4";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_5){
            String str=mEtDoorSearch.getText().toString() + "5";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_6){
            String str=mEtDoorSearch.getText().toString() + "6";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_7){
            String str=mEtDoorSearch.getText().toString() + "7";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_8){
            String str=mEtDoorSearch.getText().toString() + "8";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_9){
            String str=mEtDoorSearch.getText().toString() + "9";
            mEtDoorSearch.setText(str);
        }
        if(v.getId()==R.id.tv_pop_admin_del){
            String str=mEtDoorSearch.getText().toString();
            // An empty or one-character entry becomes empty. The method returns before the
            // substring below, which needs a non-empty string.
            if(str.isEmpty()||str.length()==1) {
                mEtDoorSearch.setText("");
                return;
            }
            // Drops the last character, e.g. "123" becomes "12".
            str=str.substring(0,str.length()-1);
            mEtDoorSearch.setText(str);
            Log.e(TAG,"mEtDoorSearch length:"+str.length());
        }
        if(v.getId()==R.id.tv_pop_admin_submit){
            String doorCode=mEtDoorSearch.getText().toString();
            // An empty entry shows a toast asking for the slot number, and the listener is not
            // called.
            if(doorCode.isEmpty()){
                Toast.makeText(mContext,"请输入货道号", Toast.LENGTH_SHORT).show();
                return;
            }

            // The entered text is passed as typed and is not cleared after submit; it stays until
            // the next show or clearViewData.
            if(mOnPopDoorSearchViewLogicListener != null){
                mOnPopDoorSearchViewLogicListener.onDoorSearchSubmit(doorCode);
            }
        }
    }

    /**
     * Public, so callers can also reset the input without reopening the popup.
     */
    public void clearViewData(){
        mEtDoorSearch.setText("");
    }

    /**
     * The countdown in milliseconds: 120000 ms is 120 s.
     */
    @Override
    public int getTimerMillisInFuture() {
        //密码锁定计时 120s
        return 120000;
    }

    /**
     * Replaces any earlier listener; passing null turns submit into a no-op after validation.
     */
    public void setOnPopDoorSearchViewLogicListener(OnPopDoorSearchViewLogicListener listener){
        this.mOnPopDoorSearchViewLogicListener=listener;
    }
}

/*
 * Wires one of eight door-card address panels, chosen by a zero-based index, to its views and
 * turns the user's entries into a JSON setting. The constructor finds that panel's views through
 * parallel resource-ID arrays. It also attaches listeners that expand or collapse the panel and
 * pick the row or column direction. Those listeners update the open flag and the direction, which
 * getJsonData later reads: a collapsed panel yields null, and an expanded one is validated and
 * returned as JSON or rejected with a DoorCardAddressException.
 */
package com.alvara.jiahemachine.activity.settings.view;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alvara.jiahemachine.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个门卡地址视图设置
 */
public class DoorCardAddressViewLogic {

    /**
     * Direction code, "1" for row and "2" for column; it is sent as-is in the JSON and decides
     * which direction icon shows as selected.
     */
    private String mDirection = "1";
    /**
     * Board address as text, one more than the panel index.
     */
    private String mAddress;
    /**
     * Whether this panel is expanded; only an expanded panel contributes data in getJsonData.
     */
    private boolean isOpen = false;

    private ImageView mIvAddress,mIvCRow,mIvCColumn;
    private LinearLayout mLayoutAddressContainer;
    private EditText mEtC,mEtL;

    /**
     * The ID arrays below are parallel with eight entries each, so the constructor's index must be
     * 0 to 7, and entry i belongs to panel i.
     */
    private int[] arrayLayoutAddress = {
        R.id.layout_address1,
        R.id.layout_address2,
        R.id.layout_address3,
        R.id.layout_address4,
        R.id.layout_address5,
        R.id.layout_address6,
        R.id.layout_address7,
        R.id.layout_address8,
    };

    private int[] arrayIvAddress = {
        R.id.iv_address1,
        R.id.iv_address2,
        R.id.iv_address3,
        R.id.iv_address4,
        R.id.iv_address5,
        R.id.iv_address6,
        R.id.iv_address7,
        R.id.iv_address8,
    };

    private int[] arrayLayoutAddressContainer = {
        R.id.layout_address_container1,
        R.id.layout_address_container2,
        R.id.layout_address_container3,
        R.id.layout_address_container4,
        R.id.layout_address_container5,
        R.id.layout_address_container6,
        R.id.layout_address_container7,
        R.id.layout_address_container8,
    };

    private int[] arrayEtC = {
        R.id.et_c1,
        R.id.et_c2,
        R.id.et_c3,
        R.id.et_c4,
        R.id.et_c5,
        R.id.et_c6,
        R.id.et_c7,
        R.id.et_c8,
    };

    private int[] arrayEtL = {
        R.id.et_l1,
        R.id.et_l2,
        R.id.et_l3,
        R.id.et_l4,
        R.id.et_l5,
        R.id.et_l6,
        R.id.et_l7,
        R.id.et_l8,
    };

    private int[] arrayBtnCRow = {
        R.id.btn_c_row1,
        R.id.btn_c_row2,
        R.id.btn_c_row3,
        R.id.btn_c_row4,
        R.id.btn_c_row5,
        R.id.btn_c_row6,
        R.id.btn_c_row7,
        R.id.btn_c_row8,
    };

    private int[] arrayIvCRow = {
        R.id.iv_c_row1,
        R.id.iv_c_row2,
        R.id.iv_c_row3,
        R.id.iv_c_row4,
        R.id.iv_c_row5,
        R.id.iv_c_row6,
        R.id.iv_c_row7,
        R.id.iv_c_row8,
    };

    private int[] arrayBtnCColumn = {
        R.id.btn_c_column1,
        R.id.btn_c_column2,
        R.id.btn_c_column3,
        R.id.btn_c_column4,
        R.id.btn_c_column5,
        R.id.btn_c_column6,
        R.id.btn_c_column7,
        R.id.btn_c_column8,
    };

    private int[] arrayIvCColumn = {
        R.id.iv_c_column1,
        R.id.iv_c_column2,
        R.id.iv_c_column3,
        R.id.iv_c_column4,
        R.id.iv_c_column5,
        R.id.iv_c_column6,
        R.id.iv_c_column7,
        R.id.iv_c_column8,
    };

    //设置监听事件
    private View.OnClickListener onLayoutAddressClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Flips expansion and keeps the container visibility and the address icon in step with
            // the flag.
            isOpen = !isOpen;
            mLayoutAddressContainer.setVisibility(isOpen?View.VISIBLE:View.GONE);
            mIvAddress.setImageResource(isOpen?R.mipmap.icon_wuxiao_xuanzhong:R.mipmap.icon_wuxiao_wei_xuanzhong);
        }
    };

    private View.OnClickListener onBtnCRowClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Choosing row stores code "1" and repaints both icons so exactly one looks selected.
            mDirection = "1";
            changeCDirection();
        }
    };

    private View.OnClickListener onBtnCColumnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Choosing column stores code "2", so the repaint marks the column icon.
            mDirection = "2";
            changeCDirection();
        }
    };

    public DoorCardAddressViewLogic(int index, View container)  {
        // Index 0 becomes address "1" and index 7 becomes "8".
        mAddress = String.valueOf(index+1);
        //初始化
        container.findViewById(arrayLayoutAddress[index]).setOnClickListener(this.onLayoutAddressClick);
        container.findViewById(arrayBtnCRow[index]).setOnClickListener(this.onBtnCRowClick);
        container.findViewById(arrayBtnCColumn[index]).setOnClickListener(this.onBtnCColumnClick);

        mIvAddress = (ImageView) container.findViewById(arrayIvAddress[index]);
        mLayoutAddressContainer = (LinearLayout) container.findViewById(arrayLayoutAddressContainer[index]);
        mEtC = (EditText) container.findViewById(arrayEtC[index]);
        mEtL = (EditText) container.findViewById(arrayEtL[index]);
        mIvCRow = (ImageView) container.findViewById(arrayIvCRow[index]);
        mIvCColumn = (ImageView) container.findViewById(arrayIvCColumn[index]);

        // The first panel starts in the open state, so getJsonData reports it unless the user
        // collapses it; the other panels start closed.
        if (index == 0){
            isOpen = true;
        }
        // Paints the initial direction icons; with the default "1" the row icon shows as selected.
        changeCDirection();

    }

    /**
     * C方向选择
     */
    private void changeCDirection(){
        // Any code other than "1" is drawn as column.
        if (mDirection.equals("1")){
            mIvCRow.setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
            mIvCColumn.setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
        } else{
            mIvCRow.setImageResource(R.mipmap.icon_wuxiao_wei_xuanzhong);
            mIvCColumn.setImageResource(R.mipmap.icon_wuxiao_xuanzhong);
        }
    }

    /**
     * 获取设置
     */
    public JSONObject getJsonData() throws DoorCardAddressException {
        // Null here means the panel is collapsed, not that input failed.
        if (!isOpen){
            return null;
        }
        String C = mEtC.getText().toString();
        String L = mEtL.getText().toString();
        // Empty fields are rejected before parsing, and each message names the board address so
        // the user can tell which panel failed.
        if (C.isEmpty()){
            throw new DoorCardAddressException("主板地址:"+mAddress+", 请输入矩阵C值(1~14)");
        }
        if (L.isEmpty()){
            throw new DoorCardAddressException("主板地址:"+mAddress+", 请输入矩阵L值(1~10)");
        }

        //参数范围验证
        int cInt =  Integer.parseInt(C);
        // C must lie in 1 to 14 inclusive; for example 0 or 15 is rejected.
        if (cInt < 1 || cInt > 14){
            throw new DoorCardAddressException("主板地址:"+mAddress+", 请输入正确的矩阵C值(1~14)");
        }

        int lInt =  Integer.parseInt(L);
        // L must lie in 1 to 10 inclusive.
        if (lInt < 1 || lInt > 10){
            throw new DoorCardAddressException("主板地址:"+mAddress+", 请输入正确的矩阵L值(1~10)");
        }

        try {
            // All four values are stored as strings, including address and direction.
            JSONObject obj = new JSONObject();
            obj.put("address", mAddress);
            obj.put("direction", mDirection);
            obj.put("c", C);
            obj.put("l", L);
            return obj;
        } catch (JSONException e) {
            throw new DoorCardAddressException("主板地址:"+mAddress+", JSON格式错误");
        }
    }



}

/*
 * Provides a door-test settings screen. It collects a driver-board address plus C and L values, or
 * a start/end cell range, checks them, hides the keyboard and hands them to the hosting
 * SettingsActivity, which does the actual door or card work. The two flags passed to newInstance
 * are read in onCreate and then decide in onViewCreated whether the single-cell block is shown.
 * View references are bound once in onCreateView and shared by onClick and setCardInformation, so
 * both need the view to exist first. Every click path casts getActivity() to SettingsActivity, so
 * this fragment must be hosted by that activity.
 */
package com.alvara.jiahemachine.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.common.Constants;

public class DoorTestFragment extends Fragment implements View.OnClickListener {

    /**
     * Set from the arguments in onCreate; when either this or isFromSplash is true, onViewCreated
     * hides mLayoutTest1.
     */
    private boolean isFromBind = false;
    private boolean isFromSplash = false;

    /**
     * Container for the single-cell controls (et_c, et_l, btn_doortest_open1), toggled by the two
     * flags in onViewCreated.
     */
    private LinearLayout mLayoutTest1;

    /**
     * Holds the chosen driver-board address as text; the three C/L click paths read it back with
     * Integer.parseInt, so it must always hold a numeric string.
     */
    private TextView mTvCardAddress;
    private EditText mEtC;
    private EditText mEtL;
    private EditText mEtC1;
    private EditText mEtL1;
    private EditText mEtDoorStart;
    private EditText mEtDoorEnd;
    private Button mBtnDoorOpen;
    private Button mBtnCardClosed;
    private Button mBtnCardOpen;

    private TextView mTvCardNo;
    private TextView mTvCardBody;

    public DoorTestFragment() {}

    /**
     * Stores both flags in the argument Bundle under keys that must match those read in onCreate;
     * arguments, unlike constructor fields, are restored when the system recreates the fragment.
     */
    public static DoorTestFragment newInstance(boolean isFromBind, boolean isFromSplash) {
        DoorTestFragment fragment = new DoorTestFragment();
        Bundle args = new Bundle();
        args.putBoolean("is_from_bind", isFromBind);
        args.putBoolean("is_from_splash", isFromSplash);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments both flags keep their false defaults, so the single-cell block stays
        // visible.
        if (getArguments() != null) {
            isFromBind = getArguments().getBoolean("is_from_bind");
            isFromSplash = getArguments().getBoolean("is_from_splash");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_door_test, container, false);
        mLayoutTest1 = view.findViewById(R.id.layout_test_1);
        mTvCardAddress = view.findViewById(R.id.tv_card_address);
        // Starts at "1" until the user picks another entry from the address dialog.
        mTvCardAddress.setText(String.valueOf(1));
        mTvCardAddress.setOnClickListener(this::onClick);
        mEtC = view.findViewById(R.id.et_c);
        mEtL = view.findViewById(R.id.et_l);
        view.findViewById(R.id.btn_doortest_open1).setOnClickListener(this::onClick); // 打开指定格子

        mEtC1 = view.findViewById(R.id.et_c1);
        mEtL1 = view.findViewById(R.id.et_l1);
        // Both buttons read the same et_c1/et_l1 fields and differ only in the last argument to
        // showDoorTestView: 1 for open21, 2 for open22.
        view.findViewById(R.id.btn_doortest_open21).setOnClickListener(this::onClick);
        view.findViewById(R.id.btn_doortest_open22).setOnClickListener(this::onClick);

        mEtDoorStart = view.findViewById(R.id.et_doortest_start);
        mEtDoorEnd = view.findViewById(R.id.et_doortest_end);
        mBtnDoorOpen = view.findViewById(R.id.btn_doortest_open);
        mBtnDoorOpen.setOnClickListener(this::onClick);
        mBtnCardClosed = view.findViewById(R.id.btn_card_closed);
        mBtnCardClosed.setOnClickListener(this::onClick);
        mBtnCardOpen = view.findViewById(R.id.btn_card_open);
        mBtnCardOpen.setOnClickListener(this::onClick);
        // 回显卡号
        mTvCardNo = view.findViewById(R.id.tv_card_number);
        mTvCardBody = view.findViewById(R.id.tv_card_body);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so mLayoutTest1 is already bound here.
        if (isFromBind||isFromSplash){
            // 隐藏指定格子打开方案
            mLayoutTest1.setVisibility(View.GONE);
        }else {
            mLayoutTest1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dispatches on view id; each input path shows a Toast and returns at the first failed check,
     * so the activity is only called with non-empty values inside the accepted ranges.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_card_address) {
            AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
            builder.setTitle("请选择驱动板地址");
            // Choosing item `which` writes Constants.DOOR_ADDRESS[which] into the address view;
            // these entries must parse as int for the later clicks.
            builder.setItems(Constants.DOOR_ADDRESS, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mTvCardAddress.setText(Constants.DOOR_ADDRESS[which]);
                }
            });
            builder.create().show();
        }

        else if (v.getId() == R.id.btn_doortest_open21){
            String C = mEtC1.getText().toString();
            String L = mEtL1.getText().toString();
            // Checks run in order: C empty, L empty, c range 1–14, then l range 1–10. For example,
            // C="15" with L="3" stops at the c range check before L is parsed.
            if (C.isEmpty()) {
                Toast.makeText(getActivity(), "请输入矩阵C值(1~14)", Toast.LENGTH_SHORT).show();
                return;
            }
            if (L.isEmpty()) {
                Toast.makeText(getActivity(), "请输入矩阵L值(1~10)", Toast.LENGTH_SHORT).show();
                return;
            }
            int c = Integer.parseInt(C);
            if (c>14||c<1){
                Toast.makeText(getActivity(), "请输入正确的矩阵C值(1~14)", Toast.LENGTH_SHORT).show();
                return;
            }
            int l = Integer.parseInt(L);
            if (l>10||l<1){
                Toast.makeText(getActivity(), "请输入正确的矩阵L值(1~140)", Toast.LENGTH_SHORT).show();
                return;
            }
            ((SettingsActivity)getActivity()).hideInputKeyboard();

            // For example, address "1" with c=3 and l=5 leads to showDoorTestView(1, 3, 5, 1).
            int address = Integer.parseInt(mTvCardAddress.getText().toString()); // 获取驱动板地址
            ((SettingsActivity)getActivity()).showDoorTestView(address,c,l,1);
        }
        else if (v.getId() == R.id.btn_doortest_open22) {
            String C = mEtC1.getText().toString();
            String L = mEtL1.getText().toString();
            if (C.isEmpty()) {
                Toast.makeText(getActivity(), "请输入矩阵C值(1~14)", Toast.LENGTH_SHORT).show();
                return;
            }
            if (L.isEmpty()) {
                Toast.makeText(getActivity(), "请输入矩阵L值(1~10)", Toast.LENGTH_SHORT).show();
                return;
            }
            int c = Integer.parseInt(C);
            if (c>14||c<1){
                Toast.makeText(getActivity(), "请输入正确的矩阵C值(1~14)", Toast.LENGTH_SHORT).show();
                return;
            }
            int l = Integer.parseInt(L);
            if (l>10||l<1){
                Toast.makeText(getActivity(), "请输入正确的矩阵L值(1~140)", Toast.LENGTH_SHORT).show();
                return;
            }
            ((SettingsActivity)getActivity()).hideInputKeyboard();

            // Same steps as the open21 path; only the final argument, 2, differs.
            int address = Integer.parseInt(mTvCardAddress.getText().toString()); // 获取驱动板地址
            ((SettingsActivity)getActivity()).showDoorTestView(address,c,l,2);
        }
        else if (v.getId() == R.id.btn_doortest_open1){ // 格子测试
            // Reads the separate et_c/et_l fields and ends in openDoorMatrix instead of
            // showDoorTestView.
            String C = mEtC.getText().toString();
            String L = mEtL.getText().toString();
            if (C.isEmpty()) {
                Toast.makeText(getActivity(), "请输入矩阵C值(1~14)", Toast.LENGTH_SHORT).show();
                return;
            }
            if (L.isEmpty()) {
                Toast.makeText(getActivity(), "请输入矩阵L值(1~10)", Toast.LENGTH_SHORT).show();
                return;
            }
            int c = Integer.parseInt(C);
            if (c>14||c<1){
                Toast.makeText(getActivity(), "请输入正确的矩阵C值(1~14)", Toast.LENGTH_SHORT).show();
                return;
            }
            int l = Integer.parseInt(L);
            if (l>10||l<1){
                Toast.makeText(getActivity(), "请输入正确的矩阵L值(1~140)", Toast.LENGTH_SHORT).show();
                return;
            }
            ((SettingsActivity)getActivity()).hideInputKeyboard();

            int address = Integer.parseInt(mTvCardAddress.getText().toString()); // 获取驱动板地址
            ((SettingsActivity)getActivity()).openDoorMatrix(address,c,l);
            return;
        }
        else if (v.getId() == R.id.btn_doortest_open){
            String start = mEtDoorStart.getText().toString();
            String end = mEtDoorEnd.getText().toString();
            if (start.isEmpty()){
                Toast.makeText(getActivity(), "请输入起始格子号", Toast.LENGTH_SHORT).show();
                return;
            }
            if (end.isEmpty()){
                Toast.makeText(getActivity(), "请输入结束格子号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the order of the two numbers is checked, and equal values pass: s=4, e=4 is
            // accepted, while s=5, e=3 is rejected.
            int s = Integer.parseInt(start);
            int e = Integer.parseInt(end);
            if (e < s){
                Toast.makeText(getActivity(), "结束格子号不能小于起始格子号", Toast.LENGTH_SHORT).show();
                return;
            }
            ((SettingsActivity)getActivity()).hideInputKeyboard();
            ((SettingsActivity)getActivity()).showDoorTestView(s, e);
        }
        else if (v.getId() == R.id.btn_card_closed){
            // The Toast appears before the activity call and does not wait for any result from the
            // card command.
            Toast.makeText(getActivity(), "命令已发送", Toast.LENGTH_SHORT).show();
            ((SettingsActivity)getActivity()).closedCard();
        }else if(v.getId() == R.id.btn_card_open){
            // Same pattern as the close button, but triggers findCard on the activity.
            Toast.makeText(getActivity(), "命令已发送", Toast.LENGTH_SHORT).show();
            ((SettingsActivity)getActivity()).findCard();
        }
    }

    // 回调卡号
    public void setCardInformation(String cardNo,String cardBody){
        // Writes directly to views, so the call must come on the main thread and after
        // onCreateView; before that these fields are null.
        mTvCardNo.setText(cardNo);
        mTvCardBody.setText(cardBody);
    }
}

/*
 * Collects a new staff member's name and phone, checks them, asks for confirmation and passes them
 * to the host activity, which posts the add request and, once the server accepts it, clears the
 * form through clearEditData.
 */
package com.alvara.jiahemachine.activity.staff;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.R;

public class StaffManageAddFragment extends Fragment {

    private EditText mEtName;
    private EditText mEtPhone;

    public StaffManageAddFragment() {
        // Required empty public constructor
    }

    /**
     * The arguments are an empty Bundle; nothing is read back from them.
     */
    public static StaffManageAddFragment newInstance() {
        StaffManageAddFragment fragment = new StaffManageAddFragment();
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
        View view = inflater.inflate(R.layout.fragment_staff_manage_add, container, false);
        mEtName = view.findViewById(R.id.et_staff_name);
        mEtPhone = view.findViewById(R.id.et_staff_phone);
        // Input is read and checked when submit is tapped; each failed check shows a toast and
        // returns before any dialog opens.
        view.findViewById(R.id.btn_staff_submit).setOnClickListener(view1 -> {
            ((StaffManageActivity) getActivity()).hideInputKeyboard();
            String name = mEtName.getText().toString();
            String phone = mEtPhone.getText().toString();
            if (name.isEmpty()) {
                Toast.makeText(getActivity(), "请输入姓名", Toast.LENGTH_SHORT).show();
                return;
            }
            if (phone.isEmpty()) {
                Toast.makeText(getActivity(), "请输入手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the length is checked: an 11-character value passes, a 10- or 12-character one
            // is rejected, and the characters are not checked to be digits.
            if (phone.length() != 11) {
                Toast.makeText(getActivity(), "请输入正确位数的手机号", Toast.LENGTH_SHORT).show();
                return;
            }
            // Confirming posts the name and phone captured at tap time, so edits made while the
            // dialog is open are not sent; cancel just closes it.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("提示");
            builder.setMessage("是否确认添加此员工?");
            builder.setNegativeButton("取消", (dialog, which) -> {

            });
            builder.setPositiveButton("确定", (dialog, which) -> {
                ((StaffManageActivity) getActivity()).postStaffManageDataAdd(name, phone);
            });
            builder.create().show();
        });
        return view;
    }

    /**
     * Called by the activity after a successful add; it writes the fields, so the view must
     * already exist.
     */
    public void clearEditData() {
        mEtName.setText("");
        mEtPhone.setText("");
    }
}

/*
 * Edits the name of one staff row passed in through the fragment arguments, and hands the new name
 * with the row's id to the host activity, which posts the update and pops this page on success.
 */
package com.alvara.jiahemachine.activity.staff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.bean.StaffManageBean;

public class StaffManageUpdateFragment extends Fragment {

    private EditText mEtName;
    private StaffManageBean bean;

    public StaffManageUpdateFragment() {
        // Required empty public constructor
    }

    /**
     * The row is stored in the arguments as Serializable, so it is restored with the fragment
     * after recreation.
     */
    public static StaffManageUpdateFragment newInstance(StaffManageBean bean) {
        StaffManageUpdateFragment fragment = new StaffManageUpdateFragment();
        Bundle args = new Bundle();
        // 把数据放到Bundle中
        args.putSerializable("bean", bean);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Reads back the row stored by newInstance; onCreateView uses it for the prefill and
            // the id.
            bean = (StaffManageBean) getArguments().getSerializable("bean");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_staff_manage_update, container, false);
        mEtName = view.findViewById(R.id.et_staff_name);
        // Only an empty name is rejected; an unchanged name is still sent.
        view.findViewById(R.id.btn_staff_submit).setOnClickListener(view1 -> {
            ((StaffManageActivity) getActivity()).hideInputKeyboard();
            String name = mEtName.getText().toString();
            if (name.isEmpty()) {
                Toast.makeText(getActivity(), "请输入姓名", Toast.LENGTH_SHORT).show();
                return;
            }
            ((StaffManageActivity) getActivity()).postStaffManageDataUpdate("" + bean.getId(), name);
        });
        // The field is prefilled with the current name once the submit listener is set up.
        mEtName.setText(bean.getName());
        return view;
    }

    /**
     * Clears the name field; the view must already exist.
     */
    public void clearEditData() {
        mEtName.setText("");
    }
}

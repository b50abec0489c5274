/*
 * setDoorListData switches this screen between an init layout and a door-management layout.
 * onViewCreated asks the host SettingsActivity for the door list through getDoorList. The
 * management part has eight DoorCardAddressViewLogic slots: submit collects their JSON in slot
 * order, with slot 1 required, and passes the array string to postDoorStore1. Delete asks for
 * confirmation first and then calls postDoorDelete. Every call to the activity casts getActivity()
 * to SettingsActivity.
 */
package com.alvara.jiahemachine.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.settings.view.DoorCardAddressException;
import com.alvara.jiahemachine.activity.settings.view.DoorCardAddressViewLogic;
import com.alvara.jiahemachine.bean.MachineDoorBean;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class DoorManageFragment extends Fragment implements View.OnClickListener{

    /**
     * After setDoorListData runs, exactly one of these two layouts is visible. Before that, both
     * keep the visibility set in the layout file.
     */
    private LinearLayout mLayoutDoorInit;
    private LinearLayout mLayoutDoorManage;

    /**
     * Slot logics for indices 0 to 7, read in this order on submit.
     */
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic1;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic2;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic3;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic4;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic5;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic6;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic7;
    private DoorCardAddressViewLogic mDoorCardAddressViewLogic8;

    public DoorManageFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DoorManageFragment.
     */
    public static DoorManageFragment newInstance() {
        DoorManageFragment fragment = new DoorManageFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_door_manage, container, false);
        mLayoutDoorInit = view.findViewById(R.id.layout_door_init);
        mLayoutDoorManage = view.findViewById(R.id.layout_door_manage);
        // Both buttons share onClick and are told apart by view id.
        view.findViewById(R.id.btn_door_submit).setOnClickListener(this::onClick);
        view.findViewById(R.id.btn_door_delete).setOnClickListener(this::onClick);
        mDoorCardAddressViewLogic1 = new DoorCardAddressViewLogic(0, view);
        mDoorCardAddressViewLogic2 = new DoorCardAddressViewLogic(1, view);
        mDoorCardAddressViewLogic3 = new DoorCardAddressViewLogic(2, view);
        mDoorCardAddressViewLogic4 = new DoorCardAddressViewLogic(3, view);
        mDoorCardAddressViewLogic5 = new DoorCardAddressViewLogic(4, view);
        mDoorCardAddressViewLogic6 = new DoorCardAddressViewLogic(5, view);
        mDoorCardAddressViewLogic7 = new DoorCardAddressViewLogic(6, view);
        mDoorCardAddressViewLogic8 = new DoorCardAddressViewLogic(7, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so the layout and slot fields are already set when the door
        // list is requested.
        SettingsActivity activity = (SettingsActivity) getActivity();
        activity.getDoorList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_door_delete) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle("提示");
            builder.setMessage("是否确定删除全部货道!");
            // Confirm is on the neutral button and cancel on the positive one. The cancel listener
            // is empty because the dialog dismisses itself after any button click.
            builder.setNeutralButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SettingsActivity activity = (SettingsActivity) getActivity();
                    // Deletion happens only in this confirm handler, never directly from the
                    // delete button.
                    activity.postDoorDelete();
                }
            });
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            builder.create().show();

        }
        else if (v.getId() == R.id.btn_door_submit) {
            // One activity reference is used both to hide the keyboard and, later, to post the
            // collected data.
            SettingsActivity activity = (SettingsActivity) getActivity();
            activity.hideInputKeyboard();

            try {
                JSONArray jsonArray = new JSONArray();

                JSONObject jo1 = mDoorCardAddressViewLogic1.getJsonData();

                // Slot 1 must be configured, and later null slots are skipped. For example, with
                // slots 1 and 4 filled the array has two elements.
                if (jo1 == null) {
                    Toast.makeText(getActivity(), "主板地址1，必须配置信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                jsonArray.put(jo1);

                JSONObject jo2 = mDoorCardAddressViewLogic2.getJsonData();
                if (jo2 != null) jsonArray.put(jo2);

                JSONObject jo3 = mDoorCardAddressViewLogic3.getJsonData();
                if (jo3 != null) jsonArray.put(jo3);

                JSONObject jo4 = mDoorCardAddressViewLogic4.getJsonData();
                if (jo4 != null) jsonArray.put(jo4);

                JSONObject jo5 = mDoorCardAddressViewLogic5.getJsonData();
                if (jo5 != null) jsonArray.put(jo5);

                JSONObject jo6 = mDoorCardAddressViewLogic6.getJsonData();
                if (jo6 != null) jsonArray.put(jo6);

                JSONObject jo7 = mDoorCardAddressViewLogic7.getJsonData();
                if (jo7 != null) jsonArray.put(jo7);

                JSONObject jo8 = mDoorCardAddressViewLogic8.getJsonData();
                if (jo8 != null) jsonArray.put(jo8);

                if (jsonArray.length() == 0) {
                    Toast.makeText(getActivity(), "请设置配置信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                // Sent as a JSON string holding only the non-null slot objects, in slot order.
                activity.postDoorStore1(jsonArray.toString());

            } catch (Exception e) {
                // A slot's DoorCardAddressException shows its own message. Any other exception
                // shows a fixed failure toast.
                if (e instanceof DoorCardAddressException) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * list must be non-null, since isEmpty is called on it, and the view must already exist
     * because the layout fields are set in onCreateView. An empty list shows the init layout and
     * hides management, and a list with any element does the opposite.
     */
    public void setDoorListData(List<MachineDoorBean> list) {
        if (list.isEmpty()) {
            mLayoutDoorInit.setVisibility(View.VISIBLE);
            mLayoutDoorManage.setVisibility(View.GONE);
        } else {
            mLayoutDoorInit.setVisibility(View.GONE);
            mLayoutDoorManage.setVisibility(View.VISIBLE);
        }
    }

}

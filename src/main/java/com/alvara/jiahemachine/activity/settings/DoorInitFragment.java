/*
 * A form of eight address slots, each driven by a DoorInitAddressViewLogic built over the same
 * inflated view with index 0 to 7. On submit, each slot's getJsonData result is collected in slot
 * order into a JSONArray: slot 1 is required and later slots are skipped when they return null.
 * The array's string goes to the host SettingsActivity through postDoorInitSettings. A
 * DoorCardAddressException thrown by a slot shows its own message as a toast, and any other
 * exception shows a generic failure toast.
 */
package com.alvara.jiahemachine.activity.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.settings.view.DoorCardAddressException;
import com.alvara.jiahemachine.activity.settings.view.DoorInitAddressViewLogic;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 货道初始化
 */
public class DoorInitFragment extends Fragment implements View.OnClickListener {


    /**
     * One view logic per slot. The only difference between them is the index, 0 to 7, passed to
     * each constructor together with the shared root view.
     */
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic1;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic2;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic3;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic4;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic5;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic6;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic7;
    private DoorInitAddressViewLogic mDoorInitAddressViewLogic8;

    public DoorInitFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment DoorInitFragment.
     */
    public static DoorInitFragment newInstance() {
        DoorInitFragment fragment = new DoorInitFragment();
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
        View view = inflater.inflate(R.layout.fragment_door_init, container, false);
        // this::onClick points the button at the fragment's own handler, which checks the id
        // again.
        view.findViewById(R.id.btn_door_submit).setOnClickListener(this::onClick);
        // Built after inflation because each logic is given the inflated root view.
        mDoorInitAddressViewLogic1 = new DoorInitAddressViewLogic(0, view);
        mDoorInitAddressViewLogic2 = new DoorInitAddressViewLogic(1, view);
        mDoorInitAddressViewLogic3 = new DoorInitAddressViewLogic(2, view);
        mDoorInitAddressViewLogic4 = new DoorInitAddressViewLogic(3, view);
        mDoorInitAddressViewLogic5 = new DoorInitAddressViewLogic(4, view);
        mDoorInitAddressViewLogic6 = new DoorInitAddressViewLogic(5, view);
        mDoorInitAddressViewLogic7 = new DoorInitAddressViewLogic(6, view);
        mDoorInitAddressViewLogic8 = new DoorInitAddressViewLogic(7, view);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_door_submit) {
            try {
                JSONArray jsonArray = new JSONArray();

                // A null result is treated as an unconfigured slot.
                JSONObject jo1 = mDoorInitAddressViewLogic1.getJsonData();

                // Slot 1 (index 0) must be filled; without it nothing is sent, even if other slots
                // are set.
                if (jo1 == null) {
                    Toast.makeText(getActivity(), "主板地址1，必须配置信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                jsonArray.put(jo1);

                // Later slots are optional and appended only when non-null, so array positions are
                // not slot numbers. With slots 1, 3 and 6 filled, the array holds three objects at
                // positions 0, 1 and 2.
                JSONObject jo2 = mDoorInitAddressViewLogic2.getJsonData();
                if (jo2 != null) jsonArray.put(jo2);

                JSONObject jo3 = mDoorInitAddressViewLogic3.getJsonData();
                if (jo3 != null) jsonArray.put(jo3);

                JSONObject jo4 = mDoorInitAddressViewLogic4.getJsonData();
                if (jo4 != null) jsonArray.put(jo4);

                JSONObject jo5 = mDoorInitAddressViewLogic5.getJsonData();
                if (jo5 != null) jsonArray.put(jo5);

                JSONObject jo6 = mDoorInitAddressViewLogic6.getJsonData();
                if (jo6 != null) jsonArray.put(jo6);

                JSONObject jo7 = mDoorInitAddressViewLogic7.getJsonData();
                if (jo7 != null) jsonArray.put(jo7);

                JSONObject jo8 = mDoorInitAddressViewLogic8.getJsonData();
                if (jo8 != null) jsonArray.put(jo8);

                if (jsonArray.length() == 0) {
                    Toast.makeText(getActivity(), "请设置配置信息", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The cast expects SettingsActivity as the host. Because it sits inside the try, a
                // ClassCastException or null host ends in the generic failure toast.
                SettingsActivity activity = (SettingsActivity) getActivity();
                activity.postDoorInitSettings(jsonArray.toString());

            } catch (Exception e) {
                // getJsonData can throw DoorCardAddressException, whose message is shown as is.
                // Any other exception falls back to a fixed message.
                if (e instanceof DoorCardAddressException) {
                    Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getActivity(), "请求失败", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}

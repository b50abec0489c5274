/*
 * Shows staff rows in a single-column RecyclerView and forwards the add button and each row
 * action, fingerprint, edit or delete, to StaffManageActivity. Once its view exists it asks the
 * activity to load the list; the activity then pushes full, added, updated or removed rows back
 * through the four data methods, which delegate to the adapter.
 */
package com.alvara.jiahemachine.activity.staff;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.adapter.StaffManageListAdapter;
import com.alvara.jiahemachine.bean.StaffManageBean;

import java.util.List;

public class StaffManageListFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private StaffManageListAdapter mManageListAdapter;

    public StaffManageListFragment() {
        // Required empty public constructor
    }

    public static StaffManageListFragment newInstance() {
        StaffManageListFragment fragment = new StaffManageListFragment();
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
        View view = inflater.inflate(R.layout.fragment_staff_manage_list, container, false);
        mRecyclerView = view.findViewById(R.id.main_recycler);
        // A grid with span count 1 lays the rows out as a single column.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mManageListAdapter = new StaffManageListAdapter(getContext());
        mRecyclerView.setAdapter(mManageListAdapter);

        view.findViewById(R.id.btn_add).setOnClickListener(view1 -> {
            ((StaffManageActivity) getActivity()).changePageToStaffManageAddFragment();
        });
        // Each handler casts the host to StaffManageActivity, so this fragment works only inside
        // that activity.
        mManageListAdapter.setOnStaffManageListListener(new StaffManageListAdapter.OnStaffManageListListener() {
            @Override
            public void onItemFingerprinter(StaffManageBean row) {
                ((StaffManageActivity) getActivity()).registerFingerprint(row);
            }

            @Override
            public void onItemUpdate(StaffManageBean row) {
                ((StaffManageActivity) getActivity()).changePageToStaffManageUpdateFragment(row);
            }

            @Override
            public void onItemDelete(StaffManageBean row) {
                ((StaffManageActivity) getActivity()).postStaffManageDataDelete(row);
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Loading starts here, after onCreateView has built the adapter, so the list result has an
        // adapter to fill.
        super.onViewCreated(view, savedInstanceState);

        // 通过宿主 Activity 加载员工列表数据
        ((StaffManageActivity) getActivity()).getStaffManageListData();
    }

    /**
     * The adapter is created in onCreateView, so this and the other data methods must be called
     * only after the view is created.
     */
    public void setData(List<StaffManageBean> list) {
        mManageListAdapter.setDataList(list);
    }

    /**
     * Appends the row the server returned after an add.
     */
    public void addData(StaffManageBean data) {
        mManageListAdapter.addData(data);
    }

    /**
     * Finding the row to replace is left to the adapter.
     */
    public void updateData(StaffManageBean data) {
        mManageListAdapter.updateData(data);
    }

    /**
     * Receives the same object the activity stored when the delete was confirmed.
     */
    public void removeData(StaffManageBean data) {
        mManageListAdapter.removeData(data);
    }
}

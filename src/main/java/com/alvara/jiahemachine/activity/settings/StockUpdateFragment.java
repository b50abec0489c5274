/*
 * Shows a single-column list of stock entries and passes open-door and stock-update actions, for
 * one entry or for all of them, to the hosting SettingsActivity. Once its view exists, it asks the
 * activity to load the data. The data arrives through setData, which replaces the adapter's list.
 */
package com.alvara.jiahemachine.activity.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.adapter.StockUpdateAdapter;
import com.alvara.jiahemachine.bean.MachineOutStockBean;

import java.util.ArrayList;
import java.util.List;

public class StockUpdateFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private StockUpdateAdapter mStockUpdateAdapter;

    public StockUpdateFragment() {
        // Required empty public constructor
    }

    /**
     * The fragment is created with an empty argument bundle, and no values are read from it.
     */
    public static StockUpdateFragment newInstance() {
        StockUpdateFragment fragment = new StockUpdateFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_stock_update, container, false);
        mRecyclerView = view.findViewById(R.id.main_recycler);
        // A GridLayoutManager with a span count of 1 lays the items out as a vertical
        // single-column list.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));
        mStockUpdateAdapter = new StockUpdateAdapter(getContext());
        mRecyclerView.setAdapter(mStockUpdateAdapter);
        mStockUpdateAdapter.setOnStockUpdateItemClickListener(new StockUpdateAdapter.OnStockUpdateItemClickListener() {
            @Override
            public void onOpenDoorClick(int pos) {
                // The clicked entry is wrapped in a one-element list so that the activity's
                // open-door method handles single and batch requests the same way.
                MachineOutStockBean machineOutStockBean = mStockUpdateAdapter.getItemData(pos);
                List<MachineOutStockBean> list = new ArrayList<>();
                list.add(machineOutStockBean);
                ((SettingsActivity) getActivity()).stockUpdateFragmentOpenDoor(list);
            }

            @Override
            public void onStockUpdateClick(int pos) {
                // The id is turned into a string because stockUpdateFragmentDoorUpdate takes the
                // same id string that the batch button builds by joining ids.
                MachineOutStockBean machineOutStockBean = mStockUpdateAdapter.getItemData(pos);
                ((SettingsActivity) getActivity()).stockUpdateFragmentDoorUpdate(String.valueOf(machineOutStockBean.getId()));
            }
        });

        view.findViewById(R.id.btn_batch_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty list returns early, so the activity is not called when there is nothing
                // to open.
                if (mStockUpdateAdapter.getItemCount() == 0) {
                    return;
                }
                ((SettingsActivity) getActivity()).stockUpdateFragmentOpenDoor(mStockUpdateAdapter.getDataList());
            }
        });

        view.findViewById(R.id.btn_batch_update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mStockUpdateAdapter.getItemCount() == 0) {
                    return;
                }
                // Ids are joined with commas and no trailing separator; for example, entries with
                // ids 3, 7 and 9 give "3,7,9", and a single entry gives just its id.
                StringBuilder ids = new StringBuilder();
                for (MachineOutStockBean machineOutStockBean: mStockUpdateAdapter.getDataList()) {
                    if (ids.length() != 0) {
                        ids.append(",");
                    }
                    ids.append(String.valueOf(machineOutStockBean.getId()));
                }
                ((SettingsActivity) getActivity()).stockUpdateFragmentDoorUpdate(ids.toString());
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((SettingsActivity) getActivity()).getStockUpdateData();
    }

    /**
     * This must only be called after onCreateView has created mStockUpdateAdapter; before that the
     * field is null.
     */
    public void setData(List<MachineOutStockBean> machineOutStockBeans) {
        mStockUpdateAdapter.setDataList(machineOutStockBeans);
    }
}

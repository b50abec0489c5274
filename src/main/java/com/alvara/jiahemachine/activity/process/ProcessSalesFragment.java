/*
 * Shows the goods for sale in a five-column grid backed by GoodsAdapter, with item clicks handled
 * by the listener that the hosting ProcessMaterialActivity provides. Once the view exists, it asks
 * the activity for the sales door data, which arrives through setDataList. changeDoorStock updates
 * one door's stock count in the adapter.
 */
package com.alvara.jiahemachine.activity.process;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvara.jiahemachine.R;
import com.alvara.jiahemachine.activity.ProcessMaterialActivity;
import com.alvara.jiahemachine.adapter.GoodsAdapter;
import com.alvara.jiahemachine.bean.MachineDoorBean;

import java.util.List;

public class ProcessSalesFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private GoodsAdapter mGoodsAdapter;

    public ProcessSalesFragment() {
        // Required empty public constructor
    }

    public static ProcessSalesFragment newInstance() {
        ProcessSalesFragment fragment = new ProcessSalesFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_process_sales, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.main_recycler);
        mRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 5));

        mGoodsAdapter = new GoodsAdapter(getContext());
        mRecyclerView.setAdapter(mGoodsAdapter);

        // The host must be a ProcessMaterialActivity; the cast throws ClassCastException for any
        // other activity.
        mGoodsAdapter.setOnGoodsItemClickListener(((ProcessMaterialActivity)getActivity()).getOnGoodsItemClickListener());
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ProcessMaterialActivity)getActivity()).requestSalesDoorData();
    }

    /**
     * 更新商品数据
     * */
    public void setDataList(final List<MachineDoorBean> doorList) {
        // Ignored until onCreateView has created the adapter, so any list delivered before then is
        // dropped.
        if (mGoodsAdapter != null)
            mGoodsAdapter.setDataList(doorList);
    }

    /**
     * 更新单个商品库存数量
     *
     * @param doorId 售货门id
     * */
    public void changeDoorStock(final int doorId) {
        // Expects onCreateView to have run, since the adapter is created there.
        mGoodsAdapter.changeDoorStock(doorId);
    }

}

/*
 * Base fragment without a view model: it keeps the attached context, inflates the subclass's
 * layout in onCreateView and passes it to initView, then, after the view is created, stores the
 * host activity and calls initData; it also manages one loading dialog the same way as the
 * activity base.
 */
package com.alvara.jiahemachine.core.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alvara.jiahemachine.common.LoadingAlertDialog;

public abstract class BaseNoModelFragment extends Fragment {

    protected Context mContext;
    protected FragmentActivity mFragmentActivity;
    //加载对话框
    private LoadingAlertDialog mLoadingDialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for showDialog, which builds the loading dialog from this context.
        mContext = context;
    }
    protected abstract int onCreate();

    protected abstract void initView(View view);

    protected abstract void initData();

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(onCreate(), container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set here, so the host activity is available from initData onward.
        mFragmentActivity = getActivity();
        initData();
    }
    /*-----------以下为对话框管理-----------*/
    protected void showDialog() {
        if (mLoadingDialog == null || !mLoadingDialog.isShowing()) {
            mLoadingDialog = new LoadingAlertDialog(mContext );
            mLoadingDialog.show();
        }
    }
    protected void dismissDialog() {
        if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
            mLoadingDialog.dismiss();
            mLoadingDialog = null;
        }
    }

}

/*
 * Fragment counterpart of the MVVM base page: once the view exists it resolves the view model from
 * the subclass's generic type argument, wires its dialog and error signals to
 * showDialog/dismissDialog and showError, then lets the parent call initData.
 */
package com.alvara.jiahemachine.core.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ViewModelProvider;

import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class BaseFragment<VM extends BaseViewModel> extends BaseNoModelFragment {

    protected VM mViewModel;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle bundle) {
        // Runs after onCreateView, so mViewModel is still null inside initView but is set before
        // the parent's initData.
        mViewModel = createViewModel();
        initObserve();
        super.onViewCreated(view, bundle);
    }
    protected VM createViewModel(){
        Type type = this.getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            // The first type argument of the immediate superclass must be a concrete class;
            // ViewModelProvider(this) scopes the view model to this fragment, not to its activity.
            Class cls = (Class) typeArguments[0];
            return (VM) new ViewModelProvider(this).get(cls);
        }
        return null;
    }

    private void initObserve() {
        if(mViewModel==null){
            return;
        }
        //加载对话框
        mViewModel.getShowDialog(this,dialogBean -> {
            if (dialogBean.isShow()) showDialog();
            else dismissDialog();
        });
        mViewModel.getError(this,errorBean->{
            showError(errorBean);
        });
    }
    protected abstract void showError(Object errorBean);

}

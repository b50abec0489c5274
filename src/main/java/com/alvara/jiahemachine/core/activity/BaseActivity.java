/*
 * Base for MVVM pages: before the parent's setup runs, it builds the page's view model from the
 * subclass's generic type argument and subscribes to its loading-dialog and error signals, turning
 * them into showDialog/dismissDialog and showError calls.
 */
package com.alvara.jiahemachine.core.activity;

import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;

import com.alvara.jiahemachine.core.lifecycle.BaseViewModel;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * BaseActivity 可以理解为一个系统的公共页面、方法等的抽象类，主要用于抽离公共代码
 * 主要供给MVVM使用
 */
public abstract class BaseActivity<VM extends BaseViewModel> extends BaseNoModelActivity {
    protected VM mViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Done before super.onCreate so the view model already exists when the parent's initView
        // and initData run.
        mViewModel = createViewModel();
        initObserve();
        super.onCreate(savedInstanceState);
    }
    protected VM createViewModel() {
        // Only the immediate superclass is read, so for a class two levels below BaseActivity it
        // is not parameterized, null is returned and the observers are skipped.
        Type type = getClass().getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            Type[] typeArguments = ((ParameterizedType) type).getActualTypeArguments();
            Class cls = (Class) typeArguments[0];
            return (VM) new ViewModelProvider(this).get(cls);
        }
        return null;
    }

    private void initObserve() {
        if(mViewModel==null){
            return;
        }
        mViewModel.getShowDialog(this, dialogBean -> {
            if (dialogBean.isShow()) showDialog();
            else dismissDialog();
        });
        mViewModel.getError(this, errorBean -> {
            showError(errorBean);
        });
    }
    /**
     * 界面异常信息回调, 由子页面实现
     */
    protected abstract void showError(Object errorBean);

}

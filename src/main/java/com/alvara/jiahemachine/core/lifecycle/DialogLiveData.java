/*
 * Publishes one shared DialogBean with its show flag set, cast to T, so observers receive the same
 * instance every time.
 */
package com.alvara.jiahemachine.core.lifecycle;

import androidx.lifecycle.MutableLiveData;

public final class DialogLiveData<T> extends MutableLiveData<T> {

    private  DialogBean mDialogBean=new DialogBean();

    public void setValue(boolean b) {
        mDialogBean.setShow(b);
        setValue((T)mDialogBean);
    }
}

/*
 * Mutable holder of one flag, read with isShow and written with setShow, which is false until set.
 */
package com.alvara.jiahemachine.core.lifecycle;

/**
 * Payload of {@link DialogLiveData}: whether the page's loading dialog should be showing.
 */
public class DialogBean {

    private boolean isShow;

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }
}

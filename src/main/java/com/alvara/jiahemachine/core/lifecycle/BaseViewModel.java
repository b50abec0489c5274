/*
 * Holds the two LiveData channels a page's view model publishes to its screen, plus the Rx
 * subscriptions the view model starts. Screens register through getShowDialog and getError with
 * their lifecycle owner. Subclasses post to mShowDialog and mError, and pass each subscription to
 * addDisposable, which ties it to the view model's life.
 */
package com.alvara.jiahemachine.core.lifecycle;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the page view models. It carries the loading-dialog flag and the error channel that
 * BaseActivity and BaseFragment observe, and it owns the page's Rx subscriptions, which are
 * disposed when the view model is cleared.
 */
public class BaseViewModel extends ViewModel {

    /**
     * setValue(true) shows the loading dialog, setValue(false) hides it.
     */
    protected DialogLiveData<DialogBean> mShowDialog = new DialogLiveData<>();

    /**
     * Whatever the page should report: a message String, an Integer error code or a response
     * bean. The page's showError decides what to do with it.
     */
    protected MutableLiveData<Object> mError = new MutableLiveData<>();

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    /**
     * Keeps the subscription so it is disposed in onCleared, when the page goes away.
     */
    protected void addDisposable(Disposable disposable) {
        mCompositeDisposable.add(disposable);
    }

    /**
     * The observer is bound to owner's lifecycle, so LiveData stops delivering to it once the
     * owner is destroyed and no manual removal is needed.
     */
    public void getShowDialog(LifecycleOwner owner, Observer<DialogBean> observer) {
        mShowDialog.observe(owner, observer);
    }

    public void getError(LifecycleOwner owner, Observer<Object> observer) {
        mError.observe(owner, observer);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        // clear() disposes every held subscription, so no stream callback reaches a page that is
        // gone.
        mCompositeDisposable.clear();
    }
}

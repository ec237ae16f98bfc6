/*
 * Adapts an RxJava Consumer of BaseResult into two callbacks. accept is final, so every subclass
 * keeps the same routing.
 */
package com.galvivo.utils;

import com.galvivo.net.data.BaseResult;
import com.galvivo.views.widgets.CommonToast;

import io.reactivex.functions.Consumer;

/**
 * Receives an API result on the main thread: the data of a successful result goes to onSuccess,
 * a failed request, an error code or a throw from onSuccess goes to onError.
 */
public abstract class OnHttpStateListener<T> implements Consumer<BaseResult<T>> {

    public abstract void onSuccess(T data) throws Throwable;

    /** Shows the error's message; returns whether it was handled. */
    public boolean onError(Throwable e) {
        // Subclasses override this to handle errors themselves; the default toasts the message,
        // which may be null.
        CommonToast.showToast(e.getMessage());
        return true;
    }

    @Override
    public final void accept(BaseResult<T> result) {
        if (result.getError() != null) {
            onError(result.getError());
            return;
        }
        try {
            // The data may be null even when there is no error.
            onSuccess(result.getData());
        } catch (Throwable e) {
            // Catching Throwable keeps a failing onSuccess from reaching the Rx error path.
            onError(e);
        }
    }
}

/*
 * Gives every API stream the same error mapping and threading.
 */
package com.galvivo.net;

import com.galvivo.net.data.BaseResult;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class RxTransformer {

    /**
     * Runs an API stream on the io scheduler and delivers on the main thread. The stream carries
     * BaseResult: a failure becomes a BaseResult holding the error, which OnHttpStateListener hands
     * to its onError.
     */
    @SuppressWarnings("unchecked")
    public static <T> ObservableTransformer<T, T> ioToMain() {
        // onErrorReturn comes first, so an error from the callable, which runs on the io thread
        // chosen by subscribeOn, becomes an item. The stream then completes normally after that
        // one item instead of ending with an error.
        return upstream -> upstream
                .onErrorReturn(e -> (T) BaseResult.failure(e))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}

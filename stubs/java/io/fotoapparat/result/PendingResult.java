/*
 * Stand-in for PendingResult of Fotoapparat (io.fotoapparat), which no registry serves. Only the
 * member the app uses: whenAvailable, which, as in the library, calls back on the main thread.
 */
package io.fotoapparat.result;

import android.os.Handler;
import android.os.Looper;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class PendingResult<T> {

    private final T result;

    PendingResult(T result) {
        this.result = result;
    }

    public void whenAvailable(final Function1<? super T, Unit> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(result);
            }
        });
    }
}

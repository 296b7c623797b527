package open.menthal.utils;

import io.reactivex.Observable;

import java.util.concurrent.Callable;

import timber.log.Timber;

public class RxUtil {

    /**
     * The callable runs only when the observable is subscribed to, on the subscriber's scheduler.
     */
    public static <T> Observable<T> makeObservableFromCallable(Callable<T> callable) {
        return Observable.fromCallable(callable);
    }

    public static void generalErrorHandler(Throwable throwable) {
        Timber.e(throwable);
    }
}

package relays;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.subjects.PublishSubject;

/**
 * An Observable the owner pushes values into; subscribers get the values sent after they
 * subscribed. It never completes or fails.
 */
public final class ValueRelay<T> extends Observable<T> {

    private final PublishSubject<T> subject = PublishSubject.create();

    private ValueRelay() {
    }

    public static <T> ValueRelay<T> create() {
        return new ValueRelay<>();
    }

    public void emit(T value) {
        subject.onNext(value);
    }

    @Override
    protected void subscribeActual(Observer<? super T> observer) {
        subject.subscribe(observer);
    }
}

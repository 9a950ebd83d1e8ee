package subjects;

import org.reactivestreams.Subscriber;

import io.reactivex.Flowable;
import io.reactivex.processors.PublishProcessor;

/**
 * A Flowable the owner pushes values into; subscribers get the values sent after they
 * subscribed. It never completes or fails. A slow subscriber needs a backpressure operator, such
 * as onBackpressureLatest.
 */
public final class ValueSubject<T> extends Flowable<T> {

    private final PublishProcessor<T> processor = PublishProcessor.create();

    private ValueSubject() {
    }

    public static <T> ValueSubject<T> create() {
        return new ValueSubject<>();
    }

    public void emit(T value) {
        processor.onNext(value);
    }

    @Override
    protected void subscribeActual(Subscriber<? super T> subscriber) {
        processor.subscribe(subscriber);
    }
}

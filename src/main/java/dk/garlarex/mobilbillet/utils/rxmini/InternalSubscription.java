/*
 * Subscription handle whose flag starts true and is flipped to false exactly once, so the
 * UnSubscriber runs at most once, even when unsubscribe is called repeatedly or from several
 * threads.
 */
package dk.garlarex.mobilbillet.utils.rxmini;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Subscription;
import rx.functions.Action1;

class InternalSubscription<T> implements Subscription {

    /**
     * True means still subscribed; isUnsubscribed reports the negation.
     */
    private final AtomicBoolean atomicBoolean = new AtomicBoolean(true);
    private final Action1<T> action;
    private final UnSubscriber unSubscriber;

    InternalSubscription(Action1<T> action, UnSubscriber unSubscriber) {
        this.action = action;
        this.unSubscriber = unSubscriber;
    }

    @Override
    public void unsubscribe() {
        if (atomicBoolean.getAndSet(false)) {
            unSubscriber.unSubscribe();
        }
    }

    void notifyNext(T next) {
        if (!isUnsubscribed()) {
            action.call(next);
        }
    }

    @Override
    public boolean isUnsubscribed() {
        return !atomicBoolean.get();
    }
}

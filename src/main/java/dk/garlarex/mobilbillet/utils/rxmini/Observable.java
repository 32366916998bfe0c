/*
 * Source that registers a callback and returns a Subscription.
 */
package dk.garlarex.mobilbillet.utils.rxmini;

import rx.Subscription;
import rx.functions.Action1;

public interface Observable<T> {

    Subscription subscribe(Action1<T> action1);

}

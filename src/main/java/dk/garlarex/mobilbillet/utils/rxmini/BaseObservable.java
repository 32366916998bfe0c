/*
 * Keeps subscribed callbacks in a map, each with its own Handler, and delivers each value given to
 * changeInternal by posting it to those Handlers. A callback therefore runs on the looper of the
 * thread that subscribed it. Subclasses publish through changeInternal, and a Subscription's
 * unsubscribe removes its callback from the map.
 */
package dk.garlarex.mobilbillet.utils.rxmini;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import rx.Subscription;
import rx.functions.Action1;

public class BaseObservable<T> implements Observable<T> {

    private final Map<Action1<T>, Handler> actions = new HashMap<Action1<T>, Handler>();

    protected void changeInternal(final T newValue) {
        final Set<Map.Entry<Action1<T>, Handler>> values = actions.entrySet();
        for (final Map.Entry<Action1<T>, Handler> action : values) {
            action.getValue().post(new Runnable() {
                @Override
                public void run() {
                    // An action unsubscribed since the post gets nothing.
                    if (actions.containsKey(action.getKey())) {
                        action.getKey().call(newValue);
                    }
                }
            });
        }
    }

    @Override
    public Subscription subscribe(final Action1<T> action1) {
        InternalSubscription<T> subscription = new InternalSubscription<> (action1, new UnSubscriber() {
            @Override
            public void unSubscribe() {
                actions.remove(action1);
            }
        });
        // new Handler() binds to the calling thread's Looper, so subscribe must run on a thread
        // that has one. Subscribing the same action again replaces its Handler rather than adding
        // a second entry.
        actions.put(action1, new Handler());
        return subscription;
    }

}

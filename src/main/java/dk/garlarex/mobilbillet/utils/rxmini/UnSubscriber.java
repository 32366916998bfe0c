/*
 * Detaches an action; InternalSubscription runs it at most once.
 */
package dk.garlarex.mobilbillet.utils.rxmini;

public interface UnSubscriber {

    void unSubscribe();

}

package io.realm;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for Realm's RealmResults: the objects a {@link RealmQuery} found, in store order.
 */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    /**
     * A fixed copy, unlike Realm's self-updating results.
     */
    private final List<E> found;

    RealmResults(Realm realm, Class<E> clazz, List<E> found) {
        this.realm = realm;
        this.clazz = clazz;
        this.found = found;
    }

    @Override
    public E get(int location) {
        return found.get(location);
    }

    @Override
    public int size() {
        return found.size();
    }

    /**
     * Deletes the found objects from the Realm; only allowed inside a transaction.
     *
     * @return true if any object was deleted
     */
    public boolean deleteAllFromRealm() {
        boolean deleted = realm.delete(clazz, found);
        found.clear();
        return deleted;
    }
}

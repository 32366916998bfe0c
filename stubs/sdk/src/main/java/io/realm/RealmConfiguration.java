package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Realm's RealmConfiguration. Realm's native engine can't run here, so each
 * configuration holds its own in-memory store: the objects of each class, kept for as long as the
 * configuration lives.
 */
public class RealmConfiguration {

    /** The committed objects of each class; guarded by itself. */
    final Map<Class<?>, List<RealmObject>> store = new HashMap<>();

    private RealmConfiguration() {
    }

    /** A copy of the store's lists, for a transaction to change before it commits. */
    Map<Class<?>, List<RealmObject>> snapshot() {
        synchronized (store) {
            Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
            for (Map.Entry<Class<?>, List<RealmObject>> entry : store.entrySet()) {
                copy.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return copy;
        }
    }

    void commit(Map<Class<?>, List<RealmObject>> changed) {
        synchronized (store) {
            store.clear();
            store.putAll(changed);
        }
    }

    public static class Builder {

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("A non-null Context must be provided");
            }
        }

        /** The in-memory store has no schema versions, so there is never a migration to need. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            // Every build gets its own empty store; Realm shares data between configurations of
            // one file.
            return new RealmConfiguration();
        }
    }
}

/*
 * Keeps Realm's API but runs no database: instances read their configuration's in-memory store,
 * and an async transaction changes a copied snapshot that is committed whole or dropped on a
 * throw; nothing reaches disk, unlike Realm.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Stand-in for Realm: an instance opened on a {@link RealmConfiguration}, reading and writing that
 * configuration's in-memory store. Writes happen inside a transaction and are committed together,
 * or dropped if the transaction throws.
 */
public class Realm {

    private static RealmConfiguration defaultConfiguration;

    private static final ExecutorService ASYNC_TRANSACTIONS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RealmAsyncTransactions");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final RealmConfiguration configuration;

    /** The objects as this instance's open transaction sees them; null outside a transaction. */
    private Map<Class<?>, List<RealmObject>> transactionStore;

    private boolean closed;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new NullPointerException("No default RealmConfiguration was found. Call setDefaultConfiguration() first");
        }
        // Each call makes a new instance, unlike Realm, which gives a thread one reference-counted
        // instance.
        return new Realm(defaultConfiguration);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        try {
            E object = clazz.getDeclaredConstructor().newInstance();
            objectsOf(transactionStore, clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not create an object of " + clazz.getName(), e);
        }
    }

    /**
     * Runs the transaction on a background thread, then reports on the looper of the calling
     * thread (the main looper if it has none).
     */
    public void executeTransactionAsync(final Transaction transaction, final Transaction.OnSuccess onSuccess,
                                        final Transaction.OnError onError) {
        checkOpen();
        final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        ASYNC_TRANSACTIONS.execute(new Runnable() {
            @Override
            public void run() {
                Realm realm = new Realm(configuration);
                try {
                    synchronized (configuration) {
                        realm.transactionStore = configuration.snapshot();
                        transaction.execute(realm);
                        configuration.commit(realm.transactionStore);
                    }
                } catch (final Throwable error) {
                    if (onError != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onError.onError(error);
                            }
                        });
                    }
                    return;
                } finally {
                    realm.transactionStore = null;
                    realm.close();
                }
                if (onSuccess != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onSuccess.onSuccess();
                        }
                    });
                }
            }
        });
    }

    public void close() {
        closed = true;
    }

    /** The objects of the class, as a transaction of this instance sees them or as committed. */
    @SuppressWarnings("unchecked")
    <E extends RealmObject> List<E> objects(Class<E> clazz) {
        checkOpen();
        // Queries get a copy of the list, so their results never change afterwards, unlike Realm's
        // live results.
        if (transactionStore != null) {
            return new ArrayList<>((List<E>) objectsOf(transactionStore, clazz));
        }
        synchronized (configuration.store) {
            return new ArrayList<>((List<E>) objectsOf(configuration.store, clazz));
        }
    }

    boolean delete(Class<?> clazz, List<? extends RealmObject> objects) {
        checkInTransaction();
        boolean deleted = false;
        for (Iterator<RealmObject> it = objectsOf(transactionStore, clazz).iterator(); it.hasNext(); ) {
            RealmObject object = it.next();
            for (RealmObject toDelete : objects) {
                if (object == toDelete) {
                    it.remove();
                    deleted = true;
                    break;
                }
            }
        }
        return deleted;
    }

    private static List<RealmObject> objectsOf(Map<Class<?>, List<RealmObject>> store, Class<?> clazz) {
        List<RealmObject> objects = store.get(clazz);
        if (objects == null) {
            objects = new ArrayList<>();
            store.put(clazz, objects);
        }
        return objects;
    }

    /**
     * No thread check is made, unlike Realm, which throws when an instance is used off its own
     * thread.
     */
    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed");
        }
    }

    private void checkInTransaction() {
        checkOpen();
        if (transactionStore == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction");
        }
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}

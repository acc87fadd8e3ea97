// Stand-in for the Realm database, whose native library does not load on a desktop JVM: an
// in-memory store for the process, shared by every thread, with queries on field values.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Realm implements Closeable {
    private static final Map<String, List<Object>> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;
    private final List<Object> store;

    private Realm(List<Object> store) {
        this.store = store;
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    /** A new process starts with an empty store. */
    public static synchronized void init(Context context) {
        stores.clear();
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init() and setDefaultConfiguration() first");
        }
        return new Realm(stores.computeIfAbsent(defaultConfiguration.name, name -> new ArrayList<>()));
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (store) {
            // Writes made before the transaction throws stay in the store, unlike Realm, which
            // cancels the whole transaction on an exception.
            transaction.execute(this);
        }
    }

    /**
     * Nothing checks for an open transaction, unlike Realm, which throws IllegalStateException
     * outside one.
     */
    public <E extends RealmObject> E createObject(Class<E> type) {
        try {
            E object = type.getDeclaredConstructor().newInstance();
            synchronized (store) {
                store.add(object);
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(type + " cannot be created", e);
        }
    }

    public void insertOrUpdate(RealmObject object) {
        synchronized (store) {
            if (!store.contains(object)) {
                store.add(object);
            }
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(type);
    }

    /**
     * This does nothing, unlike Realm, which releases the instance.
     */
    @Override
    public void close() {
    }

    public class RealmQuery<E extends RealmObject> {
        private final Class<E> type;
        private final Map<String, String> equal = new HashMap<>();

        RealmQuery(Class<E> type) {
            this.type = type;
        }

        public RealmQuery<E> equalTo(String field, String value) {
            equal.put(field, value);
            return this;
        }

        public RealmResults<E> findAll() {
            List<E> found = new ArrayList<>();
            synchronized (store) {
                for (Object object : store) {
                    if (type.isInstance(object) && matches(object)) {
                        found.add(type.cast(object));
                    }
                }
            }
            // The results are a snapshot taken now, unlike Realm's live results, which follow
            // later writes.
            return new RealmResults<>(found, store);
        }

        public E findFirst() {
            RealmResults<E> found = findAll();
            return found.isEmpty() ? null : found.get(0);
        }

        private boolean matches(Object object) {
            try {
                for (Map.Entry<String, String> entry : equal.entrySet()) {
                    Field field = type.getDeclaredField(entry.getKey());
                    field.setAccessible(true);
                    if (!Objects.equals(field.get(object), entry.getValue())) {
                        return false;
                    }
                }
                return true;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("No field " + equal.keySet() + " in " + type, e);
            }
        }
    }
}

// Stand-in for the Realm database (io.realm.Realm, not runnable on a desktop JVM): an in-memory object store.
package io.realm;

import android.content.Context;

import java.io.Closeable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * One store per configuration name, shared by every instance in the process and kept only in
 * memory. Stored objects are copies of what is passed in; queries hand out the stored objects
 * themselves, so changing one changes the stored row (as with a managed object). Persisted
 * fields are the non-static, non-transient fields of the model class and its superclasses below
 * RealmObject.
 */
public class Realm implements Closeable {

    /** Work run by {@link #executeTransaction}. */
    public interface Transaction {
        void execute(Realm realm);
    }

    private static final Map<String, Map<Class<?>, List<RealmObject>>> STORES = new HashMap<>();
    private static boolean initialized;
    private static RealmConfiguration defaultConfiguration;

    public static synchronized void init(Context context) {
        initialized = true;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("configuration is null");
        }
        defaultConfiguration = configuration;
    }

    /**
     * Each call returns a new Realm over the shared store, and there are no thread checks; real
     * Realm hands out one reference-counted instance per thread and throws IllegalStateException
     * when an instance is used from another thread. Closing one instance here leaves the others
     * open.
     */
    public static synchronized Realm getDefaultInstance() {
        if (!initialized || defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        Map<Class<?>, List<RealmObject>> store = STORES.get(defaultConfiguration.getRealmFileName());
        if (store == null) {
            store = new HashMap<>();
            STORES.put(defaultConfiguration.getRealmFileName(), store);
        }
        return new Realm(store);
    }

    final Map<Class<?>, List<RealmObject>> store;
    private Map<Class<?>, List<RealmObject>> snapshot;
    private boolean closed;

    private Realm(Map<Class<?>, List<RealmObject>> store) {
        this.store = store;
    }

    private boolean isInTransaction() {
        return snapshot != null;
    }

    public void beginTransaction() {
        checkOpen();
        if (snapshot != null) {
            throw new IllegalStateException("a write transaction is already open on this Realm");
        }
        Map<Class<?>, List<RealmObject>> copy = new HashMap<>();
        synchronized (store) {
            for (Map.Entry<Class<?>, List<RealmObject>> e : store.entrySet()) {
                copy.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
        }
        snapshot = copy;
    }

    public void commitTransaction() {
        checkOpen();
        if (snapshot == null) {
            throw new IllegalStateException("no write transaction to commit");
        }
        // Commit only drops the snapshot. Rows were already written straight into the shared
        // store, so other threads see them before the commit, unlike real Realm, where uncommitted
        // writes stay invisible to them.
        snapshot = null;
    }

    /** Puts back the rows as they were at beginTransaction (field changes to stored objects stay). */
    private void rollback() {
        synchronized (store) {
            store.clear();
            store.putAll(snapshot);
        }
        snapshot = null;
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("transaction is null");
        }
        beginTransaction();
        try {
            transaction.execute(this);
        } catch (RuntimeException | Error e) {
            if (isInTransaction()) {
                rollback();
            }
            throw e;
        }
        if (isInTransaction()) {
            commitTransaction();
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        return copy(object, false, new IdentityHashMap<>());
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite();
        return copy(object, true, new IdentityHashMap<>());
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        checkWrite();
        List<E> stored = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        for (E object : objects) {
            stored.add(copy(object, true, done));
        }
        return stored;
    }

    public void deleteAll() {
        checkWrite();
        synchronized (store) {
            store.clear();
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        if (snapshot != null) {
            rollback();
        }
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("this Realm is closed");
        }
    }

    void checkWrite() {
        checkOpen();
        if (snapshot == null) {
            throw new IllegalStateException("writing needs an open write transaction");
        }
    }

    /** The rows of one class, in insertion order; callers hold the store's lock. */
    List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> rows = store.get(clazz);
        if (rows == null) {
            rows = new ArrayList<>();
            store.put(clazz, rows);
        }
        return rows;
    }

    void delete(List<? extends RealmObject> objects) {
        synchronized (store) {
            for (RealmObject o : objects) {
                List<RealmObject> rows = table(o.getClass());
                int i = indexOf(rows, o);
                if (i >= 0) {
                    rows.remove(i);
                }
            }
        }
    }

    private static int indexOf(List<RealmObject> rows, Object o) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i) == o) {
                return i;
            }
        }
        return -1;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(E source, boolean update, Map<Object, Object> done) {
        if (source == null) {
            throw new IllegalArgumentException("cannot store null");
        }
        if (done.containsKey(source)) {
            return (E) done.get(source);
        }
        Class<?> clazz = source.getClass();
        List<Field> fields = persistedFields(clazz);
        Field key = null;
        for (Field f : fields) {
            if (f.isAnnotationPresent(io.realm.annotations.PrimaryKey.class)) {
                key = f;
            }
        }
        if (update && key == null) {
            throw new IllegalArgumentException(clazz + " has no @PrimaryKey to update by");
        }
        E target = null;
        synchronized (store) {
            List<RealmObject> rows = table(clazz);
            if (indexOf(rows, source) >= 0) {
                return source;
            }
            if (key != null) {
                Object id = read(key, source);
                for (RealmObject row : rows) {
                    if (id == null ? read(key, row) == null : id.equals(read(key, row))) {
                        target = (E) row;
                    }
                }
                if (target != null && !update) {
                    throw new IllegalArgumentException(clazz.getSimpleName() + " already holds primary key " + id);
                }
            }
            if (target == null) {
                try {
                    java.lang.reflect.Constructor<?> c = clazz.getDeclaredConstructor();
                    c.setAccessible(true);
                    target = (E) c.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create " + clazz, e);
                }
                rows.add(target);
            }
        }
        done.put(source, target);
        for (Field f : fields) {
            Object value = read(f, source);
            if (value instanceof RealmObject) {
                value = copy((RealmObject) value, update, done);
            } else if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object item : (RealmList<?>) value) {
                    list.add(item instanceof RealmObject ? copy((RealmObject) item, update, done) : item);
                }
                value = list;
            }
            try {
                f.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        // The returned object is a plain Java instance. Setting its fields needs no transaction
        // here, while real Realm throws IllegalStateException when a managed object is changed
        // outside a write transaction.
        return target;
    }

    /** The stored fields of a model class. */
    static List<Field> persistedFields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                // No check for @Ignore here; real Realm skips fields with that annotation as well
                // as static and transient ones.
                if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && !f.isSynthetic()) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    static Object read(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

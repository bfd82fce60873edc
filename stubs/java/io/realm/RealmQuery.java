// Stand-in for the Realm database's RealmQuery (io.realm): filters and sorts the in-memory rows by field name.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {
    private final Realm realm;
    private final Class<E> clazz;
    private final List<Field> equalFields = new ArrayList<>();
    private final List<Object> equalValues = new ArrayList<>();
    private Field sortField;
    private Sort sortOrder;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * This stub matches only the direct names of stored fields. Realm also accepts dotted link
     * paths such as "owner.name"; this stub refuses them with IllegalArgumentException.
     */
    private Field field(String fieldName) {
        for (Field f : Realm.persistedFields(clazz)) {
            if (f.getName().equals(fieldName)) {
                return f;
            }
        }
        throw new IllegalArgumentException(clazz.getSimpleName() + " has no stored field '" + fieldName + "'");
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        Field f = field(fieldName);
        if (f.getType() != String.class) {
            throw new IllegalArgumentException("field '" + fieldName + "' is not a String");
        }
        equalFields.add(f);
        equalValues.add(value);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        Field f = field(fieldName);
        if (!Comparable.class.isAssignableFrom(f.getType()) && !f.getType().isPrimitive()) {
            throw new IllegalArgumentException("field '" + fieldName + "' cannot be sorted");
        }
        this.sortField = f;
        this.sortOrder = sortOrder;
        return this;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> findAll() {
        realm.checkOpen();
        List<E> found = new ArrayList<>();
        synchronized (realm.store) {
            for (RealmObject row : realm.table(clazz)) {
                boolean match = true;
                for (int i = 0; i < equalFields.size() && match; i++) {
                    match = Objects.equals(Realm.read(equalFields.get(i), row), equalValues.get(i));
                }
                if (match) {
                    found.add((E) row);
                }
            }
        }
        if (sortField != null) {
            // Null values come first in ascending order.
            Comparator<E> order = Comparator.comparing(row -> (Comparable) Realm.read(sortField, row),
                    Comparator.nullsFirst(Comparator.<Comparable>naturalOrder()));
            found.sort(sortOrder == Sort.DESCENDING ? order.reversed() : order);
        }
        // The returned list is a fixed snapshot. Realm's findAll results are live and follow later
        // writes.
        return new RealmResults<>(realm, found);
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }
}

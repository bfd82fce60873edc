// Stand-in for the Realm database's RealmResults (io.realm): the rows a query found, as a List.
package io.realm;

import java.util.AbstractList;
import java.util.List;

/** Holds the rows found when the query ran; rows added later are not seen. */
public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final List<E> rows;

    RealmResults(Realm realm, List<E> rows) {
        this.realm = realm;
        this.rows = rows;
    }

    @Override
    public E get(int location) {
        return rows.get(location);
    }

    @Override
    public int size() {
        return rows.size();
    }

    public E first() {
        if (rows.isEmpty()) {
            throw new IndexOutOfBoundsException("the results are empty");
        }
        return rows.get(0);
    }

    /** Deletes these rows from the Realm (inside a write transaction) and empties the results. */
    public boolean deleteAllFromRealm() {
        realm.checkWrite();
        if (rows.isEmpty()) {
            return false;
        }
        realm.delete(rows);
        rows.clear();
        return true;
    }
}

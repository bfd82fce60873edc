// Stand-in for the Realm database's RealmList (io.realm): a list field of a stored model class.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A plain modifiable list; a copy into Realm copies its RealmObject elements as well. */
public class RealmList<E> extends AbstractList<E> {
    private final List<E> items = new ArrayList<>();

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return items.get(location);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int location, E object) {
        items.add(location, object);
    }

    @Override
    public E set(int location, E object) {
        return items.set(location, object);
    }

    @Override
    public E remove(int location) {
        return items.remove(location);
    }
}

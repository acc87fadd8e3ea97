// Stand-in for Realm's RealmResults: the objects a query found, able to delete them from the store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E> extends AbstractList<E> {
    private final List<E> found;
    private final List<Object> store;

    RealmResults(List<E> found, List<Object> store) {
        this.found = found;
        this.store = store;
    }

    @Override
    public E get(int index) {
        return found.get(index);
    }

    @Override
    public int size() {
        return found.size();
    }

    public boolean deleteAllFromRealm() {
        synchronized (store) {
            boolean removed = store.removeAll(found);
            found.clear();
            return removed;
        }
    }
}

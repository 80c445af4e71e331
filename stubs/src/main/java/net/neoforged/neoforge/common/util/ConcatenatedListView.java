// Stand-in for NeoForge's ConcatenatedListView: only the members this mod calls.
package net.neoforged.neoforge.common.util;

import java.util.AbstractList;
import java.util.List;

/** A read-only view of several lists one after the other. */
public final class ConcatenatedListView<T> extends AbstractList<T> {
    private final List<List<T>> lists;

    private ConcatenatedListView(List<List<T>> lists) {
        this.lists = lists;
    }

    public static <T> List<T> of(List<List<T>> lists) {
        return new ConcatenatedListView<>(List.copyOf(lists));
    }

    @Override
    public T get(int index) {
        if (index < 0) throw new IndexOutOfBoundsException(index);
        int at = index;
        for (List<T> list : lists) {
            if (at < list.size()) return list.get(at);
            at -= list.size();
        }
        throw new IndexOutOfBoundsException(index);
    }

    @Override
    public int size() {
        int size = 0;
        for (List<T> list : lists) size += list.size();
        return size;
    }
}

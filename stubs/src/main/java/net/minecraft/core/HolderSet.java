// Stand-in for Minecraft's HolderSet: only the members this mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

/** An ordered set of holders: a plain list or a named tag. */
public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    default Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

    abstract class ListBacked<T> implements HolderSet<T> {
        protected abstract List<Holder<T>> contents();

        @Override
        public Stream<Holder<T>> stream() { return contents().stream(); }

        @Override
        public int size() { return contents().size(); }

        @Override
        public Iterator<Holder<T>> iterator() { return contents().iterator(); }
    }

    /** A tag's holders; the registry binds its contents when the tags are loaded. */
    class Named<T> extends ListBacked<T> {
        private final TagKey<T> key;
        private List<Holder<T>> contents = List.of();

        public Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        public void bind(List<Holder<T>> contents) { this.contents = List.copyOf(new ArrayList<>(contents)); }

        @Override
        protected List<Holder<T>> contents() { return contents; }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}

// Stand-in for Minecraft's CollectionTag: only the members this mod calls.
package net.minecraft.nbt;

import java.util.AbstractList;

/** A tag that is a list of tags. */
public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
    protected CollectionTag() {
    }

    /** The type id of the elements, or TAG_END while the list is empty. */
    public abstract byte getElementType();
}

// Stand-in for NeoForge's IAttachmentSerializer: only the members this mod calls.
package net.neoforged.neoforge.attachment;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

import org.jetbrains.annotations.Nullable;

/** Saves and loads one attachment's value as an NBT tag. */
public interface IAttachmentSerializer<S extends Tag, T> {
    T read(IAttachmentHolder holder, S tag, HolderLookup.Provider provider);

    /** The tag to save, or null to save nothing. */
    @Nullable
    S write(T attachment, HolderLookup.Provider provider);
}

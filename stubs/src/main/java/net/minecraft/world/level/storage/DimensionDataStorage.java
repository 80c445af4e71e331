// Stand-in for Minecraft's DimensionDataStorage: only the members this mod calls.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

import org.jetbrains.annotations.Nullable;

/**
 * A level's saved data by name. Data is read from its saved tag on first use (made new when there is
 * none) and written back to the saved tags by {@link #save} when dirty.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> files;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this(new LinkedHashMap<>(), registries);
    }

    /** Over existing saved tags by name (as a world folder would hold them). */
    public DimensionDataStorage(Map<String, CompoundTag> files, HolderLookup.Provider registries) {
        this.files = files;
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData known = cache.get(name);
        if (known == null && files.containsKey(name)) {
            // The factory's data fix type is ignored; Minecraft upgrades the stored tag with it
            // before reading.
            known = factory.deserializer().apply(files.get(name).copy(), registries);
            cache.put(name, known);
        }
        return (T) known;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty data to its saved tag and clears its dirty mark. */
    public void save() {
        cache.forEach((name, data) -> {
            if (data.isDirty()) {
                files.put(name, data.save(new CompoundTag(), registries));
                data.setDirty(false);
            }
        });
    }
}

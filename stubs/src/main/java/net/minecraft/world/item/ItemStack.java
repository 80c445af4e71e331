// Stand-in for Minecraft's ItemStack: only the members this mod calls.
package net.minecraft.world.item;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.ItemCapability;
import org.jetbrains.annotations.Nullable;

/**
 * An item, a count and the components that differ from the item's defaults (the patch; an
 * empty Optional marks a default component removed on this stack).
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Void) null);

    /**
     * This codec goes through a CompoundTag and saves and parses with no registry access, while
     * Minecraft's codec works with any DynamicOps and uses the registries those ops carry.
     */
    public static final Codec<ItemStack> CODEC = CompoundTag.CODEC.xmap(
            tag -> parse(null, tag).orElseThrow(() -> new IllegalArgumentException("Invalid item stack: " + tag)),
            stack -> (CompoundTag) stack.save(null));

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            ItemStack::writeOptional, ItemStack::readOptional);
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new EncoderException("Empty ItemStack not allowed");
                writeOptional(buf, stack);
            },
            buf -> {
                ItemStack stack = readOptional(buf);
                if (stack.isEmpty()) throw new DecoderException("Empty ItemStack not allowed");
                return stack;
            });

    @Nullable
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Optional<?>> patch;

    private ItemStack(Void unused) {
        this.item = null;
        this.patch = new LinkedHashMap<>();
    }

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this(item.asItem(), count, new LinkedHashMap<>());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Optional<?>> patch) {
        this.item = item;
        this.count = count;
        this.patch = patch;
    }

    // ---- item and count ----

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public Holder<Item> getItemHolder() {
        return getItem().builtInRegistryHolder();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItemHolder().is(tag);
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void limitSize(int max) {
        if (!isEmpty() && getCount() > max) setCount(max);
    }

    public void grow(int amount) {
        setCount(getCount() + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Uses up items unless the entity has infinite materials (a creative player). */
    public void consume(int amount, @Nullable LivingEntity entity) {
        if (entity == null || !entity.hasInfiniteMaterials()) shrink(amount);
    }

    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copyAndClear() {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        setCount(0);
        return copy;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(patch));
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(count);
        return copy;
    }

    public int getMaxStackSize() {
        return (item == null ? Items.AIR : item).getMaxStackSize(this);
    }

    public boolean isStackable() {
        return getMaxStackSize() > 1 && (!isDamageableItem() || !isDamaged());
    }

    public boolean isDamageableItem() {
        // Minecraft also treats a stack with the unbreakable component as not damageable; this
        // stub checks only max damage and damage.
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE);
    }

    public boolean isDamaged() {
        return isDamageableItem() && getDamageValue() > 0;
    }

    public int getDamageValue() {
        return Math.clamp(getOrDefault(DataComponents.DAMAGE, 0), 0, getMaxDamage());
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.clamp(damage, 0, getMaxDamage()));
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public boolean canFitInsideContainerItems() {
        return getItem().canFitInsideContainerItems();
    }

    public Component getHoverName() {
        // Minecraft's hover name first uses the stack's custom name component, then its item name
        // component, and only then the item's name; this stub skips both components.
        return getItem().getName(this);
    }

    public String getDescriptionId() {
        return getItem().getDescriptionId(this);
    }

    // ---- components ----

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) getRaw(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return getRaw(type) != null;
    }

    /** Sets the component; a value equal to the item's default drops it from the patch. Returns the old value. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, @Nullable T value) {
        return (T) (value == null ? removeRaw(type) : setRaw(type, value));
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return (T) removeRaw(type);
    }

    @Nullable
    private Object getRaw(DataComponentType<?> type) {
        Optional<?> patched = patch.get(type);
        if (patched != null) return patched.orElse(null);
        return item == null ? null : item.defaults.get(type);
    }

    @Nullable
    private Object setRaw(DataComponentType<?> type, Object value) {
        Object old = getRaw(type);
        if (Objects.equals(value, prototype(type))) patch.remove(type);
        else patch.put(type, Optional.of(value));
        return old;
    }

    @Nullable
    private Object removeRaw(DataComponentType<?> type) {
        Object old = getRaw(type);
        if (prototype(type) != null) patch.put(type, Optional.empty());
        else patch.remove(type);
        return old;
    }

    @Nullable
    public <T> T get(Supplier<? extends DataComponentType<? extends T>> type) {
        return get(type.get());
    }

    public <T> T getOrDefault(Supplier<? extends DataComponentType<? extends T>> type, T fallback) {
        return getOrDefault(type.get(), fallback);
    }

    public boolean has(Supplier<? extends DataComponentType<?>> type) {
        return has(type.get());
    }

    @Nullable
    public <T> T set(Supplier<? extends DataComponentType<? super T>> type, @Nullable T value) {
        return set(type.get(), value);
    }

    @Nullable
    public <T> T remove(Supplier<? extends DataComponentType<? extends T>> type) {
        return remove(type.get());
    }

    @Nullable
    private Object prototype(DataComponentType<?> type) {
        return item == null ? null : item.defaults.get(type);
    }

    /** Defaults of the item with this stack's patch applied. */
    private Map<DataComponentType<?>, Object> effectiveComponents() {
        Map<DataComponentType<?>, Object> all = new LinkedHashMap<>();
        if (item != null) all.putAll(item.defaults);
        patch.forEach((type, value) -> {
            if (value.isPresent()) all.put(type, value.get());
            else all.remove(type);
        });
        return all;
    }

    public DataComponentMap getComponents() {
        DataComponentMap.Builder builder = DataComponentMap.builder();
        effectiveComponents().forEach((type, value) -> putInto(builder, type, value));
        return builder.build();
    }

    /** Sets every component of the map on this stack. */
    public void applyComponents(DataComponentMap components) {
        for (DataComponentType<?> type : components.keySet()) setUnchecked(type, components.get(type));
    }

    private void setUnchecked(DataComponentType<?> type, @Nullable Object value) {
        if (value == null) removeRaw(type);
        else setRaw(type, value);
    }

    @SuppressWarnings("unchecked")
    static void putInto(DataComponentMap.Builder builder, DataComponentType<?> type, Object value) {
        builder.set((DataComponentType<Object>) type, value);
    }

    // ---- comparison ----

    public static boolean isSameItem(ItemStack a, ItemStack b) {
        return a.is(b.getItem());
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        if (a.isEmpty() && b.isEmpty()) return true;
        return a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static int hashItemAndComponents(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        return 31 * System.identityHashCode(stack.getItem()) + stack.patch.hashCode();
    }

    // ---- use ----

    public InteractionResult useOn(UseOnContext context) {
        return getItem().useOn(context);
    }

    /** NeoForge: lets the item act before the clicked block does. */
    public boolean isCorrectToolForDrops(net.minecraft.world.level.block.state.BlockState state) {
        return getItem().isCorrectToolForDrops(this, state);
    }

    public InteractionResult onItemUseFirst(UseOnContext context) {
        return getItem().onItemUseFirst(this, context);
    }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** NeoForge: the item capability of this stack, or null. */
    @Nullable
    public <T> T getCapability(ItemCapability<T, Void> capability) {
        return capability.getCapability(this, null);
    }

    // ---- NBT ----

    private static DynamicOps<Tag> ops(@Nullable HolderLookup.Provider registries) {
        return registries != null ? registries.createSerializationContext(NbtOps.INSTANCE) : NbtOps.INSTANCE;
    }

    /** Saves a non-empty stack as {id, count, components}; throws for an empty stack or a count outside 1..99. */
    public Tag save(@Nullable HolderLookup.Provider registries) {
        return save(registries, new CompoundTag());
    }

    public Tag save(@Nullable HolderLookup.Provider registries, Tag prefix) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        if (count > 99) throw new IllegalStateException("Value must be within range [1;99]: " + count);
        CompoundTag tag = prefix instanceof CompoundTag compound ? compound : new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        if (!patch.isEmpty()) {
            DynamicOps<Tag> ops = ops(registries);
            CompoundTag components = new CompoundTag();
            patch.forEach((type, value) -> {
                ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type);
                if (key == null || type.codec() == null) return; // transient components are not saved
                if (value.isPresent()) components.put(key.toString(), encode(type, value.get(), ops));
                else components.put("!" + key, new CompoundTag());
            });
            if (!components.isEmpty()) tag.put("components", components);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> Tag encode(DataComponentType<T> type, Object value, DynamicOps<Tag> ops) {
        return type.codec().encodeStart(ops, (T) value).result()
                .orElseThrow(() -> new IllegalStateException("Cannot encode component " + type + ": " + value));
    }

    /** Reads a saved stack; empty when the tag is not a valid non-empty stack. */
    public static Optional<ItemStack> parse(@Nullable HolderLookup.Provider registries, Tag saved) {
        if (!(saved instanceof CompoundTag tag)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        Item item = BuiltInRegistries.ITEM.get(id);
        int count = tag.contains("count") ? tag.getInt("count") : 1;
        if (item == null || item == Items.AIR || count < 1 || count > 99) return Optional.empty();
        ItemStack stack = new ItemStack(item, count);
        if (tag.contains("components")) {
            DynamicOps<Tag> ops = ops(registries);
            CompoundTag components = tag.getCompound("components");
            for (String key : components.getAllKeys()) {
                boolean removed = key.startsWith("!");
                ResourceLocation typeId = ResourceLocation.tryParse(removed ? key.substring(1) : key);
                DataComponentType<?> type = typeId == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
                if (type == null || type.codec() == null) return Optional.empty();
                if (removed) {
                    stack.remove(type);
                } else {
                    Optional<?> value = type.codec().parse(ops, components.get(key)).result();
                    if (value.isEmpty()) return Optional.empty();
                    stack.setUnchecked(type, value.get());
                }
            }
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(@Nullable HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    // ---- network ----

    private static void writeOptional(RegistryFriendlyByteBuf buf, ItemStack stack) {
        if (stack.isEmpty()) {
            buf.writeVarInt(0);
            return;
        }
        // This wire layout (count, item name, then each patched component as its type name, a
        // present flag and the value) differs from Minecraft's, which sends the item's registry id
        // and lists added components apart from removed ones.
        buf.writeVarInt(stack.getCount());
        buf.writeResourceLocation(BuiltInRegistries.ITEM.getKey(stack.getItem()));
        buf.writeVarInt(stack.patch.size());
        stack.patch.forEach((type, value) -> {
            buf.writeResourceLocation(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type));
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> writeComponent(buf, type, v));
        });
    }

    private static ItemStack readOptional(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        if (count <= 0) return EMPTY;
        ResourceLocation id = buf.readResourceLocation();
        if (!BuiltInRegistries.ITEM.containsKey(id)) throw new DecoderException("Unknown item " + id);
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), count);
        int entries = buf.readVarInt();
        for (int i = 0; i < entries; i++) {
            ResourceLocation typeId = buf.readResourceLocation();
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.get(typeId);
            if (type == null) throw new DecoderException("Unknown component " + typeId);
            if (buf.readBoolean()) stack.setUnchecked(type, readComponent(buf, type));
            else stack.remove(type);
        }
        return stack;
    }

    @SuppressWarnings("unchecked")
    private static <T> void writeComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type, Object value) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = type.streamCodec();
        if (codec != null) {
            codec.encode(buf, (T) value);
        } else if (type.codec() != null) {
            buf.writeNbt(encode(type, value, ops(buf.registryAccess())));
        } else {
            throw new EncoderException("Component " + type + " cannot be sent");
        }
    }

    private static <T> T readComponent(RegistryFriendlyByteBuf buf, DataComponentType<T> type) {
        StreamCodec<? super RegistryFriendlyByteBuf, T> codec = type.streamCodec();
        if (codec != null) return codec.decode(buf);
        if (type.codec() == null) throw new DecoderException("Component " + type + " cannot be received");
        Tag tag = buf.readNbt();
        return type.codec().parse(ops(buf.registryAccess()), tag).result()
                .orElseThrow(() -> new DecoderException("Bad component " + type));
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

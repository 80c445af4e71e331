// Stand-in for NeoForge's BlockCapability: only the members this mod calls.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A capability of blocks. Providers are registered per block (registerBlock) or per block entity
 * type (registerBlockEntity) through RegisterCapabilitiesEvent; a query asks the block's
 * providers in registration order, then those of the block entity's type, and returns the
 * first non-null answer.
 */
public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<ResourceLocation, BlockCapability<?, ?>> BY_NAME = new HashMap<>();

    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new IdentityHashMap<>();
    private final Map<BlockEntityType<?>, List<IBlockCapabilityProvider<T, C>>> typeProviders = new IdentityHashMap<>();

    private BlockCapability(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    /** The capability of this name; the same name always gives the same object. */
    @SuppressWarnings("unchecked")
    public static synchronized <T, C> BlockCapability<T, C> create(ResourceLocation name, Class<T> typeClass, Class<C> contextClass) {
        BlockCapability<?, ?> known = BY_NAME.get(name);
        if (known != null) {
            if (known.typeClass() != typeClass || known.contextClass() != contextClass) {
                throw new IllegalArgumentException("Capability " + name + " already exists with other types");
            }
            return (BlockCapability<T, C>) known;
        }
        BlockCapability<T, C> created = new BlockCapability<>(name, typeClass, contextClass);
        BY_NAME.put(name, created);
        return created;
    }

    public static <T> BlockCapability<T, @Nullable Direction> createSided(ResourceLocation name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    /** Asks the registered providers; state and block entity are looked up when not given. */
    @Nullable
    public T getCapability(Level level, BlockPos pos, @Nullable BlockState state, @Nullable BlockEntity blockEntity, C context) {
        if (state == null) state = level.getBlockState(pos);
        List<IBlockCapabilityProvider<T, C>> forBlock = blockProviders.get(state.getBlock());
        if (blockEntity == null && state.hasBlockEntity()) blockEntity = level.getBlockEntity(pos);
        if (forBlock != null) {
            for (IBlockCapabilityProvider<T, C> provider : forBlock) {
                T found = provider.getCapability(level, pos, state, blockEntity, context);
                if (found != null) return found;
            }
        }
        if (blockEntity != null && !blockEntity.isRemoved()) {
            List<IBlockCapabilityProvider<T, C>> forType = typeProviders.get(blockEntity.getType());
            if (forType != null) {
                for (IBlockCapabilityProvider<T, C> provider : forType) {
                    T found = provider.getCapability(level, pos, state, blockEntity, context);
                    if (found != null) return found;
                }
            }
        }
        return null;
    }

    void addBlockProvider(IBlockCapabilityProvider<T, C> provider, Block block) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    void addTypeProvider(IBlockCapabilityProvider<T, C> provider, BlockEntityType<?> type) {
        typeProviders.computeIfAbsent(type, t -> new ArrayList<>()).add(provider);
    }
}

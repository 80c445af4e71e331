// Stand-in for Jade's BlockAccessor: only the members this mod calls.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import org.jetbrains.annotations.Nullable;

/** What a player looks at: the level, the player, the hit, the block there and the server's data for it. */
public class BlockAccessor {
    private final Level level;
    private final Player player;
    private final BlockHitResult hit;
    private final BlockState state;
    private final @Nullable BlockEntity blockEntity;
    private final CompoundTag serverData;

    /**
     * Jade's BlockAccessor is an interface made by its builder; this stub is a class taking every
     * value here.
     */
    public BlockAccessor(Level level, Player player, BlockHitResult hit, BlockState state,
            @Nullable BlockEntity blockEntity, CompoundTag serverData) {
        this.level = level;
        this.player = player;
        this.hit = hit;
        this.state = state;
        this.blockEntity = blockEntity;
        this.serverData = serverData;
    }

    public Level getLevel() { return level; }

    public Player getPlayer() { return player; }

    /**
     * Typed HitResult, where Jade returns BlockHitResult.
     */
    public HitResult getHitResult() { return hit; }

    public BlockPos getPosition() { return hit.getBlockPos(); }

    public Direction getSide() { return hit.getDirection(); }

    public BlockState getBlockState() { return state; }

    public Block getBlock() { return state.getBlock(); }

    public @Nullable BlockEntity getBlockEntity() { return blockEntity; }

    public CompoundTag getServerData() { return serverData; }
}

package com.fenralia.wireless;

import com.mojang.datafixers.util.Either;
import com.fenralia.cable.CableBlock;
import com.fenralia.cable.CableType;
import com.fenralia.cable.PlayerInventory;
import com.fenralia.cable.Resource;
import com.fenralia.cable.ResourceTransfer;
import com.fenralia.content.ModDataComponents;
import com.fenralia.content.ModItems;
import com.fenralia.network.Throttle;
import com.fenralia.util.ChunkSafe;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.CommonHooks;

import org.jetbrains.annotations.Nullable;

/**
 * Glue between network pads and the outside world — the rules for where a pad may be
 * placed, how one is opened from afar, and how one is taken off a block.
 */
public final class Pads {
    public static final float SCALE = 0.5F;

    /**
     * The pad is 0.0234375 of a block thick and spans 0.359375 to 0.640625 on the other two axes,
     * a square 0.28125 wide centred on the face.
     */
    private static final double THICKNESS = 0.0234375;
    private static final double FROM = 0.359375;
    private static final double TO = 0.640625;
    /**
     * One thirty-second of a block added on every side of the drawn box when picking.
     */
    private static final double HIT_MARGIN = 1 / 32d;

    private Pads() {}

    /** Whether this block can take a pad: not a cable, and something a route can connect to. */
    public static boolean canHost(Level level, PadPos at) {
        // Cables never host a pad, even though a cable could otherwise pass the connection test
        // below.
        if (level.getBlockState(at.pos()).getBlock() instanceof CableBlock) return false;
        // Any transfer of the universal cable connecting from any side is enough; the loops stop
        // at the first match.
        for (ResourceTransfer<?> transfer : CableType.UNIVERSAL.transfers()) {
            for (Direction from : Direction.values()) {
                if (transfer.canConnect(level, at.pos(), from)) return true;
            }
        }
        return false;
    }

    /** The first pad found on this block or on any other block of the same machine, if any. */
    @Nullable
    public static PadPos padOn(Level level, BlockPos pos) {
        // Every block of a double chest is searched, so a pad on either half is found from both.
        for (BlockPos part : machine(level, pos)) {
            PadStore store = PadStore.of(level, part);
            if (store == null) continue;
            for (Direction face : Direction.values()) {
                PadPos at = new PadPos(part, face);
                if (store.pads().containsKey(at)) return at;
            }
        }
        return null;
    }

    /** A machine made of several blocks — a double chest — is one machine on all of them. */
    private static List<BlockPos> machine(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Only a chest in a double pair counts as two blocks; any other block is a machine of its
        // own.
        if (state.getBlock() instanceof ChestBlock
                && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
            return List.of(pos, pos.relative(ChestBlock.getConnectedDirection(state)));
        }
        return List.of(pos);
    }

    /** A left click takes the pad off, a right click opens its menu. */
    public static void click(ServerPlayer player, PadPos at, boolean leftClick) {
        Level level = player.level();
        Pad pad = PadStore.get(level, at);
        if (pad == null) return;
        // Spectators, players out of reach and players the block is protected from get nothing,
        // for either click.
        if (player.isSpectator()
                || !player.canInteractWithBlock(at.pos(), 1)
                || !player.mayInteract(level, at.pos())) return;
        // Only opening is throttled; taking the pad off is not rate limited here.
        if (!leftClick && !Throttle.allow(player, "open_pad", 1, 5)) return;
        if (!leftClick) {
            // The hit is placed at the centre of the pad's face so event listeners see a click on
            // that face.
            BlockHitResult hit = new BlockHitResult(
                    Vec3.atCenterOf(at.pos()).relative(at.face(), 0.5), at.face(), at.pos(), false);
            if (CommonHooks.onRightClickBlock(player, InteractionHand.MAIN_HAND, at.pos(), hit).isCanceled()) return;
            PadMenu.open(player, at, pad);
        } else {
            // Taking off needs build permission on that face with an empty hand, then an
            // uncancelled left-click event.
            if (!player.mayUseItemAt(at.pos(), at.face(), ItemStack.EMPTY)) return;
            if (CommonHooks.onLeftClickBlock(player, at.pos(), at.face(), ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK).isCanceled()) return;
            takeOff(level, at, player);
        }
    }

    /**
     * Whether the player may reach a pad bound to this link from out of its range: a
     * member allowed to configure the channel, or the one who made the link while still
     * allowed to link. A missing channel opens nothing at all.
     */
    public static boolean mayReachFromAfar(ChannelData channels, @Nullable PadLink link, UUID player) {
        Channel network = link == null ? null : channels.get(link.channel());
        if (network == null) return false;
        ChannelRole role = network.role(player);
        // Either branch suffices: a configuring member always may, while the linker needs the link
        // permission still.
        return role != null && role.permissions().contains(ChannelPermission.CONFIGURE)
                || player.equals(link.linkedBy())
                        && network.can(player, ChannelPermission.LINK);
    }

    /**
     * A pad reached from afar: the pad in memory, or — if its chunk is not loaded — a
     * copy over the last-known configuration, whose edits are written back into the pad
     * when it is in memory and kept as pending otherwise.
     */
    public record Reached(ServerLevel level, PadPos at, Pad pad, boolean loaded, Set<Resource> supported, int slots) {}

    /** Opens the pad from afar, or returns why it cannot be opened. */
    @Nullable
    public static Component openFromAfar(ServerPlayer player, UUID id) {
        return reachFromAfar(player, id).map(reached -> {
            PadMenu.open(player, reached.level(), reached.at(), reached.pad(),
                    true, reached.loaded(), reached.supported(), reached.slots());
            return null;
        }, error -> error);
    }

    /** The pad with this identity, or the message telling why it cannot be reached. */
    public static Either<Reached, Component> reachFromAfar(ServerPlayer player, UUID id) {
        ChannelData channels = ChannelData.get(player.server);
        PadEntry entry = channels.pad(id);
        // Personal pads are never reachable from afar, whatever their location.
        if (entry != null && entry.personal()) {
            return Either.right(Component.translatable("message.fenralia.pad.personal"));
        }
        ServerLevel level = entry == null ? null : player.server.getLevel(entry.dimension());
        if (entry == null || level == null) {
            // A pad whose dimension no longer exists is forgotten so later lookups fail fast.
            if (entry != null) channels.removePad(id);
            return Either.right(Component.translatable("message.fenralia.pad.gone"));
        }
        PadPos at = entry.at();
        if (!player.mayInteract(level, at.pos())) {
            return Either.right(Component.translatable("message.fenralia.pad.protected"));
        }
        // The copy path runs only when the chunk is absent and no pad of this position is held in
        // memory.
        if (ChunkSafe.chunk(level, at.pos()) == null
                && WirelessNetwork.padInMemory(level, at) == null) {
            PadConfig config = channels.configOf(id);
            if (config == null) {
                return Either.right(Component.translatable("message.fenralia.pad.not_seen"));
            }
            if (!mayReachFromAfar(channels, config.link().orElse(null), player.getUUID())) {
                return Either.right(Component.translatable("message.fenralia.pad.not_member"));
            }
            Block host = BuiltInRegistries.BLOCK.get(entry.host());
            // The array lets the write-back callback refer to the pad before the constructor has
            // returned.
            Pad[] copy = new Pad[1];
            copy[0] = new Pad(id, host, config, () -> keepFromAfar(level, at, copy[0]));
            return Either.left(new Reached(level, at, copy[0], false,
                    supported(entry), entry.slots()));
        } else {
            Pad pad = WirelessNetwork.padInMemory(level, at);
            // A different pad at the same position also counts as gone, and its stale identity is
            // dropped.
            if (pad == null || !pad.id().equals(id)) {
                // The block is loaded, with no pad of ours: drop the stale identity.
                channels.removePad(id);
                return Either.right(Component.translatable("message.fenralia.pad.gone"));
            } else if (!mayReachFromAfar(channels, pad.link(), player.getUUID())) {
                return Either.right(Component.translatable("message.fenralia.pad.not_member"));
            } else {
                // Live resources and slot counts are read only while the block ticks; otherwise
                // the recorded entry is used.
                boolean looks = ChunkSafe.ticking(level, at.pos());
                return Either.left(new Reached(level, at, pad, true,
                        looks ? PadMenu.supported(level, at) : supported(entry),
                        looks ? PadEntry.slots(level, at.pos()) : entry.slots()));
            }
        }
    }

    /** Opens the personal pad bound to an inventory slot; the server checks the slot first. */
    public static void openSlot(ServerPlayer player, int slot) {
        // An invalid slot opens nothing.
        if (PlayerInventory.slot(player, slot) == null) return;
        Pad pad = ChannelData.get(player.server).personal(player).slotPad(slot);
        // The personal pad has no block, so the menu uses the player's position with an upward
        // face, every resource and no slots.
        PadMenu.open(player, player.serverLevel(), new PadPos(player.blockPosition(), Direction.UP),
                pad, true, true, EnumSet.allOf(Resource.class), 0);
    }

    private static Set<Resource> supported(PadEntry entry) {
        EnumSet<Resource> supported = EnumSet.noneOf(Resource.class);
        for (Resource resource : Resource.values()) {
            if (entry.supports(resource)) supported.add(resource);
        }
        return supported;
    }

    /**
     * Runs after edits to a copy: applied straight to the live pad if it is loaded with the same
     * identity, otherwise stored as pending for that identity.
     */
    private static void keepFromAfar(ServerLevel level, PadPos at, Pad copy) {
        ChannelData channels = ChannelData.get(level.getServer());
        Pad pad = WirelessNetwork.padInMemory(level, at);
        if (pad != null && pad.id().equals(copy.id())) {
            pad.apply(copy.snapshot());
        } else {
            channels.putPending(copy.id(), copy.snapshot());
        }
    }

    // --- the item ------------------------------------------------------------

    public static ItemStack item(Pad pad) {
        ItemStack stack = new ItemStack(ModItems.NETWORK_PAD.get());
        // A pad without configuration gives a plain item, which stacks with other plain pads.
        pad.config().ifPresent(config -> stack.set(ModDataComponents.PAD_CONFIG, config));
        return stack;
    }

    /** Configured pads keep their configuration as they get moved around; others stack. */
    public static void setConfig(ItemStack stack, PadConfig config) {
        PadSettings settings = PadSettings.of(config.settings());
        // An unnamed, unlinked pad with default settings loses its component so it stacks with
        // fresh pads.
        if (config.name().isEmpty() && config.link().isEmpty() && settings.isDefault()) {
            stack.remove(ModDataComponents.PAD_CONFIG);
        } else {
            stack.set(ModDataComponents.PAD_CONFIG, config);
        }
    }

    // --- taking them off -----------------------------------------------------

    /** Removes the pad and gives it to the player, or drops it in front of its face. */
    public static boolean takeOff(Level level, PadPos at, @Nullable Player player) {
        Pad pad = PadStore.remove(level, at);
        if (pad == null) return false;
        ItemStack stack = item(pad);
        // A null player, or a full inventory, drops the item in the block in front of the pad's
        // face.
        if (player == null || !player.getInventory().add(stack)) {
            BlockPos front = at.pos().relative(at.face());
            Containers.dropItemStack(level, front.getX(), front.getY(), front.getZ(), stack);
        }
        playSound(level, at);
        return true;
    }

    public static void playSound(Level level, PadPos at) {
        SoundType sound = SoundType.METAL;
        // Metal placing sound, volume halfway between its own and full, pitch lowered to 80
        // percent.
        level.playSound(null, at.pos().relative(at.face()), sound.getPlaceSound(), SoundSource.BLOCKS,
                (sound.getVolume() + 1) / 2, sound.getPitch() * 0.8f);
    }

    // --- shape ---------------------------------------------------------------

    /**
     * How far the pad sits back from its block's face: the gap between the face and the
     * block's shape, at most half a block.
     */
    public static double inset(BlockGetter level, PadPos at) {
        BlockPos pos = at.pos();
        VoxelShape shape = level.getBlockState(pos).getShape(level, pos);
        // A block with no shape gives no inset, so the pad sits on the block boundary.
        if (shape.isEmpty()) return 0;

        Direction face = at.face();
        // For a positive face the gap is from the shape's far edge to 1, for a negative face from
        // 0 to its near edge; a slab top face with max 0.5 gives 0.5.
        double inset = face.getAxisDirection() == Direction.AxisDirection.POSITIVE
                ? 1 - shape.max(face.getAxis())
                : shape.min(face.getAxis());
        // Clamped so a thin or odd shape never pushes the pad past the block's middle.
        return Math.clamp(inset, 0, 0.5);
    }

    public static AABB box(BlockGetter level, PadPos at) {
        Direction face = at.face();
        double inset = inset(level, at);
        // The box moves against the face direction, back toward the block, by the inset.
        return box(at).move(-face.getStepX() * inset, -face.getStepY() * inset, -face.getStepZ() * inset);
    }

    private static AABB box(PadPos at) {
        Direction face = at.face();
        // The box lies just outside the block: from 1 to 1.0234375 on a positive face, from
        // -0.0234375 to 0 on a negative one.
        double min = face.getAxisDirection() == Direction.AxisDirection.POSITIVE ? 1 : -THICKNESS;
        double max = min + THICKNESS;
        AABB localBox = switch (face.getAxis()) {
            case X -> new AABB(min, FROM, FROM, max, TO, TO);
            case Y -> new AABB(FROM, min, FROM, TO, max, TO);
            case Z -> new AABB(FROM, FROM, min, TO, TO, max);
        };
        return localBox.move(at.pos());
    }

    /** The box the cursor picks the pad by, wider than what is drawn so it is easy to aim at. */
    public static AABB hitBox(BlockGetter level, PadPos at) {
        return box(level, at).inflate(HIT_MARGIN);
    }
}

// Stand-in for NeoForge's FluidUtil: only the members this mod calls.
package net.neoforged.neoforge.fluids;

import java.util.Optional;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.wrapper.PlayerMainInvWrapper;

import org.jetbrains.annotations.Nullable;

/** Moving fluid between handlers and filling or emptying fluid containers. */
public final class FluidUtil {
    private FluidUtil() {
    }

    /** The fluid handler of a single copy of the stack. */
    public static Optional<IFluidHandlerItem> getFluidHandler(ItemStack itemStack) {
        if (itemStack.isEmpty()) return Optional.empty();
        return Optional.ofNullable(itemStack.copyWithCount(1).getCapability(Capabilities.FluidHandler.ITEM));
    }

    /** What the container holds (all of it), if it is a fluid container holding anything. */
    public static Optional<FluidStack> getFluidContained(ItemStack container) {
        return getFluidHandler(container).map(handler -> handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE))
                .filter(fluid -> !fluid.isEmpty());
    }

    /** Moves up to the resource's amount of that fluid from source to destination; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, FluidStack resource,
            boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(resource, IFluidHandler.FluidAction.SIMULATE);
        if (!drainable.isEmpty() && FluidStack.isSameFluidSameComponents(resource, drainable)) {
            return transfer(fluidDestination, fluidSource, drainable, doTransfer);
        }
        return FluidStack.EMPTY;
    }

    /** Moves up to maxAmount of whatever the source gives; returns what moved (or would move). */
    public static FluidStack tryFluidTransfer(IFluidHandler fluidDestination, IFluidHandler fluidSource, int maxAmount,
            boolean doTransfer) {
        FluidStack drainable = fluidSource.drain(maxAmount, IFluidHandler.FluidAction.SIMULATE);
        if (!drainable.isEmpty()) return transfer(fluidDestination, fluidSource, drainable, doTransfer);
        return FluidStack.EMPTY;
    }

    private static FluidStack transfer(IFluidHandler destination, IFluidHandler source, FluidStack drainable, boolean doTransfer) {
        int fillable = destination.fill(drainable, IFluidHandler.FluidAction.SIMULATE);
        if (fillable <= 0) return FluidStack.EMPTY;
        FluidStack wanted = drainable.copyWithAmount(fillable);
        if (!doTransfer) return wanted;
        FluidStack drained = source.drain(wanted, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return FluidStack.EMPTY;
        int filled = destination.fill(drained, IFluidHandler.FluidAction.EXECUTE);
        return drained.copyWithAmount(filled);
    }

    /** Fills one of the container from the source; the result holds the filled container. */
    public static FluidActionResult tryFillContainer(ItemStack container, IFluidHandler fluidSource, int maxAmount,
            @Nullable Player player, boolean doFill) {
        return getFluidHandler(container).map(handler -> {
            // The player is ignored here; NeoForge plays the fill sound to them when doFill is
            // set.
            FluidStack moved = tryFluidTransfer(handler, fluidSource, maxAmount, doFill);
            if (moved.isEmpty()) return FluidActionResult.FAILURE;
            if (!doFill) {
                // Fill the handler's own copy, so the result shows the filled container.
                handler.fill(moved, IFluidHandler.FluidAction.EXECUTE);
            }
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /** Empties one of the container into the destination; the result holds the emptied container. */
    public static FluidActionResult tryEmptyContainer(ItemStack container, IFluidHandler fluidDestination, int maxAmount,
            @Nullable Player player, boolean doDrain) {
        return getFluidHandler(container).map(handler -> {
            // The player is ignored here; NeoForge plays the empty sound to them when doDrain is
            // set.
            FluidStack moved = tryFluidTransfer(fluidDestination, handler, maxAmount, doDrain);
            if (moved.isEmpty()) return FluidActionResult.FAILURE;
            if (!doDrain) {
                handler.drain(moved, IFluidHandler.FluidAction.EXECUTE);
            }
            return new FluidActionResult(handler.getContainer());
        }).orElse(FluidActionResult.FAILURE);
    }

    /**
     * Fills the container; a stack of several fills one and stows the filled one in the inventory
     * (or gives it to the player). In creative the held container is kept as it is.
     */
    public static FluidActionResult tryFillContainerAndStow(ItemStack container, IFluidHandler fluidSource, IItemHandler inventory,
            int maxAmount, @Nullable Player player, boolean doFill) {
        return stow(container, inventory, player, doFill, simulate -> tryFillContainer(container, fluidSource, maxAmount, player, simulate));
    }

    /** Empties the container, stowing the emptied one as tryFillContainerAndStow does. */
    public static FluidActionResult tryEmptyContainerAndStow(ItemStack container, IFluidHandler fluidDestination, IItemHandler inventory,
            int maxAmount, @Nullable Player player, boolean doDrain) {
        return stow(container, inventory, player, doDrain, simulate -> tryEmptyContainer(container, fluidDestination, maxAmount, player, simulate));
    }

    private static FluidActionResult stow(ItemStack container, IItemHandler inventory, @Nullable Player player, boolean doIt,
            java.util.function.Function<Boolean, FluidActionResult> action) {
        if (container.isEmpty()) return FluidActionResult.FAILURE;
        if (player != null && player.isCreative()) {
            FluidActionResult real = action.apply(doIt);
            return real.isSuccess() ? new FluidActionResult(container) : FluidActionResult.FAILURE;
        }
        if (container.getCount() == 1) {
            FluidActionResult real = action.apply(doIt);
            return real.isSuccess() ? real : FluidActionResult.FAILURE;
        }
        FluidActionResult simulated = action.apply(false);
        if (!simulated.isSuccess()) return FluidActionResult.FAILURE;
        ItemStack rest = ItemHandlerHelper.insertItemStacked(inventory, simulated.getResult(), true);
        if (!rest.isEmpty() && player == null) return FluidActionResult.FAILURE;
        FluidActionResult real = action.apply(doIt);
        rest = ItemHandlerHelper.insertItemStacked(inventory, real.getResult(), !doIt);
        if (!rest.isEmpty() && player != null && doIt) giveItemToPlayer(player, rest);
        ItemStack left = container.copy();
        left.shrink(1);
        return new FluidActionResult(left);
    }

    private static void giveItemToPlayer(Player player, ItemStack stack) {
        ItemStack rest = stack.copy();
        // No pickup sound is played here, unlike NeoForge's giveItemToPlayer.
        if (!player.getInventory().add(rest) && !rest.isEmpty()) {
            player.drop(rest, false);
        }
    }

    /** A right click with a held fluid container on a handler: fills the container, or else empties it. */
    public static boolean interactWithFluidHandler(Player player, InteractionHand hand, IFluidHandler handler) {
        ItemStack held = player.getItemInHand(hand);
        if (held.isEmpty()) return false;
        IItemHandler inventory = new PlayerMainInvWrapper(player.getInventory());
        FluidActionResult result = tryFillContainerAndStow(held, handler, inventory, Integer.MAX_VALUE, player, true);
        if (!result.isSuccess()) {
            result = tryEmptyContainerAndStow(held, handler, inventory, Integer.MAX_VALUE, player, true);
        }
        if (result.isSuccess()) {
            player.setItemInHand(hand, result.getResult());
            return true;
        }
        return false;
    }
}

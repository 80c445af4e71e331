// Stand-in for Minecraft's Player: only the members this mod calls.
package net.minecraft.world.entity.player;


import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemTossEvent;
import org.jetbrains.annotations.Nullable;

/** A player: inventory, open menu, game mode flags and the messages shown to it. */
public class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final GameProfile gameProfile;
    private boolean creative;
    private boolean spectator;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(level, 0.6F, 1.8F);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0.0F);
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public float getEyeHeight() {
        return 1.62F;
    }

    // ---- game mode ----

    public boolean isCreative() {
        return creative;
    }

    @Override
    public boolean isSpectator() {
        return spectator;
    }

    /** Stand-in: switches the creative flag (spectator off). */
    public void setCreative(boolean creative) {
        this.creative = creative;
        if (creative) spectator = false;
    }

    /** Stand-in: switches the spectator flag (creative off). */
    public void setSpectator(boolean spectator) {
        this.spectator = spectator;
        if (spectator) creative = false;
    }

    @Override
    public boolean hasInfiniteMaterials() {
        return isCreative();
    }

    /**
     * Only spectators are barred from building here. Minecraft reads the player's abilities
     * instead, and adventure mode turns building off there too.
     */
    public boolean mayBuild() {
        return !isSpectator();
    }

    /**
     * pos, face and stack are ignored here. Minecraft also allows use when building is off if the
     * stack's components let it be placed on the block it targets.
     */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        return mayBuild();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return isCreative() || isSpectator();
    }

    /** Dying players stay in the level (no respawn is modelled). */
    @Override
    public void die(DamageSource source) {
    }

    public double blockInteractionRange() {
        return isCreative() ? 5.0 : 4.5;
    }

    /** Whether the block's cube is within reach of the eyes (plus the extra distance). */
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        Vec3 eye = getEyePosition();
        double dx = Math.max(Math.max(pos.getX() - eye.x, eye.x - (pos.getX() + 1)), 0);
        double dy = Math.max(Math.max(pos.getY() - eye.y, eye.y - (pos.getY() + 1)), 0);
        double dz = Math.max(Math.max(pos.getZ() - eye.z, eye.z - (pos.getZ() + 1)), 0);
        double range = blockInteractionRange() + extra;
        return dx * dx + dy * dy + dz * dz < range * range;
    }

    // ---- hands ----

    @Override
    public ItemStack getMainHandItem() {
        return inventory.getSelected();
    }

    @Override
    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        if (hand == InteractionHand.MAIN_HAND) inventory.setItem(inventory.selected, stack);
        else inventory.setItem(Inventory.SLOT_OFFHAND, stack);
    }

    // ---- messages ----

    public void displayClientMessage(Component message, boolean overlay) {
    }

    // ---- menus and drops ----

    @Override
    public void tick() {
        super.tick();
        if (!level().isClientSide && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
    }

    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    /** NeoForge: a thrown stack goes through ItemTossEvent before it enters the level. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        ItemEntity entity = drop(stack, false, includeThrowerName);
        if (entity == null) return null;
        if (!level().isClientSide) {
            ItemTossEvent event = NeoForge.EVENT_BUS.post(new ItemTossEvent(entity, this));
            if (event.isCanceled()) return null;
            level().addFreshEntity(entity);
        }
        return entity;
    }

    /** Makes the item entity at the player's eyes with a 40 tick pickup delay, without adding it. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty()) return null;
        ItemEntity entity = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        entity.setPickUpDelay(40);
        // dropAround and includeThrowerName are ignored here, so the entity gets no motion and no
        // thrower. Minecraft records the player as thrower when asked, and gives the item a
        // velocity along the look direction or in a random direction.
        return entity;
    }
}

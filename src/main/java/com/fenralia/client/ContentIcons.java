/*
 * Turns cable content ids into icons and names. Items go through the vanilla item renderers;
 * fluids and chemicals become a tinted sprite from the block atlas; a tag shows one of its members
 * at a time, changing each second. drawInGui and drawInWorld both pass through shown to pick the
 * tag member, so GUI and in-world labels show the same member at the same moment. Static maps
 * cache tag members, player heads and machine items. onTagsUpdated and onLoggingOut empty the
 * first two when the server sends tags or the player leaves.
 */
package com.fenralia.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.fenralia.cable.CableType;
import com.fenralia.cable.ContentId;
import com.fenralia.cable.MekanismChemicalTransfer;
import com.fenralia.cable.PlayerInventory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

import org.jetbrains.annotations.Nullable;

/** Draws cable contents the way the vanilla GUI and renderers do: items, fluids, and chemicals alike. */
final class ContentIcons {
    private ContentIcons() {
    }

    /** Each tag's members, cached until the server sends new tags. */
    private static final Map<ContentId, List<ContentId>> TAG_ELEMENTS = new HashMap<>();

    static void onTagsUpdated(TagsUpdatedEvent event) {
        // Only tags received from the server clear the cache; shown rebuilds each list lazily on
        // next use.
        if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.CLIENT_PACKET_RECEIVED) TAG_ELEMENTS.clear();
    }

    /** What the eye actually sees: the tag's current member on a slow cycle. */
    @Nullable
    private static ContentId shown(@Nullable ContentId content) {
        if (content == null || !content.tag()) return content;
        List<ContentId> elements = TAG_ELEMENTS.computeIfAbsent(content, ContentId::elements);
        // An empty tag draws nothing. The index is whole seconds of the clock modulo the count:
        // with three members at 7,500 ms, 7 % 3 = 1 picks the second member.
        return elements.isEmpty() ? null : elements.get((int) ((Util.getMillis() / 1000L) % elements.size()));
    }

    /** The 16x16 icon, top-left at (x, y) in the current pose. */
    static void drawInGui(GuiGraphics graphics, @Nullable ContentId drawn, int x, int y) {
        ContentId content = shown(drawn);
        if (content == null) return;
        if (content.kind() == ContentId.Kind.ITEM) {
            // Anything but an item needs a sprite; without one, such as a chemical when Mekanism
            // is absent, nothing is drawn.
            graphics.renderItem(itemOf(content), x, y);
            return;
        }
        Sprite sprite = spriteOf(content);
        if (sprite != null) {
            int tint = sprite.tint();
            // The RGB tint is split into 0..1 channels, with alpha fixed at 1.
            graphics.blit(x, y, 0, 16, 16, sprite.sprite(), red(tint), green(tint), blue(tint), 1F);
        }
    }

    /** A 1x1 icon centred on the origin; the given pose already carries position, size and facing. */
    static void drawInWorld(PoseStack pose, MultiBufferSource buffers, ContentId drawn, Level level, int seed) {
        ContentId content = shown(drawn);
        if (content == null) return;
        int light = LightTexture.FULL_BRIGHT;
        if (content.kind() == ContentId.Kind.ITEM) {
            pose.pushPose();
            // Squashing Z to 1% flattens the item's model into a plate lying in the label's plane.
            pose.scale(1F, 1F, 0.01F);
            // The GUI display context frames the item as in inventory slots; full brightness keeps
            // it readable whatever the world light.
            Minecraft.getInstance().getItemRenderer().renderStatic(itemOf(content), ItemDisplayContext.GUI, light, OverlayTexture.NO_OVERLAY, pose, buffers, level, seed);
            pose.popPose();
            return;
        }
        Sprite sprite = spriteOf(content);
        if (sprite == null) return;
        VertexConsumer consumer = buffers.getBuffer(RenderType.entityTranslucentCull(InventoryMenu.BLOCK_ATLAS));
        PoseStack.Pose last = pose.last();
        TextureAtlasSprite texture = sprite.sprite();
        // The stored tint has no alpha, so full opacity is added here.
        int color = 0xFF000000 | sprite.tint();
        // The quad spans -0.5..0.5 and puts V1 at the bottom because atlas V grows downward;
        // corners run counter-clockwise seen from +Z, the side this culling render type keeps.
        vertex(consumer, last, -0.5F, -0.5F, texture.getU0(), texture.getV1(), light, color);
        vertex(consumer, last, 0.5F, -0.5F, texture.getU1(), texture.getV1(), light, color);
        vertex(consumer, last, 0.5F, 0.5F, texture.getU1(), texture.getV0(), light, color);
        vertex(consumer, last, -0.5F, 0.5F, texture.getU0(), texture.getV0(), light, color);
    }

    /** Item display name, fluid type name, chemical name, or "#" and the tag's name for tags. */
    static Component name(ContentId content) {
        // Tags show "#" and the tag's translated name, falling back to the raw id when no
        // translation exists.
        if (content.tag()) return Component.literal("#").append(Component.translatableWithFallback(Tags.getTagTranslationKey(content.tagKey()), content.id().toString()));
        return switch (content.kind()) {
            case ITEM -> itemOf(content).getHoverName();
            case FLUID -> BuiltInRegistries.FLUID.get(content.id()).getFluidType().getDescription();
            case CHEMICAL -> {
                MekanismChemicalTransfer.Look look = CableType.hasMekanism() ? MekanismChemicalTransfer.look(content.id()) : null;
                // Without Mekanism, or for a chemical Mekanism does not know, the raw id is shown.
                yield look != null ? look.name() : Component.literal(content.id().toString());
            }
        };
    }

    /** The display name of the mod owning the content's namespace, or the namespace itself. */
    static String modName(ContentId content) {
        String namespace = content.id().getNamespace();
        // A namespace with no loaded mod falls back to the namespace text.
        return ModList.get().getModContainerById(namespace).map(mod -> mod.getModInfo().getDisplayName()).orElse(namespace);
    }

    private static ItemStack itemOf(ContentId content) {
        // A new one-item stack is built on every call.
        return new ItemStack(BuiltInRegistries.ITEM.get(content.id()));
    }

    /**
     * Holds only RGB; the alpha byte is masked off before construction.
     */
    private record Sprite(TextureAtlasSprite sprite, int tint) {
    }

    @Nullable
    private static Sprite spriteOf(ContentId content) {
        var atlas = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS);
        if (content.kind() == ContentId.Kind.FLUID) {
            Fluid fluid = BuiltInRegistries.FLUID.get(content.id());
            if (fluid == Fluids.EMPTY) return null;
            // A one-bucket stack is the sample passed to the fluid's client look for its texture
            // and tint.
            FluidStack stack = new FluidStack(fluid, FluidType.BUCKET_VOLUME);
            IClientFluidTypeExtensions look = IClientFluidTypeExtensions.of(fluid);
            ResourceLocation texture = look.getStillTexture(stack);
            // A missing still texture falls back to the missing-texture sprite.
            return new Sprite(atlas.apply(texture != null ? texture : MissingTextureAtlasSprite.getLocation()), look.getTintColor(stack) & 0xFFFFFF);
        }
        if (content.kind() == ContentId.Kind.CHEMICAL && CableType.hasMekanism()) {
            MekanismChemicalTransfer.Look look = MekanismChemicalTransfer.look(content.id());
            return look == null ? null : new Sprite(atlas.apply(look.texture()), look.tint() & 0xFFFFFF);
        }
        return null;
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float u, float v, int light, int color) {
        // Sets every attribute the entity vertex format expects, with the normal along +Z.
        consumer.addVertex(pose, x, y, 0F).setColor(color).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0F, 0F, 1F);
    }

    private static float red(int rgb) {
        // Each channel is one byte of 0xRRGGBB scaled to 0..1: for 0xFF8000, red is 1.0, green
        // 128/255 ≈ 0.50, blue 0.
        return ((rgb >> 16) & 0xFF) / 255F;
    }

    private static float green(int rgb) {
        return ((rgb >> 8) & 0xFF) / 255F;
    }

    private static float blue(int rgb) {
        return (rgb & 0xFF) / 255F;
    }

    /// Player heads, cached once the player's profile is known; cleared on logout.
    private static final Map<UUID, ItemStack> HEADS = new HashMap<>();
    private static final Map<ResourceLocation, ItemStack> MACHINES = new HashMap<>();

    static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        HEADS.clear();
        PlayerInventory.forgetClient();
    }

    /// The item form of the host block, cached per id.
    static ItemStack machine(ResourceLocation host) {
        // Built on the first request per id; later callers share that same stack.
        return MACHINES.computeIfAbsent(host, id -> new ItemStack(BuiltInRegistries.BLOCK.get(id).asItem()));
    }

    /// A head with the listed player's profile, or one built from id and name; only the former is cached.
    static ItemStack head(UUID id, String name) {
        ItemStack known = HEADS.get(id);
        if (known != null) return known;
        var connection = Minecraft.getInstance().getConnection();
        // Only a player in the connection's list has a full profile; with no connection or no
        // entry, the head uses a profile built from id and name.
        PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
        ItemStack head = new ItemStack(Items.PLAYER_HEAD);
        head.set(DataComponents.PROFILE, new ResolvableProfile(info != null ? info.getProfile() : new GameProfile(id, name)));
        // Fallback heads stay uncached, so a later call can pick up the full profile once the
        // player appears in the list.
        if (info != null) HEADS.put(id, head);
        return head;
    }

    static Component machineName(ResourceLocation host) {
        return BuiltInRegistries.BLOCK.get(host).getName();
    }
}

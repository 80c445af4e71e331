// Stand-in for Minecraft's Blocks: only the vanilla blocks this mod names, registered into BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Registers a few vanilla blocks under the minecraft namespace when the class loads, mostly with
 * Minecraft's properties.
 */
public final class Blocks {
    public static final Block AIR = register("air", new AirBlock(Properties.of().replaceable().noCollission().noLootTable().air()));
    public static final Block STONE = register("stone", new Block(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(1.5F, 6.0F)));
    public static final Block COBBLESTONE = register("cobblestone", new Block(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(2.0F, 6.0F)));
    /**
     * Minecraft gives dirt a dirt map colour, not stone.
     */
    public static final Block DIRT = register("dirt", new Block(Properties.of().mapColor(MapColor.STONE)
            .strength(0.5F)));
    public static final Block GRAVEL = register("gravel", new Block(Properties.of().mapColor(MapColor.STONE)
            .strength(0.6F)));
    public static final Block IRON_ORE = register("iron_ore", new Block(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(3.0F, 3.0F)));
    public static final Block OAK_LOG = register("oak_log", new RotatedPillarBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.0F).sound(SoundType.WOOD)));
    public static final Block WATER = register("water", new LiquidBlock(Fluids.WATER, Properties.of().mapColor(MapColor.WATER)
            .replaceable().noCollission().strength(100.0F).pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block LAVA = register("lava", new LiquidBlock(Fluids.LAVA, Properties.of().mapColor(MapColor.FIRE)
            .replaceable().noCollission().randomTicks().strength(100.0F).lightLevel(state -> 15)
            .pushReaction(PushReaction.DESTROY).noLootTable().liquid()));
    public static final Block CHEST = register("chest", new ChestBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.5F).sound(SoundType.WOOD)));
    /**
     * No light level is set, whereas Minecraft's furnace gives 13 while lit.
     */
    public static final Block FURNACE = register("furnace", new FurnaceBlock(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(3.5F)));
    public static final Block BARREL = register("barrel", new BarrelBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(2.5F).sound(SoundType.WOOD)));
    /**
     * Minecraft's brewing stand gives light level 1; this one gives none.
     */
    public static final Block BREWING_STAND = register("brewing_stand", new BrewingStandBlock(Properties.of()
            .mapColor(MapColor.METAL).requiresCorrectToolForDrops().strength(0.5F).noOcclusion()));
    public static final Block COMPOSTER = register("composter", new ComposterBlock(Properties.of().mapColor(MapColor.WOOD)
            .strength(0.6F).sound(SoundType.WOOD)));
    /**
     * This is a plain Block, whereas Minecraft uses a cauldron class with its own filling and
     * emptying.
     */
    public static final Block CAULDRON = register("cauldron", new Block(Properties.of().mapColor(MapColor.STONE)
            .requiresCorrectToolForDrops().strength(2.0F).noOcclusion()));
    public static final Block WATER_CAULDRON = register("water_cauldron", new LayeredCauldronBlock(Properties.ofLegacyCopy(CAULDRON)));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(Properties.ofLegacyCopy(CAULDRON)
            .lightLevel(state -> 15)));
    /**
     * Breaks instantly here, whereas Minecraft gives heads strength 1.0.
     */
    public static final Block PLAYER_HEAD = register("player_head", new Block(Properties.of().instabreak()
            .pushReaction(PushReaction.DESTROY)) {
        private static final VoxelShape SHAPE = Block.box(4, 0, 4, 12, 8, 12);

        @Override
        protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
            return SHAPE;
        }
    });

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
    }
}

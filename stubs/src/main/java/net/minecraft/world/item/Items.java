// Stand-in for Minecraft's Items: only the members this mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod's common code names. */
public class Items {
    public static final Item AIR = register("air", new BlockItem(Blocks.AIR, new Item.Properties()));
    /**
     * Both filled buckets here are plain Items with no crafting remainder set, while the game
     * builds them as its fluid-placing bucket item with the empty bucket as remainder.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new Item(new Item.Properties().stacksTo(1)));
    // The lava bucket fills the infernal tower; emptied, a filled bucket turns into the empty one.
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item BUCKET = register("bucket", new Item(new Item.Properties().stacksTo(16)));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item GRAVEL = register("gravel", new BlockItem(Blocks.GRAVEL, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item IRON_ORE = register("iron_ore", new BlockItem(Blocks.IRON_ORE, new Item.Properties()));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item CHARCOAL = register("charcoal", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    // Ingredients of the mod's crafting recipes (data/fenralia/recipe).
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item BLAZE_ROD = register("blaze_rod", new Item(new Item.Properties()));
    public static final Item FURNACE = register("furnace", new BlockItem(Blocks.FURNACE, new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    /**
     * This stub makes it a plain Item with durability only, while the game builds its sword item
     * with attack damage and speed attributes.
     */
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().durability(1561)));
    // Shown as icons by the client screens (plain items: their blocks are not part of the stand-in).
    public static final Item CLOCK = register("clock", new Item(new Item.Properties()));
    public static final Item HOPPER = register("hopper", new Item(new Item.Properties()));
    public static final Item COMPARATOR = register("comparator", new Item(new Item.Properties()));
    public static final Item SPYGLASS = register("spyglass", new Item(new Item.Properties().stacksTo(1)));
    public static final Item NOTE_BLOCK = register("note_block", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item PLAYER_HEAD = register("player_head", new Item(new Item.Properties()));
    /** Mines what is tagged mineable with a pickaxe, except what needs an iron or diamond tool. */
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(new Item.Properties().durability(131)) {
        @Override
        public boolean isCorrectToolForDrops(ItemStack stack, net.minecraft.world.level.block.state.BlockState state) {
            return state.is(blockTag("mineable/pickaxe")) && !state.is(blockTag("needs_iron_tool"))
                    && !state.is(blockTag("needs_diamond_tool"));
        }
    });

    private static net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> blockTag(String path) {
        return net.minecraft.tags.TagKey.create(net.minecraft.core.registries.Registries.BLOCK,
                ResourceLocation.fromNamespaceAndPath("minecraft", path));
    }

    /**
     * The game's registry holds far more items than the mod names; these further vanilla items
     * (spawn eggs, music discs, sherds, trim templates, armour, food, tools) give it a vanilla-like size.
     * An id another constant already registered is left as it is.
     */
    static {
        for (String id : """
            allay_spawn_egg armadillo_spawn_egg axolotl_spawn_egg bat_spawn_egg bee_spawn_egg
            blaze_spawn_egg bogged_spawn_egg breeze_spawn_egg camel_spawn_egg cat_spawn_egg
            cave_spider_spawn_egg chicken_spawn_egg cod_spawn_egg cow_spawn_egg creeper_spawn_egg
            dolphin_spawn_egg donkey_spawn_egg drowned_spawn_egg elder_guardian_spawn_egg
            ender_dragon_spawn_egg enderman_spawn_egg endermite_spawn_egg evoker_spawn_egg fox_spawn_egg
            frog_spawn_egg ghast_spawn_egg glow_squid_spawn_egg goat_spawn_egg guardian_spawn_egg
            hoglin_spawn_egg horse_spawn_egg husk_spawn_egg iron_golem_spawn_egg llama_spawn_egg
            magma_cube_spawn_egg mooshroom_spawn_egg mule_spawn_egg ocelot_spawn_egg panda_spawn_egg
            parrot_spawn_egg phantom_spawn_egg pig_spawn_egg piglin_spawn_egg piglin_brute_spawn_egg
            pillager_spawn_egg polar_bear_spawn_egg pufferfish_spawn_egg rabbit_spawn_egg
            ravager_spawn_egg salmon_spawn_egg sheep_spawn_egg shulker_spawn_egg silverfish_spawn_egg
            skeleton_spawn_egg skeleton_horse_spawn_egg slime_spawn_egg sniffer_spawn_egg
            snow_golem_spawn_egg spider_spawn_egg squid_spawn_egg stray_spawn_egg strider_spawn_egg
            tadpole_spawn_egg trader_llama_spawn_egg tropical_fish_spawn_egg turtle_spawn_egg
            vex_spawn_egg villager_spawn_egg vindicator_spawn_egg wandering_trader_spawn_egg
            warden_spawn_egg witch_spawn_egg wither_spawn_egg wither_skeleton_spawn_egg wolf_spawn_egg
            zoglin_spawn_egg zombie_spawn_egg zombie_horse_spawn_egg zombie_villager_spawn_egg
            zombified_piglin_spawn_egg music_disc_13 music_disc_cat music_disc_blocks music_disc_chirp
            music_disc_far music_disc_mall music_disc_mellohi music_disc_stal music_disc_strad
            music_disc_ward music_disc_11 music_disc_wait music_disc_otherside music_disc_5
            music_disc_pigstep music_disc_relic music_disc_creator music_disc_creator_music_box
            music_disc_precipice angler_pottery_sherd archer_pottery_sherd arms_up_pottery_sherd
            blade_pottery_sherd brewer_pottery_sherd burn_pottery_sherd danger_pottery_sherd
            explorer_pottery_sherd flow_pottery_sherd friend_pottery_sherd guster_pottery_sherd
            heart_pottery_sherd heartbreak_pottery_sherd howl_pottery_sherd miner_pottery_sherd
            mourner_pottery_sherd plenty_pottery_sherd prize_pottery_sherd scrape_pottery_sherd
            sheaf_pottery_sherd shelter_pottery_sherd skull_pottery_sherd snort_pottery_sherd
            sentry_armor_trim_smithing_template dune_armor_trim_smithing_template
            coast_armor_trim_smithing_template wild_armor_trim_smithing_template
            ward_armor_trim_smithing_template eye_armor_trim_smithing_template
            vex_armor_trim_smithing_template tide_armor_trim_smithing_template
            snout_armor_trim_smithing_template rib_armor_trim_smithing_template
            spire_armor_trim_smithing_template wayfinder_armor_trim_smithing_template
            shaper_armor_trim_smithing_template silence_armor_trim_smithing_template
            raiser_armor_trim_smithing_template host_armor_trim_smithing_template
            flow_armor_trim_smithing_template bolt_armor_trim_smithing_template leather_helmet
            leather_chestplate leather_leggings leather_boots chainmail_helmet chainmail_chestplate
            chainmail_leggings chainmail_boots iron_helmet iron_chestplate iron_leggings iron_boots
            golden_helmet golden_chestplate golden_leggings golden_boots diamond_helmet
            diamond_chestplate diamond_leggings diamond_boots netherite_helmet netherite_chestplate
            netherite_leggings netherite_boots apple golden_apple enchanted_golden_apple bread porkchop
            cooked_porkchop cooked_cod cooked_salmon cookie melon_slice dried_kelp beef cooked_beef
            cooked_chicken rotten_flesh spider_eye carrot potato baked_potato poisonous_potato
            golden_carrot pumpkin_pie cooked_rabbit rabbit_stew mutton cooked_mutton beetroot
            beetroot_soup mushroom_stew suspicious_stew sweet_berries glow_berries chorus_fruit
            popped_chorus_fruit honey_bottle wooden_sword wooden_shovel wooden_pickaxe wooden_axe
            wooden_hoe stone_sword stone_shovel stone_pickaxe stone_axe stone_hoe iron_sword iron_shovel
            iron_pickaxe iron_axe iron_hoe golden_sword golden_shovel golden_pickaxe golden_axe
            golden_hoe diamond_sword diamond_shovel diamond_pickaxe diamond_axe diamond_hoe
            netherite_sword netherite_shovel netherite_pickaxe netherite_axe netherite_hoe
            """.trim().split("\\s+")) {
            if (!BuiltInRegistries.ITEM.containsKey(ResourceLocation.fromNamespaceAndPath("minecraft", id))) {
                // Each padding id gets a plain Item with default Properties, without the stack
                // sizes, durability, food values or item classes the game gives spawn eggs, discs,
                // armour, food and tools.
                register(id, new Item(new Item.Properties()));
            }
        }
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.fromNamespaceAndPath("minecraft", name), item);
    }
}

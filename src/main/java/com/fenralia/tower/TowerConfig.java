/*
 * Builds two NeoForge config specs once, in the static block: a server spec with each upgrade's
 * tier numbers plus the storage, work, infernal and effect-cap settings, and a client spec with
 * each player's effect level and sound switch. Each upgrade's seven values are grouped in a
 * TierValues record kept in an EnumMap, so tier(upgrade) reads them as one Tier. Every getter
 * first asks whether its spec is loaded and otherwise returns the declared default, so callers can
 * read values before the config file is read. The two setters write only to the client spec and
 * save it at once.
 */
package com.fenralia.tower;

import java.util.EnumMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * The towers' configuration: the server spec with the per-upgrade numbers and the costs and limits, and the
 * client spec with each player's own effects and sounds.
 */
public final class TowerConfig {

    /** The numbers one upgrade has: what the tower uses, what it gives, and how much it holds. */
    public record Tier(int range, int energy, int items, int emitters, int speedPercent, int pedestal, int lava) {}

    /**
     * Filled only by the private tier(...) helper while the static block runs; tier(upgrade) needs
     * an entry here, so every upgrade it is asked about must have been registered there.
     */
    private static final Map<TowerUpgrade, TierValues> TIERS = new EnumMap<>(TowerUpgrade.class);

    /**
     * Each value is assigned exactly once in the static block and read through the get(...)
     * helper, which falls back to its default while the server spec is unloaded.
     */
    private static final ModConfigSpec.IntValue LAVA_PER_ITEM;
    private static final ModConfigSpec.IntValue LAVA_INTAKE;
    private static final ModConfigSpec.IntValue RESULT_SLOT_SIZE;
    private static final ModConfigSpec.IntValue COLLECTOR_SLOT_SIZE;
    private static final ModConfigSpec.IntValue ENERGY_CAPACITY;
    private static final ModConfigSpec.IntValue CHECKS_PER_TICK;
    private static final ModConfigSpec.IntValue SNAPSHOT_TARGETS;
    private static final ModConfigSpec.IntValue INFERNAL_RANGE;
    private static final ModConfigSpec.IntValue BULK_LAVA;
    private static final ModConfigSpec.IntValue BULK_TIME;
    private static final ModConfigSpec.IntValue BULK_BATCH;
    private static final ModConfigSpec.IntValue BASE_SPEED;
    private static final ModConfigSpec.IntValue EFFICIENCY_SECONDS;
    private static final ModConfigSpec.IntValue EFFICIENCY_LAVA;
    private static final ModConfigSpec.EnumValue<EffectLevel> MAX_EFFECTS;
    private static final ModConfigSpec.EnumValue<EffectLevel> EFFECTS;
    private static final ModConfigSpec.BooleanValue SOUNDS;

    /**
     * Both specs are built at the end of their section of the static block; their isLoaded() state
     * decides, in every getter, between the configured value and the default.
     */
    public static final ModConfigSpec SERVER_SPEC;
    public static final ModConfigSpec CLIENT_SPEC;

    /** The config values of one upgrade; their defaults stand in until the server spec is loaded. */
    private record TierValues(
            ModConfigSpec.IntValue range,
            ModConfigSpec.IntValue energy,
            ModConfigSpec.IntValue items,
            ModConfigSpec.IntValue emitters,
            ModConfigSpec.IntValue speedPercent,
            ModConfigSpec.IntValue pedestal,
            ModConfigSpec.IntValue lava
    ) {

        Tier get() {
            // Reads all seven values together so callers get one consistent Tier; before loading
            // it uses the defaults passed to tier(...), e.g. BASIC gives range 8, energy 4000,
            // items 256, emitters 2.
            if (!SERVER_SPEC.isLoaded()) return new Tier(range.getDefault(), energy.getDefault(),
                    items.getDefault(), emitters.getDefault(), speedPercent.getDefault(),
                    pedestal.getDefault(), lava.getDefault());
            return new Tier(range.get(), energy.get(), items.get(), emitters.get(), speedPercent.get(), pedestal.get(), lava.get());
        }
    }

    /**
     * Opens a section named after the upgrade's key, defines its seven bounded values with the
     * given defaults, closes the section and records the values in TIERS; it must run between the
     * push and pop of the "upgrades" section so each tier nests under it.
     */
    private static void tier(
            ModConfigSpec.Builder builder,
            TowerUpgrade upgrade,
            int range, int energy, int items, int emitters, int speedPercent, int pedestal, int lava
    ) {
        // The translation set before push labels the section itself; each value below sets its own
        // translation before it is defined.
        builder.translation(key("tier." + upgrade.key())).push(upgrade.key());
        ModConfigSpec.IntValue rangeValue = builder
                .comment("How many blocks the tower reaches along each axis.")
                .translation(key("range"))
                .defineInRange("range", range, 0, 64);
        // The lower bound of 1 keeps every tier able to give out some energy; the upper bound is
        // the full int range.
        ModConfigSpec.IntValue energyValue = builder
                .comment("The most FE a Charging Tower gives out each tick, shared among everything it charges.")
                .translation(key("energyRate"))
                .defineInRange("energyPerTick", energy, 1, Integer.MAX_VALUE);
        ModConfigSpec.IntValue itemsValue = builder
                .comment("The most items a Collector Tower picks up each tick, counting each item of a stack.")
                .translation(key("itemRate"))
                .defineInRange("itemsPerTick", items, 1, 4096);
        // Bounded to 1..8 because the tower has eight emitters; a value of 0 would leave none
        // firing.
        ModConfigSpec.IntValue emittersValue = builder
                .comment("How many of the Infernal Tower's eight emitters may fire at once.")
                .translation(key("emitters"))
                .defineInRange("emitters", emitters, 1, 8);
        // Read as a percent over the range 10..10000, so 150 means 1.5 times and the ULTIMATE
        // default of 1_400 means 14 times.
        ModConfigSpec.IntValue speedValue = builder
                .comment("How much a fully warm Infernal Tower's efficiency multiplies its base speed, in percent: 150 is 1.5 times. A cold one smelts at the base speed.")
                .translation(key("speedPercent"))
                .defineInRange("speedPercent", speedPercent, 10, 10000);
        ModConfigSpec.IntValue pedestalValue = builder
                .comment("How many items an Infernal Pedestal holds.")
                .translation(key("pedestal"))
                .defineInRange("pedestalItems", pedestal, 1, 10_000_000);
        // The lower bound is one bucket's volume, so every tier's tank holds at least one bucket.
        ModConfigSpec.IntValue lavaValue = builder
                .comment("How much lava an Infernal Tower holds, in mB. A Bulk batch on the ground is only as big as the lava in the tank pays for.")
                .translation(key("lavaCapacity"))
                .defineInRange("lavaCapacity", lava, FluidType.BUCKET_VOLUME, 10_000_000);
        // pop() must match the push at the top; without it the next upgrade's values would nest
        // inside this one's section.
        builder.pop();
        TIERS.put(upgrade, new TierValues(rangeValue, energyValue, itemsValue, emittersValue, speedValue, pedestalValue, lavaValue));
    }

    /**
     * Every tier shares the same value keys, e.g. key("range") gives
     * "fenralia.configuration.range"; only the section keys differ, as in "tier.<upgrade key>".
     */
    private static String key(String path) {
        return "fenralia.configuration." + path;
    }

    static {
        // Each section below is pushed, filled and popped before the next one opens, so all of
        // them stay siblings at the top of the server spec.
        ModConfigSpec.Builder server = new ModConfigSpec.Builder();

        server.translation(key("upgrades")).push("upgrades");
        //           tower                                     range energy     items emitters  speed pedestal  lava
        tier(server, TowerUpgrade.NONE, 4, 1_000, 64, 1, 125, 256, 8_000);
        tier(server, TowerUpgrade.BASIC, 8, 4_000, 256, 2, 150, 1_024, 16_000);
        tier(server, TowerUpgrade.ADVANCED, 12, 16_000, 512, 4, 200, 5_120, 48_000);
        // The defaults grow with the upgrade in every column, e.g. range 4, 8, 12 and 16 from NONE
        // to ULTIMATE.
        tier(server, TowerUpgrade.ULTIMATE, 16, 64_000, 1024, 8, 1_400, 51_200, 128_000);
        server.pop();

        server.translation(key("storage")).push("storage");
        // No tier holds this value, so it stays the same whatever upgrade is fitted.
        ENERGY_CAPACITY = server
                .comment("How much FE a Charging Tower holds. No upgrade changes it, so taking one out loses nothing.")
                .translation(key("energyCapacity"))
                .defineInRange("energyCapacity", 1_000_000, 1000, Integer.MAX_VALUE);
        LAVA_INTAKE = server
                .comment("How much poured lava flows into an Infernal Tower's tank each tick, in mB.")
                .translation(key("lavaIntake"))
                .defineInRange("lavaIntakePerTick", 250, 1, 100_000);
        // A value of 0 is allowed and makes smelting burn no lava.
        LAVA_PER_ITEM = server
                .comment("How much lava an Infernal Tower burns for each item it smelts, in mB.")
                .translation(key("lavaPerItem"))
                .defineInRange("lavaPerItem", 18, 0, 1000);
        // Allowed from one stack, 64, up to ten million items per slot.
        RESULT_SLOT_SIZE = server
                .comment("How many items each of the eight Output slots of an Infernal Tower holds. Broken, the tower keeps them in its item.")
                .translation(key("resultSlotSize"))
                .defineInRange("resultSlotSize", 250_000, 64, 10_000_000);
        COLLECTOR_SLOT_SIZE = server
                .comment("How many items each of a Collector Tower's 18 buffer slots holds, whatever its upgrade. Broken, the tower keeps them in its item.")
                .translation(key("collectorSlot"))
                .defineInRange("collectorSlotSize", 1024, 64, 10_000_000);
        server.pop();

        server.translation(key("work")).push("work");
        // The budget is per dimension and split among its towers, on top of each tower's own
        // limit.
        CHECKS_PER_TICK = server
                .comment(
                        "How many places, machines and items all towers of one dimension may look at each tick, shared fairly among them.",
                        "Each tower also has its own limit; this one keeps many towers together from slowing the server.")
                .translation(key("checksPerTick"))
                .defineInRange("checksPerTick", 4096, 64, 1_000_000);
        SNAPSHOT_TARGETS = server
                .comment("The most places a Charging Tower's snapshot keeps.")
                .translation(key("snapshotTargets"))
                .defineInRange("snapshotTargets", 512, 1, 8192);
        server.pop();

        server.translation(key("infernal")).push("infernal");
        // This "range" sits in the "infernal" section, so its path differs from each tier's
        // "upgrades.<key>.range" even though the names match.
        INFERNAL_RANGE = server
                .comment("How many blocks an Infernal Tower reaches around its base at most, whatever its upgrade; it never reaches up or down. A new one starts at 1.")
                .translation(key("infernalRange"))
                .defineInRange("range", 2, 1, 16);
        BULK_LAVA = server
                .comment("In Bulk, how many times the lava of each item an Infernal Tower burns, while it heats the whole batch.")
                .translation(key("bulkLava"))
                .defineInRange("bulkLavaTimes", 12, 1, 100);
        // With the default of 2, a whole batch takes twice as long as smelting one item.
        BULK_TIME = server
                .comment("In Bulk, how many times as long as one item a whole batch takes.")
                .translation(key("bulkTime"))
                .defineInRange("bulkTimeTimes", 2, 1, 100);
        BULK_BATCH = server
                .comment("In Bulk, the most items one batch brings together and smelts at once, in as many stacks as it takes.")
                .translation(key("bulkBatch"))
                .defineInRange("bulkBatchSize", 2048, 1, 4096);
        BASE_SPEED = server
                .comment("The Infernal Tower's own speed, in percent of a furnace's: 400 is 4 times. Its efficiency, as it warms up, multiplies it up to its upgrade's.")
                .translation(key("baseSpeed"))
                .defineInRange("baseSpeedPercent", 400, 10, 10000);
        EFFICIENCY_SECONDS = server
                .comment(
                        "How many seconds an Infernal Tower works to warm up fully, and stays idle to cool down fully.",
                        "The warmer, the faster it smelts, up to its upgrade's speed, and the less lava it burns.")
                .translation(key("efficiencySeconds"))
                .defineInRange("efficiencySeconds", 120, 1, 3600);
        // With the default 50 and 18 mB per item, a fully warm tower burns 9 mB per item by this
        // setting's description.
        EFFICIENCY_LAVA = server
                .comment("How much lava a fully warm Infernal Tower burns for an item, in percent of what a cold one does.")
                .translation(key("efficiencyLava"))
                .defineInRange("efficiencyLavaPercent", 50, 1, 100);
        server.pop();

        server.translation(key("effects")).push("effects");
        // The server cap; effects() below does not apply it and returns the client value alone.
        MAX_EFFECTS = server
                .comment(
                        "The most of the towers' beams, pulses and particles any player sees: FULL, REDUCED or OFF.",
                        "Effects never change what a tower does.")
                .translation(key("maxEffects"))
                .defineEnum("maxEffects", EffectLevel.FULL);
        server.pop();

        // Built only after every server section has been popped, so the builder is back at its top
        // level.
        SERVER_SPEC = server.build();

        ModConfigSpec.Builder client = new ModConfigSpec.Builder();

        client.translation(key("towers")).push("towers");
        // The player's own level, stored in the client spec and changed at run time through
        // setEffects.
        EFFECTS = client
                .comment(
                        "How much of the towers' beams, pulses and particles you see: FULL, REDUCED or OFF. Only for you;",
                        "the server may allow less. Effects never change what a tower does.")
                .translation(key("effectsLevel"))
                .defineEnum("effects", EffectLevel.FULL);
        SOUNDS = client
                .comment("Whether towers make sounds for you.")
                .translation(key("sounds"))
                .define("sounds", true);
        client.pop();

        CLIENT_SPEC = client.build();
    }

    private TowerConfig() {}

    /**
     * Overloads the private builder helper of the same name; this one only reads, and throws a
     * NullPointerException for an upgrade with no TIERS entry.
     */
    public static Tier tier(TowerUpgrade upgrade) {
        return TIERS.get(upgrade).get();
    }

    /**
     * Shared by every int getter below, so each one gets the same fallback to defaults.
     */
    private static int get(ModConfigSpec.IntValue value) {
        return SERVER_SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    public static int lavaPerItem() {
        return get(LAVA_PER_ITEM);
    }

    public static int lavaIntake() {
        return get(LAVA_INTAKE);
    }

    public static int resultSlotSize() {
        return get(RESULT_SLOT_SIZE);
    }

    public static int energyCapacity() {
        return get(ENERGY_CAPACITY);
    }

    public static int checksPerTick() {
        return get(CHECKS_PER_TICK);
    }

    public static int infernalRange() {
        return get(INFERNAL_RANGE);
    }

    public static int bulkLava() {
        return get(BULK_LAVA);
    }

    public static int bulkBatch() {
        return get(BULK_BATCH);
    }

    public static int bulkTime() {
        return get(BULK_TIME);
    }

    public static int collectorSlotSize() {
        return get(COLLECTOR_SLOT_SIZE);
    }

    public static int baseSpeedPercent() {
        return get(BASE_SPEED);
    }

    public static int efficiencySeconds() {
        return get(EFFICIENCY_SECONDS);
    }

    public static int efficiencyLava() {
        return get(EFFICIENCY_LAVA);
    }

    public static int snapshotTargets() {
        return get(SNAPSHOT_TARGETS);
    }

    public static EffectLevel maxEffects() {
        // Enum values can't go through the int helper, so the same loaded check is written out
        // here.
        return SERVER_SPEC.isLoaded() ? MAX_EFFECTS.get() : MAX_EFFECTS.getDefault();
    }

    public static EffectLevel effects() {
        return CLIENT_SPEC.isLoaded() ? EFFECTS.get() : EFFECTS.getDefault();
    }

    public static void setEffects(EffectLevel level) {
        // Does nothing until the client spec is loaded; once it is, save() writes the change to
        // the client config file right away.
        if (!CLIENT_SPEC.isLoaded()) return;
        EFFECTS.set(level);
        CLIENT_SPEC.save();
    }

    public static boolean sounds() {
        return CLIENT_SPEC.isLoaded() ? SOUNDS.get() : SOUNDS.getDefault();
    }

    public static void setSounds(boolean enabled) {
        // Same guard and save as setEffects, for the sound switch.
        if (!CLIENT_SPEC.isLoaded()) return;
        SOUNDS.set(enabled);
        CLIENT_SPEC.save();
    }
}

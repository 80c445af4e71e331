package com.fenralia.cable;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Config switches for cables; both are off by default. */
public final class CableConfig {

    /**
     * The spec that holds both cable switches, under the "cables" section.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Whether one delivery may gather an item from several slots of the pulled block, or a fluid
     * or gas from several tanks, to reach the amount a receive rule asks for.
     */
    private static final ModConfigSpec.BooleanValue GATHER_FROM_SEVERAL_SLOTS;

    /**
     * Whether an "Up to" receive rule may send all that the block lacks at once, beyond the
     * amount one pull moves. When off, the block is topped up one pull at a time.
     */
    private static final ModConfigSpec.BooleanValue TOP_UP_IGNORES_PULL_LIMIT;

    static {
        var builder = new ModConfigSpec.Builder();

        builder.translation("fenralia.configuration.cables").push("cables");

        GATHER_FROM_SEVERAL_SLOTS = builder
                .comment(
                    "Whether one delivery may gather an item from several slots of the pulled block, or a fluid or gas from",
                    "several tanks, to reach the amount a receive rule asks for. When false, a rule asking for 5 needs 5 in one slot."
                )
                .translation("fenralia.configuration.gatherFromSeveralSlots")
                .define("gatherFromSeveralSlots", false);

        TOP_UP_IGNORES_PULL_LIMIT = builder
                .comment(
                    "Whether an \"Up to\" receive rule may send all that the block lacks at once, beyond the amount one pull moves.",
                    "When false, the block is topped up one pull at a time."
                )
                .translation("fenralia.configuration.topUpIgnoresPullLimit")
                .define("topUpIgnoresPullLimit", false);

        builder.pop();

        SPEC = builder.build();
    }

    private CableConfig() {}

    /**
     * Before the config is loaded the default, false, is used, so the value can be read early
     * without failing.
     */
    public static boolean gatherFromSeveralSlots() {
        return SPEC.isLoaded() ? GATHER_FROM_SEVERAL_SLOTS.get() : GATHER_FROM_SEVERAL_SLOTS.getDefault();
    }

    /**
     * Falls back to its default, false, until the config is loaded.
     */
    public static boolean topUpIgnoresPullLimit() {
        return SPEC.isLoaded() ? TOP_UP_IGNORES_PULL_LIMIT.get() : TOP_UP_IGNORES_PULL_LIMIT.getDefault();
    }
}

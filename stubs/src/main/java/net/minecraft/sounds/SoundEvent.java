// Stand-in for Minecraft's SoundEvent: only the members this mod calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

/** A sound's id; playing it does nothing in the stand-in. */
public class SoundEvent {
    private final ResourceLocation location;

    /**
     * Range and fixed-range flag are dropped here; Minecraft keeps them.
     */
    private SoundEvent(ResourceLocation location, float range, boolean fixedRange) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) { return new SoundEvent(location, 16.0F, false); }

    public ResourceLocation getLocation() { return location; }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}

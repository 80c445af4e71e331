// Stand-in for Minecraft's SoundType: only the members this mod calls.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType EMPTY = of("intentionally_empty", 1.0F, 1.0F);
    public static final SoundType WOOD = of("wood", 1.0F, 1.0F);
    public static final SoundType STONE = of("stone", 1.0F, 1.0F);
    public static final SoundType METAL = of("metal", 1.0F, 1.5F);

    private final float volume;
    private final float pitch;
    private final SoundEvent placeSound;

    /**
     * This stub keeps only volume, pitch and place sound; the break, step, hit and fall sounds are
     * dropped, unlike Minecraft's, which stores all of them.
     */
    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
            SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.placeSound = placeSound;
    }

    private static SoundType of(String name, float volume, float pitch) {
        return new SoundType(volume, pitch, event(name, "break"), event(name, "step"), event(name, "place"),
                event(name, "hit"), event(name, "fall"));
    }

    private static SoundEvent event(String name, String what) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("minecraft", "block." + name + "." + what));
    }

    public float getVolume() { return volume; }
    public float getPitch() { return pitch; }
    public SoundEvent getPlaceSound() { return placeSound; }
}

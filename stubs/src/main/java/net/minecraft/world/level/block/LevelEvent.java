// Stand-in for Minecraft's LevelEvent: only the members this mod calls.
package net.minecraft.world.level.block;

public final class LevelEvent {
    public static final int SOUND_DISPENSER_DISPENSE = 1000;
    public static final int SOUND_DISPENSER_FAIL = 1001;
    public static final int SOUND_EXTINGUISH_FIRE = 1009;
    public static final int PARTICLES_DESTROY_BLOCK = 2001;
    public static final int PARTICLES_SHOOT_SMOKE = 2000;

    private LevelEvent() {
    }
}

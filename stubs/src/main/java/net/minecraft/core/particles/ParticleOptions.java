// Stand-in for Minecraft's ParticleOptions: only the members this mod calls.
package net.minecraft.core.particles;

/** What a particle to spawn is: its type and options. */
public interface ParticleOptions {
    ParticleType<?> getType();
}

// Stand-in for Minecraft's ParticleTypes: only the members this mod calls.
package net.minecraft.core.particles;

/**
 * Unlike Minecraft's, these particle types are never registered.
 */
public class ParticleTypes {
    public static final SimpleParticleType FLAME = new SimpleParticleType("flame", false);
    public static final SimpleParticleType SMALL_FLAME = new SimpleParticleType("small_flame", false);
    public static final SimpleParticleType ELECTRIC_SPARK = new SimpleParticleType("electric_spark", false);
    public static final SimpleParticleType VAULT_CONNECTION = new SimpleParticleType("vault_connection", true);
}

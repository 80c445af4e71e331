// Stand-in for Minecraft's DamageSource: only the members this mod calls.
package net.minecraft.world.damagesource;

/** What hurt an entity, known by its message id (e.g. "inFire"). */
public record DamageSource(String msgId) {
}

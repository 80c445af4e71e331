// Stand-in for Minecraft's ClientLevel: only the members this mod calls.
package net.minecraft.client.multiplayer;


import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.ticks.LevelTicks;

/**
 * The client's copy of a dimension: blocks, block entities and synced attachments as the server
 * sent them. Particles and local sounds are not shown.
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final ClientChunkCache chunkSource;
    private final LevelTicks<Block> blockTicks = new LevelTicks<>();
    private final RecipeManager recipeManager;

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess, int minBuildHeight, int height) {
        super(dimension, registryAccess, true, minBuildHeight, height);
        this.chunkSource = new ClientChunkCache(this);
        this.recipeManager = new RecipeManager(registryAccess);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public LevelTicks<Block> getBlockTicks() {
        return blockTicks;
    }

    @Override
    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    /** Stand-in: the game time the server sent. */
    public void setGameTime(long time) {
        this.gameTime = time;
    }

    /** A changed block redraws its section. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        Minecraft.getInstance().levelRenderer.setSectionDirty(SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getY()), SectionPos.blockToSectionCoord(pos.getZ()));
    }

    /**
     * Empty here, so no sound plays, unlike Minecraft, which plays it for this client.
     */
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
    }

    /**
     * Empty here, so no particle appears, unlike Minecraft, which spawns it.
     */
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xSpeed, double ySpeed,
            double zSpeed) {
    }
}

// Stand-in for NeoForge's FluidType: only the members this mod calls.
package net.neoforged.neoforge.fluids;

/** A fluid's physical properties. */
public class FluidType {
    public static final int BUCKET_VOLUME = 1000;

    private final String descriptionId;
    private final int density;

    public FluidType(Properties properties) {
        this.descriptionId = properties.descriptionId;
        this.density = properties.density;
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    /** The fluid's translated name. */
    public net.minecraft.network.chat.Component getDescription() {
        return net.minecraft.network.chat.Component.translatable(descriptionId);
    }

    /** Lighter than air: density at or below zero, as gases are. */
    public boolean isLighterThanAir() {
        return density <= 0;
    }

    public boolean isAir() {
        // Always false here; NeoForge gives true for its empty fluid type.
        return false;
    }

    public static final class Properties {
        private String descriptionId = "";
        private int density = 1000;

        private Properties() {
        }

        public static Properties create() {
            return new Properties();
        }

        public Properties descriptionId(String descriptionId) {
            this.descriptionId = descriptionId;
            return this;
        }

        public Properties density(int density) {
            this.density = density;
            return this;
        }
    }
}

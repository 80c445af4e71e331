// Stand-in for Minecraft's KeyMapping: only the members this mod calls.
package net.minecraft.client;

/** A key binding and whether its key is held (no input device: never held). */
public class KeyMapping {
    private final String name;

    /**
     * The default key and category are dropped in this stub, and nothing is registered, while
     * Minecraft's KeyMapping keeps both and adds itself to its list of all mappings.
     */
    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return false;
    }
}

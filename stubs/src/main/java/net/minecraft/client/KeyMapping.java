// Stand-in for Minecraft's KeyMapping: only the members this mod calls.
package net.minecraft.client;

/** A key binding and whether its key is held (no input device: set by the host). */
public class KeyMapping {
    private final String name;
    private final int defaultKey;
    private final String category;
    private boolean down;

    public KeyMapping(String name, int defaultKey, String category) {
        this.name = name;
        this.defaultKey = defaultKey;
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }
}

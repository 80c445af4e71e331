// Stand-in for Minecraft's SoundSource: only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    MASTER("master"),
    BLOCKS("block"),
    PLAYERS("player");

    private final String name;

    SoundSource(String name) { this.name = name; }

    public String getName() { return name; }
}

// Stand-in for Minecraft's GameTestAssertException: only the members this mod calls.
package net.minecraft.gametest.framework;

/** A failed check of a game test; inside a waiting step it means "not yet". */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}

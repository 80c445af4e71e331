// Stand-in for Mojang's Brigadier CommandSyntaxException: only the members this mod calls.
package com.mojang.brigadier.exceptions;

/** A parse error in some input, at a cursor position (-1 when not known). */
public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() { return cursor; }

    @Override
    public String getMessage() {
        // Brigadier trims this to ten preceding characters.
        return input == null || cursor < 0 ? rawMessage : rawMessage + " at position " + cursor + ": " + input.substring(0, Math.min(cursor, input.length())) + "<--[HERE]";
    }
}

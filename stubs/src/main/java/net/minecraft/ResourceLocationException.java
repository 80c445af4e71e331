// Stand-in for Minecraft's ResourceLocationException: only the members this mod calls.
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) { super(message); }
}

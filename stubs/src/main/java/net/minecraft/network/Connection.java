// Stand-in for Minecraft's Connection: only the members this mod calls.
package net.minecraft.network;

/** The connection a packet arrived on; the stand-in has one loopback connection and no state. */
public class Connection {
    public Connection() {
    }
}

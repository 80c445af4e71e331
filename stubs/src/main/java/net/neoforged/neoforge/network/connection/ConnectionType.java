// Stand-in for NeoForge's ConnectionType: only the members this mod calls.
package net.neoforged.neoforge.network.connection;

/** Whether the other side of a connection runs NeoForge. */
public enum ConnectionType {
    OTHER,
    NEOFORGE;
}

// Stand-in for FML's IExtensionPoint: only the members this mod calls.
package net.neoforged.fml;

/** Marks a type of extension a mod can register on its container. */
public interface IExtensionPoint {
}

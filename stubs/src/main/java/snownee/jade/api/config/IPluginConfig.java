// Stand-in for Jade's IPluginConfig: only the members this mod calls.
package snownee.jade.api.config;

/** Jade's plug-in options; the mod reads none of them. */
public interface IPluginConfig {
}

// Stand-in for Jade's IWailaPlugin: only the members this mod calls.
package snownee.jade.api;

/** A Jade plug-in: registers server data providers (common) and tooltip components (client). */
public interface IWailaPlugin {
    default void register(IWailaCommonRegistration registration) {
    }

    default void registerClient(IWailaClientRegistration registration) {
    }
}

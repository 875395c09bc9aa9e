/* Stand-in for Fabric Loader's EntrypointContainer API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    /** The entrypoint object, created on first use. */
    T getEntrypoint();

    ModContainer getProvider();

    /** The value as written in fabric.mod.json. */
    String getDefinition();
}

/* Stand-in for Fabric Loader's ModInitializer (the "main" entrypoint type) in the LanvoZo stand-in host. */
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}

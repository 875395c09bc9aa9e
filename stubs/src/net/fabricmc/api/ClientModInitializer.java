/* Stand-in for Fabric Loader's ClientModInitializer (the "client" entrypoint type) in the LanvoZo stand-in host. */
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}

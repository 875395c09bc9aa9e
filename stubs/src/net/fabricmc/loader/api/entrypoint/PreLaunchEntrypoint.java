/* Stand-in for Fabric Loader's PreLaunchEntrypoint (the "preLaunch" entrypoint type) in the LanvoZo
   stand-in host. */
package net.fabricmc.loader.api.entrypoint;

@FunctionalInterface
public interface PreLaunchEntrypoint {
    void onPreLaunch();
}

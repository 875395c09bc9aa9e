/* Stand-in for Fabric Loader's internal FabricLauncher in the LanvoZo stand-in host: the running launcher
   as the loader and core/live/ModAdder, Standby and LateMixins reach it. */
package net.fabricmc.loader.impl.launch;

import java.nio.file.Path;

public interface FabricLauncher {
    /** Adds a jar to the game class loader, so its classes and resources can be loaded from now on. */
    void addToClassPath(Path path, String... allowedPrefixes);

    /** Whether the game class loader has loaded (defined) the class; takes a dotted binary name. */
    boolean isClassLoaded(String name);

    MappingConfiguration getMappingConfiguration();

    /** The game class loader. */
    ClassLoader getTargetClassLoader();
}

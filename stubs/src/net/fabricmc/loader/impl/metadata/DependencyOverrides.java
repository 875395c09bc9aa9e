/* Stand-in for Fabric Loader's internal DependencyOverrides in the LanvoZo stand-in host. The host has no
   dependency override setting, so the dependencies stay as the jars declare them. */
package net.fabricmc.loader.impl.metadata;

import java.nio.file.Path;

public final class DependencyOverrides {
    public DependencyOverrides(Path configDir) {
    }
}

/* Stand-in for Fabric Loader's internal DependencyOverrides in the LanvoZo stand-in host. The host does
   not support config/fabric_loader_dependencies.json: a present file is reported and ignored, and the
   dependencies stay as the jars declare them. */
package net.fabricmc.loader.impl.metadata;

import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DependencyOverrides {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    private static boolean warned;

    public DependencyOverrides(Path configDir) {
        Path file = configDir.resolve("fabric_loader_dependencies.json");
        synchronized (DependencyOverrides.class) {
            if (!warned && Files.exists(file)) {
                warned = true;
                LOGGER.warn("{} is not supported by the stand-in host and is ignored", file);
            }
        }
    }
}

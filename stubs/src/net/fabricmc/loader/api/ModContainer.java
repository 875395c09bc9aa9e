/* Stand-in for Fabric Loader's ModContainer API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    /** The file at that path inside the mod's jar, if it exists. */
    Optional<Path> findPath(String file);

    ModOrigin getOrigin();
}

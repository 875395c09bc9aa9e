/* Stand-in for Fabric Loader's ModOrigin API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** Only for PATH origins. */
    List<Path> getPaths();

    /** Only for NESTED origins. */
    String getParentModId();

    enum Kind {
        PATH,
        NESTED,
        UNKNOWN
    }
}

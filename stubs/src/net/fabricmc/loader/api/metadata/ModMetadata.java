/* Stand-in for Fabric Loader's ModMetadata API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;
import java.util.Optional;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    /** "fabric" for a mod read from a jar, "builtin" for java, minecraft, fabricloader, fabric-api. */
    String getType();

    String getId();

    Collection<String> getProvides();

    Version getVersion();

    Collection<ModDependency> getDependencies();

    String getName();

    String getDescription();

    Optional<String> getIconPath(int size);

    boolean containsCustomValue(String key);

    CustomValue getCustomValue(String key);
}

/* Stand-in for Fabric Loader's internal EntrypointMetadata in the LanvoZo stand-in host. */
package net.fabricmc.loader.impl.metadata;

public interface EntrypointMetadata {
    String getAdapter();

    String getValue();
}

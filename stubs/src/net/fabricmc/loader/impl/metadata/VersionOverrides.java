/* Stand-in for Fabric Loader's internal VersionOverrides in the LanvoZo stand-in host. The host has no
   version override setting, so ModMetadataParser keeps each version as the jar declares it. */
package net.fabricmc.loader.impl.metadata;

public final class VersionOverrides {
    public VersionOverrides() {
    }
}

/* Stand-in for Fabric Loader's Version API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api;

public interface Version extends Comparable<Version> {
    String getFriendlyString();
}

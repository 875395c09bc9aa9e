/* Stand-in for Fabric Loader's EnvType in the LanvoZo stand-in host. */
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}

/* Stand-in for Fabric Loader's ModEnvironment in the LanvoZo stand-in host. */
package net.fabricmc.loader.api.metadata;

import net.fabricmc.api.EnvType;

public enum ModEnvironment {
    CLIENT,
    SERVER,
    UNIVERSAL;

    public boolean matches(EnvType type) {
        return switch (this) {
            case CLIENT -> type == EnvType.CLIENT;
            case SERVER -> type == EnvType.SERVER;
            case UNIVERSAL -> true;
        };
    }
}

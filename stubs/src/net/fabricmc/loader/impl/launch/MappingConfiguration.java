/* Stand-in for Fabric Loader's internal MappingConfiguration in the LanvoZo stand-in host: the game runs
   with intermediary names and nothing is remapped. */
package net.fabricmc.loader.impl.launch;

public final class MappingConfiguration {
    public String getRuntimeNamespace() {
        return "intermediary";
    }
}

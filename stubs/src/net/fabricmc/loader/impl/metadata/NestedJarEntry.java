/* Stand-in for Fabric Loader's internal NestedJarEntry (an entry of "jars" in fabric.mod.json) in the
   LanvoZo stand-in host. */
package net.fabricmc.loader.impl.metadata;

public interface NestedJarEntry {
    /** The jar's path inside the mod jar. */
    String getFile();
}

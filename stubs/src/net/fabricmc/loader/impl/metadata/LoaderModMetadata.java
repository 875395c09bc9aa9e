/* Stand-in for Fabric Loader's internal LoaderModMetadata in the LanvoZo stand-in host: the parsed
   fabric.mod.json as the loader itself reads it. */
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.metadata.ModMetadata;

public interface LoaderModMetadata extends ModMetadata {
    boolean loadsInEnvironment(EnvType type);

    /** Mixin config names that apply in that environment. */
    Collection<String> getMixinConfigs(EnvType type);

    /** The access widener (class tweaker) file inside the jar, or null. */
    String getClassTweaker();

    Collection<NestedJarEntry> getJars();

    Collection<String> getEntrypointKeys();

    List<EntrypointMetadata> getEntrypoints(String key);

    /** Adapter name to adapter class name. */
    Map<String, String> getLanguageAdapterDefinitions();
}

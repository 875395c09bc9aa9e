/* Stand-in for the class tweaker (access widener) API that Fabric Loader bundles, in the LanvoZo stand-in
   host. The loader's own instance (FabricLoaderImpl.getClassTweaker) is applied by the game class loader
   to every class it defines, so entries read into it later reach classes loaded from then on. */
package net.fabricmc.loader.impl.lib.classtweaker.api;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.impl.lib.classtweaker.impl.ClassTweakerImpl;

public interface ClassTweaker {
    static ClassTweaker newInstance() {
        return new ClassTweakerImpl();
    }

    /** Internal names (a/b/C) of every class the entries change. */
    Set<String> getTargets();

    /**
     * The enum constants the entries add to that enum. The host's reader refuses enum extensions, so
     * a tweaker it filled never has any.
     */
    List<String> getEnumExtensions(String target);
}

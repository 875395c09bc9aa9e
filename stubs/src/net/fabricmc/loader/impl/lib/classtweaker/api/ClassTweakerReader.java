/* Stand-in for the class tweaker (access widener) reader that Fabric Loader bundles, in the LanvoZo
   stand-in host. Reads "accessWidener v1|v2 <namespace>" and "classTweaker v1 <namespace>" files:
   accessible/extendable/mutable entries (also with the transitive- prefix) and inject-interface. */
package net.fabricmc.loader.impl.lib.classtweaker.api;

import net.fabricmc.loader.impl.lib.classtweaker.impl.ClassTweakerImpl;

public interface ClassTweakerReader {
    static ClassTweakerReader create(ClassTweaker tweaker) {
        if (!(tweaker instanceof ClassTweakerImpl impl)) {
            throw new IllegalArgumentException("not a class tweaker of this loader: " + tweaker);
        }
        return (content, currentNamespace) -> impl.read(content, currentNamespace);
    }

    /** Reads the file into the tweaker; throws IllegalArgumentException on a format error. */
    void read(byte[] content, String currentNamespace);
}

/* Stand-in for Fabric Loader's ModDependency API in the LanvoZo stand-in host. */
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public interface ModDependency {
    Kind getKind();

    String getModId();

    /** Whether the version satisfies any of the requirements (they are alternatives). */
    boolean matches(Version version);

    Collection<VersionPredicate> getVersionRequirements();

    enum Kind {
        DEPENDS("depends"),
        RECOMMENDS("recommends"),
        SUGGESTS("suggests"),
        CONFLICTS("conflicts"),
        BREAKS("breaks");

        private final String key;

        Kind(String key) {
            this.key = key;
        }

        /** The fabric.mod.json key of this kind. */
        public String getKey() {
            return key;
        }
    }
}

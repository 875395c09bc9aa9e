/* Stand-in for Fabric Loader's dependency entry in the LanvoZo stand-in host: one id with alternative
   version requirements (a string or an array of strings in fabric.mod.json). */
package net.fabricmc.loader.impl.metadata;

import java.util.Collection;
import java.util.List;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public record ModDependencyImpl(Kind kind, String modId, List<VersionPredicate> requirements)
        implements ModDependency {
    @Override
    public Kind getKind() {
        return kind;
    }

    @Override
    public String getModId() {
        return modId;
    }

    @Override
    public boolean matches(Version version) {
        for (VersionPredicate p : requirements) {
            if (p.test(version)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<VersionPredicate> getVersionRequirements() {
        return requirements;
    }

    @Override
    public String toString() {
        return kind.getKey() + " " + modId + " " + requirements;
    }
}

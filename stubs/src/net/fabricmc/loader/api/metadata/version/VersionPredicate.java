/* Stand-in for Fabric Loader's VersionPredicate API in the LanvoZo stand-in host. toString gives the
   requirement as written. */
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.impl.util.version.VersionPredicateImpl;

public interface VersionPredicate extends Predicate<Version> {
    static VersionPredicate parse(String predicate) throws VersionParsingException {
        return VersionPredicateImpl.parse(predicate);
    }
}

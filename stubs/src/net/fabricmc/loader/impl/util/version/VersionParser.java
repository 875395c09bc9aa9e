/* Stand-in for Fabric Loader's version parsing in the LanvoZo stand-in host: semantic versions where the
   text allows it, otherwise plain string versions that only equal themselves. */
package net.fabricmc.loader.impl.util.version;

import java.util.regex.Pattern;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class VersionParser {
    private static final Pattern SEMANTIC =
            Pattern.compile("\\d+(\\.\\d+)*(-[0-9A-Za-z.-]+)?(\\+[0-9A-Za-z.-]+)?");

    private VersionParser() {
    }

    public static Version parse(String text) throws VersionParsingException {
        if (text == null || text.isBlank()) {
            throw new VersionParsingException("empty version");
        }
        if (SEMANTIC.matcher(text).matches()) {
            return SemanticVersionImpl.of(text);
        }
        return new StringVersion(text);
    }

    /** Like parse, but a version that fails falls back to a string version (as mod metadata does). */
    public static Version parseLenient(String text) {
        try {
            return parse(text);
        } catch (VersionParsingException e) {
            return new StringVersion(String.valueOf(text));
        }
    }
}

/* Stand-in for Fabric Loader's semantic version in the LanvoZo stand-in host: numeric components, an
   optional pre-release and an ignored build part, ordered as SemVer orders them. */
package net.fabricmc.loader.impl.util.version;

import java.util.Arrays;

import net.fabricmc.loader.api.Version;

/**
 * Implements only Version, whereas Fabric Loader's class implements SemanticVersion and exposes
 * the components and the pre-release and build keys.
 */
public final class SemanticVersionImpl implements Version {
    private final String text;
    private final int[] components;
    private final String prerelease;

    private SemanticVersionImpl(String text, int[] components, String prerelease) {
        this.text = text;
        this.components = components;
        this.prerelease = prerelease;
    }

    /** Expects text matching VersionParser's pattern. */
    static SemanticVersionImpl of(String text) {
        String core = text;
        int plus = core.indexOf('+');
        if (plus >= 0) {
            core = core.substring(0, plus);
        }
        String pre = null;
        int dash = core.indexOf('-');
        if (dash >= 0) {
            pre = core.substring(dash + 1);
            core = core.substring(0, dash);
        }
        String[] parts = core.split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // A component too large for an int throws NumberFormatException here, while Fabric
            // Loader's class reports a VersionParsingException.
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return new SemanticVersionImpl(text, numbers, pre);
    }

    static SemanticVersionImpl ofComponents(int[] components) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < components.length; i++) {
            text.append(i == 0 ? "" : ".").append(components[i]);
        }
        return new SemanticVersionImpl(text.toString(), components.clone(), null);
    }

    int componentCount() {
        return components.length;
    }

    int component(int index) {
        return index < components.length ? components[index] : 0;
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        if (!(other instanceof SemanticVersionImpl o)) {
            return text.compareTo(other.getFriendlyString());
        }
        int n = Math.max(components.length, o.components.length);
        for (int i = 0; i < n; i++) {
            int c = Integer.compare(component(i), o.component(i));
            if (c != 0) {
                return c;
            }
        }
        if (prerelease == null || o.prerelease == null) {
            // A release ranks above its pre-releases.
            return prerelease == null ? (o.prerelease == null ? 0 : 1) : -1;
        }
        String[] a = prerelease.split("\\.");
        String[] b = o.prerelease.split("\\.");
        for (int i = 0; i < Math.min(a.length, b.length); i++) {
            boolean an = a[i].chars().allMatch(Character::isDigit);
            boolean bn = b[i].chars().allMatch(Character::isDigit);
            int c;
            if (an && bn) {
                // Numeric identifiers are compared as longs, so one past the long range throws
                // NumberFormatException; Fabric Loader compares them by length, then as text.
                c = Long.compare(Long.parseLong(a[i]), Long.parseLong(b[i]));
            } else if (an != bn) {
                c = an ? -1 : 1;
            } else {
                c = a[i].compareTo(b[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(a.length, b.length);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SemanticVersionImpl v && compareTo(v) == 0;
    }

    @Override
    public int hashCode() {
        int[] trimmed = components;
        int len = trimmed.length;
        while (len > 1 && trimmed[len - 1] == 0) {
            len--;
        }
        return Arrays.hashCode(Arrays.copyOf(trimmed, len)) * 31 + String.valueOf(prerelease).hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}

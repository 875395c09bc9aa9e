/* Stand-in for Fabric Loader's string version (a version that is not semantic) in the LanvoZo stand-in
   host. */
package net.fabricmc.loader.impl.util.version;

import net.fabricmc.loader.api.Version;

public final class StringVersion implements Version {
    private final String text;

    public StringVersion(String text) {
        this.text = text;
    }

    @Override
    public String getFriendlyString() {
        return text;
    }

    @Override
    public int compareTo(Version other) {
        return text.compareTo(other.getFriendlyString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringVersion v && v.text.equals(text);
    }

    @Override
    public int hashCode() {
        return text.hashCode();
    }

    @Override
    public String toString() {
        return text;
    }
}

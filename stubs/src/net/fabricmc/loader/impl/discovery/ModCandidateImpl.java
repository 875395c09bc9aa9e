/* Stand-in for Fabric Loader's internal ModCandidateImpl in the LanvoZo stand-in host: a mod found on
   disk (or built in) before it becomes a ModContainerImpl. ModDiscoverer and core/live/ModAdder make
   candidates through the same methods (createPlain, createNested, addParent, setPaths). */
package net.fabricmc.loader.impl.discovery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class ModCandidateImpl {
    private List<Path> paths;
    private final String localPath;
    private final LoaderModMetadata metadata;
    private final Collection<ModCandidateImpl> nestedMods;
    private final Collection<ModCandidateImpl> parentMods = new ArrayList<>();
    /** For built-in mods that share the host jar: which of its entries are theirs. */
    private final Predicate<String> ownsEntry;

    private ModCandidateImpl(List<Path> paths, String localPath, LoaderModMetadata metadata,
            Collection<ModCandidateImpl> nestedMods, Predicate<String> ownsEntry) {
        this.paths = paths;
        this.localPath = localPath;
        this.metadata = metadata;
        this.nestedMods = nestedMods;
        this.ownsEntry = ownsEntry;
    }

    /** A mod of its own, from the given paths (a jar). The host never remaps, so requiresRemap is unused. */
    static ModCandidateImpl createPlain(List<Path> paths, LoaderModMetadata metadata, boolean requiresRemap,
            Collection<ModCandidateImpl> nestedMods) {
        return new ModCandidateImpl(paths, null, metadata, nestedMods, e -> true);
    }

    /**
     * A jar nested at localPath inside its parent; its paths are set once it is unpacked. The hash
     * (of the jar's content) and requiresRemap are not needed by the host.
     */
    static ModCandidateImpl createNested(String localPath, long hash, LoaderModMetadata metadata,
            boolean requiresRemap, Collection<ModCandidateImpl> nestedMods) {
        return new ModCandidateImpl(null, localPath, metadata, nestedMods, e -> true);
    }

    /** A built-in mod; paths may be empty (java) or the host jar with only the entries it owns. */
    static ModCandidateImpl createBuiltin(List<Path> paths, LoaderModMetadata metadata, Predicate<String> ownsEntry) {
        return new ModCandidateImpl(paths, null, metadata, new ArrayList<>(), ownsEntry);
    }

    /** Links a nested candidate to the mod that contains it; false when it cannot be linked. */
    boolean addParent(ModCandidateImpl parent) {
        if (parent == null || parent == this || localPath == null || parentMods.contains(parent)) {
            return false;
        }
        parentMods.add(parent);
        if (!parent.nestedMods.contains(this)) {
            parent.nestedMods.add(this);
        }
        return true;
    }

    public void setPaths(List<Path> paths) {
        this.paths = List.copyOf(paths);
    }

    public List<Path> getPaths() {
        if (paths == null) {
            throw new IllegalStateException("paths of " + getId() + " are not set yet");
        }
        return paths;
    }

    public boolean hasPaths() {
        return paths != null;
    }

    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    public String getId() {
        return metadata.getId();
    }

    public Version getVersion() {
        return metadata.getVersion();
    }

    public Collection<String> getProvides() {
        return metadata.getProvides();
    }

    public boolean isBuiltin() {
        return "builtin".equals(metadata.getType());
    }

    public Collection<ModCandidateImpl> getNestedMods() {
        return nestedMods;
    }

    public Collection<ModCandidateImpl> getParentMods() {
        return parentMods;
    }

    public Predicate<String> getEntryFilter() {
        return ownsEntry;
    }

    @Override
    public String toString() {
        return getId() + " " + getVersion().getFriendlyString() + (paths == null ? "" : " " + paths);
    }
}

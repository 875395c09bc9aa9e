/* Stand-in for Fabric Loader's internal ModContainerImpl in the LanvoZo stand-in host: a loaded mod, made
   from its candidate. Its files are read inside its jar (a zip file system opened on first use). */
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;

public final class ModContainerImpl implements ModContainer {
    private final LoaderModMetadata metadata;
    private final List<Path> codeSourcePaths;
    private final Predicate<String> ownsEntry;
    private final ModOrigin origin;
    private List<Path> roots;

    public ModContainerImpl(ModCandidateImpl candidate) {
        this.metadata = candidate.getMetadata();
        this.codeSourcePaths = candidate.hasPaths() ? candidate.getPaths() : List.of();
        this.ownsEntry = candidate.getEntryFilter();
        ModCandidateImpl parent = candidate.getParentMods().stream().findFirst().orElse(null);
        if (parent != null) {
            this.origin = new Origin(ModOrigin.Kind.NESTED, List.of(), parent.getId());
        } else if (!codeSourcePaths.isEmpty()) {
            this.origin = new Origin(ModOrigin.Kind.PATH, codeSourcePaths, null);
        } else {
            this.origin = new Origin(ModOrigin.Kind.UNKNOWN, List.of(), null);
        }
    }

    @Override
    public LoaderModMetadata getMetadata() {
        return metadata;
    }

    /** The roots of the mod's files: the inside of its jar (a zip file system opened on first use). */
    private synchronized List<Path> roots() {
        if (roots == null) {
            List<Path> list = new ArrayList<>();
            for (Path p : codeSourcePaths) {
                if (Files.isDirectory(p)) {
                    list.add(p);
                } else {
                    try {
                        FileSystem fs = FileSystems.newFileSystem(p);
                        list.add(fs.getRootDirectories().iterator().next());
                    } catch (IOException e) {
                        throw new UncheckedIOException("cannot open " + p, e);
                    }
                }
            }
            roots = List.copyOf(list);
        }
        return roots;
    }

    @Override
    public Optional<Path> findPath(String file) {
        String name = file;
        while (name.startsWith("/")) {
            name = name.substring(1);
        }
        // Unlike Fabric Loader's findPath, which looks in every root path, this stub first tests
        // the name (leading slashes stripped) against the candidate's entry filter, so a built-in
        // mod sharing the host jar finds only the entries it owns.
        if (!ownsEntry.test(name)) {
            return Optional.empty();
        }
        for (Path root : roots()) {
            Path p = root.resolve(name);
            if (Files.exists(p)) {
                return Optional.of(p);
            }
        }
        return Optional.empty();
    }

    @Override
    public ModOrigin getOrigin() {
        return origin;
    }

    @Override
    public String toString() {
        return metadata.getId() + " " + metadata.getVersion().getFriendlyString();
    }

    private record Origin(Kind kind, List<Path> paths, String parentModId) implements ModOrigin {
        @Override
        public Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            if (kind != Kind.PATH) {
                throw new UnsupportedOperationException("kind " + kind + " has no paths");
            }
            return paths;
        }

        @Override
        public String getParentModId() {
            if (kind != Kind.NESTED) {
                throw new UnsupportedOperationException("kind " + kind + " has no parent");
            }
            return parentModId;
        }

    }
}

/* Stand-in for Fabric Loader's mod discovery in the LanvoZo stand-in host: the built-in mods, every
   mods/*.jar (a .jar.disabled file is not a mod jar) and, recursively, the jars they nest under "jars"
   (unpacked to <gameDir>/.fabric/nested/<hash>/). */
package net.fabricmc.loader.impl.discovery;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataImpl;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;
import net.fabricmc.loader.impl.metadata.NestedJarEntry;
import net.fabricmc.loader.impl.metadata.ParseMetadataException;
import net.fabricmc.loader.impl.metadata.VersionOverrides;
import net.fabricmc.loader.impl.util.version.VersionParser;

public final class ModDiscoverer {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    /** Nesting is followed this deep at most. */
    private static final int MAX_DEPTH = 8;

    /** A built-in mod: metadata and the entries of the host jar that are its files. */
    public record Builtin(String id, String name, String version, String description, List<String> prefixes) {
    }

    private final Path hostJar;
    private final Path nestedDir;

    /**
     * @param hostJar   the jar (or folder) holding the stand-ins, whose entries the built-in mods own
     * @param nestedDir where nested jars are unpacked
     */
    public ModDiscoverer(Path hostJar, Path nestedDir) {
        this.hostJar = hostJar;
        this.nestedDir = nestedDir;
    }

    /** The built-in mods as candidates. */
    public List<ModCandidateImpl> builtins(List<Builtin> builtins) {
        List<ModCandidateImpl> result = new ArrayList<>();
        for (Builtin b : builtins) {
            Version version = VersionParser.parseLenient(b.version());
            ModMetadataImpl m = ModMetadataImpl.builtin(b.id(), b.name(), version, b.description());
            List<String> prefixes = b.prefixes();
            Predicate<String> owns = entry -> prefixes.stream().anyMatch(entry::startsWith);
            result.add(ModCandidateImpl.createBuiltin(prefixes.isEmpty() ? List.of() : List.of(hostJar), m, owns));
        }
        return result;
    }

    /** Every mod jar in the folder, in file name order, each with its nested candidates linked. */
    public List<ModCandidateImpl> discover(Path modsDir) throws ModResolutionException {
        // Only this one folder is listed here; Fabric Loader also adds mods found on the class
        // path and those named by the fabric.addMods system property.
        List<Path> jars;
        try (Stream<Path> s = Files.list(modsDir)) {
            jars = s.filter(p -> {
                String name = p.getFileName().toString();
                return !name.startsWith(".") && name.toLowerCase(Locale.ROOT).endsWith(".jar") && Files.isRegularFile(p);
            }).sorted().toList();
        } catch (IOException e) {
            throw new ModResolutionException("Could not list " + modsDir + ": " + e);
        }
        List<ModCandidateImpl> result = new ArrayList<>();
        for (Path jar : jars) {
            Path path = jar.toAbsolutePath().normalize();
            LoaderModMetadata metadata = readMetadata(path, List.of());
            if (metadata == null) {
                LOGGER.warn("{} has no fabric.mod.json; it is not loaded", path.getFileName());
                continue;
            }
            ModCandidateImpl candidate = ModCandidateImpl.createPlain(List.of(path), metadata, false, new ArrayList<>());
            nested(candidate, path, List.of(path.toString()), 1);
            result.add(candidate);
        }
        return result;
    }

    private void nested(ModCandidateImpl parent, Path jar, List<String> parentPaths, int depth)
            throws ModResolutionException {
        if (parent.getMetadata().getJars().isEmpty()) {
            return;
        }
        if (depth > MAX_DEPTH) {
            throw new ModResolutionException("Jars are nested deeper than " + MAX_DEPTH + " levels in " + parentPaths);
        }
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (NestedJarEntry e : parent.getMetadata().getJars()) {
                ZipEntry entry = zip.getEntry(e.getFile());
                if (entry == null) {
                    throw new ModResolutionException("Mod " + parent.getId() + " names the nested jar " + e.getFile()
                            + ", which is missing in " + jar);
                }
                byte[] bytes;
                try (InputStream in = zip.getInputStream(entry)) {
                    bytes = in.readAllBytes();
                }
                String hash = sha256(bytes);
                Path target = nestedDir.resolve(hash.substring(0, 16)).resolve(Path.of(e.getFile()).getFileName().toString());
                if (!Files.isRegularFile(target) || Files.size(target) != bytes.length) {
                    Files.createDirectories(target.getParent());
                    Path tmp = Files.createTempFile(target.getParent(), "unpack", ".tmp");
                    Files.write(tmp, bytes);
                    Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
                }
                List<String> chain = new ArrayList<>(parentPaths);
                LoaderModMetadata metadata = readMetadata(target, chain);
                if (metadata == null) {
                    LOGGER.warn("Nested jar {} of {} has no fabric.mod.json; it is not loaded", e.getFile(), parent.getId());
                    continue;
                }
                ModCandidateImpl kid = ModCandidateImpl.createNested(e.getFile(), Long.parseUnsignedLong(hash.substring(0, 16), 16),
                        metadata, false, new ArrayList<>());
                kid.setPaths(List.of(target));
                kid.addParent(parent);
                chain.add(0, e.getFile());
                nested(kid, target, chain, depth + 1);
            }
        } catch (IOException e) {
            throw new ModResolutionException("Could not read the nested jars of " + jar + ": " + e);
        }
    }

    /** The jar's metadata, or null when it has no fabric.mod.json. */
    private LoaderModMetadata readMetadata(Path jar, List<String> parentPaths) throws ModResolutionException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry("fabric.mod.json");
            if (entry == null) {
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
                return ModMetadataParser.parseMetadata(in, jar.toString(), parentPaths, new VersionOverrides(),
                        loader.getDependencyOverrides(), loader.isDevelopmentEnvironment());
            }
        } catch (IOException e) {
            throw new ModResolutionException("Could not read " + jar + ": " + e);
        } catch (ParseMetadataException e) {
            throw new ModResolutionException(e.getMessage());
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}

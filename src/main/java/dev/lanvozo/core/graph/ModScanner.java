/*
 * Builds the list of ModInfo records that ModGraph consumes. It draws on the running loader's
 * containers, on .jar.disabled files in the mods folder, and on active jars in that folder which
 * the loader did not load. Loaded mods are read from loader metadata. Jar files are read straight
 * from their fabric.mod.json through a static cache that is checked against each file's size and
 * modification time. Jar paths are always stored absolute and normalized, so that the loaded set
 * and the folder listings can be compared with plain path equality.
 */
package dev.lanvozo.core.graph;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads mod metadata (provides/depends/parent) together with source and path of all
 * relevant mods: loaded ones, disabled jars in the mods folder, and nested submods.
 */
public final class ModScanner {

	private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

	/** Custom value key marking Fabric API modules. */
	private static final String FABRIC_API_MODULE = "fabric-api:module-lifecycle";

	private ModScanner() {
	}

	/**
	 * Collects all relevant mods: loaded mods via {@code FabricLoader}, plus {@code .jar.disabled}
	 * files and jars in the mods folder that are not loaded.
	 */
	public static List<ModInfo> scan(Path modsDir) {
		List<ModInfo> result = new ArrayList<>();
		Set<Path> loadedJars = new HashSet<>();
		// Loaded mods come first. ModGraph keeps the first record for each id unless a later one
		// is loaded, so these records win over any file copy that shares the id.
		for (ModContainer container : FabricLoader.getInstance().getAllMods()) {
			ModInfo info = fromContainer(container, modsDir);
			result.add(info);
			if (info.jar() != null) {
				loadedJars.add(info.jar());
			}
		}
		for (ModInfo off : scanDisabled(modsDir)) {
			// A file whose normalized path is already held by a loaded container is skipped, so
			// the same file never appears twice.
			if (off.jar() != null && loadedJars.contains(off.jar())) {
				continue; // loaded — already represented above
			}
			result.add(off);
		}
		// Gets the loaded paths so that every loaded jar is excluded from this listing.
		result.addAll(scanUnloaded(modsDir, loadedJars));
		return result;
	}

	/**
	 * Finds active {@code *.jar} files in the mods folder that are not part of the running loader,
	 * so that they are included in the same graph used by disable and enable planning.
	 */
	static List<ModInfo> scanUnloaded(Path modsDir, Set<Path> loadedJars) {
		List<ModInfo> result = new ArrayList<>();
		if (!Files.isDirectory(modsDir)) {
			return result;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar")) {
			for (Path jar : stream) {
				// Normalized the same way fromContainer stores jar paths. Without this, relative
				// or non-normalized paths would never match.
				if (!loadedJars.contains(jar.toAbsolutePath().normalize())) {
					// A jar with no readable fabric.mod.json yields an empty result and is left
					// out.
					readJar(jar).ifPresent(result::add);
				}
			}
		} catch (IOException e) {
			LOGGER.warn("Could not list mods in {}", modsDir, e);
		}
		return result;
	}

	static ModInfo fromContainer(ModContainer container, Path modsDir) {
		ModMetadata meta = container.getMetadata();
		Set<String> depends = new LinkedHashSet<>();
		for (ModDependency dep : meta.getDependencies()) {
			// Only hard requirements count. Recommends, suggests, conflicts and breaks entries are
			// not added.
			if (dep.getKind() == ModDependency.Kind.DEPENDS) {
				depends.add(dep.getModId());
			}
		}

		Path jar = null;
		String parent = null;
		ModInfo.Source source;
		ModOrigin origin = container.getOrigin();
		// The checks run in order, so a builtin mod is BUILTIN even when its origin is a path or
		// nested. A jar counts as JAR only when its origin is exactly one regular file directly
		// inside modsDir. Directories, jars in other folders and multi-path origins fall through
		// to OTHER.
		if ("builtin".equals(meta.getType())) {
			source = ModInfo.Source.BUILTIN;
		} else if (origin.getKind() == ModOrigin.Kind.NESTED) {
			source = ModInfo.Source.NESTED;
			parent = origin.getParentModId();
		} else if (origin.getKind() == ModOrigin.Kind.PATH && origin.getPaths().size() == 1
			&& isDirectChild(origin.getPaths().get(0), modsDir)) {
			source = ModInfo.Source.JAR;
			jar = origin.getPaths().get(0).toAbsolutePath().normalize();
		} else {
			source = ModInfo.Source.OTHER;
		}

		// Asks the loader for the icon it picks for a 32-pixel size, the same target that iconPath
		// uses for raw JSON.
		String icon = meta.getIconPath(32).orElse(null);
		return new ModInfo(meta.getId(), meta.getName(), meta.getVersion().getFriendlyString(),
			meta.getDescription(), Set.copyOf(meta.getProvides()), Set.copyOf(depends),
			source, jar, parent, true, icon, isLibrary(meta));
	}

	/**
	 * Whether the (loaded) mod declares itself as a library: the custom value
	 * {@code fabric-api:module-lifecycle}, the modmenu convention {@code parent} (= belongs to a
	 * parent mod) or the modmenu badge {@code library}.
	 */
	private static boolean isLibrary(ModMetadata meta) {
		// Three markers, checked in order, each alone enough: the Fabric API module key, a modmenu
		// parent entry, or a "library" string among the modmenu badges.
		if (meta.containsCustomValue(FABRIC_API_MODULE)) {
			return true;
		}
		CustomValue modmenu = meta.getCustomValue("modmenu");
		// A modmenu value that is not an object, such as a string, cannot hold parent or badges,
		// so the mod is not a library.
		if (modmenu == null || modmenu.getType() != CustomValue.CvType.OBJECT) {
			return false;
		}
		CustomValue.CvObject obj = modmenu.getAsObject();
		if (obj.containsKey("parent")) {
			return true;
		}
		CustomValue badges = obj.get("badges");
		if (badges != null && badges.getType() == CustomValue.CvType.ARRAY) {
			for (CustomValue badge : badges.getAsArray()) {
				if (badge.getType() == CustomValue.CvType.STRING && "library".equals(badge.getAsString())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Library flag for raw JSON metadata (unloaded jars), mirroring {@link #isLibrary(ModMetadata)}. */
	private static boolean isLibrary(JsonObject json) {
		// Any custom or modmenu value that is not a JSON object means no library marker, just as
		// in the metadata version.
		if (!json.has("custom") || !json.get("custom").isJsonObject()) {
			return false;
		}
		JsonObject custom = json.getAsJsonObject("custom");
		if (custom.has(FABRIC_API_MODULE)) {
			return true;
		}
		if (!custom.has("modmenu") || !custom.get("modmenu").isJsonObject()) {
			return false;
		}
		JsonObject modmenu = custom.getAsJsonObject("modmenu");
		if (modmenu.has("parent")) {
			return true;
		}
		if (modmenu.has("badges") && modmenu.get("badges").isJsonArray()) {
			for (JsonElement badge : modmenu.getAsJsonArray("badges")) {
				// Non-string primitives are turned into strings by getAsString, so a badge stored
				// as a primitive in another type can still match.
				if (badge.isJsonPrimitive() && "library".equals(badge.getAsString())) {
					return true;
				}
			}
		}
		return false;
	}

	/** Reads all {@code .jar.disabled} files in the mods folder. */
	public static List<ModInfo> scanDisabled(Path modsDir) {
		List<ModInfo> result = new ArrayList<>();
		if (!Files.isDirectory(modsDir)) {
			return result;
		}
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(modsDir, "*.jar.disabled")) {
			for (Path jar : stream) {
				readJar(jar).ifPresent(result::add);
			}
		} catch (IOException e) {
			LOGGER.warn("Could not list disabled mods in {}", modsDir, e);
		}
		return result;
	}

	/** Cache of the jar scan, validated by size and mtime. */
	private static final Map<Path, CachedJar> JAR_CACHE = new ConcurrentHashMap<>();

	/**
	 * An empty info is cached as well, so a jar without usable metadata is not parsed again until
	 * its size or time changes.
	 */
	private record CachedJar(long size, long modified, Optional<ModInfo> info) {
	}

	/**
	 * Reads the metadata of a jar without loading any mod class.
	 * Results are cached by (size, mtime).
	 */
	public static Optional<ModInfo> readJar(Path jar) {
		// The cache key is normalized, so different spellings of one file share an entry.
		Path key = jar.toAbsolutePath().normalize();
		long size;
		long modified;
		try {
			size = Files.size(key);
			modified = Files.getLastModifiedTime(key).toMillis();
		} catch (IOException e) {
			// Drops any old entry so that a stale result cannot be served once the attributes can
			// be read again.
			JAR_CACHE.remove(key);
			return readJarUncached(jar); // file attributes unreadable: read without caching
		}
		CachedJar cached = JAR_CACHE.get(key);
		// Both size and time must match. A rewrite that keeps the size but changes the time still
		// forces a fresh read.
		if (cached != null && cached.size() == size && cached.modified() == modified) {
			return cached.info();
		}
		Optional<ModInfo> info = readJarUncached(jar);
		JAR_CACHE.put(key, new CachedJar(size, modified, info));
		return info;
	}

	private static Optional<ModInfo> readJarUncached(Path jar) {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			ZipEntry entry = zip.getEntry("fabric.mod.json");
			// A zip without fabric.mod.json is treated as not being a mod.
			if (entry == null) {
				return Optional.empty();
			}
			JsonObject json;
			try (InputStream in = zip.getInputStream(entry)) {
				json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
			}
			// A missing or non-string id throws. The catch below handles the exception, logs it
			// and returns empty.
			String id = json.get("id").getAsString();
			String name = json.has("name") ? json.get("name").getAsString() : id;
			// Optional fields get fallbacks, so only id is required.
			String version = json.has("version") ? json.get("version").getAsString() : "?";
			String description = json.has("description") ? json.get("description").getAsString() : "";

			Set<String> provides = new LinkedHashSet<>();
			if (json.has("provides") && json.get("provides").isJsonArray()) {
				for (JsonElement e : json.getAsJsonArray("provides")) {
					provides.add(e.getAsString());
				}
			}
			Set<String> depends = new LinkedHashSet<>();
			if (json.has("depends") && json.get("depends").isJsonObject()) {
				// Only the keys of the depends object are kept, which are the target ids. The
				// version ranges in the values are dropped.
				for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("depends").entrySet()) {
					depends.add(e.getKey());
				}
			}
			return Optional.of(new ModInfo(id, name, version, description, Set.copyOf(provides), Set.copyOf(depends),
				ModInfo.Source.DISABLED_JAR, jar.toAbsolutePath().normalize(), null, false, iconPath(json), isLibrary(json)));
		} catch (IOException | RuntimeException e) {
			LOGGER.warn("Could not read mod metadata from {}", jar, e);
			return Optional.empty();
		}
	}

	/** Resolves the icon entry from raw JSON metadata (string or size-keyed object). */
	private static String iconPath(JsonObject json) {
		if (!json.has("icon")) {
			return null;
		}
		JsonElement icon = json.get("icon");
		// A plain string is used as the entry path as it is.
		if (icon.isJsonPrimitive()) {
			return icon.getAsString();
		}
		if (icon.isJsonObject()) {
			String best = null;
			int bestDiff = Integer.MAX_VALUE;
			for (Map.Entry<String, JsonElement> e : icon.getAsJsonObject().entrySet()) {
				try {
					// Picks the key nearest to 32. Example: for keys "16", "64" and "128" the
					// diffs are 16, 32 and 96, so the "16" entry wins. Ties keep the key seen
					// first, because the test is strictly less than.
					int diff = Math.abs(Integer.parseInt(e.getKey()) - 32);
					if (diff < bestDiff) {
						bestDiff = diff;
						best = e.getValue().getAsString();
					}
				} catch (NumberFormatException ignored) {
				}
			}
			return best;
		}
		return null;
	}

	private static boolean isDirectChild(Path file, Path dir) {
		Path parent = file.toAbsolutePath().normalize().getParent();
		// Both paths are made absolute and normalized before comparing. The file must also be a
		// regular file, so a folder in modsDir never counts as a movable jar.
		return parent != null && parent.equals(dir.toAbsolutePath().normalize()) && Files.isRegularFile(file);
	}
}

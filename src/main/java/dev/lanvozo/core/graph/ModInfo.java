/*
 * Holds the immutable description of one mod, which the scanner builds and the graph and planner
 * read. It records identity, display text, provided ids and required ids, the mod's source, its
 * jar path and its parent, whether it is loaded in the current session, an icon entry and a
 * library flag. The source decides whether the mod's file can be moved.
 */
package dev.lanvozo.core.graph;

import java.nio.file.Path;
import java.util.Set;

/**
 * Metadata of a single mod as read from {@code fabric.mod.json}.
 *
 * @param id          mod id
 * @param provides    provided ids (virtual mods, e.g. {@code fabric-api})
 * @param depends     required dependencies (target ids/virtual ids; version ranges are ignored)
 * @param source      where the mod comes from (decides whether LanvoZo can move it)
 * @param jar         absolute path of the .jar (for files in the mods folder; otherwise null)
 * @param parentId    id of the parent mod (for root/sub mods; otherwise null)
 * @param loaded      whether the mod is available in the current session
 * @param iconPath    zip entry of the icon (e.g. {@code assets/modid/icon.png}); otherwise null
 * @param library     whether the mod declares itself as a library (custom {@code fabric-api:module-lifecycle},
 *                    a modmenu {@code parent} or the {@code library} badge)
 */
public record ModInfo(
	String id,
	String name,
	String version,
	String description,
	Set<String> provides,
	Set<String> depends,
	Source source,
	Path jar,
	String parentId,
	boolean loaded,
	String iconPath,
	boolean library
) {
	/**
	 * Convenience constructor without the {@code library} flag (defaults to {@code false}).
	 */
	public ModInfo(
		String id,
		String name,
		String version,
		String description,
		Set<String> provides,
		Set<String> depends,
		Source source,
		Path jar,
		String parentId,
		boolean loaded,
		String iconPath
	) {
		// Used where the library flag is not known, so those mods are never treated as libraries.
		this(id, name, version, description, provides, depends, source, jar, parentId, loaded, iconPath, false);
	}

	/**
	 * The planner maps each source to a lock reason: the two jar kinds are switchable and the
	 * other kinds are locked.
	 */
	public enum Source {
		/** Jar in the mods folder (active) — can be switched off or on. */
		JAR,
		/** {@code .jar.disabled} in the mods folder — can be switched on. */
		DISABLED_JAR,
		/** Nested inside another mod — locked, follows the parent. */
		NESTED,
		/** Built into the game/loader (e.g. {@code java}, {@code minecraft}) — locked. */
		BUILTIN,
		/** Anything else (e.g. classpath mods) — locked, with reason. */
		OTHER
	}

	/** Whether LanvoZo can physically move this mod. */
	public boolean isMovable() {
		// Only the two kinds that are files in the mods folder can move. Note that ModScanner
		// gives every mod read from a jar file the DISABLED_JAR source, including active jars that
		// the loader did not load.
		return source == Source.JAR || source == Source.DISABLED_JAR;
	}
}

/*
 * Installs Fabric mods into a game that is already running. A jar is first read into a Candidate,
 * and peek caches that read by file size and modification time. reasonsAgainst then lists
 * everything that rules the mod out. add works in a fixed order: nested jars deepest first, then
 * the class path, then late mixins and the class tweaker, then registration in the loader's
 * internal mod list and entry point storage through reflection, then the main and client entry
 * points, hooks and the afterAdd follow-up. Separately, withhold moves the main and client entry
 * points of chosen mods out of the loader's storage into HELD, and startWithheld puts them back
 * and runs them; the public add, withhold and startWithheld are synchronized on the class.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.live.mixin.LateMixins;
import dev.lanvozo.core.live.mixin.LateScan;
import dev.lanvozo.core.live.mixin.ModMixins;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.fabricmc.loader.impl.ModContainerImpl;
import net.fabricmc.loader.impl.discovery.ModCandidateImpl;
import net.fabricmc.loader.impl.entrypoint.EntrypointStorage;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;
import net.fabricmc.loader.impl.metadata.DependencyOverrides;
import net.fabricmc.loader.impl.metadata.EntrypointMetadata;
import net.fabricmc.loader.impl.metadata.LoaderModMetadata;
import net.fabricmc.loader.impl.metadata.ModMetadataParser;
import net.fabricmc.loader.impl.metadata.NestedJarEntry;
import net.fabricmc.loader.impl.metadata.VersionOverrides;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds mods to the running game: the class path, the loader, and every mod's
 * entry points.
 */
public final class ModAdder {
	private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

	private ModAdder() {
	}

	/**
	 * Called after a mod has been added live, with the mod's id.
	 */
	private static volatile Consumer<String> afterAdd = id -> {};

	/**
	 * Replaces the follow-up that runs after every successful add and startWithheld; the field is
	 * volatile, so the thread that adds next sees the new action. A failing action is caught there
	 * and only logged or noted.
	 */
	public static void setAfterAdd(Consumer<String> action) {
		afterAdd = action;
	}

	/** A mod read from its jar but not yet installed. */
	public record Candidate(Path jar, LoaderModMetadata metadata) {
		/**
		 * The id comes from the parsed metadata, never from the jar's file name.
		 */
		public String id() {
			return metadata.getId();
		}
	}

	/**
	 * The outcome of trying to add a mod.
	 */
	public record Result(boolean ok, List<String> errors, List<String> notes, List<String> restart) {
		/** A result with nothing that needs a restart. */
		public Result(boolean ok, List<String> errors, List<String> notes) {
			// Leaves restart empty, so a caller can tell a plain failure from a restart-only one
			// by checking restart().
			this(ok, errors, notes, List.of());
		}

		/** A failure that only a restart of the game can get past. */
		static Result restart(String reason, List<String> notes) {
			// ok is false but errors stays empty; add relies on that to recognise a restart-only
			// failure of a nested mod through r.errors().isEmpty().
			return new Result(false, List.of(), notes, List.of(reason));
		}
	}

	/** Cache for {@link #peek}: a jar is read again only when its size or modification time changed. */
	private record CachedRead(long size, long modified, Candidate candidate) {
	}

	/**
	 * Keyed by the absolute, normalized path, so two spellings of the same jar share one entry; a
	 * concurrent map because peek is not synchronized.
	 */
	private static final Map<Path, CachedRead> READ_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Returns the jar's metadata, reusing the earlier parse when both the file size and the
	 * modification time are unchanged.
	 */
	public static Candidate peek(Path jar) throws IOException {
		Path key = jar.toAbsolutePath().normalize();
		long size = Files.size(key);
		long modified = Files.getLastModifiedTime(key).toMillis();
		CachedRead cached = READ_CACHE.get(key);

		// A hit builds a fresh Candidate with the path exactly as passed in, so a caller using a
		// relative path gets that path back even though the cache key is normalized.
		if (cached != null && cached.size() == size && cached.modified() == modified) {
			return new Candidate(jar, cached.candidate().metadata());
		}

		// On a miss or a changed file the jar is parsed again and the entry overwritten; size and
		// time were taken before the read, so a jar rewritten during the read differs at the next
		// call and is read again.
		Candidate c = readUncached(jar);
		READ_CACHE.put(key, new CachedRead(size, modified, c));

		return c;
	}

	/**
	 * A mod's mixins, cached by jar and invalidated like the metadata cache:
	 * size and mtime of the file.
	 */
	private record CachedMixins(long size, long modified, ModMixins.Info info) {
	}

	/**
	 * Same key rule as READ_CACHE; only mixinsOf writes to it.
	 */
	private static final Map<Path, CachedMixins> MIXIN_CACHE = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Returns a candidate's mixin info, calling ModMixins.ofJar only when the jar's size or
	 * modification time differs from the last call for that path.
	 */
	static ModMixins.Info mixinsOf(Candidate c) throws IOException {
		Path key = c.jar().toAbsolutePath().normalize();
		long size = Files.size(key);
		long modified = Files.getLastModifiedTime(key).toMillis();
		CachedMixins cached = MIXIN_CACHE.get(key);

		if (cached != null && cached.size() == size && cached.modified() == modified) {
			return cached.info();
		}

		ModMixins.Info info = ModMixins.ofJar(c.id(), c.jar());
		MIXIN_CACHE.put(key, new CachedMixins(size, modified, info));

		return info;
	}

	/**
	 * Reads fabric.mod.json from a jar, without the cache of {@link #peek}.
	 */
	public static Candidate read(Path jar) throws IOException {
		return readUncached(jar);
	}

	/**
	 * Opens the jar as a zip and parses fabric.mod.json with the loader's own parser, using the
	 * live loader's dependency overrides and development flag, so the metadata comes out as the
	 * loader would see it.
	 */
	private static Candidate readUncached(Path jar) throws IOException {
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			ZipEntry entry = zip.getEntry("fabric.mod.json");

			if (entry == null) {
				throw new IOException("not a Fabric mod (no fabric.mod.json)");
			}

			try (InputStream in = zip.getInputStream(entry)) {
				FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
				LoaderModMetadata metadata = ModMetadataParser.parseMetadata(
						in, jar.toString(), List.of(), new VersionOverrides(),
						dependencyOverrides(loader), loader.isDevelopmentEnvironment()
				);

				return new Candidate(jar, metadata);
			}
		} catch (IOException e) {
			// IOExceptions pass through unchanged; any other failure, such as a parse error, is
			// wrapped so callers only ever catch IOException.
			throw e;
		} catch (Exception e) {
			throw new IOException("cannot read fabric.mod.json: " + e.getMessage(), e);
		}
	}

	/**
	 * The loader's dependency overrides, looked up by reflection: the method
	 * is internal to Fabric Loader. If it cannot be called, the overrides are
	 * read anew from the config directory.
	 */
	private static DependencyOverrides dependencyOverrides(FabricLoaderImpl loader) {
		try {
			// getMethod finds only a public method; if it is missing or returns another type, the
			// fallback builds overrides from the config directory.
			Method get = FabricLoaderImpl.class.getMethod("getDependencyOverrides");

			return (DependencyOverrides) get.invoke(loader);
		} catch (ReflectiveOperationException | ClassCastException e) {
			return new DependencyOverrides(loader.getConfigDir());
		}
	}

	/**
	 * Everything that argues against adding this mod into the running game.
	 * An empty list means it may be added — that is no promise that it will
	 * work, only that there is no known reason to stop.
	 */
	public static List<String> reasonsAgainst(Candidate c) {
		// Collects every problem instead of stopping at the first, so all of them can be shown at
		// once.
		List<String> reasons = new ArrayList<>();
		LoaderModMetadata m = c.metadata();

		if (!AgentBridge.canRedefine()) {
			reasons.add("agent not loaded");
		}

		// What matters is the declared environment.
		if (!m.loadsInEnvironment(EnvType.CLIENT)) {
			reasons.add("not a client mod");
		}

		FabricLoader loader = FabricLoader.getInstance();

		// Both the id and every provided id are checked, because register maps provided ids to the
		// new container as well and would replace an existing entry in the loader's map.
		if (loader.isModLoaded(m.getId())) {
			reasons.add("a mod with the id " + m.getId() + " is already loaded");
		}

		for (String provided : m.getProvides()) {
			if (loader.isModLoaded(provided)) {
				reasons.add("a mod providing " + provided + " is already loaded");
			}
		}

		// A mod with mixins can be added as long as LateMixins finds no
		// problem with them.
		if (!m.getMixinConfigs(EnvType.CLIENT).isEmpty()) {
			try {
				// The same check is repeated in attachMixins just before attaching, so an empty
				// list here does not guarantee that add gets past it.
				reasons.addAll(LateMixins.problems(m.getMixinConfigs(EnvType.CLIENT), mixinsOf(c), intoLoadedClasses()));

				// Mixins into loaded classes are also checked against the jar's code, which LateRelocator moves.
				if (intoLoadedClasses()) {
					reasons.addAll(LateScan.problems(mixinsOf(c), c.jar(),
							LateMixins.loadedTargets(mixinsOf(c), LateMixins::isLoaded), ModAdder.class.getClassLoader()));
				}
			} catch (IOException | RuntimeException e) {
				// Cannot read the mixins jar: better not add than to start without mixins.
				reasons.add("uses mixins (unreadable: " + e.getMessage() + ")");
			}
		}

		// A class tweaker is checked against the classes that are already loaded.
		if (m.getClassTweaker() != null) {
			String problem = Standby.classTweakerProblem(c, LateMixins::isLoaded);

			if (problem != null) {
				reasons.add(problem);
			}
		}

		// Nested jars are weighed too. A nested mod that needs another
		// bundled mod, or the mod it is bundled in, is not held back by that.
		Map<String, Candidate> bundled = new java.util.LinkedHashMap<>();

		// bundled maps each nested mod by its id and by every id it provides, so a dependency on a
		// provided id also finds the kid that brings it.
		if (!m.getJars().isEmpty()) {
			try {
				for (Candidate kid : nestedToLoad(c)) {
					bundled.put(kid.id(), kid);
					kid.metadata().getProvides().forEach(p -> bundled.put(p, kid));
				}

				// The LinkedHashSet removes the duplicates that provides entries created, so each
				// nested mod is weighed once, in unpack order.
				for (Candidate kid : new LinkedHashSet<>(bundled.values())) {
					List<String> kidReasons = new ArrayList<>();

					// Recursive, so a nested mod's own nested jars are weighed by that inner call.
					for (String r : reasonsAgainst(kid)) {
						// Example: "needs fabric-api >=0.90" gives substring(6) "fabric-api
						// >=0.90", whose first word is "fabric-api"; if that id is in bundled, or
						// is the outer mod's id, the reason is dropped.
						if (r.startsWith("needs ")
								&& (bundled.containsKey(r.substring(6).split(" ")[0])
								|| r.substring(6).split(" ")[0].equals(m.getId()))) {
							continue;
						}

						kidReasons.add(r);
					}

					if (!kidReasons.isEmpty()) {
						reasons.add("nested " + kid.id() + ": " + String.join("; ", kidReasons));
					}
				}
			} catch (IOException | RuntimeException e) {
				// An unreadable nested jar blocks the add; it is not ignored.
				reasons.add("contains nested jars (" + e.getMessage() + ")");
			}
		}

		// A mod that defines any language adapter is refused outright.
		if (!m.getLanguageAdapterDefinitions().isEmpty()) {
			reasons.add("brings its own language adapter");
		}

		// preLaunch runs before the game starts; that moment is long past.
		if (m.getEntrypointKeys().contains("preLaunch")) {
			reasons.add("needs to run before the game starts (preLaunch)");
		}

		// Each dependency is matched by id against the mod in the game; it counts as met only when
		// that mod is present and its version fits the declared range.
		for (ModDependency dep : m.getDependencies()) {
			Optional<ModContainer> present = loader.getModContainer(dep.getModId());
			boolean matches = present.isPresent() && dep.matches(present.get().getMetadata().getVersion());

			switch (dep.getKind()) {
				case DEPENDS -> {
					// bundled holds the nested mods collected above, so a DEPENDS entry can also
					// be met by a jar this mod brings along.
					Candidate bundledDep = bundled.get(dep.getModId());

					if (!matches
							&& bundledDep != null && dep.matches(bundledDep.metadata().getVersion())
					) {
						// The version in the game does not match — but a mod
						// is brought along that does.
						continue;
					}

					// Example: needing foo at a higher version while foo 1.5 is in the game gives
					// "needs foo", the requirement list, and "(found 1.5)"; with no foo at all,
					// the found part is left out.
					if (!matches) {
						reasons.add("needs " + dep.getModId() + " " + versions(dep)
								+ (present.isPresent()
								? " (found " + present.get().getMetadata().getVersion() + ")"
								: ""));
					} else if (LiveState.isOff(present.get().getMetadata().getId())) {
						// The required mod is present but switched off.
						reasons.add("needs " + dep.getModId() + ", which is turned off");
					}
				}
				// BREAKS only counts when a mod in the game matches the range; every other kind
				// falls into the empty default.
				case BREAKS -> {
					if (matches) {
						reasons.add("does not work together with " + dep.getModId());
					}
				}
				default -> {
				}
			}
		}

		return reasons;
	}

	/**
	 * Renders the requirement collection with its own toString; it is only used inside reason
	 * texts.
	 */
	private static String versions(ModDependency dep) {
		return dep.getVersionRequirements().toString();
	}

	/**
	 * Loads a mod into the running game: class path, loader, entry points.
	 */
	public static synchronized Result add(Candidate c) {
		// Top-level mods get no parent; only the recursive call for nested jars passes one.
		// Because this method is synchronized, two adds never interleave, and nested adds run
		// inside the outer call's lock.
		return add(c, null);
	}

	/**
	 * Steps run in a fixed order and each failure returns at once, undoing only what the later
	 * steps can: mixins are detached if registration fails and released if the entry points fail,
	 * while the class path entry stays.
	 */
	private static Result add(Candidate c, ModCandidateImpl parent) {
		String id = c.id();
		List<String> notes = new ArrayList<>();
		LateMixins.Attached mixins = null;
		ModCandidateImpl self;

		try {
			// The candidate is built first, so nested mods can be linked to it as their parent.
			self = candidate(c, parent);
		} catch (Exception e) {
			LOGGER.error("Could not prepare {}", id, e);

			return new Result(false, List.of(id + ": could not be added (" + e + ")"), notes);
		}

		// Nested jars first, each one after the nested mods it depends on.
		if (!c.metadata().getJars().isEmpty()) {
			List<Candidate> kids;

			try {
				kids = nestedToLoad(c);
			} catch (IOException e) {
				return Result.restart(id + ": nested jars unreadable (" + e.getMessage() + ")", notes);
			}

			// Repeated passes add every kid whose dependencies are no longer waiting. Example:
			// with kids listed B then A, and B needing A, pass one skips B and adds A, and pass
			// two adds B. With A listed first, both go in during the first pass, because
			// waitingIds is rebuilt for every kid.
			List<Candidate> waiting = new ArrayList<>(kids);
			boolean progress = true;

			while (!waiting.isEmpty() && progress) {
				progress = false;

				for (Candidate kid : List.copyOf(waiting)) {
					Set<String> waitingIds = new HashSet<>();
					waiting.forEach(w -> waitingIds.add(w.id()));

					// A kid's dependency on itself is ignored; dependencies on mods outside the
					// waiting list do not hold it back here.
					if (dependencies(kid).stream()
							.anyMatch(d -> !d.equals(kid.id()) && waitingIds.contains(d))) {
						continue;
					}

					waiting.remove(kid);
					progress = true;

					// Recursive add with self as the parent; its notes are kept even when it
					// fails.
					Result r = add(kid, self);
					notes.addAll(r.notes());

					if (!r.ok()) {
						List<String> why = new ArrayList<>(r.errors());
						why.addAll(r.restart());
						String text = id + ": its nested " + kid.id()
								+ " cannot be loaded live (" + String.join("; ", why) + ")";

						// A nested failure keeps its kind: restart-only if the kid had no plain
						// errors, a plain error otherwise.
						return r.errors().isEmpty()
								? Result.restart(text, notes)
								: new Result(false, List.of(text), notes);
					}

					notes.add(id + ": nested " + kid.id() + " "
							+ kid.metadata().getVersion().getFriendlyString() + " loaded");
				}
			}

			// A pass without progress while kids still wait means each of them waits on another
			// one.
			if (!waiting.isEmpty()) {
				return Result.restart(id + ": nested jars depend on each other in a circle", notes);
			}
		}

		try {
			// The outer jar goes on the class path only after all of its nested mods have been
			// added.
			FabricLauncherBase.getLauncher().addToClassPath(c.jar());
		} catch (Exception e) {
			LOGGER.error("Could not add {} to the class path", id, e);

			return new Result(false, List.of(id + ": could not be added (" + e + ")"), notes);
		}

		try {
			mixins = attachMixins(c);

			if (mixins != null) {
				LateMixins.commit(mixins, LiveState.offMods());

				// The count is read through mixinsOf, which attachMixins already filled, so the
				// jar is not parsed again unless it changed.
				int count = mixinsOf(c).mixins().size();

				// Example: 12 mixins, 3 loaded targets, 1 interface and 0 fields give "id: 12
				// mixins added (3 loaded classes changed, 1 interfaces)".
				notes.add(id + ": " + count + " mixins added"
						+ (mixins.loadedTargets() > 0
						? " (" + mixins.loadedTargets() + " loaded classes changed"
						+ (mixins.interfaces() > 0 ? ", " + mixins.interfaces() + " interfaces" : "")
						+ (mixins.fields() > 0 ? ", " + mixins.fields() + " fields" : "") + ")"
						: ""));
			}
		} catch (Exception | LinkageError e) {
			// The jar is already on the class path, so only a restart helps.
			LOGGER.error("Could not add the mixins of {} live", id, e);

			return Result.restart(id + ": " + rootMessage(e), notes);
		}

		ModContainerImpl container;

		try {
			// Registration makes the mod visible to FabricLoader lookups and puts its entry points
			// into storage, which run() reads next.
			container = register(c, self);
		} catch (Exception e) {
			LOGGER.error("Could not add {} to the loader", id, e);

			if (mixins != null) {
				// Only the mixins are undone; the jar stays on the class path.
				LateMixins.detach(mixins);
			}

			return new Result(false, List.of(id + ": could not be added (" + e + ")"), notes);
		}

		// adding is true exactly while the entry points below run and is reset on both the success
		// path and the failure path.
		ModAttribution.forgetUnknown();
		CrashGuard.guard(id);
		adding = true;

		try {
			// main always runs before client.
			run(container, "main", ModInitializer.class, ModInitializer::onInitialize);
			run(container, "client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
		} catch (Throwable t) {
			adding = false;
			LOGGER.error("Mod {} failed while being added live; everything it registered is removed again", id, t);

			LiveSwitcher.quarantine(id);

			if (mixins != null) {
				LateMixins.release(mixins);
			}

			return new Result(false, List.of(
					id + ": failed while starting (" + rootMessage(t)
					+ "); it will be loaded at the next game start"), notes);
		}

		adding = false;

		// release also runs on success, but only after the entry points have run.
		if (mixins != null) {
			LateMixins.release(mixins);
		}

		// Let the hooks take note of what the mod registered, before the
		// follow-up runs.
		for (LiveHook hook : LiveSwitcher.hooks()) {
			hook.onAdded(id);

			// A hook's count is read after its onAdded call and reported only when it is positive,
			// labelled with hook.name().
			int count = hook.count(id);

			if (count > 0) {
				notes.add(id + ": " + count + " " + hook.name());
			}
		}

		try {
			// A failing follow-up does not undo the add; the result stays ok and gains a note.
			afterAdd.accept(id);
		} catch (RuntimeException e) {
			LOGGER.error("Follow-up after adding {} failed", id, e);
			notes.add(id + ": resources not reloaded (" + e + ")");
		}

		LOGGER.info("Added live: {} {} ({})", id, c.metadata().getVersion().getFriendlyString(), notes);

		return new Result(true, List.of(), notes);
	}

	/**
	 * Prepares everything and attaches the mixins in one go — no commit yet.
	 */
	private static LateMixins.Attached attachMixins(Candidate c) throws Exception {
		// Only the client mixin configs apply.
		List<String> configs = c.metadata().getMixinConfigs(EnvType.CLIENT).stream().toList();
		boolean tweaker = c.metadata().getClassTweaker() != null;

		if (configs.isEmpty() && !tweaker) {
			return null;
		}

		// A mod with only a class tweaker gets an empty Info, so mixinsOf is never asked to read
		// mixins the mod does not have.
		ModMixins.Info info = configs.isEmpty()
				? new ModMixins.Info(c.id(), Map.of())
				: mixinsOf(c);

		if (tweaker) {
			// Re-check directly before adding.
			String problem = Standby.classTweakerProblem(c, LateMixins::isLoaded);

			if (problem != null) {
				throw new IllegalStateException(problem);
			}
		}

		// The class tweaker is added by LateMixins.attach, or right away when
		// there are no mixins.
		Runnable addTweaker = () -> {
			if (tweaker) {
				try {
					Standby.addClassTweaker(c);
				} catch (IOException e) {
					throw new java.io.UncheckedIOException(e);
				}
			}
		};

		// With no configs, the tweaker is added here directly and null is returned, so add skips
		// commit and release.
		if (configs.isEmpty()) {
			addTweaker.run();

			return null;
		}

		// Any problem aborts with an IllegalStateException that joins all the problems; add turns
		// it into a restart result through rootMessage.
		List<String> problems = LateMixins.problems(configs, info, intoLoadedClasses());

		if (!problems.isEmpty()) {
			throw new IllegalStateException(String.join("; ", problems));
		}

		return LateMixins.attach(c.id(), configs, info, addTweaker, intoLoadedClasses(), c.jar());
	}

	/**
	 * If the config cannot be read or its class cannot be linked, late mixins are kept out of
	 * classes that are already loaded.
	 */
	static boolean intoLoadedClasses() {
		try {
			return dev.lanvozo.LanvoZo.config().lateMixinsIntoLoadedClasses;
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/** Entry points held back, by mod and key — started again when the mod is switched on. */
	private static final Map<String, Map<String, List<Object>>> HELD = new java.util.concurrent.ConcurrentHashMap<>();

	/** The entry point keys that are held back. */
	private static final List<String> HELD_KEYS = List.of("main", "client");

	/**
	 * Entry point keys that are not calls from other mods into this one's code.
	 */
	private static final Set<String> QUIET_KEYS = Set.of("main", "client", "preLaunch", "modmenu");

	/**
	 * Every entry point of {@code metadata} that other mods call directly.
	 * On the metadata, not on the candidate: this is about mods that are in
	 * the game, and those are not candidates.
	 */
	public static Set<String> calledByOtherMods(ModMetadata metadata) {
		// Only LoaderModMetadata exposes entry point keys; any other metadata yields an empty set.
		// Example: keys main, client and rei give {rei}.
		if (metadata instanceof LoaderModMetadata m) {
			Set<String> keys = new java.util.TreeSet<>(m.getEntrypointKeys());
			keys.removeAll(QUIET_KEYS);

			return keys;
		}

		return Set.of();
	}

	/**
	 * Takes the main and client entry points away from the named mods before
	 * they start. {@link #startWithheld} hands them back.
	 *
	 * <p>Done by reflection on the loader's entry point storage; if that
	 * fails, everything held is put back and the mods start normally.
	 */
	public static synchronized Set<String> withhold(Set<String> modIds) {
		// Returns the ids withheld: all of modIds on success, none after a failure, because
		// putBack then restores everything.
		Set<String> done = new LinkedHashSet<>();

		if (modIds.isEmpty()) {
			return done;
		}

		try {
			Map<String, List<Object>> entryMap = entryMap();

			for (String key : HELD_KEYS) {
				List<Object> entries = entryMap.get(key);

				if (entries == null) {
					continue;
				}

				// Entry is a private nested class of the loader's storage, so its owning container
				// is read by reflection, once per key.
				Method getContainer = Class
						.forName("net.fabricmc.loader.impl.entrypoint.EntrypointStorage$Entry")
						.getDeclaredMethod("getModContainer");
				getContainer.setAccessible(true);

				// Iterates over a copy, because matching entries are removed from the live list.
				for (Object entry : List.copyOf(entries)) {
					String owner = ((ModContainerImpl) getContainer.invoke(entry)).getMetadata().getId();

					if (modIds.contains(owner)) {
						// The entry leaves the loader's list and is kept in HELD by mod and key,
						// in its original order.
						entries.remove(entry);
						HELD.computeIfAbsent(owner, k -> new java.util.LinkedHashMap<>())
								.computeIfAbsent(key, k -> new ArrayList<>())
								.add(entry);
					}
				}
			}

			done.addAll(modIds);
		} catch (Exception | LinkageError e) {
			LOGGER.error("Could not hold back entrypoints of {}; they start normally", modIds, e);

			// On failure every held entry goes back, including those held by earlier calls, and
			// HELD is cleared.
			putBack();
		}

		return done;
	}

	/** The loader's entry point storage map — shared by withhold and start. */
	@SuppressWarnings("unchecked")
	private static Map<String, List<Object>> entryMap() throws Exception {
		// Two reflective reads: first the loader's private storage, then that storage's map from
		// key to entry list. The live map is returned, so changes to it act on the loader.
		Object storage = field(FabricLoaderImpl.class, "entrypointStorage")
				.get(FabricLoaderImpl.INSTANCE);

		return (Map<String, List<Object>>) field(EntrypointStorage.class, "entryMap")
				.get(storage);
	}

	/** Puts everything held so far back — withhold's own rollback. */
	private static void putBack() {
		try {
			Map<String, List<Object>> entryMap = entryMap();

			// Entries are appended, so after a rollback they come after any entries still in the
			// list, not at their old positions.
			HELD.forEach((mod, byKey) -> byKey.forEach((key, entries) ->
					entryMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(entries)));
		} catch (Exception e) {
			LOGGER.error("Could not put held back entrypoints back", e);
		}

		// HELD is cleared in every case, even when putting back failed.
		HELD.clear();
	}

	/**
	 * Hands the held-back entry points of {@code id} back and calls them.
	 */
	public static synchronized Result startWithheld(String id) {
		// remove makes this one-shot: a second call finds nothing held.
		Map<String, List<Object>> held = HELD.remove(id);
		List<String> notes = new ArrayList<>();

		// With nothing held, the entry points already in storage for the mod are still run below.
		if (held != null) {
			try {
				Map<String, List<Object>> entryMap = entryMap();

				held.forEach((key, entries) ->
						entryMap.computeIfAbsent(key, k -> new ArrayList<>()).addAll(entries));
			} catch (Exception e) {
				return new Result(false, List.of(id + ": could not start (" + e + ")"), notes);
			}
		}

		// The mod must already be registered; run() finds its entry points by this container.
		ModContainerImpl container = (ModContainerImpl) FabricLoader.getInstance().getModContainer(id).orElse(null);

		if (container == null) {
			return new Result(false, List.of(id + ": not loaded"), notes);
		}

		ModAttribution.forgetUnknown();
		CrashGuard.guard(id);
		adding = true;

		try {
			run(container, "main", ModInitializer.class, ModInitializer::onInitialize);
			run(container, "client", ClientModInitializer.class, ClientModInitializer::onInitializeClient);
		} catch (Throwable t) {
			adding = false;
			LOGGER.error("Mod {} failed while starting after being turned on; it is switched off again", id, t);

			LiveSwitcher.quarantine(id);

			return new Result(false, List.of(id + ": failed while starting (" + rootMessage(t) + ")"), notes);
		}

		adding = false;

		// Let the hooks take note of what it registered.
		for (LiveHook hook : LiveSwitcher.hooks()) {
			// Unlike add, no counts are collected into notes here.
			hook.onAdded(id);
		}

		try {
			// A failure here is only logged and does not change the result.
			afterAdd.accept(id);
		} catch (RuntimeException e) {
			LOGGER.error("Follow-up after starting {} failed", id, e);
		}

		LOGGER.info("Started {} (was switched off since the game start)", id);

		return new Result(true, List.of(), notes);
	}

	/** The root message of an exception: the deepest cause, probably the one that explains it. */
	private static String rootMessage(Throwable t) {
		// Walks getCause to the deepest cause; the check against root itself stops on a throwable
		// that is its own cause. Example: a RuntimeException wrapping IOException "denied" gives
		// "IOException: denied".
		Throwable root = t;

		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}

		return root.getClass().getSimpleName() + ": " + root.getMessage();
	}

	/**
	 * Like {@link #add} — without nested jars, mixins and entry points: only
	 * the class path and the registration with the loader.
	 */
	static ModContainerImpl registerOnly(Candidate c) throws Exception {
		// As in add, the jar goes on the class path before registration.
		FabricLauncherBase.getLauncher().addToClassPath(c.jar());

		return register(c, candidate(c, null));
	}

	/**
	 * The container candidate for a mod — with {@code parent}, as a nested
	 * jar of that parent. If it cannot be linked to the parent, it shows as a
	 * mod of its own.
	 */
	private static ModCandidateImpl candidate(Candidate c, ModCandidateImpl parent) throws Exception {
		// A top-level mod is a plain candidate whose only path is the jar itself.
		if (parent == null) {
			Method createPlain = ModCandidateImpl.class.getDeclaredMethod("createPlain",
					List.class, LoaderModMetadata.class, boolean.class, Collection.class);
			createPlain.setAccessible(true);

			return (ModCandidateImpl) createPlain.invoke(
					null, List.of(c.jar()), c.metadata(), false, new ArrayList<>());
		}

		Method createNested = ModCandidateImpl.class.getDeclaredMethod("createNested",
				String.class, long.class, LoaderModMetadata.class, boolean.class, Collection.class);
		createNested.setAccessible(true);

		// A nested candidate gets a path inside the parent named after the unpacked file and a
		// size of 0, and then the real unpacked path through setPaths.
		ModCandidateImpl candidate = (ModCandidateImpl) createNested.invoke(
				null, "META-INF/jars/" + c.jar().getFileName(), 0L, c.metadata(), false, new ArrayList<>());
		candidate.setPaths(List.of(c.jar()));

		Method addParent = ModCandidateImpl.class.getDeclaredMethod("addParent", ModCandidateImpl.class);
		addParent.setAccessible(true);

		// addParent returns false when the link fails; the candidate is still returned and
		// registered.
		if (!(Boolean) addParent.invoke(candidate, parent)) {
			LOGGER.warn("{} could not be linked to {}; it shows as a mod of its own", c.id(), parent.getId());
		}

		return candidate;
	}

	/**
	 * Registers the container with the loader, so the mod counts as loaded,
	 * and adds its entry points to the loader's storage.
	 */
	private static ModContainerImpl register(Candidate c, ModCandidateImpl candidate) throws Exception {
		FabricLoaderImpl loader = FabricLoaderImpl.INSTANCE;
		ModContainerImpl container = new ModContainerImpl(candidate);

		@SuppressWarnings("unchecked")
		List<ModContainerImpl> mods = (List<ModContainerImpl>) field(FabricLoaderImpl.class, "mods").get(loader);
		@SuppressWarnings("unchecked")
		Map<String, ModContainerImpl> modMap = (Map<String, ModContainerImpl>) field(FabricLoaderImpl.class, "modMap").get(loader);
		EntrypointStorage entrypoints = (EntrypointStorage) field(FabricLoaderImpl.class, "entrypointStorage").get(loader);
		@SuppressWarnings("unchecked")
		Map<String, LanguageAdapter> adapters = (Map<String, LanguageAdapter>) field(FabricLoaderImpl.class, "adapterMap").get(loader);

		// The mod list and id map are changed while holding the loader's monitor; provided ids
		// point at the same container and replace any earlier mapping.
		synchronized (loader) {
			mods.add(container);
			modMap.put(c.id(), container);

			for (String provided : candidate.getProvides()) {
				modMap.put(provided, container);
			}
		}

		ModMixins.forget(c.id());

		// Every entry point key is stored, not only main and client; adapters lets storage resolve
		// each entry's language adapter.
		for (String key : c.metadata().getEntrypointKeys()) {
			for (EntrypointMetadata entry : c.metadata().getEntrypoints(key)) {
				entrypoints.add(container, key, entry, adapters);
			}
		}

		return container;
	}

	private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		// setAccessible is needed because the loader fields read through this method are private.
		Field f = owner.getDeclaredField(name);
		f.setAccessible(true);

		return f;
	}

	/**
	 * Written only around the entry point calls in add and startWithheld; it is volatile, so
	 * isAdding sees the current value from any thread.
	 */
	private static volatile boolean adding;

	/**
	 * Whether a mod's entry points are running right now, while it is added
	 * or started.
	 */
	public static boolean isAdding() {
		return adding;
	}

	/**
	 * Calls the entry points of the given key that belong to the container.
	 */
	private static <T> void run(ModContainerImpl container, String key, Class<T> type, Consumer<T> call) {
		for (EntrypointContainer<T> entry : FabricLoader.getInstance().getEntrypointContainers(key, type)) {
			// getEntrypointContainers returns every mod's entries for the key; comparing the
			// provider by identity keeps only this container's.
			if (entry.getProvider() == container) {
				call.accept(entry.getEntrypoint());
			}
		}
	}

	/**
	 * Whether a mod brings resources along.
	 */
	public static boolean hasAssets(String modId) {
		// True when the mod's container has an assets path; an unknown id gives false.
		return FabricLoader.getInstance().getModContainer(modId)
				.flatMap(m -> m.findPath("assets"))
				.isPresent();
	}

	/** Where nested jars are unpacked to. */
	public static Path nestedDir() {
		// Lives under the game directory; cleanNestedDir builds the same path from a given game
		// directory.
		return FabricLoader.getInstance().getGameDir().resolve(".lanvozo").resolve("nested");
	}

	/**
	 * Every nested mod jar that still has to be added live, unpacked, deepest
	 * first. Mods already in the game are skipped, and so is a mod seen
	 * before, which keeps circles from recursing forever. Nesting is followed
	 * at most five levels deep.
	 */
	static List<Candidate> nestedToLoad(Candidate c) throws IOException {
		List<Candidate> result = new ArrayList<>();
		collectNested(c, result, new HashSet<>(), 0);

		return result;
	}

	private static void collectNested(Candidate c, List<Candidate> out, Set<String> seen, int depth)
			throws IOException {
		// depth starts at 0 and a call at depth 5 returns, so the nested jars of a mod found at
		// depth 4 are never read.
		if (depth > 4 || c.metadata().getJars().isEmpty()) {
			return;
		}

		FabricLoader loader = FabricLoader.getInstance();
		// One directory per mod and version, passed through safe(); example: id foo and version
		// 1.2 give foo-1.2.
		Path dir = nestedDir().resolve(safe(c.id() + "-" + c.metadata().getVersion().getFriendlyString()));

		try (ZipFile zip = new ZipFile(c.jar().toFile())) {
			for (NestedJarEntry e : c.metadata().getJars()) {
				// Each NestedJarEntry names a path inside the zip; a missing one fails the whole
				// call.
				ZipEntry entry = zip.getEntry(e.getFile());

				if (entry == null) {
					throw new IOException("nested jar " + e.getFile() + " is missing");
				}

				// Only the file name of the nested path is kept as the target's name.
				Path target = dir.resolve(safe(Path.of(e.getFile()).getFileName().toString()));

				// Same size means already unpacked; otherwise unpack
				// atomically through a temporary file.
				if (!Files.exists(target) || Files.size(target) != entry.getSize()) {
					Files.createDirectories(dir);

					// The temp file sits in the target directory, so the move stays on one file
					// system; ZipEntry.getSize is -1 when the size is unknown, and such an entry
					// is unpacked again on every call.
					Path tmp = Files.createTempFile(dir, "unpack", ".tmp");

					try (InputStream in = zip.getInputStream(entry)) {
						Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
					}

					Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
				}

				// Nested jars are read without the peek cache.
				Candidate kid = read(target);

				// A kid already in the game, directly or through a provided id, is skipped
				// together with its own nested jars.
				boolean loaded = loader.isModLoaded(kid.id())
						|| kid.metadata().getProvides().stream().anyMatch(loader::isModLoaded);

				// seen.add fails for an id met before, so each nested id is listed once across the
				// whole tree.
				if (loaded || !seen.add(kid.id())) {
					continue;
				}

				// Dependencies of the deeper level first, then this one.
				collectNested(kid, out, seen, depth + 1);
				out.add(kid);
			}
		}
	}

	// Keeps only characters that are safe in a file name.
	private static String safe(String name) {
		// Example: "my mod/1.0" becomes "my_mod_1.0".
		return name.replaceAll("[^A-Za-z0-9._+-]", "_");
	}

	/**
	 * Deletes the directory nested jars are unpacked to, under the given
	 * game directory.
	 */
	public static void cleanNestedDir(Path gameDir) {
		// Builds the same path as nestedDir, but from the given directory, so FabricLoader is not
		// needed here.
		Path dir = gameDir.resolve(".lanvozo").resolve("nested");

		if (!Files.isDirectory(dir)) {
			return;
		}

		try (java.util.stream.Stream<Path> walk = Files.walk(dir)) {
			// Reverse path order puts every file before its directory, so each directory is
			// already empty when its turn comes.
			walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> {
				try {
					Files.deleteIfExists(p);
				} catch (IOException e) {
					// A locked file (the game's own class loader still has it
					// open): the next start is the next chance.
					LOGGER.debug("Could not delete {}", p, e);
				}
			});
		} catch (IOException e) {
			LOGGER.debug("Could not clean {}", dir, e);
		}
	}

	/**
	 * The required mod ids of a mod — for the question of which mods have to
	 * come with it.
	 */
	public static Set<String> dependencies(Candidate c) {
		// Keeps the metadata's order; only DEPENDS counts, so recommended or breaking mods are
		// left out. add uses this set to order nested jars.
		Set<String> ids = new LinkedHashSet<>();

		for (ModDependency dep : c.metadata().getDependencies()) {
			if (dep.getKind() == ModDependency.Kind.DEPENDS) {
				ids.add(dep.getModId());
			}
		}

		return ids;
	}
}

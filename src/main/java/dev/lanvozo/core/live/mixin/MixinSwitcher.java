/*
 * Keeps a switch state of disabled mixin classes and watched target names, and turns it into class
 * redefinitions. plan reads each loaded target's recorded bytes from MIXED, has HandlerNeutralizer
 * blank the handlers of the mods that are off, and apply publishes the state and redefines every
 * class in one call. A load transformer, registered once by install, records the bytes of classes
 * as they first load and neutralizes watched targets under the same state, so classes loaded after
 * a toggle match the ones that were redefined. MIXED is the shared base for every rebuild, so it
 * must hold bytes from before any neutralizing.
 */
package dev.lanvozo.core.live.mixin;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.ClassRedefiner;
import dev.lanvozo.core.live.StartOffGuard;

import java.io.IOException;
import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switches mods' mixins off and on in a running game by redefining their loaded target classes with the switched-off mods' merged handlers
 * neutralized. Target classes that load later are neutralized by a load transformer as they load.
 *
 * <p>Definitions are composed from the recorded loaded-version bytes of each class. When the JVM refuses a redefinition, the refused definitions are
 * written to {@code .lanvozo/refused/}.</p>
 */
public final class MixinSwitcher {

	private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");
	/**
	 * Game classes are recognized by identity with this loader, both in the load transformer and
	 * in the loaded-class snapshot.
	 */
	private static final ClassLoader GAME_LOADER = MixinSwitcher.class.getClassLoader();

	/** Loaded bytes of game classes with merged handlers or watched targets, by class name; seeded by the load transformer and prefetch. */
	private static final Map<String, byte[]> MIXED = new ConcurrentHashMap<>();

	/** The switched-off mixins, read by the load transformer for classes that load in between. */
	private static volatile Set<String> disabledMixins = Set.of();

	/** Target classes of the switched-off mixins, by name; the load transformer neutralizes them as they load. */
	private static volatile Set<String> watchedTargets = Set.of();

	/**
	 * Guarded by the class lock in install; it stays false when no instrumentation is present, so
	 * a later call tries again.
	 */
	private static boolean installed;

	/** A set of class redefinitions plus the state after applying it. */
	public record Plan(Map<Class<?>, byte[]> definitions, Set<String> disabledMixins,
		Set<String> watchedTargets, List<String> neutralized) {
	}

	private MixinSwitcher() {
	}

	public static synchronized void install() {
		if (installed) {
			return;
		}
		// The transformer is registered without retransform capability, so it sees first loads and
		// redefinitions but not retransforms; without an agent nothing is registered.
		AgentBridge.instrumentation().ifPresent(inst -> {
			inst.addTransformer(new LoadTransformer(), false);
			installed = true;
		});
	}

	/**
	 * Adds the mixins and targets of mods that are off at the start to the switch state, so their target classes are neutralized as they load.
	 * Mods whose mixins have problems are left out.
	 *
	 * @return the mod ids whose mixins have problems and were not added
	 */
	public static synchronized Set<String> armAtStart(Collection<String> offMods) {

		// Starts from the current state, so repeated calls add to it rather than replace it.
		var mixins = new HashSet<>(disabledMixins);
		var targets = new HashSet<>(watchedTargets);
		var refused = new LinkedHashSet<String>();
		for (var mod : offMods) {
			var info = ModMixins.of(mod);
			if (!info.problems().isEmpty()) {
				refused.add(mod);
				continue;
			}
			mixins.addAll(info.mixins().keySet());
			targets.addAll(info.targets());
		}
		// Only classes loading from now on are neutralized; nothing is redefined here.
		disabledMixins = Set.copyOf(mixins);
		// Both fields are replaced with immutable copies, so the transformer reading them never
		// sees a set that is still being filled.
		watchedTargets = Set.copyOf(targets);
		// The refused ids keep the order of offMods; an empty set means every mod was armed.
		return refused;
	}

	/**
	 * Builds the redefinitions for a toggle without applying them.
	 *
	 * @param changedTargets every class the toggled mods touch
	 * @param offMods        the mods that are off afterwards; their handlers are neutralized
	 */
	public static Plan plan(Collection<String> changedTargets, Collection<String> offMods) {

		// Unlike armAtStart, the state is rebuilt from offMods alone, and mods with problems are
		// not skipped here.
		var mixins = new HashSet<String>();
		var targets = new HashSet<String>();
		for (var mod : offMods) {
			var info = ModMixins.of(mod);
			mixins.addAll(info.mixins().keySet());
			targets.addAll(info.targets());
		}

		// Changed targets that are not loaded yet get no definition; the transformer handles them
		// when they load, using the watched targets that apply publishes.
		var loaded = loadedClasses(changedTargets);
		var definitions = new LinkedHashMap<Class<?>, byte[]>();
		var neutralized = new ArrayList<String>();
		for (var e : loaded.entrySet()) {
			// Every definition starts from the recorded loaded version, never from the current,
			// possibly neutralized bytes, so a class whose mods were turned back on gets its
			// handlers back: with an empty off set nothing is neutralized and the recorded bytes
			// are redefined unchanged.
			var mixed = mixedBytes(e.getValue());
			var result = HandlerNeutralizer.neutralize(mixed, mixins::contains,
				MixinSwitcher::mixinInfo, MixinSwitcher::originalBytes);
			// A null result means nothing was neutralized; the recorded bytes are still included
			// so that earlier neutralizing in that class is undone.
			definitions.put(e.getValue(), result.bytes() != null ? result.bytes() : mixed);
			for (var n : result.neutralized()) {
				// Entries read as className: handler, with the handler text as HandlerNeutralizer
				// reports it.
				neutralized.add(e.getKey() + ": " + n);
			}
		}
		return new Plan(definitions, Set.copyOf(mixins), Set.copyOf(targets), neutralized);
	}

	/**
	 * @return a reason naming the first of the mod's handlers that runs in a constructor of a loaded target class, or null if there is none
	 */
	public static String constructorReason(Collection<String> targets, String modId) {
		// Only this mod's mixins are checked, whatever the current switch state is.
		var mixins = ModMixins.of(modId).mixins().keySet();
		for (var e : loadedClasses(targets).entrySet()) {
			var handlers = HandlerNeutralizer.constructorHandlers(mixedBytes(e.getValue()), mixins::contains);
			if (!handlers.isEmpty()) {
				// For example a.b.Foo gives Foo; a name without a dot is kept whole because
				// lastIndexOf returns -1. Which target is reported first depends on HashMap
				// iteration order.
				var simple = e.getKey().substring(e.getKey().lastIndexOf('.') + 1);
				return handlers.get(0) + ": runs when " + simple
					+ " objects are made (objects made while the mod is off would miss its data)";
			}
		}
		return null;
	}

	/**
	 * Publishes a plan's state and applies its definitions as a single redefinition. A redefinition that the JVM refuses throws {@link LinkageError};
	 * the refused definitions are then written to {@code .lanvozo/refused/}.
	 */
	public static void apply(Plan plan) throws Exception {

		// Fails before any state is touched when no agent is attached.
		var inst = AgentBridge.instrumentation().orElseThrow(() -> new IllegalStateException("agent not loaded"));
		// State is published before redefining, so classes that load during the redefinition are
		// already handled under the new state; it stays published if the redefinition throws.
		disabledMixins = plan.disabledMixins();
		watchedTargets = plan.watchedTargets();
		if (plan.definitions().isEmpty()) {
			// With nothing loaded to redefine, only LateLinker is updated.
			LateLinker.applyDisabled(disabledMixins);
			return;
		}
		var defs = new ArrayList<ClassDefinition>();
		for (var e : plan.definitions().entrySet()) {
			defs.add(new ClassDefinition(e.getKey(), e.getValue()));
		}
		try {
			// All classes go in one redefineClasses call, so the JVM accepts or refuses them
			// together.
			inst.redefineClasses(defs.toArray(new ClassDefinition[0]));
		} catch (LinkageError e) {
			dumpRefused(plan, e);
			// The error is rethrown after the dump, so callers see the JVM's own reason.
			throw e;
		}
		LateLinker.applyDisabled(disabledMixins);
	}

	/** Writes the refused definitions and their loaded versions to disk so the cause can be read. */
	private static void dumpRefused(Plan plan, LinkageError error) {

		try {
			// Files are named by binary class name, such as a.b.Foo.class and
			// a.b.Foo.before.class, and overwrite earlier dumps of the same class.
			var dir = FabricLoader.getInstance().getGameDir().resolve(".lanvozo").resolve("refused");
			Files.createDirectories(dir);
			for (var e : plan.definitions().entrySet()) {
				Files.write(dir.resolve(e.getKey().getName() + ".class"), e.getValue());
				var before = MIXED.get(e.getKey().getName());
				if (before != null) {
					Files.write(dir.resolve(e.getKey().getName() + ".before.class"), before);
				}
			}
			LOGGER.error("The JVM refused the changed classes ({}); written to {}", error, dir);
		} catch (Exception | LinkageError e) {
			// Best effort: the linkage error carries the actual cause.
		}
	}

	/** Sets the switch state directly, without redefining loaded classes. */
	public static void setState(Set<String> mixins, Set<String> targets) {
		// Unlike armAtStart and plan, the given sets are stored as passed, without copying.
		disabledMixins = mixins;
		watchedTargets = targets;
		LateLinker.applyDisabled(mixins);
	}

	public static Set<String> currentDisabledMixins() {
		return disabledMixins;
	}

	public static Set<String> currentWatchedTargets() {
		return watchedTargets;
	}

	/**
	 * Records the loaded versions of the classes the given mods target, ahead of their first toggle.
	 *
	 * @return the number of class versions newly recorded
	 */
	public static int prefetch(Collection<String> modIds) {

		var targets = new HashSet<String>();
		for (var mod : modIds) {
			try {
				targets.addAll(ModMixins.of(mod).targets());
			} catch (RuntimeException e) {
				// Mods whose mixins cannot be read are skipped.
			}
		}
		var missing = new ArrayList<Class<?>>();
		for (var e : loadedClasses(targets).entrySet()) {
			// Classes already recorded are skipped, so their first recorded version is kept.
			if (!MIXED.containsKey(e.getKey())) {
				missing.add(e.getValue());
			}
		}
		if (missing.isEmpty()) {
			return 0;
		}
		// Missing classes are read in one call; putIfAbsent keeps any version the transformer
		// recorded in the meantime, though the returned count still includes such classes.
		var read = ClassRedefiner.currentBytes(missing);
		for (var e : read.entrySet()) {
			MIXED.putIfAbsent(e.getKey().getName(), e.getValue());
		}
		return read.size();
	}

	private static byte[] mixedBytes(Class<?> type) {
		// The first read is cached for good; if reading fails, no entry is stored and the failure
		// surfaces as IllegalStateException, so the next call tries again.
		return MIXED.computeIfAbsent(type.getName(), name -> {
			try {
				return ClassRedefiner.currentBytes(type);
			} catch (Exception e) {
				throw new IllegalStateException("cannot read bytes of " + name, e);
			}
		});
	}

	/** Package access to the recorded loaded bytes of a class. */
	static byte[] mixedBytesOf(Class<?> type) {
		return mixedBytes(type);
	}

	/** Replaces the recorded bytes of a class, or removes them when given null; returns the previous bytes. */
	static byte[] replaceMixed(String className, byte[] bytes) {
		// Map.put and remove both return the previous value, or null when nothing was recorded.
		return bytes == null ? MIXED.remove(className) : MIXED.put(className, bytes);
	}

	/** Package access to the loaded game classes of the given names. */
	static Map<String, Class<?>> loaded(Collection<String> names) {
		return loadedClasses(names);
	}

	/**
	 * Mixin marks merged handler methods with this annotation, so its internal name appears in the
	 * bytes of any class that has them.
	 */
	private static final byte[] MERGED_MARKER =
		"org/spongepowered/asm/mixin/transformer/meta/MixinMerged".getBytes(StandardCharsets.US_ASCII);

	/**
	 * A plain byte search, not a parse, so it matches the name wherever it occurs in the bytes.
	 * When the array is shorter than the marker, last is negative and the loop never runs, so the
	 * result is false.
	 */
	static boolean hasMergedHandlers(byte[] bytes) {

		var first = MERGED_MARKER[0];
		for (int i = 0, last = bytes.length - MERGED_MARKER.length; i <= last; i++) {
			if (bytes[i] != first) {
				continue;
			}
			int j = 1;
			// Stops at the first byte that differs; j reaching the marker length means a full
			// match starting at i.
			while (j < MERGED_MARKER.length && bytes[i + j] == MERGED_MARKER[j]) {
				j++;
			}
			if (j == MERGED_MARKER.length) {
				return true;
			}
		}
		return false;
	}

	/** The number of classes whose loaded versions are recorded. */
	public static int recordedClasses() {
		return MIXED.size();
	}

	/**
	 * Returns null when no mod read so far declares the mixin; HandlerNeutralizer receives that
	 * null as the lookup result.
	 */
	private static ModMixins.MixinClass mixinInfo(String mixinClass) {
		var mod = ModMixins.modOfMixin(mixinClass);
		return mod == null ? null : ModMixins.of(mod).mixins().get(mixinClass);
	}

	/** The pre-mixin class bytes, from the game loader's resources, or null when they cannot be read. */
	static byte[] originalBytes(String className) {

		// Dotted names map to resource paths, such as a.b.Foo to a/b/Foo.class; a missing resource
		// gives a null stream, which try-with-resources does not close.
		try (var in = GAME_LOADER.getResourceAsStream(className.replace('.', '/') + ".class")) {
			return in == null ? null : in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/** Finds the loaded game classes of the given names; when any is missing, the snapshot is refreshed once and searched again. */
	private static Map<String, Class<?>> loadedClasses(Collection<String> names) {

		var result = new HashMap<String, Class<?>>();
		// An empty name list, or a run with no agent, returns an empty map instead of failing.
		if (names.isEmpty()) {
			return result;
		}
		var inst = AgentBridge.instrumentation().orElse(null);
		if (inst == null) {
			return result;
		}
		// The cached snapshot is tried first; a fresh one is requested only when a name is absent,
		// and gameClasses may still serve that request from cache within 250 ms.
		var all = gameClasses(inst, false);
		boolean missing = false;
		for (var name : names) {
			var c = all.get(name);
			if (c != null) {
				result.put(name, c);
				continue;
			}
			missing = true;
		}
		if (missing) {
			all = gameClasses(inst, true);
			for (var name : names) {
				var c = all.get(name);
				if (c != null) {
					result.put(name, c);
				}
			}
		}
		return result;
	}

	// One shared snapshot of the game loader's classes; a fresh one is taken on request at most every 250 ms.
	private static volatile Map<String, Class<?>> gameClasses = Map.of();
	private static volatile long gameClassesAt;

	private static Map<String, Class<?>> gameClasses(Instrumentation inst, boolean fresh) {

		long now = System.nanoTime();
		// A zero timestamp means no snapshot exists yet, so the first call always builds one.
		// After that, a non-fresh request gets the cached map, and a fresh request is also served
		// from cache while the last build is under 250 ms old: built at 0.1 s, a fresh request at
		// 0.3 s gets the cached map, and one at 0.4 s builds a new one.
		if (gameClassesAt != 0 && (!fresh || now - gameClassesAt < 250_000_000L)) {
			return gameClasses;
		}
		var map = new HashMap<String, Class<?>>();
		// Only classes defined by the game loader count, so same-named classes from other loaders
		// never match.
		for (var c : inst.getAllLoadedClasses()) {
			if (c.getClassLoader() == GAME_LOADER) {
				map.put(c.getName(), c);
			}
		}
		gameClasses = map;
		gameClassesAt = now;
		return map;
	}

	/**
	 * Records the loaded bytes of game classes with merged handlers, and neutralizes the switched-off mixins' handlers in watched targets as they
	 * load. Other game classes are left alone.
	 */
	private static final class LoadTransformer implements ClassFileTransformer {

		/**
		 * Returning null tells the JVM to keep the bytes it passed in.
		 */
		@Override
		public byte[] transform(Module module, ClassLoader loader, String internalName, Class<?> redefined,
			ProtectionDomain domain, byte[] bytes) {

			// Only first loads of game classes are handled, not redefinitions.
			if (redefined != null || loader != GAME_LOADER || internalName == null || bytes == null) {
				return null;
			}
			var name = internalName.replace('/', '.');
			// LateShapes may rewrite the class first; every later step works on its output, and
			// that output is returned even when nothing is neutralized.
			var rewritten = LateShapes.onLoad(internalName, bytes);
			if (rewritten != null) {
				bytes = rewritten;
			}
			if (hasMergedHandlers(bytes)) {
				// Record before neutralizing so later turn-ons rebuild on the loaded version, not the neutralized one.
				MIXED.putIfAbsent(name, bytes.clone());
			}
			// Each volatile field is read once into a local, so a single load works against one
			// captured set.
			var targets = watchedTargets;
			if (targets.isEmpty() || !targets.contains(name)) {
				// rewritten is null when LateShapes changed nothing, so the class then loads
				// unchanged.
				return rewritten;
			}
			// Record the loaded version so later toggles build on it.
			MIXED.putIfAbsent(name, bytes.clone());
			try {
				var mixins = disabledMixins;
				var result = HandlerNeutralizer.neutralize(bytes, mixins::contains,
					MixinSwitcher::mixinInfo, MixinSwitcher::originalBytes);
				if (result.bytes() != null) {
					LOGGER.info("Neutralized {} handler(s) in newly loaded {}", result.neutralized().size(), name);
				}
				// Neutralized bytes win; otherwise whatever LateShapes produced, or null, is
				// returned.
				return result.bytes() != null ? result.bytes() : rewritten;
			} catch (RuntimeException e) {
				LOGGER.error("Could not neutralize handlers in {}; switched-off mods stay active there", name, e);
				// An unsupported handler shape is blamed on its mod.
				if (e instanceof HandlerNeutralizer.UnsupportedHandlerException) {
					// A message such as a$b$mod$h: detail is cut at the first colon to a$b$mod$h,
					// which splits into four parts, so mod is blamed; fewer than four parts blames
					// no one.
					var parts = String.valueOf(e.getMessage()).split(":", 2)[0].split("\\$");
					// The mod id is the third '$'-separated part of the message's leading name.
					if (parts.length >= 4) {
						StartOffGuard.blame(parts[2]);
					}
				}
				// The class then loads with the off mods' handlers still active, as the error
				// above reports.
				return rewritten;
			}
		}
	}
}

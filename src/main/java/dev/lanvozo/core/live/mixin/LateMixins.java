/*
 * Lets a mod's mixin configs join the running Mixin after startup. problems and structureProblems
 * only inspect state and report why a set of configs cannot be accepted. attach adds the configs
 * while holding the transformer and processor locks, has the processor select them and, for
 * targets that are loaded already, transforms those classes with only this mod's configs and
 * analyses them for relocation. commit later registers the collected interfaces and fields,
 * defines hidden nestmates, swaps the mixed bytes and redefines the classes, and undoes all of
 * that on failure. All Mixin internals are reached by reflection through field.
 */
package dev.lanvozo.core.live.mixin;

import dev.lanvozo.LanvoZo;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.impl.launch.FabricLauncherBase;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.launch.MixinInitialisationError;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.extensibility.IMixinConfig;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The Mixin side of the late activation: appends a mod's mixin configs to the
 * running Mixin, lets Mixin prepare them and records what was prepared for the
 * classes that are loaded already, so those can be relocated and applied later.
 */
public final class LateMixins {

	private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

	private LateMixins() {
	}

	/** Late shapes (new fields and interfaces) are on: the kill switch is unset and the config allows it. */
	public static boolean shapesEnabled() {
		// The property switches the feature off only when it is exactly "false". Any other value,
		// or no value, falls through to the config.
		if ("false".equals(System.getProperty("lanvozo.lateShapes"))) {
			return false;
		}
		// If the LanvoZo config cannot be read or linked, the feature counts as off and nothing
		// is thrown.
		try {
			return LanvoZo.config().lateMixinsNewFieldsAndInterfaces;
		} catch (RuntimeException | LinkageError e) {
			return false;
		}
	}

	/**
	 * Takes a dotted binary name. It serves as the target check in problems and attach, and as the
	 * loaded check for interfaces and jar classes.
	 */
	public static boolean isLoaded(String className) {
		return FabricLauncherBase.getLauncher().isClassLoaded(className);
	}

	/**
	 * Why a mod with these mixin configs cannot be activated late, or the empty
	 * list when it can. {@code intoLoaded} says whether mixins into classes that
	 * are loaded already are accepted at all.
	 */
	public static List<String> problems(Collection<String> configs, ModMixins.Info info, boolean intoLoaded) {
		List<String> reasons = new ArrayList<>();
		Object processor;
		// When the transformer or its processor field cannot be reached, no other check can be
		// made, so this becomes the only reason returned.
		try {
			processor = processor();
		} catch (ReflectiveOperationException | RuntimeException e) {
			reasons.add("uses mixins (the running Mixin cannot take new ones: " + e + ")");

			return reasons;
		}
		// The set joins Mixin's config list, its registered names and the processor's selected
		// configs. A name known to any of these is refused as a duplicate.
		Set<String> used = usedConfigNames(processor);

		for (String config : configs) {
			if (used.contains(config)) {
				reasons.add("mixin config " + config + " is already used");
			}
		}
		if (!info.problems().isEmpty()) {
			reasons.add("uses mixins LanvoZo cannot switch off: " + info.problems());
		}

		// Mixins into classes that are loaded already need the intoLoaded switch and a
		// structure that can be relocated.
		List<String> loaded = loadedTargets(info, LateMixins::isLoaded);

		// With intoLoaded off, the loaded targets alone are a reason. With it on, only mixins
		// whose structure cannot be relocated count. For example, five loaded targets with
		// intoLoaded false give one reason naming three targets plus "and 2 more".
		if (!loaded.isEmpty()) {
			if (!intoLoaded) {
				reasons.add("uses mixins into classes that are already loaded (" + shortList(loaded) + ")");
			} else {
				reasons.addAll(structureProblems(info, loaded));
			}
		}

		return reasons;
	}

	/**
	 * Why the structure changes (added fields and interfaces) of the mixins to
	 * classes that are loaded already cannot be relocated, or the empty list when
	 * they can. Stops after three reasons.
	 */
	public static List<String> structureProblems(ModMixins.Info info, Collection<String> loaded) {
		List<String> reasons = new ArrayList<>();
		// Read once, so every mixin in this pass is judged under the same setting.
		boolean shapes = shapesEnabled();

		for (ModMixins.MixinClass m : info.mixins().values()) {
			// Without the late shapes any structure change is a problem; an interface that
			// does not belong to the mod is one in any case.
			String problem = !shapes && !m.structure().isEmpty() ? m.structure().get(0) : null;

			// An interface entry whose slash name is not one of the mod's classes replaces the
			// earlier problem and ends the scan. Such an interface is reported even when shapes
			// are on.
			for (String s : m.structure()) {
				if (!s.startsWith("interface ")) {
					continue;
				}
				String itf = s.substring("interface ".length());

				if (!info.classes().contains(itf.replace('.', '/'))) {
					problem = "interface " + ModMixins.simpleName(itf);
					break;
				}
			}

			// Only the first loaded target of a mixin produces a reason. Unloaded targets, and
			// mixins with no problem, are skipped.
			for (String target : m.targets()) {
				if (!loaded.contains(target) || problem == null) {
					continue;
				}

				// When the foreign interface is the target itself, the mixin goes into a loaded
				// interface, and the reason is worded for that case.
				if (problem.equals("interface " + ModMixins.simpleName(target))) {
					reasons.add("mixes into the loaded interface " + ModMixins.simpleName(target) + " ("
							+ ModMixins.simpleName(m.name()) + ")");
				} else {
					reasons.add("adds " + problem + " to the loaded class " + ModMixins.simpleName(target) + " ("
							+ ModMixins.simpleName(m.name()) + ")");
				}

				break;
			}

			// Each mixin adds at most one reason, so the list stops at exactly three.
			if (reasons.size() >= 3) {
				return reasons;
			}
		}

		return reasons;
	}

	/** The targets of the mixins that the predicate finds loaded, each once. */
	public static List<String> loadedTargets(ModMixins.Info info, Predicate<String> loaded) {
		// Keeps the order in which targets are first seen and drops repeats. A target named by two
		// mixins appears once.
		List<String> result = new ArrayList<>();

		for (ModMixins.MixinClass m : info.mixins().values()) {
			for (String target : m.targets()) {
				if (loaded.test(target) && !result.contains(target)) {
					result.add(target);
				}
			}
		}

		return result;
	}

	/**
	 * The result of {@code attach}: the configs added to Mixin, what was prepared
	 * for the classes that are loaded already and the interfaces and fields that
	 * will be relocated.
	 */
	public static final class Attached {

		/**
		 * These fields are package-private so that commit, release and detach can read them
		 * directly.
		 */
		final String modId;
		final Set<String> configs;
		final Set<String> mixins;
		final List<Prepared> prepared;
		final LateShapes.Shapes shapes;

		Attached(String modId, Set<String> configs, Set<String> mixins, List<Prepared> prepared,
				LateShapes.Shapes shapes) {
			this.modId = modId;
			this.configs = configs;
			this.mixins = mixins;
			this.prepared = prepared;
			this.shapes = shapes;
		}

		/**
		 * Counts only targets whose transform changed the class. Unchanged targets never get a
		 * Prepared entry.
		 */
		public int loadedTargets() {
			return this.prepared.size();
		}

		public int interfaces() {
			return this.shapes.interfaces().size();
		}

		/**
		 * Sums the new fields over all targets. For example, two fields on one class and one on
		 * another give 3.
		 */
		public int fields() {
			int n = 0;

			for (Map<String, LateShapes.NewField> f : this.shapes.fields().values()) {
				n += f.size();
			}

			return n;
		}

	}

	/** One loaded target with its relocation result. */
	record Prepared(Class<?> target, LateRelocator.Result result) {
	}

	/** The result of a prepare: the prepared classes and the interfaces and fields they bring in. */
	private record PrepareResult(List<Prepared> prepared, LateShapes.Shapes shapes) {
	}

	/**
	 * Appends a mod's mixin configs to the running Mixin and lets it prepare them
	 * under the transformer's and the processor's locks. When targets are loaded
	 * already the configs are made non-required for the prepare, and the loaded
	 * classes are transformed and prepared for relocation.
	 *
	 * @param beforeSelect is run after the target check and before the configs are
	 *                     added, inside the locks
	 * @param intoLoaded   accept mixins into classes that are loaded already
	 * @param jar          the mod jar, read for the interfaces the mod brings in
	 */
	public static Attached attach(
			String modId,
			Collection<String> configs,
			ModMixins.Info info,
			Runnable beforeSelect,
			boolean intoLoaded,
			Path jar
	) throws ReflectiveOperationException {
		Object transformer = transformer();
		// The processor comes from the transformer's private field. Both objects serve as the
		// locks below.
		Object processor = field(transformer.getClass(), "processor").get(transformer);
		// Duplicate names in configs collapse here, so the later size check compares against the
		// distinct names.
		Set<String> mine = Set.copyOf(configs);
		PrepareResult prepared;

		// Holding both locks keeps regular Mixin processing out while the configs are
		// added and prepared.
		synchronized (transformer) {
			synchronized (processor) {
				// Checked again inside the locks, because classes may have loaded since problems
				// ran.
				List<String> loaded = loadedTargets(info, LateMixins::isLoaded);

				if (!loaded.isEmpty() && !intoLoaded) {
					throw new IllegalStateException("mixin targets were loaded meanwhile: " + shortList(loaded));
				}

				// Runs while both monitors are held, so it must not wait on another thread that
				// needs them.
				beforeSelect.run();
				for (String config : configs) {
					try {
						Mixins.addConfiguration(config);
					} catch (MixinInitialisationError e) {
						// A config Mixin cannot read refuses the mod like one it does not accept,
						// and the configs added before it are taken out again.
						detach(processor, mine);
						throw new IllegalStateException("Mixin could not read the config " + config, e);
					}
				}

				List<Object> raws = new ArrayList<>();

				// Mixin's whole config list is scanned, and only entries whose names are in mine
				// are decorated with the mod id and the fabric-compat value.
				for (Config raw : Mixins.getConfigs()) {
					if (!mine.contains(raw.getName())) {
						continue;
					}

					IMixinConfig config = raw.getConfig();
					config.decorate("fabric-modId", modId);
					config.decorate("fabric-compat", 17004);
					raws.add(config);
				}

				// Fewer matches than names means Mixin did not turn at least one added name into a
				// Config. The ones it did take are removed again before the throw.
				if (raws.size() != mine.size()) {
					detach(processor, mine);
					throw new IllegalStateException("Mixin did not accept the configs " + configs + " (see the log)");
				}

				// Falls back to Mixin's current environment when the processor has none set.
				Object environment = field(processor.getClass(), "currentEnvironment").get(processor);

				if (environment == null) {
					environment = MixinEnvironment.getCurrentEnvironment();
				}

				if (!loaded.isEmpty()) {
					LOGGER.info(
							"{}: {} mixin targets are loaded already; Mixin will report them as 'loaded too early', LanvoZo applies those itself",
							modId,
							loaded.size()
					);
				}

				// Only when targets are loaded are the configs marked as not required for the
				// select. Otherwise the map is empty and nothing changes. The finally block below
				// puts the old flags back whether select succeeds or throws.
				Map<Object, Boolean> required = setRequired(raws, loaded.isEmpty() ? null : false);
				// select is private on the processor, so it is made accessible and invoked with
				// the chosen environment.
				Method select = processor.getClass().getDeclaredMethod("select", MixinEnvironment.class);
				select.setAccessible(true);

				try {
					select.invoke(processor, environment);
				} catch (InvocationTargetException e) {
					// The configs are removed from the pending list. The real cause is then
					// unwrapped from the reflection wrapper and rethrown.
					forgetPending(processor, mine);

					Throwable cause = e.getCause() != null ? e.getCause() : e;
					throw new IllegalStateException("Mixin could not prepare the configs: " + cause, cause);
				} finally {
					restoreRequired(required);
				}
				// A config the environment did not select would never be prepared.
				Set<String> selected = selectedConfigNames(processor);
				// Any requested name absent from the processor's configs list after select counts
				// as missing. All of this mod's configs are then removed from Mixin's config set,
				// the list and the pending list before the throw.
				List<String> missing = new ArrayList<>();

				for (String config : configs) {
					if (!selected.contains(config)) {
						missing.add(config);
					}
				}

				if (!missing.isEmpty()) {
					detach(processor, mine);
					throw new IllegalStateException(
							"Mixin did not select the configs " + missing + " (other environment or invalid, see the log)");
				}

				try {
					// With no loaded targets nothing needs transforming, so the result is empty
					// and has no shapes.
					prepared = loaded.isEmpty() ?
							new PrepareResult(List.of(), LateShapes.Shapes.EMPTY) :
							prepareLoaded(modId, transformer, processor, (MixinEnvironment) environment, mine, info,
									loaded, jar);
				} catch (RuntimeException | LinkageError | ReflectiveOperationException e) {
					// The configs must not stay in the running Mixin when the prepare failed.
					detach(processor, mine);
					// The original exception is rethrown unchanged, after the configs have been
					// removed.
					throw e;
				}
			}
		}

		LOGGER.info(
				"Mixin configs of {} added after the game start: {} ({} loaded classes prepared, {} interfaces and {} fields relocated)",
				modId,
				configs,
				prepared.prepared().size(),
				prepared.shapes().interfaces().size(),
				prepared.shapes().fields().values().stream().mapToInt(Map::size).sum()
		);

		// The mixin names are copied from info so that commit, release and the failure path can
		// hold and release their handlers.
		return new Attached(modId, mine, Set.copyOf(info.mixins().keySet()), prepared.prepared(), prepared.shapes());
	}

	@SuppressWarnings("unchecked")
	private static PrepareResult prepareLoaded(
			String modId,
			Object transformer,
			Object processor,
			MixinEnvironment environment,
			Set<String> mine,
			ModMixins.Info info,
			List<String> loaded,
			Path jar
	) throws ReflectiveOperationException {
		// Looks up the Class objects for the loaded names. A name that has no entry is refused in
		// the loop.
		Map<String, Class<?>> classes = MixinSwitcher.loaded(loaded);
		// This is the processor's live list, edited in place, so transformClass sees only this
		// mod's configs while the loop runs.
		List<Object> configList = (List<Object>) field(processor.getClass(), "configs").get(processor);
		// Only this mod's configs take part in transforming the loaded classes; the
		// others are put back afterwards.
		List<Object> saved = new ArrayList<>(configList);
		List<LateRelocator.Analysis> analyses = new ArrayList<>();
		IMixinTransformer mixin = (IMixinTransformer) transformer;
		Set<String> mixinNames = info.mixins().keySet();
		boolean newShapes = shapesEnabled();
		// Interfaces of the mod itself may only be added with the late shapes on.
		Predicate<String> ownInterface = itf -> newShapes && info.classes().contains(itf);

		configList.removeIf(c -> !mine.contains(((IMixinConfig) c).getName()));

		try {
			for (String name : loaded) {
				Class<?> target = classes.get(name);

				if (target == null) {
					throw new IllegalStateException(name + " is loaded but not by the game class loader");
				}

				// The class's current mixed bytes as kept by MixinSwitcher. They are compared with
				// the transform result and passed to the analysis.
				byte[] mixed = MixinSwitcher.mixedBytesOf(target);
				// Mixin gets a copy so the mixed bytes stay as they are.
				byte[] full;

				try {
					full = mixin.transformClass(environment, name, mixed.clone());
				} catch (RuntimeException | Error e) {
					throw new IllegalStateException("Mixin could not apply the mixins to " + name + ": " + e, e);
				}

				// A null or identical result means this mod's mixins changed nothing in the class,
				// so the class is skipped.
				if (full == null || Arrays.equals(full, mixed)) {
					continue;
				}

				// HandlerNeutralizer receives the fully mixed bytes, lookups for this mod's mixins
				// and MixinSwitcher's original bytes. Only the resulting bytes are kept.
				byte[] neutral = HandlerNeutralizer
						.neutralize(full, mixinNames::contains, info.mixins()::get, MixinSwitcher::originalBytes)
						.bytes();

				try {
					// The analysis sees the mixed, full and neutral variants side by side. Its
					// unit id is the mod id, a colon and the dotted class name, for example
					// "examplemod:a.B".
					analyses.add(LateRelocator.analyze(
							target,
							mixed,
							full,
							neutral,
							mixinNames::contains,
							info.mixins()::get,
							modId + ":" + name,
							ownInterface,
							newShapes
					));
				} catch (LateRelocator.Refused e) {
					// A Refused is turned into an IllegalStateException carrying the same message,
					// which ends the whole prepare.
					throw new IllegalStateException(e.getMessage(), e);
				}
			}
		} finally {
			// Restores the full config list in its earlier order, even when a transform threw.
			configList.clear();
			configList.addAll(saved);
		}

		try {
			// This run's shapes are merged with those registered already, so each analysis is
			// finished against every known interface and field. Only this run's shapes are
			// returned for registering.
			LateShapes.Shapes shapes = shapesOf(analyses, info, loaded, jar);
			LateShapes.Shapes all = LateShapes.current().plus(shapes);
			List<Prepared> result = new ArrayList<>();

			for (LateRelocator.Analysis a : analyses) {
				result.add(new Prepared(a.target(), LateRelocator.finish(a, all)));
			}

			// The jar's classes are checked against the new interfaces before anything
			// is registered.
			if (!shapes.interfaces().isEmpty()) {
				// A check is needed only when new interfaces arrive.
				checkJar(jar, all, shapes);
			}

			return new PrepareResult(result, shapes);
		} catch (LateRelocator.Refused e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	/**
	 * The interfaces, moved members and new fields the analyses bring in. Every
	 * method of a new interface has to be present after the transformation or be a
	 * public method of the target.
	 */
	private static LateShapes.Shapes shapesOf(List<LateRelocator.Analysis> analyses, ModMixins.Info info, List<String> loaded, Path jar) throws LateRelocator.Refused {
		Map<String, LateShapes.Itf> interfaces = new HashMap<>();
		Map<String, Map<String, String>> moved = new HashMap<>();
		Map<String, Map<String, LateShapes.NewField>> fields = new HashMap<>();

		for (LateRelocator.Analysis a : analyses) {
			String t = a.name();

			// Each moved member key maps to the analysis's unit id, grouped under the target's
			// name.
			if (!a.moved().isEmpty()) {
				Map<String, String> m = new HashMap<>();
				a.moved().keySet().forEach(k -> m.put(k, a.unitId()));
				moved.put(t, Map.copyOf(m));
			}

			// Each new field records its unit id and whether its access flags mark it static.
			if (!a.fields().isEmpty()) {
				Map<String, LateShapes.NewField> f = new HashMap<>();
				a.fields().forEach((k, node) -> f.put(k, new LateShapes.NewField(
						a.unitId(),
						(node.access & Opcodes.ACC_STATIC) != 0
				)));
				fields.put(t, Map.copyOf(f));
			}

			for (String itf : a.interfaces()) {
				LateShapes.Itf known = interfaces.get(itf);
				// An interface already seen on an earlier target reuses its method set. Only the
				// first occurrence reads the jar.
				Set<String> methods = known != null ? known.methods() : interfaceMethods(itf, jar);
				Set<String> present = new HashSet<>();
				// Keys are the method name followed by its descriptor, for example "run()V", the
				// same form that interfaceMethods builds.
				a.after().methods.forEach(m -> present.add(m.name + m.desc));

				for (String method : methods) {
					// A method that is neither in the transformed class nor public on the target,
					// inherited ones included, refuses the whole prepare.
					if (!present.contains(method) && !hasPublicMethod(a.target(), method)) {
						throw new LateRelocator.Refused(
								ModMixins.simpleName(a.target().getName()) + " does not implement " + method + " of " + LateShapes.simple(itf));
					}
				}

				// impls maps each implementing class name to its unit id across all analyses. An
				// interface added to two classes therefore lists both.
				Map<String, String> impls = new HashMap<>(known != null ? known.impls() : Map.of());
				impls.put(a.target().getName(), a.unitId());
				interfaces.put(itf, new LateShapes.Itf(itf, methods, Map.copyOf(impls)));
			}
		}

		// The scope is the mod's own classes plus the targets that are not loaded yet.
		Set<String> scope = new HashSet<>(info.classes());

		// Targets use dotted names and the mod's classes use slash names, so targets are converted
		// before they join the scope.
		for (String target : info.targets()) {
			if (!loaded.contains(target)) {
				scope.add(target.replace('.', '/'));
			}
		}

		return new LateShapes.Shapes(Map.copyOf(interfaces), Map.copyOf(moved), Map.copyOf(fields), Set.copyOf(scope));
	}

	/** The methods (with descriptor, without the static ones) of an interface from the mod jar. */
	private static Set<String> interfaceMethods(String itf, Path jar) throws LateRelocator.Refused {
		// Read before the loaded check, so an interface absent from the jar is reported as
		// unreadable.
		byte[] bytes = readFromJar(jar, itf + ".class");

		if (bytes == null) {
			throw new LateRelocator.Refused("cannot read the interface " + LateShapes.simple(itf));
		}

		// Converted to a dotted name for the launcher's loaded check.
		if (isLoaded(itf.replace('/', '.'))) {
			throw new LateRelocator.Refused("the interface " + LateShapes.simple(itf) + " is loaded already");
		}

		ClassNode node = new ClassNode();
		// SKIP_CODE is enough here, because only access flags, super interfaces, method names and
		// descriptors are read.
		new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);

		if ((node.access & Opcodes.ACC_INTERFACE) == 0) {
			throw new LateRelocator.Refused(LateShapes.simple(itf) + " is not an interface");
		}

		// Only interfaces without super interfaces are accepted. The reason names the first super
		// interface.
		if (!node.interfaces.isEmpty()) {
			throw new LateRelocator.Refused(
					"the interface " + LateShapes.simple(itf) + " extends " + LateShapes.simple(node.interfaces.get(0)));
		}

		Set<String> methods = new HashSet<>();

		for (MethodNode m : node.methods) {
			boolean isStatic = (m.access & Opcodes.ACC_STATIC) != 0;

			// Static interface methods need no implementation, so they are left out of the set.
			if (isStatic) {
				continue;
			}

			// Default methods are not supported.
			if ((m.access & Opcodes.ACC_ABSTRACT) == 0) {
				throw new LateRelocator.Refused("the interface " + LateShapes.simple(itf) + " has the default method " + m.name);
			}

			methods.add(m.name + m.desc);
		}

		return Set.copyOf(methods);
	}

	/** Whether a public non-static method with the name and descriptor exists on the class, inherited ones included. */
	private static boolean hasPublicMethod(Class<?> target, String key) {
		try {
			// getMethods covers public methods, inherited ones included. ASM's descriptor gives
			// the key the same name-plus-descriptor form.
			for (Method m : target.getMethods()) {
				if (Modifier.isStatic(m.getModifiers())) {
					continue;
				}

				if (key.equals(m.getName() + Type.getMethodDescriptor(m))) {
					return true;
				}
			}

			return false;
		} catch (LinkageError e) {
			return false;
		}
	}

	/**
	 * Refuses when a class of the mod jar that mentions one of the new interfaces
	 * and would be rewritten by the shapes is loaded already.
	 */
	private static void checkJar(Path jar, LateShapes.Shapes all, LateShapes.Shapes mine) throws LateRelocator.Refused {
		// The new interface names, in slash form as UTF-8 bytes, serve as a cheap byte search
		// before any class is parsed.
		List<byte[]> markers = new ArrayList<>();

		for (String itf : mine.interfaces().keySet()) {
			markers.add(itf.getBytes(StandardCharsets.UTF_8));
		}

		try (ZipFile zip = new ZipFile(jar.toFile())) {
			Enumeration<? extends ZipEntry> entries = zip.entries();

			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				String name = e.getName();

				// Only class files count. Entries under META-INF are passed over.
				if (!name.endsWith(".class") || name.startsWith("META-INF/")) {
					continue;
				}

				byte[] bytes;

				try (InputStream in = zip.getInputStream(e)) {
					bytes = in.readAllBytes();
				}

				// Classes whose bytes contain none of the names are skipped without parsing.
				if (!LateShapes.mentionsAny(bytes, markers)) {
					continue;
				}

				ClassNode node = LateShapes.read(bytes);

				// Checks with the merged shapes whether the class would be changed. Only changed
				// classes matter for the loaded check.
				if (LateShapes.rewrite(node, all, null, true)) {
					String binary = node.name.replace('/', '.');

					// The new interfaces themselves are exempt here, because interfaceMethods has
					// already refused loaded ones.
					if (isLoaded(binary) && !mine.interfaces().containsKey(node.name)) {
						throw new LateRelocator.Refused(
								"the class " + LateShapes.simple(node.name) + " of the mod was loaded before its mixins were applied");
					}
				}
			}
		} catch (IOException e) {
			// Any failure to read the jar refuses the prepare and keeps the IO message.
			throw new LateRelocator.Refused("cannot read the jar (" + e.getMessage() + ")");
		}
	}

	/** Reads one entry of the jar, or {@code null} when it is not there or cannot be read. */
	private static byte[] readFromJar(Path jar, String entry) {
		// A missing or unreadable jar gives null, just as a missing entry does.
		try (ZipFile zip = new ZipFile(jar.toFile())) {
			ZipEntry e = zip.getEntry(entry);

			if (e == null) {
				return null;
			}

			try (InputStream in = zip.getInputStream(e)) {
				return in.readAllBytes();
			}
		} catch (IOException e) {
			return null;
		}
	}

	public static void commit(Attached attached, Collection<String> offMods) throws Exception {
		// Without prepared classes there is nothing to redefine, and no handlers are held.
		if (attached.prepared.isEmpty()) {
			return;
		}

		// The handlers of these mixins are held until the loaded classes are redefined.
		LateLinker.hold(attached.mixins);

		// Holds each target's previous mixed bytes in order. The keys name the classes to
		// redefine, and on failure the values are swapped back.
		Map<String, byte[]> old = new LinkedHashMap<>();
		List<String> units = new ArrayList<>();

		try {
			// The late interfaces and fields are registered before the classes that use them.
			if (!attached.shapes.isEmpty()) {
				LateShapes.register(attached.shapes);
			}

			for (Prepared p : attached.prepared) {
				LateRelocator.Result r = p.result();

				// Only results with hidden bytes get a nestmate. The others only replace the mixed
				// bytes.
				if (r.hidden() != null) {
					// The relocated members live in a hidden nestmate of the target.
					MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(p.target(), MethodHandles.lookup());
					MethodHandles.Lookup hidden = lookup.defineHiddenClass(
							r.hidden(),
							true,
							MethodHandles.Lookup.ClassOption.NESTMATE
					);
					// The unit id has the same form as in prepareLoaded: the mod id, a colon and
					// the dotted target name.
					String id = attached.modId + ":" + r.target().replace('/', '.');
					LateLinker.register(new LateLinker.Unit(id, p.target(), hidden, r.handlerMixins()));
					units.add(id);
				}

				old.put(p.target().getName(), MixinSwitcher.replaceMixed(p.target().getName(), r.newMixed()));
			}

			// One plan covers every swapped class, and offMods is passed along to it.
			MixinSwitcher.apply(MixinSwitcher.plan(old.keySet(), offMods));
		} catch (Exception | LinkageError e) {
			// Put the classes back and undo the registrations of this run.
			LOGGER.error("Applying the mixins of {} to loaded classes failed; putting the classes back", attached.modId, e);
			// Only classes whose bytes were already swapped are in old. Each one gets its previous
			// bytes back and is planned and applied again.
			old.forEach(MixinSwitcher::replaceMixed);

			try {
				MixinSwitcher.apply(MixinSwitcher.plan(old.keySet(), offMods));
			} catch (Exception | LinkageError again) {
				// A failed restore is logged, and the rest of the undo still runs.
				LOGGER.error("Could not put the classes back", again);
			}

			if (!attached.shapes.isEmpty()) {
				LateShapes.unregister(attached.shapes);
			}

			// Removes the units registered in this run, releases the held handlers and takes the
			// configs out of Mixin before the original exception is rethrown.
			units.forEach(LateLinker::unregister);
			LateLinker.release(attached.mixins);
			detach(attached);

			throw e;
		}

		LOGGER.info("Mixins of {} applied to {} loaded classes", attached.modId, attached.prepared.size());
	}

	/** Releases the held handlers of the mixins. */
	public static void release(Attached attached) {
		// Needed after a successful commit, because commit keeps the handlers held.
		LateLinker.release(attached.mixins);
	}

	/** Takes the appended configs out of the running Mixin again. */
	public static void detach(Attached attached) {
		// Takes the same two locks in the same order as attach, so the two cannot interleave on
		// the processor's lists.
		try {
			Object transformer = transformer();
			Object processor = field(transformer.getClass(), "processor").get(transformer);

			synchronized (transformer) {
				synchronized (processor) {
					detach(processor, attached.configs);
				}
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A failure here is logged and not thrown.
			LOGGER.error("Could not take the mixin configs of {} out of Mixin", attached.modId, e);
		}
	}

	@SuppressWarnings("unchecked")
	private static void detach(Object processor, Set<String> names) {
		// Configs that select has not taken yet stay in Mixin's config set, where a later select
		// would pick them up.
		Mixins.getConfigs().removeIf(c -> names.contains(c.getName()));

		try {
			// Removes the configs by name from the processor's configs list and then from the
			// pending list. Each step logs its own failure, so one failure does not skip the
			// other.
			List<Object> configs = (List<Object>) field(processor.getClass(), "configs").get(processor);
			configs.removeIf(c -> names.contains(((IMixinConfig) c).getName()));
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.error("Could not take the mixin configs {} out of Mixin", names, e);
		}

		forgetPending(processor, names);
	}

	/** Sets the `required` flag of the configs and remembers the old values; nothing when the value is null. */
	private static Map<Object, Boolean> setRequired(List<Object> configs, Boolean value) throws ReflectiveOperationException {
		// Keyed by the config object itself, so restoreRequired changes exactly the objects
		// changed here.
		Map<Object, Boolean> old = new IdentityHashMap<>();

		// A null value means no change, and the empty map makes the restore do nothing.
		if (value == null) {
			return old;
		}

		for (Object config : configs) {
			Field f = field(config.getClass(), "required");
			old.put(config, f.getBoolean(config));
			f.setBoolean(config, value);
		}

		return old;
	}

	private static void restoreRequired(Map<Object, Boolean> old) {
		old.forEach((config, value) -> {
			try {
				// A failed restore is logged, and the remaining configs are still restored.
				field(config.getClass(), "required").setBoolean(config, value);
			} catch (ReflectiveOperationException e) {
				LOGGER.warn("Could not restore the required flag of {}", config, e);
			}
		});
	}

	/** The `IMixinTransformer` of the running Mixin; throws when there is none. */
	static Object transformer() {
		// Whatever the current environment reports is accepted only if it is an IMixinTransformer.
		Object transformer = MixinEnvironment.getCurrentEnvironment().getActiveTransformer();

		if (!(transformer instanceof IMixinTransformer)) {
			throw new IllegalStateException("no active Mixin transformer");
		}

		return transformer;
	}

	static Object processor() throws ReflectiveOperationException {
		Object transformer = transformer();

		// Each call reads the processor field again from the current transformer.
		return field(transformer.getClass(), "processor").get(transformer);
	}

	/**
	 * The config names Mixin knows of: its configs, the registered names
	 * (`Mixins.registeredConfigs`) where the field can be read, and the configs
	 * the processor selected.
	 */
	@SuppressWarnings("unchecked")
	private static Set<String> usedConfigNames(Object processor) {
		Set<String> names = new HashSet<>();

		for (Config config : Mixins.getConfigs()) {
			names.add(config.getName());
		}

		try {
			// registeredConfigs is read as a static field. When it cannot be read, the other two
			// sources still count.
			names.addAll((Set<String>) field(Mixins.class, "registeredConfigs").get(null));
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.debug("Could not read Mixin's registered configs", e);
		}

		names.addAll(selectedConfigNames(processor));
		return names;
	}

	/** The names of the configs in the processor's `configs` list. */
	@SuppressWarnings("unchecked")
	private static Set<String> selectedConfigNames(Object processor) {
		Set<String> names = new HashSet<>();

		try {
			// A failed read gives an empty set. A caller that expects a config then treats it as
			// missing.
			for (Object config : (List<Object>) field(processor.getClass(), "configs").get(processor)) {
				names.add(((IMixinConfig) config).getName());
			}
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.debug("Could not read Mixin's selected configs", e);
		}

		return names;
	}

	/** Drops the configs from the pending list so a failed prepare cannot feed a later selection. */
	@SuppressWarnings("unchecked")
	private static void forgetPending(Object processor, Set<String> names) {
		try {
			// Uses the same name matching as the configs list, on the processor's pendingConfigs
			// field.
			List<Object> pending = (List<Object>) field(processor.getClass(), "pendingConfigs").get(processor);
			pending.removeIf(c -> names.contains(((IMixinConfig) c).getName()));
		} catch (ReflectiveOperationException | RuntimeException e) {
			LOGGER.warn("Could not clean up Mixin's pending configs", e);
		}
	}

	static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Class<?> c = owner;

		// Walks up the superclasses because the field may be declared on a parent of the runtime
		// class. The first match is made accessible.
		while (c != null) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
			}
		}

		// Reached only when no class in the chain declares the field.
		throw new NoSuchFieldException(owner.getName() + "." + name);
	}

	private static String shortList(List<String> names) {
		List<String> simple = new ArrayList<>();

		// Gives at most three simple names. For example, five names give "A, B, C and 2 more".
		for (String n : names.subList(0, Math.min(3, names.size()))) {
			simple.add(ModMixins.simpleName(n));
		}

		return String.join(", ", simple) + (names.size() > 3 ? " and " + (names.size() - 3) + " more" : "");
	}

}

/*
 * Reads which mixin classes a mod declares, and what each one targets and injects. It parses the
 * mod's fabric.mod.json, its mixin config files and the mixin class bytes with ASM, without
 * loading any of them. of reads from the installed mod container, caches the result per mod, and
 * records which mod declares each mixin so that handlers found in merged code can be traced back.
 * ofJar runs the same parsing over a jar file and caches nothing. The Info and MixinClass records
 * answer questions about targets, problems, and which declared handler a merged method came from.
 */
package dev.lanvozo.core.live.mixin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.lanvozo.mc.McCore;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.ZipFile;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

/**
 * A mod's mixins, read from its mixin configs: each mixin class with its target classes, handlers, unsupported injectors and non-handler structure.
 * Results are cached per mod.
 */
public final class ModMixins {

	/** A mixin class: target classes, handlers, unsupported injectors and non-handler structure. */
	public record MixinClass(String name, Set<String> targets, Map<String, Handler> handlers, List<String> problems, List<String> structure) {

		/**
		 * The handler for a merged method name: one with a matching name and the same descriptor, else the only one with a matching name, else null.
		 */
		public Handler handlerFor(String mergedName, String desc) {

			// A descriptor match returns at once; otherwise a name match counts only when it is
			// unique. With handlers foo(I)V and foo(J)V and a merged x$foo of (Z)V, two names
			// match and the result is null; with only foo(I)V, that handler would be returned
			// despite the different descriptor.
			Handler byName = null;
			int nameMatches = 0;
			for (var h : handlers.values()) {
				// Merged names may carry a '$'-separated prefix, so x$foo matches handler foo; a
				// plain name must match exactly.
				if (mergedName.equals(h.name()) || mergedName.endsWith("$" + h.name())) {
					if (h.desc().equals(desc)) {
						return h;
					}
					byName = h;
					nameMatches++;
				}
			}
			return nameMatches == 1 ? byName : null;
		}
	}

	/** A mixin handler method with its kind and annotation. */
	public record Handler(String name, String desc, HandlerKind kind, AnnotationNode annotation) {
	}

	/** A mod's mixins by class name, plus the internal names of its classes when read from a jar that has mixins (empty otherwise). */
	public record Info(String modId, Map<String, MixinClass> mixins, Set<String> classes) {

		/**
		 * Used for installed mods, whose class names are not collected.
		 */
		public Info(String modId, Map<String, MixinClass> mixins) {
			this(modId, mixins, Set.of());
		}

		public Set<String> targets() {
			// Order follows the mixins map, and a target shared by several mixins appears once.
			var all = new LinkedHashSet<String>();
			for (var m : mixins.values()) {
				all.addAll(m.targets());
			}
			return all;
		}

		/**
		 * Keeps the order of targets(), filtered by McCore.isNetworkClass.
		 */
		public List<String> networkTargets() {

			var result = new ArrayList<String>();
			for (var target : targets()) {
				if (isNetworkClass(target)) {
					result.add(target);
				}
			}
			return result;
		}

		public List<String> problems() {
			var all = new ArrayList<String>();
			for (var m : mixins.values()) {
				// A mixin's problems count only when the mixin can actually apply in this game.
				if (m.problems().isEmpty() || anyTargetPresent(m)) {
					for (var p : m.problems()) {
						all.add(simpleName(m.name()) + ": " + p);
					}
				}
			}
			return all;
		}
	}

	/**
	 * Holds the results of of, including empty ones for unknown mods; ofJar never touches it.
	 */
	private static final Map<String, Info> CACHE = new ConcurrentHashMap<>();
	/** The mod that declares each mixin class (by class name), filled as installed mods are read. */
	private static final Map<String, String> MIXIN_TO_MOD = new ConcurrentHashMap<>();

	private ModMixins() {
	}

	/** @return the mod's mixins, read once and cached */
	public static Info of(String modId) {
		// ConcurrentHashMap runs read at most once per absent key and blocks other callers for the
		// same mod while it runs.
		return CACHE.computeIfAbsent(modId, ModMixins::read);
	}

	/** Drops a mod's cached mixins. */
	public static void forget(String modId) {
		// Only the cache entry is removed; the mod's MIXIN_TO_MOD entries stay until a later read
		// overwrites them.
		CACHE.remove(modId);
	}

	/** @return the installed mod declaring the given mixin class, or null if no mod read so far declares it */
	public static String modOfMixin(String mixinClassName) {
		return MIXIN_TO_MOD.get(mixinClassName);
	}

	private static Info read(String modId) {

		Map<String, MixinClass> mixins = new LinkedHashMap<>();
		var container = FabricLoader.getInstance().getModContainer(modId);
		// A mod id with no container gives an empty Info, which is cached and registers no mixins.
		if (container.isEmpty()) {
			return new Info(modId, mixins);
		}
		var mod = container.get();
		Function<String, byte[]> reader = path -> readBytes(mod, path);

		for (var config : configsOf(reader)) {
			readConfig(reader, config, mixins);
		}
		// A mixin name declared by two mods maps to whichever mod was read last.
		for (var name : mixins.keySet()) {
			MIXIN_TO_MOD.put(name, modId);
		}
		return new Info(modId, mixins);
	}

	/**
	 * Reads a mod's mixins from the given jar instead of its installed container. The classes are the jar's class names, read only when it has mixins.
	 */
	public static Info ofJar(String modId, Path jar) throws IOException {

		Map<String, MixinClass> mixins = new LinkedHashMap<>();
		// The reader uses the open zip, so it only works inside this try block.
		try (var zip = new ZipFile(jar.toFile())) {
			Function<String, byte[]> reader = path -> {
				var entry = zip.getEntry(path);
				if (entry == null) {
					return null;
				}
				try (var in = zip.getInputStream(entry)) {
					return in.readAllBytes();
				} catch (IOException e) {
					return null;
				}
			};
			for (var config : configsOf(reader)) {
				readConfig(reader, config, mixins);
			}
			var classes = new HashSet<String>();
			// Class names are collected only when mixins were found, as internal names such as
			// a/b/Foo, with META-INF entries skipped.
			if (!mixins.isEmpty()) {
				var entries = zip.entries();
				while (entries.hasMoreElements()) {
					var name = entries.nextElement().getName();
					if (name.endsWith(".class") && !name.startsWith("META-INF/")) {
						classes.add(name.substring(0, name.length() - ".class".length()));
					}
				}
			}
			return new Info(modId, mixins, Set.copyOf(classes));
		}
	}

	/** The mod's mixin config names for the current environment, from its fabric.mod.json. */
	private static List<String> configsOf(Function<String, byte[]> reader) {

		var configs = new ArrayList<String>();
		var json = readJson(reader, "fabric.mod.json");
		if (json != null && json.has("mixins")) {
			// Plain string entries apply in both environments; object entries without an
			// environment default to *.
			boolean client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
			for (var e : json.getAsJsonArray("mixins")) {
				if (e.isJsonPrimitive()) {
					configs.add(e.getAsString());
				} else if (e.isJsonObject()) {
					var o = e.getAsJsonObject();
					var env = o.has("environment") ? o.get("environment").getAsString() : "*";
					// Configs for the other environment are skipped.
					if (env.equals("*") || env.equals(client ? "client" : "server")) {
						configs.add(o.get("config").getAsString());
					}
				}
			}
		}
		return configs;
	}

	private static void readConfig(Function<String, byte[]> reader, String configName, Map<String, MixinClass> out) {

		var config = readJson(reader, configName);
		if (config == null) {
			return;
		}
		// Without a package, the listed names are taken as already fully qualified.
		var pkg = config.has("package") ? config.get("package").getAsString() : "";
		boolean client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
		var names = new ArrayList<String>();
		addAll(config, "mixins", names);
		// Common mixins come first, then those for the current side; the other side's list is
		// never read.
		addAll(config, client ? "client" : "server", names);

		for (var simple : names) {
			var className = pkg.isEmpty() ? simple : pkg + "." + simple;
			var bytes = reader.apply(className.replace('.', '/') + ".class");
			// Listed classes that are missing from the mod are skipped without recording a
			// problem; a name repeated across configs replaces the earlier parse but keeps its
			// first position.
			if (bytes != null) {
				out.put(className, parseMixin(className, bytes));
			}
		}
	}

	/** Parses one mixin class from its bytes. */
	static MixinClass parseMixin(String className, byte[] bytes) {

		var node = new ClassNode();
		// SKIP_CODE is enough because only class, method and field signatures and annotations are
		// read.
		new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);
		var targets = new LinkedHashSet<String>();
		var problems = new ArrayList<String>();
		var handlers = new HashMap<String, Handler>();

		for (var a : annotations(node.visibleAnnotations, node.invisibleAnnotations)) {
			if (a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;") && a.values != null) {
				// ASM stores annotation values as alternating name and value entries, so i steps
				// by two.
				for (int i = 0; i < a.values.size(); i += 2) {
					var key = (String) a.values.get(i);
					var value = a.values.get(i + 1);
					// value holds class literals as ASM Types, which getClassName turns into
					// dotted names; targets holds strings whose slashes are turned into dots.
					if (key.equals("value") && value instanceof List<?> list) {
						for (var t : list) {
							targets.add(((Type) t).getClassName());
						}
					} else if (key.equals("targets") && value instanceof List<?> list) {
						for (var t : list) {
							targets.add(((String) t).replace('/', '.'));
						}
					}
				}
			}
		}
		for (var m : node.methods) {
			for (var a : annotations(m.visibleAnnotations, m.invisibleAnnotations)) {
				if (a.desc.equals("Lorg/spongepowered/asm/mixin/Overwrite;")) {
					// An overwrite is recorded as a handler of kind ORIGINAL_BODY, and the
					// remaining checks for that annotation are skipped.
					handlers.put(m.name + m.desc, new Handler(m.name, m.desc, HandlerKind.ORIGINAL_BODY, a));
					continue;
				}
				var kind = HandlerKind.of(a.desc);
				if (kind != null) {
					// Keys are name plus descriptor, so overloads stay separate, and a second
					// recognized annotation on the same method replaces the first.
					handlers.put(m.name + m.desc, new Handler(m.name, m.desc, kind, a));
				} else if (HandlerKind.isInjector(a.desc)) {
					// Injectors that HandlerKind has no kind for become problems, such as
					// unsupported injector Foo on bar, and the method is not recorded as a
					// handler.
					problems.add("unsupported injector " + simpleName(Type.getType(a.desc).getClassName()) + " on " + m.name);
				}
			}
		}

		var structure = new ArrayList<String>();
		// Structure records the parts that are not handlers: an interface mixin, added interfaces
		// and new fields; @Shadow fields only refer to existing fields and are left out.
		if ((node.access & Opcodes.ACC_INTERFACE) != 0) {
			structure.add("accessor interface " + simpleName(className));
		}
		for (var itf : node.interfaces) {
			structure.add("interface " + itf.replace('/', '.'));
		}
		for (var f : node.fields) {
			boolean shadow = false;
			for (var a : annotations(f.visibleAnnotations, f.invisibleAnnotations)) {
				shadow |= a.desc.equals("Lorg/spongepowered/asm/mixin/Shadow;");
			}
			if (!shadow) {
				structure.add("field " + f.name);
			}
		}
		return new MixinClass(className, targets, handlers, problems, structure);
	}

	private static List<AnnotationNode> annotations(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
		// In ASM nodes, either list is null when there are no annotations of that visibility.
		var all = new ArrayList<AnnotationNode>();
		if (visible != null) {
			all.addAll(visible);
		}
		if (invisible != null) {
			all.addAll(invisible);
		}
		return all;
	}

	private static void addAll(JsonObject config, String key, List<String> out) {
		// Absent keys and values that are not arrays add nothing.
		if (config.has(key) && config.get(key).isJsonArray()) {
			var array = config.getAsJsonArray(key);
			for (var e : array) {
				out.add(e.getAsString());
			}
		}
	}

	private static JsonObject readJson(Function<String, byte[]> reader, String path) {
		var bytes = reader.apply(path);
		if (bytes == null) {
			return null;
		}
		// Text that cannot be parsed, or a top-level value that is not an object, gives null, the
		// same as a missing file.
		try {
			return JsonParser.parseReader(new InputStreamReader(
				new ByteArrayInputStream(bytes), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static byte[] readBytes(ModContainer mod, String path) {
		// The path is looked up among the mod's own files; if it is absent or cannot be read, the
		// result is null.
		var p = mod.findPath(path);
		if (p.isEmpty()) {
			return null;
		}
		try (var in = Files.newInputStream(p.get())) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	static boolean anyTargetPresent(MixinClass m) {
		// getResource only locates the class file; it does not load or initialize the target.
		var loader = ModMixins.class.getClassLoader();
		for (var target : m.targets()) {
			if (loader.getResource(target.replace('.', '/') + ".class") != null) {
				return true;
			}
		}
		// A problem is a model problem only when its mixin can apply: one with a target but
		// none present is skipped (the under-approximation); one with no targets still counts.
		return m.targets().isEmpty();
	}

	static boolean isNetworkClass(String name) {
		return McCore.isNetworkClass(name);
	}

	static String simpleName(String className) {
		// a.b.Foo gives Foo; a name without dots is returned as it is.
		int dot = className.lastIndexOf('.');
		return dot < 0 ? className : className.substring(dot + 1);
	}
}

/*
 * Finds the loaded classes that the game's class loader attributes to a mod, picks out their
 * non-static void or boolean methods that implement interfaces owned by other, non-infrastructure
 * mods, and rewrites those method bodies through the instrumentation agent. targets runs
 * classesOf, then collect and foreignInterfaces for each class. disable reads each target's
 * current bytes, empties the methods with stub and redefines all changed classes in one call. It
 * returns a Runnable that redefines them back from the kept bytes. Without an agent, nothing is
 * found or changed.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.core.AgentBridge;
import dev.lanvozo.core.ClassRedefiner;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.CodeSource;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switch a mod off by emptying its implementations of other mods' callback
 * interfaces.
 *
 * <p>Only callbacks returning {@code void} or {@code boolean} are rewritten:
 * a {@code void} callback returns at once, a {@code boolean} one returns
 * {@code false}. The original bytes are kept so the change can be undone.
 */
public final class CallbackStubber implements LiveHook {
    public static final CallbackStubber INSTANCE = new CallbackStubber();

    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");
    /** Classes the game itself loaded; only those are candidates. */
    private static final ClassLoader GAME_LOADER = CallbackStubber.class.getClassLoader();

    /** A callback class and the methods to empty, each as name+descriptor. */
    record Target(Class<?> type, Set<String> methods) {}

    private CallbackStubber() {}

    @Override
    public String name() {
        return "library callbacks";
    }

    @Override
    public int count(String modId) {
        int n = 0;
        // Counts methods, not classes: two targets holding 3 and 2 methods give 5. Each call
        // rescans every loaded class, as disable does.
        for (Target t : targets(modId)) n += t.methods().size();
        return n;
    }

    @Override
    public Runnable disable(String modId) {
        Instrumentation inst = AgentBridge.instrumentation().orElse(null);
        List<Target> targets = targets(modId);
        // Without an agent, or with no targets, no class is touched and the returned undo does
        // nothing.
        if (inst == null || targets.isEmpty()) return () -> {};

        // Holds, in insertion order, the exact bytes each class had before stubbing; the undo
        // replays these, so only classes that were actually stubbed are restored.
        Map<Class<?>, byte[]> originals = new LinkedHashMap<>();
        List<ClassDefinition> stubbed = new ArrayList<>();
        for (Target t : targets) {
            // Classes the JVM refuses to redefine are skipped without a message rather than
            // failing the whole batch.
            if (!inst.isModifiableClass(t.type())) continue;
            try {
                byte[] original = ClassRedefiner.currentBytes(t.type());
                byte[] changed = stub(original, t.methods());
                // stub returns null when none of the named methods has a body to replace, for
                // example when all are abstract or native; such a class is neither redefined nor
                // recorded.
                if (changed == null) continue;
                originals.put(t.type(), original);
                stubbed.add(new ClassDefinition(t.type(), changed));
            } catch (Exception | LinkageError e) {
                LOGGER.warn("Cannot pause callbacks in {} ({})", t.type().getName(), e.toString());
            }
        }
        if (stubbed.isEmpty()) return () -> {};
        try {
            // All classes are redefined in one call, so a rejection surfaces to the caller as an
            // exception instead of an undo.
            inst.redefineClasses(stubbed.toArray(new ClassDefinition[0]));
        } catch (Exception e) {
            throw new IllegalStateException("could not pause the library callbacks of " + modId, e);
        }
        LOGGER.info("Paused {} library callback class(es) of {}", stubbed.size(), modId);
        // The undo sends back the bytes captured before stubbing, again as a single batch.
        return () -> {
            List<ClassDefinition> back = new ArrayList<>();
            originals.forEach((type, bytes) -> back.add(new ClassDefinition(type, bytes)));
            try {
                inst.redefineClasses(back.toArray(new ClassDefinition[0]));
            } catch (Exception e) {
                throw new IllegalStateException("could not restore the library callbacks of " + modId, e);
            }
        };
    }

    /**
     * Which of this mod's classes hold callbacks of other mods' interfaces. A
     * callback is taken from the class itself or, failing that, from the
     * nearest superclass of the same mod that declares it.
     */
    static List<Target> targets(String modId) {
        Map<Class<?>, Set<String>> found = new LinkedHashMap<>();
        for (Class<?> type : classesOf(modId)) {
            // Interfaces, hidden and annotation types are not scanned as implementers. A class
            // whose interfaces or methods cannot be resolved is logged at debug level and skipped.
            if (type.isInterface() || type.isHidden() || type.isAnnotation()) continue;
            try {
                collect(type, modId, found);
            } catch (RuntimeException | LinkageError e) {
                LOGGER.debug("Skipping {} while looking for callbacks ({})", type.getName(), e.toString());
            }
        }
        List<Target> result = new ArrayList<>();
        // The method sets are copied into immutable sets, so a returned Target cannot change
        // afterwards.
        found.forEach((type, methods) -> result.add(new Target(type, Set.copyOf(methods))));
        return result;
    }

    /**
     * For each void or boolean instance method of a foreign interface, climbs from type through
     * its superclasses while they still belong to modId. It stops at the first class declaring
     * that name and those parameter types, and records name plus descriptor under that class only
     * if the method is concrete, has the same return type and its class is not hidden. Example: if
     * Sub declares nothing and its superclass Base declares onTick, found gets Base mapped to
     * onTick()V.
     */
    private static void collect(Class<?> type, String modId, Map<Class<?>, Set<String>> found) {
        for (Class<?> api : foreignInterfaces(type, modId)) {
            for (Method m : api.getDeclaredMethods()) {
                // Static and synthetic interface methods are never treated as callbacks.
                if (Modifier.isStatic(m.getModifiers()) || m.isSynthetic()) continue;
                Class<?> ret = m.getReturnType();
                if (ret != void.class && ret != boolean.class) continue;
                Class<?> c = type;
                // The walk ends at the first superclass outside the mod, so library or game
                // superclasses are never rewritten.
                while (c != null && modId.equals(ModAttribution.modOf(c))) {
                    Method own;
                    try {
                        own = c.getDeclaredMethod(m.getName(), m.getParameterTypes());
                    } catch (NoSuchMethodException e) {
                        c = c.getSuperclass();
                        continue;
                    }
                    if (!Modifier.isAbstract(own.getModifiers())
                            && own.getReturnType() == ret
                            && !c.isHidden()) {
                        found.computeIfAbsent(c, k -> new HashSet<>())
                                .add(own.getName() + Type.getMethodDescriptor(own));
                    }
                    // The first declaring class wins even when its method is abstract or returns
                    // another type; classes further up are not examined.
                    break;
                }
            }
        }
    }

    /**
     * Interfaces of another, non-infrastructure mod the class or one of its superclasses
     * implements, superinterfaces included.
     */
    private static Set<Class<?>> foreignInterfaces(Class<?> type, String modId) {
        Set<Class<?>> result = new HashSet<>();
        // Starts from the interfaces the class and each of its superclasses implement directly,
        // so an override of a callback only a superclass implements is found, and walks their
        // superinterfaces; seen keeps an interface reached along two paths from being processed
        // twice.
        Deque<Class<?>> todo = new ArrayDeque<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) todo.addAll(List.of(c.getInterfaces()));
        Set<Class<?>> seen = new HashSet<>();
        while (!todo.isEmpty()) {
            Class<?> api = todo.pop();
            if (!seen.add(api)) continue;
            String owner = ModAttribution.modOf(api);
            // Interfaces with no owner, the mod's own interfaces and those of infrastructure mods
            // are not collected, but their superinterfaces are still walked.
            if (owner != null && !owner.equals(modId) && !ModAttribution.isInfrastructure(owner)) {
                result.add(api);
            }
            todo.addAll(List.of(api.getInterfaces()));
        }
        return result;
    }

    /** The loaded, modifiable classes of the game's loader owned by {@code modId}. */
    private static List<Class<?>> classesOf(String modId) {
        List<Class<?>> result = new ArrayList<>();
        Instrumentation inst = AgentBridge.instrumentation().orElse(null);
        if (inst == null) return result;
        // Many classes share one jar; attribute by the jar's location, so
        // there is one lookup per jar, not per class.
        Map<String, String> sourceOwner = new HashMap<>();
        for (Class<?> c : inst.getAllLoadedClasses()) {
            // Only classes defined by the same loader as this class are considered; arrays and
            // primitives carry no code of their own.
            if (c.getClassLoader() != GAME_LOADER || c.isArray() || c.isPrimitive()) continue;
            CodeSource source = c.getProtectionDomain() == null
                    ? null
                    : c.getProtectionDomain().getCodeSource();
            String key = source == null || source.getLocation() == null
                    ? null
                    : source.getLocation().toString();
            String owner;
            // Classes without a code location are attributed one at a time, with no caching.
            if (key == null) {
                owner = ModAttribution.modOf(c);
            } else {
                owner = sourceOwner.get(key);
                if (owner == null) {
                    String found = ModAttribution.modOf(c);
                    // An unattributed location is cached as the empty string, so a later class
                    // from it is a cache hit rather than another lookup.
                    owner = found == null ? "" : found;
                    sourceOwner.put(key, owner);
                }
            }
            if (modId.equals(owner) && inst.isModifiableClass(c)) result.add(c);
        }
        return result;
    }

    /** Empty the described methods, or {@code null} when there is nothing to change. */
    static byte[] stub(byte[] bytes, Set<String> methods) {
        ClassNode node = new ClassNode();
        // Read with flags 0, so frames and debug labels stay in the instruction list and vanish
        // with it when a body is cleared.
        new ClassReader(bytes).accept(node, 0);
        boolean changed = false;
        for (MethodNode m : node.methods) {
            if (!methods.contains(m.name + m.desc)) continue;
            // Abstract and native methods have no code to replace and are left as they are.
            if ((m.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) continue;
            Type ret = Type.getReturnType(m.desc);
            m.instructions.clear();
            m.tryCatchBlocks.clear();
            // Local variable entries and their annotations point at labels that no longer exist
            // once the instructions are cleared, so they are dropped.
            if (m.localVariables != null) m.localVariables.clear();
            m.visibleLocalVariableAnnotations = null;
            m.invisibleLocalVariableAnnotations = null;
            // Boolean callbacks answer false; every other return sort falls to a plain RETURN.
            if (ret.getSort() == Type.BOOLEAN) {
                m.instructions.add(new InsnNode(Opcodes.ICONST_0));
                m.instructions.add(new InsnNode(Opcodes.IRETURN));
            } else {
                m.instructions.add(new InsnNode(Opcodes.RETURN));
            }
            // One stack slot is enough: ICONST_0 pushes a single int and RETURN pushes nothing.
            m.maxStack = 1;
            // ASM's argument size includes a slot for this, which static methods drop. For an
            // instance method (IJ)Z that gives 1+1+2 = 4 locals; for a static one, 3.
            m.maxLocals = (Type.getArgumentsAndReturnSizes(m.desc) >> 2)
                    - (((m.access & Opcodes.ACC_STATIC) != 0) ? 1 : 0);
            changed = true;
        }
        if (!changed) return null;
        // Frames and maxima are not computed because the new bodies have no branches and the
        // maxima were set above.
        ClassWriter writer = new ClassWriter(0);
        node.accept(writer);
        return writer.toByteArray();
    }
}

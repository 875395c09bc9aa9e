/*
 * Replaces and reads back class bytes through the Instrumentation that AgentBridge supplies.
 * redefine swaps a loaded class's definition for a full new class file. Both currentBytes
 * overloads register a retransform-capable transformer that copies the buffer it is given and
 * returns null. They then retransform the targets and remove the transformer in a finally block,
 * so it never stays installed. Every entry point throws IllegalStateException when no agent is
 * loaded.
 */
package dev.lanvozo.core;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class ClassRedefiner {

    private ClassRedefiner() {
    }

    /**
     * Reloads {@code target} with {@code newBytes}, a full class file. Throws
     * {@link UnsupportedOperationException} if the JVM cannot redefine classes and
     * {@link UnmodifiableClassException} if {@link Instrumentation#isModifiableClass} says no.
     */
    public static void redefine(Class<?> target, byte[] newBytes)
            throws ClassNotFoundException, UnmodifiableClassException {
        // Triggers AgentBridge's one-time lookup; with no agent this throws before any capability
        // check.
        Instrumentation inst = requireInstrumentation();
        if (!inst.isRedefineClassesSupported()) {
            throw new UnsupportedOperationException("JVM does not support class redefinition");
        }
        if (!inst.isModifiableClass(target)) {
            throw new UnmodifiableClassException(target.getName());
        }
        // The declared ClassNotFoundException comes from redefineClasses; errors the JVM raises
        // for bytes it rejects propagate to the caller.
        inst.redefineClasses(new ClassDefinition(target, newBytes));
    }

    /**
     * Asks the JVM for the exact bytes it currently has for target: a listening transformer is
     * added and the class is retransformed once, without changing it.
     */
    public static byte[] currentBytes(Class<?> target) throws UnmodifiableClassException {
        Instrumentation inst = requireInstrumentation();
        if (!inst.isRetransformClassesSupported()) {
            throw new UnsupportedOperationException("JVM does not support retransformation");
        }
        AtomicReference<byte[]> captured = new AtomicReference<>();
        ClassFileTransformer recorder = new ClassFileTransformer() {
            @Override
            public byte[] transform(Module module, ClassLoader loader, String className,
                                    Class<?> classBeingRedefined, ProtectionDomain domain,
                                    byte[] buffer) {
                // Compared by reference; other classes passing through the transformer during the
                // call are ignored.
                if (classBeingRedefined == target) {
                    // Cloned so the captured copy is independent of the buffer the JVM passed in.
                    captured.set(buffer.clone());
                }
                return null; //null means leave the class file untouched
            }
        };
        // The true flag makes the transformer retransform-capable; without it retransformClasses
        // would not call it.
        inst.addTransformer(recorder, true);
        try {
            // Every transformer here returns null, so the class comes out unchanged and the call
            // only reads its bytes.
            inst.retransformClasses(target);
        } finally {
            inst.removeTransformer(recorder);
        }
        byte[] bytes = captured.get();
        // Still null if the transformer was never called for target.
        if (bytes == null) {
            throw new IllegalStateException("No bytes captured for " + target.getName());
        }
        return bytes;
    }

    /**
     * Current bytes for every modifiable class in {@code targets}. Classes that cannot be captured
     * are left out of the result instead of failing the whole call.
     */
    public static Map<Class<?>, byte[]> currentBytes(Collection<Class<?>> targets) {
        Instrumentation inst = requireInstrumentation();
        Map<Class<?>, byte[]> captured = new ConcurrentHashMap<>();
        List<Class<?>> modifiable = new ArrayList<>();
        for (Class<?> c : targets) {
            if (inst.isModifiableClass(c)) modifiable.add(c);
        }
        // Unlike the single-class overload, missing retransform support yields an empty map
        // instead of an exception.
        if (modifiable.isEmpty() || !inst.isRetransformClassesSupported()) return captured;
        // An identity set, so only the exact Class objects passed in are recorded.
        Set<Class<?>> wanted = Collections.newSetFromMap(new IdentityHashMap<>());
        wanted.addAll(modifiable);
        ClassFileTransformer recorder = new ClassFileTransformer() {
            @Override
            public byte[] transform(Module module, ClassLoader loader, String className,
                                    Class<?> classBeingRedefined, ProtectionDomain domain, byte[] buffer) {
                // classBeingRedefined is null for classes loaded for the first time while the call
                // runs, so those are skipped.
                if (classBeingRedefined != null && wanted.contains(classBeingRedefined)) {
                    captured.put(classBeingRedefined, buffer.clone());
                }
                return null; //null means leave the class file untouched
            }
        };
        inst.addTransformer(recorder, true);
        try {
            // All classes go in one batch; if it fails, whatever was captured before the failure
            // stays in the result.
            inst.retransformClasses(modifiable.toArray(new Class<?>[0]));
        } catch (UnmodifiableClassException | RuntimeException | LinkageError ignored) {
            // Keep whatever was captured before the failure.
        } finally {
            inst.removeTransformer(recorder);
        }
        return captured;
    }

    private static Instrumentation requireInstrumentation() {
        return AgentBridge.instrumentation()
                .orElseThrow(() -> new IllegalStateException("LanvoZo agent not loaded"));
    }
}

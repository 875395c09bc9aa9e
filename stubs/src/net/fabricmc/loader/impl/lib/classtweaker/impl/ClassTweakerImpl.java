/* Stand-in for the class tweaker (access widener) implementation that Fabric Loader bundles, in the
   LanvoZo stand-in host: keeps the entries and applies them to class bytes with ASM. */
package net.fabricmc.loader.impl.lib.classtweaker.impl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import net.fabricmc.loader.impl.lib.classtweaker.api.ClassTweaker;

public final class ClassTweakerImpl implements ClassTweaker {
    private static final int ACCESSIBLE = 1;
    private static final int EXTENDABLE = 2;
    private static final int MUTABLE = 4;

    private final Map<String, Integer> classes = new HashMap<>();
    private final Map<String, Map<String, Integer>> methods = new HashMap<>();
    private final Map<String, Map<String, Integer>> fields = new HashMap<>();
    private final Map<String, Set<String>> interfaces = new HashMap<>();

    /** Reads a file into this tweaker; nothing is added when the file has an error. */
    public void read(byte[] content, String currentNamespace) {
        String[] lines = new String(content, StandardCharsets.UTF_8).split("\\R");
        ClassTweakerImpl parsed = new ClassTweakerImpl();
        boolean header = false;
        for (int n = 0; n < lines.length; n++) {
            String line = lines[n];
            int hash = line.indexOf('#');
            if (hash >= 0) {
                line = line.substring(0, hash);
            }
            line = line.strip();
            if (line.isEmpty()) {
                continue;
            }
            String[] t = line.split("\\s+");
            if (!header) {
                boolean known = t.length == 3 && (t[0].equals("accessWidener") && (t[1].equals("v1") || t[1].equals("v2"))
                        || t[0].equals("classTweaker") && t[1].equals("v1"));
                if (!known) {
                    throw new IllegalArgumentException("line " + (n + 1) + ": unknown header \"" + line + "\"");
                }
                if (!t[2].equals(currentNamespace)) {
                    throw new IllegalArgumentException("namespace " + t[2] + " does not match the running namespace "
                            + currentNamespace + " (the host does not remap)");
                }
                header = true;
                continue;
            }
            parsed.entry(t, n + 1);
        }
        if (!header) {
            throw new IllegalArgumentException("empty file (no header)");
        }
        synchronized (this) {
            parsed.classes.forEach((k, v) -> classes.merge(k, v, (a, b) -> a | b));
            parsed.methods.forEach((k, v) -> v.forEach((m, f) ->
                    methods.computeIfAbsent(k, x -> new HashMap<>()).merge(m, f, (a, b) -> a | b)));
            parsed.fields.forEach((k, v) -> v.forEach((m, f) ->
                    fields.computeIfAbsent(k, x -> new HashMap<>()).merge(m, f, (a, b) -> a | b)));
            parsed.interfaces.forEach((k, v) -> interfaces.computeIfAbsent(k, x -> new LinkedHashSet<>()).addAll(v));
        }
    }

    private void entry(String[] t, int line) {
        // This stub accepts the transitive- prefix under any header and then treats it as the
        // plain directive. In Fabric's access widener format, that prefix is only allowed from
        // version 2 on.
        String directive = t[0].startsWith("transitive-") ? t[0].substring("transitive-".length()) : t[0];
        if (directive.equals("inject-interface")) {
            if (t.length != 3) {
                throw new IllegalArgumentException("line " + line + ": inject-interface needs a class and an interface");
            }
            interfaces.computeIfAbsent(t[1], k -> new LinkedHashSet<>()).add(t[2]);
            return;
        }
        int flag = switch (directive) {
            case "accessible" -> ACCESSIBLE;
            case "extendable" -> EXTENDABLE;
            case "mutable" -> MUTABLE;
            default -> throw new IllegalArgumentException("line " + line + ": unsupported directive " + t[0]);
        };
        if (t.length < 3) {
            throw new IllegalArgumentException("line " + line + ": missing target");
        }
        switch (t[1]) {
            case "class" -> {
                if (t.length != 3 || flag == MUTABLE) {
                    throw new IllegalArgumentException("line " + line + ": bad class entry");
                }
                classes.merge(t[2], flag, (a, b) -> a | b);
            }
            case "method" -> {
                if (t.length != 5 || flag == MUTABLE) {
                    throw new IllegalArgumentException("line " + line + ": bad method entry");
                }
                methods.computeIfAbsent(t[2], k -> new HashMap<>()).merge(t[3] + t[4], flag, (a, b) -> a | b);
            }
            case "field" -> {
                if (t.length != 5 || flag == EXTENDABLE) {
                    throw new IllegalArgumentException("line " + line + ": bad field entry");
                }
                fields.computeIfAbsent(t[2], k -> new HashMap<>()).merge(t[3], flag, (a, b) -> a | b);
            }
            default -> throw new IllegalArgumentException("line " + line + ": unknown kind " + t[1]);
        }
    }

    @Override
    public synchronized Set<String> getTargets() {
        Set<String> all = new HashSet<>(classes.keySet());
        all.addAll(methods.keySet());
        all.addAll(fields.keySet());
        all.addAll(interfaces.keySet());
        return all;
    }

    @Override
    public List<String> getEnumExtensions(String target) {
        return List.of();
    }

    /** The class bytes with this tweaker's entries applied; the same array when none applies. */
    public byte[] transform(String internalName, byte[] bytes) {
        Integer classFlags;
        Map<String, Integer> methodFlags;
        Map<String, Integer> fieldFlags;
        Set<String> added;
        synchronized (this) {
            classFlags = classes.get(internalName);
            methodFlags = methods.get(internalName);
            fieldFlags = fields.get(internalName);
            added = interfaces.get(internalName);
            if (classFlags == null && methodFlags == null && fieldFlags == null && added == null) {
                return bytes;
            }
            methodFlags = methodFlags == null ? Map.of() : Map.copyOf(methodFlags);
            fieldFlags = fieldFlags == null ? Map.of() : Map.copyOf(fieldFlags);
            added = added == null ? Set.of() : Set.copyOf(added);
        }
        int ownFlags = classFlags == null ? 0 : classFlags;
        Map<String, Integer> mf = methodFlags;
        Map<String, Integer> ff = fieldFlags;
        Set<String> itfs = added;
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(0);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                Set<String> all = new LinkedHashSet<>(interfaces == null ? List.of() : List.of(interfaces));
                all.addAll(itfs);
                super.visit(version, classAccess(access, ownFlags), name, signature, superName, all.toArray(String[]::new));
            }

            @Override
            public void visitInnerClass(String name, String outerName, String innerName, int access) {
                Integer f;
                synchronized (ClassTweakerImpl.this) {
                    f = classes.get(name);
                }
                super.visitInnerClass(name, outerName, innerName, f == null ? access : classAccess(access, f));
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                Integer f = mf.get(name + descriptor);
                return super.visitMethod(f == null ? access : methodAccess(access, name, f), name, descriptor, signature, exceptions);
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                Integer f = ff.get(name);
                return super.visitField(f == null ? access : fieldAccess(access, f), name, descriptor, signature, value);
            }
        }, 0);
        return writer.toByteArray();
    }

    private static int classAccess(int access, int flags) {
        if ((flags & (ACCESSIBLE | EXTENDABLE)) != 0) {
            access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
        }
        if ((flags & EXTENDABLE) != 0) {
            access &= ~Opcodes.ACC_FINAL;
        }
        return access;
    }

    private static int methodAccess(int access, String name, int flags) {
        boolean wasPrivate = (access & Opcodes.ACC_PRIVATE) != 0;
        if ((flags & ACCESSIBLE) != 0) {
            access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
            // A private instance method stays non-overridable, as it was.
            if (wasPrivate && (access & Opcodes.ACC_STATIC) == 0 && !name.equals("<init>") && (flags & EXTENDABLE) == 0) {
                access |= Opcodes.ACC_FINAL;
            }
        }
        if ((flags & EXTENDABLE) != 0) {
            if ((access & Opcodes.ACC_PUBLIC) == 0) {
                access = (access & ~Opcodes.ACC_PRIVATE) | Opcodes.ACC_PROTECTED;
            }
            access &= ~Opcodes.ACC_FINAL;
        }
        return access;
    }

    private static int fieldAccess(int access, int flags) {
        if ((flags & ACCESSIBLE) != 0) {
            access = (access & ~(Opcodes.ACC_PRIVATE | Opcodes.ACC_PROTECTED)) | Opcodes.ACC_PUBLIC;
        }
        if ((flags & MUTABLE) != 0) {
            access &= ~Opcodes.ACC_FINAL;
        }
        return access;
    }
}

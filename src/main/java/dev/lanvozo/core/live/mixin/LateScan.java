/*
 * Reads a mod jar and, for each mixin class with at least one target in the loaded set, parses it
 * with ASM and appends a human-readable reason for each construct found. Checks cover interfaces
 * the mixin adds, injections into constructors or static initializers, @Mutable, added methods
 * that would override a supertype method of a loaded target, and field initializers that
 * LateRelocator refuses. Interfaces seen along the way collect in one map shared by every mixin.
 * Once all mixins are checked, checkUses scans every class in the jar that mentions one of those
 * interfaces. The zip stays open across both phases, and an empty result means nothing was found.
 */
package dev.lanvozo.core.live.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Decides whether a mod's mixins can be applied to classes that are already loaded, reading the
 * jar alone, and lists the reasons they cannot.
 */
public final class LateScan {

    private LateScan() {
    }

    /**
     * Mixin names are dotted, so they are turned into slash paths to find their entries. A mixin
     * with no class file in the jar is silently left out and never checked. Any IOException or
     * RuntimeException, ASM parse failures included, stops the scan and adds one reason, and
     * reasons gathered before it are kept.
     */
    public static List<String> problems(ModMixins.Info info, Path jar, Collection<String> loaded, ClassLoader gameLoader) {
        List<String> reasons = new ArrayList<>();
        Map<String, byte[]> classes = new HashMap<>();
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (String mixin : info.mixins().keySet()) {
                byte[] bytes = read(zip, mixin.replace('.', '/') + ".class");
                if (bytes != null) {
                    classes.put(mixin, bytes);
                }
            }

            Map<String, LateShapes.Itf> interfaces = new HashMap<>();
            for (ModMixins.MixinClass mixin : info.mixins().values()) {
                // Only loaded targets matter here: targets [A, B] with only B loaded gives [B],
                // and a mixin with none loaded is skipped.
                List<String> loadedTargets = mixin.targets().stream().filter(loaded::contains).toList();
                byte[] bytes = classes.get(mixin.name());
                if (loadedTargets.isEmpty() || bytes == null) {
                    continue;
                }
                ClassNode node = new ClassNode();
                // The full parse with flags 0 keeps method bodies, which extractInitializers needs
                // later.
                new ClassReader(bytes).accept(node, 0);
                String where = ModMixins.simpleName(mixin.name());
                checkMixin(node, mixin, loadedTargets, gameLoader, info, zip, interfaces, reasons, where);
            }
            if (!interfaces.isEmpty()) {
                checkUses(zip, interfaces, reasons);
            }
        } catch (IOException | RuntimeException e) {
            reasons.add("cannot read the jar (" + e + ")");
        }
        return reasons;
    }

    /**
     * Appends to reasons and fills interfaces, which checkUses reads once every mixin has been
     * checked.
     */
    private static void checkMixin(ClassNode node, ModMixins.MixinClass mixin, List<String> loadedTargets,
                                   ClassLoader gameLoader, ModMixins.Info info, ZipFile zip,
                                   Map<String, LateShapes.Itf> interfaces, List<String> reasons, String where)
            throws IOException {
        boolean isInterface = (node.access & Opcodes.ACC_INTERFACE) != 0;

        // node.interfaces holds internal slash names, so they are looked up in info.classes() in
        // that form.
        for (String itf : node.interfaces) {
            if (!info.classes().contains(itf)) {
                reasons.add(where + ": adds the interface " + LateShapes.simple(itf) + ", which is not the mod's own");
                continue;
            }
            ClassNode itfNode = new ClassNode();
            byte[] bytes = read(zip, itf + ".class");
            if (bytes == null) {
                reasons.add(where + ": cannot read " + itf);
                continue;
            }
            // SKIP_CODE is enough because only the supertypes, access flags and signatures are
            // inspected.
            new ClassReader(bytes).accept(itfNode, ClassReader.SKIP_CODE);
            if (!itfNode.interfaces.isEmpty()) {
                reasons.add(where + ": the interface " + LateShapes.simple(itf) + " extends another one");
            }
            // Instance methods are recorded as name plus descriptor; a default method is reported
            // but still recorded.
            Set<String> methods = new HashSet<>();
            for (MethodNode m : itfNode.methods) {
                if ((m.access & Opcodes.ACC_STATIC) != 0) {
                    continue;
                }
                if ((m.access & Opcodes.ACC_ABSTRACT) == 0) {
                    reasons.add(where + ": the interface " + LateShapes.simple(itf) + " has the default method " + m.name);
                }
                methods.add(m.name + m.desc);
            }
            // If another mixin adds the same interface, this entry is replaced by one built the
            // same way.
            interfaces.put(itf, new LateShapes.Itf(itf, methods, Map.of()));
        }

        if (isInterface) {
            // abstractMethods takes every non-static method, not only abstract ones.
            interfaces.put(node.name, new LateShapes.Itf(node.name, abstractMethods(node), Map.of()));
        }

        // Handler keys let the method loop below skip injector handlers, so they are not treated
        // as added methods.
        Set<String> handlerKeys = new HashSet<>();
        for (ModMixins.Handler handler : mixin.handlers().values()) {
            handlerKeys.add(handler.name() + handler.desc());
            // String.valueOf turns a missing value into "null", which matches neither name. ASM
            // stores array values as a List, whose string form lists every element.
            String method = String.valueOf(annotationValue(handler.annotation(), "method"));
            if (method.contains("<init>") || method.contains("<clinit>")) {
                reasons.add(where + ": injects into a constructor or static initializer of a loaded class");
            }
        }

        for (MethodNode m : node.methods) {
            if (has(m, "Lorg/spongepowered/asm/mixin/Mutable;")) {
                reasons.add(where + ": @Mutable changes a final field of a loaded class");
            }
            boolean shadow = has(m, "Lorg/spongepowered/asm/mixin/Shadow;")
                    || has(m, "Lorg/spongepowered/asm/mixin/Overwrite;");
            boolean accessor = has(m, "Lorg/spongepowered/asm/mixin/gen/Accessor;")
                    || has(m, "Lorg/spongepowered/asm/mixin/gen/Invoker;");
            if (shadow || accessor) {
                continue;
            }
            // Interface mixins, constructors, initializers and handlers are not added methods, so
            // none of them can override anything.
            if (isInterface || m.name.startsWith("<") || handlerKeys.contains(m.name + m.desc)) {
                continue;
            }
            // Private or static methods cannot override an instance method of a supertype.
            if ((m.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)) != 0) {
                continue;
            }
            for (String target : loadedTargets) {
                String overridden = overridden(target, m.name, m.desc, gameLoader);
                if (overridden != null) {
                    reasons.add(where + ": " + m.name + " overrides a method of " + overridden);
                    // The break keeps it to one reason per method, naming the first loaded target
                    // whose supertypes clash.
                    break;
                }
            }
        }

        // Keys are name:desc. Non-shadow fields are the ones the mixin adds, and their
        // initializers sit inside <init> or <clinit>.
        Map<String, FieldNode> fields = new HashMap<>();
        for (FieldNode f : node.fields) {
            if (!has(f, "Lorg/spongepowered/asm/mixin/Shadow;")) {
                fields.put(f.name + ":" + f.desc, f);
            }
        }
        if (!fields.isEmpty()) {
            for (MethodNode m : node.methods) {
                if (!m.name.equals("<init>") && !m.name.equals("<clinit>")) {
                    continue;
                }
                try {
                    // The result is dropped; only a Refused is of interest. The flag is true for
                    // the static initializer.
                    LateRelocator.extractInitializers(m, node.name, fields, m.name.equals("<clinit>"));
                } catch (LateRelocator.Refused e) {
                    reasons.add(where + ": " + e.getMessage());
                }
            }
        }
    }

    private static void checkUses(ZipFile zip, Map<String, LateShapes.Itf> interfaces, List<String> reasons)
            throws IOException {
        // The shapes carry only the collected interfaces; the other parts are empty.
        var shapes = new LateShapes.Shapes(Map.copyOf(interfaces), Map.of(), Map.of(), Set.of());
        List<byte[]> markers = new ArrayList<>();
        for (String itf : interfaces.keySet()) {
            markers.add(itf.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        var entries = zip.entries();
        while (entries.hasMoreElements()) {
            var e = entries.nextElement();
            // Everything under META-INF/ is skipped, including versioned class entries.
            if (!e.getName().endsWith(".class") || e.getName().startsWith("META-INF/")) {
                continue;
            }
            byte[] bytes;
            try (InputStream in = zip.getInputStream(e)) {
                bytes = in.readAllBytes();
            }
            // This byte search lets only classes containing one of the interface names be parsed
            // and rewritten.
            if (!LateShapes.mentionsAny(bytes, markers)) {
                continue;
            }
            try {
                // The rewritten result is discarded. A Refused or runtime failure becomes a
                // reason, keyed by the entry name.
                LateShapes.rewrite(LateShapes.read(bytes), shapes, null, true);
            } catch (LateRelocator.Refused | RuntimeException ex) {
                reasons.add(e.getName() + ": " + ex.getMessage());
            }
        }
    }

    private static Set<String> abstractMethods(ClassNode node) {
        Set<String> methods = new HashSet<>();
        for (MethodNode m : node.methods) {
            if ((m.access & Opcodes.ACC_STATIC) == 0) {
                methods.add(m.name + m.desc);
            }
        }
        return methods;
    }

    private static String overridden(String target, String name, String desc, ClassLoader loader) {
        try {
            Class<?> c = Class.forName(target, false, loader);
            List<Class<?>> todo = new ArrayList<>();
            if (c.getSuperclass() != null) {
                todo.add(c.getSuperclass());
            }
            todo.addAll(List.of(c.getInterfaces()));
            for (int i = 0; i < todo.size(); i++) {
                Class<?> k = todo.get(i);
                for (var m : k.getDeclaredMethods()) {
                    int mod = m.getModifiers();
                    if (m.getName().equals(name) && org.objectweb.asm.Type.getMethodDescriptor(m).equals(desc)
                            && !java.lang.reflect.Modifier.isPrivate(mod) && !java.lang.reflect.Modifier.isStatic(mod)) {
                        return k.getSimpleName();
                    }
                }
                if (k.getSuperclass() != null) {
                    todo.add(k.getSuperclass());
                }
                todo.addAll(List.of(k.getInterfaces()));
            }
            return null;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean has(MethodNode m, String desc) {
        return has(m.visibleAnnotations, desc) || has(m.invisibleAnnotations, desc);
    }

    private static boolean has(FieldNode f, String desc) {
        return has(f.visibleAnnotations, desc) || has(f.invisibleAnnotations, desc);
    }

    /**
     * ASM leaves an annotation list null when a member has none.
     */
    private static boolean has(List<AnnotationNode> list, String desc) {
        if (list == null) {
            return false;
        }
        for (AnnotationNode a : list) {
            if (a.desc.equals(desc)) {
                return true;
            }
        }
        return false;
    }

    /**
     * ASM keeps annotation values as one flat list alternating name and value. The i + 1 bound
     * stops the loop from reading a name that has no value after it.
     */
    private static Object annotationValue(AnnotationNode a, String key) {
        if (a == null || a.values == null) {
            return null;
        }
        for (int i = 0; i + 1 < a.values.size(); i += 2) {
            if (key.equals(a.values.get(i))) {
                return a.values.get(i + 1);
            }
        }
        return null;
    }

    /**
     * Returns null only when the entry is absent; read failures propagate as IOException to
     * problems.
     */
    private static byte[] read(ZipFile zip, String entry) throws IOException {
        ZipEntry e = zip.getEntry(entry);
        if (e == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(e)) {
            return in.readAllBytes();
        }
    }
}

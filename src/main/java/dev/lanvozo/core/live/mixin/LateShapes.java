/*
 * Rewrites class bytecode so that uses of relocated interfaces, methods and fields go through
 * invokedynamic call sites bootstrapped by LateLinker, and refuses the uses it cannot route. Units
 * add and remove their Shapes through register and unregister, which rebuild the shared immutable
 * Shapes snapshot and its byte markers. onLoad reads that snapshot, filters by scope and a raw
 * byte scan, then parses the class with ASM. It walks every instruction, swapping calls, field
 * accesses, casts and instanceof checks for invokedynamic, and adds static bridge methods for
 * lambdas that involve an interface. Any unroutable use throws Refused, and onLoad then leaves the
 * class unchanged.
 */
package dev.lanvozo.core.live.mixin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rewrites the member references of loaded code that mention something LanvoZo relocated (an interface, or a
 * method or field it moved), so they link through {@code LateLinker}.
 */
public final class LateShapes {

    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    private static final String LINKER = "dev/lanvozo/core/live/mixin/LateLinker";
    /**
     * Descriptor of MethodHandles.Lookup, the first parameter of every bootstrap method.
     */
    private static final String LOOKUP = "Ljava/lang/invoke/MethodHandles$Lookup;";
    /**
     * The three leading parameters the JVM passes to any invokedynamic bootstrap (lookup, name,
     * type); each handle below appends its own static arguments and returns a CallSite.
     */
    private static final String BSM_HEAD = "(" + LOOKUP + "Ljava/lang/String;Ljava/lang/invoke/MethodType;";

    /** The bootstrap methods in the linker that the rewritten instructions link through. */
    static final Handle BSM_ITF = new Handle(Opcodes.H_INVOKESTATIC, LINKER, "itf",
            BSM_HEAD + "Ljava/lang/String;Ljava/lang/String;)Ljava/lang/invoke/CallSite;", false);
    /**
     * Takes the interface name as its one static argument and replaces checkcast.
     */
    static final Handle BSM_CAST = new Handle(Opcodes.H_INVOKESTATIC, LINKER, "cast",
            BSM_HEAD + "Ljava/lang/String;)Ljava/lang/invoke/CallSite;", false);
    /**
     * Takes the interface name and replaces instanceof, yielding a boolean.
     */
    static final Handle BSM_INSTANCE = new Handle(Opcodes.H_INVOKESTATIC, LINKER, "isInstance",
            BSM_HEAD + "Ljava/lang/String;)Ljava/lang/invoke/CallSite;", false);
    /**
     * Static arguments are the unit id and the original method descriptor.
     */
    static final Handle BSM_CALL = new Handle(Opcodes.H_INVOKESTATIC, LINKER, "call",
            BSM_HEAD + "Ljava/lang/String;Ljava/lang/String;)Ljava/lang/invoke/CallSite;", false);
    /**
     * Static arguments are the unit id and the int access kind chosen in fieldIndy.
     */
    static final Handle BSM_FIELD = new Handle(Opcodes.H_INVOKESTATIC, LINKER, "field",
            BSM_HEAD + "Ljava/lang/String;I)Ljava/lang/invoke/CallSite;", false);

    /** A relocated interface and what it now holds. */
    record Itf(String name, Set<String> methods, Map<String, String> impls) {}

    /** A relocated field and the unit that holds it. */
    record NewField(String unitId, boolean isStatic) {}

    /**
     * What is rewritten.
     *
     * @param interfaces relocated interfaces, by name
     * @param moved      relocated methods, by owner and name plus descriptor, to the id of their unit
     * @param fields     relocated fields, by owner and "name:descriptor"
     * @param scope      the classes that are rewritten when they load
     */
    record Shapes(
            Map<String, Itf> interfaces,
            Map<String, Map<String, String>> moved,
            Map<String, Map<String, NewField>> fields,
            Set<String> scope
    ) {
        /**
         * The starting value of current, with nothing to rewrite and an empty scope.
         */
        static final Shapes EMPTY = new Shapes(Map.of(), Map.of(), Map.of(), Set.of());

        /**
         * Scope is not checked, so a Shapes with only a scope still counts as empty.
         */
        boolean isEmpty() {
            return interfaces.isEmpty() && moved.isEmpty() && fields.isEmpty();
        }

        /** The two together, everything later overriding everything earlier. */
        Shapes plus(Shapes other) {
            // Interfaces are replaced whole by name, so the later Itf wins.
            var i = new HashMap<>(interfaces);
            i.putAll(other.interfaces);

            var m = new HashMap<>(moved);
            // Per-owner maps are merged member by member rather than replaced; for example {run()V
            // to u1} plus {stop()V to u2} on the same owner gives both entries, and a shared key
            // takes the later unit.
            other.moved.forEach((k, v) -> m.merge(k, v, (a, b) -> {
                var all = new HashMap<>(a);
                all.putAll(b);
                return Map.copyOf(all);
            }));

            var f = new HashMap<>(fields);
            other.fields.forEach((k, v) -> f.merge(k, v, (a, b) -> {
                var all = new HashMap<>(a);
                all.putAll(b);
                return Map.copyOf(all);
            }));

            var s = new HashSet<>(scope);
            s.addAll(other.scope);

            // Every map and set is copied to an immutable form, so a published Shapes is never
            // changed after creation.
            return new Shapes(Map.copyOf(i), Map.copyOf(m), Map.copyOf(f), Set.copyOf(s));
        }

        /** The owner names a class has to mention before it is worth reading, as UTF-8 bytes. */
        List<byte[]> markers() {
            // An owner that appears in more than one map yields more than one entry; mentionsAny
            // then just scans for it again.
            List<byte[]> result = new ArrayList<>();
            for (String n : interfaces.keySet()) result.add(n.getBytes(StandardCharsets.UTF_8));
            for (String n : moved.keySet()) result.add(n.getBytes(StandardCharsets.UTF_8));
            for (String n : fields.keySet()) result.add(n.getBytes(StandardCharsets.UTF_8));
            return result;
        }
    }

    /**
     * Replaced as a whole under the class lock and read without locking; volatile makes a new
     * snapshot visible to loading threads.
     */
    private static volatile Shapes current = Shapes.EMPTY;
    /**
     * Kept in step with current by register and unregister, so onLoad does not rebuild the byte
     * arrays on every class load.
     */
    private static volatile List<byte[]> markers = List.of();
    /**
     * Internal name of the lambda bootstrap class; indy treats calls bootstrapped there specially.
     */
    private static final String LMF = "java/lang/invoke/LambdaMetafactory";

    private LateShapes() {}

    static Shapes current() {
        return current;
    }

    /** Adds the shapes of one late class unit, and teaches them to the linker. */
    static synchronized void register(Shapes added) {
        // The markers are published before the new snapshot, so a loading thread that reads the new
        // snapshot also scans for its owners; both are set before the linker learns about the
        // added interfaces.
        Shapes next = current.plus(added);
        markers = next.markers();
        current = next;
        LateLinker.registerInterfaces(added.interfaces());
    }

    /** Removes what one unit introduced. */
    static synchronized void unregister(Shapes added) {
        // Interfaces are removed by name alone, whatever Itf is stored for that name now.
        var i = new HashMap<>(current.interfaces);
        i.keySet().removeAll(added.interfaces.keySet());

        Map<String, Map<String, String>> m = minus(current.moved, added.moved);
        Map<String, Map<String, NewField>> f = minus(current.fields, added.fields);

        var s = new HashSet<>(current.scope);
        s.removeAll(added.scope);

        // Rebuilt with immutable copies, the same as plus does, before markers are recomputed.
        current = new Shapes(Map.copyOf(i), Map.copyOf(m), Map.copyOf(f), Set.copyOf(s));
        markers = current.markers();
    }

    private static <V> Map<String, Map<String, V>> minus(Map<String, Map<String, V>> all, Map<String, Map<String, V>> removed) {
        // The outer map is copied, so the published inner maps are only replaced, never edited.
        var result = new HashMap<>(all);
        removed.forEach((owner, members) -> {
            // Removing {run()V} from owner {run()V, stop()V} keeps {stop()V}; removing both drops
            // the owner, so markers no longer list it.
            var left = new HashMap<>(result.getOrDefault(owner, Map.of()));
            left.keySet().removeAll(members.keySet());
            if (left.isEmpty()) result.remove(owner);
            else result.put(owner, Map.copyOf(left));
        });
        return result;
    }

    /**
     * Counts the interfaces in the current snapshot.
     */
    public static int interfaces() {
        return current.interfaces.size();
    }

    /**
     * Rewrites a class in scope that mentions a relocated name. Null when nothing changed or the class could not be
     * rewritten.
     */
    static byte[] onLoad(String internalName, byte[] bytes) {
        // Read once, so this whole rewrite uses one consistent snapshot even if a unit registers
        // meanwhile.
        Shapes shapes = current;
        // Cheapest tests first: scope is a set lookup, and the byte scan avoids parsing classes
        // that never name a relocated owner.
        if (shapes.scope.isEmpty() || !shapes.scope.contains(internalName) || !mentionsAny(bytes, markers)) return null;

        try {
            ClassNode node = read(bytes);
            // Null passed as self means no owner's references are exempt; true allows bridges to
            // be added.
            if (!rewrite(node, shapes, null, true)) return null;
            LOGGER.debug("Rewrote uses of relocated members in {}", internalName);
            // Only reached when something changed; a Refused thrown midway discards the partly
            // mutated node because it is never written.
            return write(node);
        } catch (LateRelocator.Refused | RuntimeException e) {
            // The class is left as it is.
            LOGGER.error("Could not rewrite {} for the late mixins; it uses them in a way LanvoZo cannot follow", internalName, e);
            return null;
        }
    }

    /** Whether any of the names occur in a compiled class, without building it. */
    static boolean mentionsAny(byte[] bytes, List<byte[]> names) {
        // True on the first match; a class naming any owner in the constant pool is worth parsing,
        // though it may still need no change.
        for (byte[] name : names) {
            if (indexOf(bytes, name) >= 0) return true;
        }

        return false;
    }

    private static int indexOf(byte[] bytes, byte[] name) {
        if (name.length == 0) return 0; // an empty name occurs everywhere
        byte first = name[0];
        // The last start index that leaves room for the whole name; with 10 bytes and a 3-byte
        // name it is 7, and a name longer than the class makes it negative so the loop never runs.
        int last = bytes.length - name.length;
        outer:
        for (int i = 0; i <= last; i++) {
            // A cheap first-byte test before comparing the rest of the name.
            if (bytes[i] != first) continue;
            for (int j = 1; j < name.length; j++) {
                if (bytes[i + j] != name[j]) continue outer;
            }

            return i;
        }

        return -1;
    }

    // region Mechanism

    /**
     * Rewrites every method of one class. References to {@code self} are left alone; {@code canAddMethods} is whether
     * bridge methods may be added to the class. Returns whether anything changed.
     */
    static boolean rewrite(ClassNode node, Shapes shapes, String self, boolean canAddMethods) throws LateRelocator.Refused {
        // Bridges are gathered in a separate list, so the walk never sees methods it added itself.
        boolean changed = false;
        List<MethodNode> bridges = new ArrayList<>();
        // Walks a snapshot of the method list.
        for (MethodNode m : List.copyOf(node.methods)) {
            changed |= rewrite(node, m, shapes, self, canAddMethods, bridges);
        }
        // Appended once, after every method has been walked; bridge numbering in bridge depends on
        // this order.
        node.methods.addAll(bridges);
        return changed;
    }

    private static boolean rewrite(ClassNode owner, MethodNode m, Shapes shapes, String self, boolean canAddMethods, List<MethodNode> bridges) throws LateRelocator.Refused {
        boolean changed = false;
        InsnList insns = m.instructions;
        // A short location such as "Foo.bar", used only in refusal messages.
        String where = simple(owner.name) + "." + m.name;

        for (AbstractInsnNode insn = insns.getFirst(); insn != null; insn = insn.getNext()) {
            AbstractInsnNode replacement = null;

            if (insn instanceof MethodInsnNode mi) {
                replacement = method(mi, shapes, self, where);
            } else if (insn instanceof FieldInsnNode fi) {
                replacement = field(fi, shapes, self);
            } else if (insn instanceof TypeInsnNode ti) {
                replacement = type(ti, shapes, where);
            } else if (insn instanceof MultiANewArrayInsnNode ma && namesInterface(ma.desc, shapes) != null) {
                throw new LateRelocator.Refused("makes an array of the interface " + simple(namesInterface(ma.desc, shapes)) + " in " + where);
            } else if (insn instanceof LdcInsnNode ldc) {
                // Constants are only checked; they are never rewritten.
                checkConstant(ldc.cst, shapes, self, where);
            } else if (insn instanceof InvokeDynamicInsnNode indy) {
                // Invokedynamic instructions are edited in place instead of being replaced, so
                // they report their own change.
                changed |= indy(owner, indy, shapes, self, canAddMethods, bridges, where);
            }

            if (replacement != null) {
                // ASM unlinks the old node when it is replaced; moving insn to the replacement
                // keeps getNext working, or the walk would stop here.
                insns.set(insn, replacement);
                insn = replacement;
                changed = true;
            }
        }

        return changed;
    }

    /** A call to a relocated interface or a relocated method, routed through the linker; null when it stays. */
    private static AbstractInsnNode method(MethodInsnNode mi, Shapes shapes, String self, String where) throws LateRelocator.Refused {
        // Calls owned by a relocated interface are handled here first and never fall through to
        // the moved-method lookup.
        Itf itf = shapes.interfaces.get(mi.owner);
        if (itf != null) {
            if (mi.getOpcode() == Opcodes.INVOKESPECIAL) {
                throw new LateRelocator.Refused("calls a default method of " + simple(mi.owner) + " in " + where);
            }

            // Only invokeinterface is rerouted; other opcodes on the interface, such as
            // invokestatic, return null and stay as they are.
            return switch (mi.getOpcode()) {
                case Opcodes.INVOKEINTERFACE -> {
                    String key = mi.name + mi.desc;
                    // Key is name plus descriptor, e.g. "run(I)V"; the indy type gains an Object
                    // receiver, turning "(I)V" into "(Ljava/lang/Object;I)V".
                    if (itf.methods.contains(key)) {
                        // The receiver is passed as Object, the interface is resolved by the linker.
                        yield new InvokeDynamicInsnNode(mi.name, "(Ljava/lang/Object;" + mi.desc.substring(1),
                                BSM_ITF, mi.owner, mi.desc);
                    }

                    // Object's own methods are called on Object.
                    if (isObjectMethod(mi.name, mi.desc)) {
                        yield new MethodInsnNode(Opcodes.INVOKEVIRTUAL, "java/lang/Object", mi.name, mi.desc, false);
                    }

                    throw new LateRelocator.Refused("calls " + mi.name + " through " + simple(mi.owner) + ", which LanvoZo cannot route (" + where + ")");
                }

                // Any other opcode leaves the instruction in place.
                default -> null;
            };
        }

        // A relocated method is called through the linker, with the receiver (if any) as the first argument.
        if (!mi.owner.equals(self) && !mi.name.equals("<init>")) {
            Map<String, String> moved = shapes.moved.get(mi.owner);
            String unit = moved == null ? null : moved.get(mi.name + mi.desc);
            if (unit != null) {
                if (mi.getOpcode() == Opcodes.INVOKESPECIAL) {
                    throw new LateRelocator.Refused("calls the relocated method " + mi.name + " with invokespecial in " + where);
                }

                // An instance call gets its owner as an explicit first parameter; owner a/B with
                // "(I)V" becomes "(La/B;I)V", while static calls keep their descriptor.
                String desc = mi.getOpcode() == Opcodes.INVOKESTATIC ? mi.desc : "(L" + mi.owner + ";" + mi.desc.substring(1);
                // The original descriptor is passed along, so the linker sees the signature the
                // caller expected.
                return new InvokeDynamicInsnNode(mi.name, desc, BSM_CALL, unit, mi.desc);
            }
        }

        return null;
    }

    /** An access to a relocated field, routed through the linker; null when it stays. */
    private static AbstractInsnNode field(FieldInsnNode fi, Shapes shapes, String self) {
        // The declaring class accesses its own fields directly.
        if (fi.owner.equals(self)) return null;

        Map<String, NewField> fields = shapes.fields.get(fi.owner);
        // Field keys use "name:descriptor", unlike the method keys, which have no separator.
        NewField f = fields == null ? null : fields.get(fi.name + ":" + fi.desc);
        if (f == null) return null;

        return fieldIndy(fi, f.unitId());
    }

    /** A field access as an invokedynamic on the field bootstrap; the int argument is the kind of access. */
    static InvokeDynamicInsnNode fieldIndy(FieldInsnNode fi, String unitId) {
        return switch (fi.getOpcode()) {
            // Reads a static: no parameters, the field's type returned.
            case Opcodes.GETSTATIC -> new InvokeDynamicInsnNode(fi.name, "()" + fi.desc, BSM_FIELD,
                    unitId, Opcodes.H_GETSTATIC);
            // Reads an instance field: takes the owner, returns the value.
            case Opcodes.GETFIELD -> new InvokeDynamicInsnNode(fi.name, "(L" + fi.owner + ";)" + fi.desc, BSM_FIELD,
                    unitId, Opcodes.H_GETFIELD);
            // Writes an instance field: takes the owner and the value, returns void.
            case Opcodes.PUTFIELD -> new InvokeDynamicInsnNode(fi.name, "(L" + fi.owner + ";" + fi.desc + ")V", BSM_FIELD,
                    unitId, Opcodes.H_PUTFIELD);
            // Every other opcode, which here is putstatic, becomes H_PUTSTATIC: takes the value,
            // returns void.
            default -> new InvokeDynamicInsnNode(fi.name, "(" + fi.desc + ")V", BSM_FIELD,
                    unitId, Opcodes.H_PUTSTATIC);
        };
    }

    /** A cast, instanceof or array creation that names an interface. */
    private static AbstractInsnNode type(TypeInsnNode ti, Shapes shapes, String where) throws LateRelocator.Refused {
        // Only when the type operand is exactly an interface; new or anewarray of one is refused.
        if (shapes.interfaces.containsKey(ti.desc)) {
            return switch (ti.getOpcode()) {
                // The replacement returns Object, so the static type on the stack after it is
                // Object and no longer the interface.
                case Opcodes.CHECKCAST -> new InvokeDynamicInsnNode("cast",
                        "(Ljava/lang/Object;)Ljava/lang/Object;", BSM_CAST, ti.desc);
                case Opcodes.INSTANCEOF -> new InvokeDynamicInsnNode("isInstance",
                        "(Ljava/lang/Object;)Z", BSM_INSTANCE, ti.desc);
                default -> // an interface has no instance to create; only an array of them can be made
                        throw new LateRelocator.Refused("makes an array of the interface " + simple(ti.desc) + " in " + where);
            };
        }

        // Casts and instanceof on an array of an interface, e.g. "[La/I;", are refused rather than
        // rewritten.
        String array = namesInterface(ti.desc, shapes);
        if (array != null) {
            throw new LateRelocator.Refused("uses an array of the interface " + simple(array) + " in " + where);
        }

        return null;
    }

    /** The interface behind an array of it, if any. */
    private static String namesInterface(String desc, Shapes shapes) {
        // Only array descriptors qualify; a plain object name returns null.
        if (!desc.startsWith("[")) return null;
        Type element = Type.getType(desc).getElementType();
        if (element.getSort() == Type.OBJECT && shapes.interfaces.containsKey(element.getInternalName())) {
            return element.getInternalName();
        }

        return null;
    }

    /** A loadable constant that touches one of the interfaces. */
    private static void checkConstant(Object cst, Shapes shapes, String self, String where) throws LateRelocator.Refused {
        if (cst instanceof Type t) {
            // For an array constant the element type is tested; primitive elements yield names
            // that never match an interface key.
            String name = t.getSort() == Type.ARRAY ? t.getElementType().getInternalName()
                    : t.getSort() == Type.OBJECT ? t.getInternalName()
                    : null;
            if (name != null && shapes.interfaces.containsKey(name)) {
                throw new LateRelocator.Refused("uses the class object of " + simple(name) + " in " + where);
            }
        } else if (cst instanceof Handle h) {
            checkHandle(h, shapes, self, where);
        }
    }

    /** Refuses a method handle on an interface (other than a static one) or on a relocated member. */
    private static void checkHandle(Handle h, Shapes shapes, String self, String where) throws LateRelocator.Refused {
        // Static handles on an interface are allowed; virtual, interface and special ones are not.
        if (shapes.interfaces.containsKey(h.getOwner()) && h.getTag() != Opcodes.H_INVOKESTATIC) {
            throw new LateRelocator.Refused("uses a method handle of " + simple(h.getOwner()) + "." + h.getName() + " in " + where);
        }

        // Handles into the class's own members are exempt, just as direct calls and field accesses
        // are.
        if (!h.getOwner().equals(self)) {
            Map<String, String> moved = shapes.moved.get(h.getOwner());
            Map<String, NewField> fields = shapes.fields.get(h.getOwner());
            // One test serves both kinds: method keys use name plus descriptor and field keys use
            // name:descriptor, matching how moved and fields are keyed.
            if ((moved != null && moved.containsKey(h.getName() + h.getDesc()))
                    || (fields != null && fields.containsKey(h.getName() + ":" + h.getDesc()))) {
                throw new LateRelocator.Refused("uses a method handle of the relocated " + h.getName() + " in " + where);
            }
        }
    }

    /**
     * A LambdaMetafactory call that involves an interface gets a static bridge and types erased to Object; other
     * bootstrap arguments that name one are refused.
     */
    private static boolean indy(ClassNode owner, InvokeDynamicInsnNode indy, Shapes shapes, String self,
                                boolean canAddMethods, List<MethodNode> bridges, String where) throws LateRelocator.Refused {
        // The bootstrap handle itself must not point at an interface or a relocated member.
        checkHandle(indy.bsm, shapes, self, where);

        // LambdaMetafactory's bootstrap arguments are the sam type, the implementation handle and
        // the instantiated type; other shapes fall through to the generic check.
        if (indy.bsm.getOwner().equals(LMF) && indy.bsmArgs.length >= 3
                && indy.bsmArgs[1] instanceof Handle impl && indy.bsmArgs[2] instanceof Type instantiated) {
            // Involved when the implementation lives on an interface, or when the instantiated,
            // call site or implementation type names one anywhere, including as an array element.
            boolean involved = shapes.interfaces.containsKey(impl.getOwner())
                    || mentions(instantiated, shapes) || mentions(Type.getMethodType(indy.desc), shapes)
                    || mentions(Type.getMethodType(impl.getDesc()), shapes);

            if (!involved) {
                // Not involved, but the implementation may still target a relocated method or
                // field, which is refused.
                checkHandle(impl, shapes, self, where);
                return false;
            }

            // Bridges are static methods added to the owner, so a class that may not take new
            // methods, or an interface, cannot carry one.
            if (!canAddMethods || (owner.access & Opcodes.ACC_INTERFACE) != 0) {
                throw new LateRelocator.Refused("uses a lambda with " + simple(firstMentioned(indy, impl, instantiated, shapes)) + " in " + where);
            }

            // A reference to an interface method is only bridged when the interface still declares it.
            if (impl.getTag() == Opcodes.H_INVOKEINTERFACE && shapes.interfaces.containsKey(impl.getOwner())
                    && !shapes.interfaces.get(impl.getOwner()).methods.contains(impl.getName() + impl.getDesc())) {
                throw new LateRelocator.Refused("uses a method reference to " + simple(impl.getOwner()) + "." + impl.getName() + " in " + where);
            }

            // Only the implementation, instantiated type and call site type change; bsmArgs[0],
            // the sam type, is left as it was.
            indy.bsmArgs[1] = bridge(owner, impl, shapes, self, bridges, where);
            indy.bsmArgs[2] = erase(instantiated, shapes);
            // Only arguments are erased, so an interface in a return type is kept.
            indy.desc = erase(Type.getMethodType(indy.desc), shapes).getDescriptor();
            return true;
        }

        // Any non-lambda bootstrap: its handles and type arguments are checked, and nothing is
        // ever rewritten.
        for (Object a : indy.bsmArgs) {
            if (a instanceof Handle h) {
                checkHandle(h, shapes, self, where);
                if (shapes.interfaces.containsKey(h.getOwner())) {
                    throw new LateRelocator.Refused("uses a method handle of " + simple(h.getOwner()) + " in " + where);
                }
            } else if (a instanceof Type t && (t.getSort() == Type.OBJECT || t.getSort() == Type.ARRAY || t.getSort() == Type.METHOD) && mentions(t, shapes)) {
                throw new LateRelocator.Refused("passes " + t + " to a bootstrap method in " + where);
            }
        }

        return false;
    }

    /**
     * Recurses through array elements and through method arguments and return type; primitives and
     * void never mention an interface.
     */
    private static boolean mentions(Type type, Shapes shapes) {
        return switch (type.getSort()) {
            case Type.ARRAY -> mentions(type.getElementType(), shapes);
            case Type.OBJECT -> shapes.interfaces.containsKey(type.getInternalName());
            case Type.METHOD -> {
                for (Type arg : type.getArgumentTypes()) {
                    if (mentions(arg, shapes)) yield true;
                }

                yield mentions(type.getReturnType(), shapes);
            }

            default -> false;
        };
    }

    /**
     * Only for the refusal message; it matches on substrings of descriptors and falls back to
     * generic text.
     */
    private static String firstMentioned(InvokeDynamicInsnNode indy, Handle impl, Type instantiated, Shapes shapes) {
        for (String itf : shapes.interfaces.keySet()) {
            if (impl.getOwner().equals(itf) || indy.desc.contains(itf) || impl.getDesc().contains(itf)
                    || instantiated.getDescriptor().contains(itf)) {
                return itf;
            }
        }

        return "an interface";
    }

    /** The same method type, with Object for every argument that is one of the interfaces. */
    private static Type erase(Type method, Shapes shapes) {
        // getArgumentTypes gives a fresh array, so replacing entries leaves the given type alone.
        Type[] args = method.getArgumentTypes();
        for (int i = 0; i < args.length; i++) {
            // "(La/I;J)La/I;" becomes "(Ljava/lang/Object;J)La/I;"; arrays of interfaces and the
            // return type stay.
            if (args[i].getSort() == Type.OBJECT && shapes.interfaces.containsKey(args[i].getInternalName())) {
                args[i] = Type.getObjectType("java/lang/Object");
            }
        }

        return Type.getMethodType(method.getReturnType(), args);
    }

    /**
     * A private static synthetic method on the class that takes the erased arguments and calls the lambda's
     * implementation with them.
     */
    private static Handle bridge(ClassNode owner, Handle impl, Shapes shapes, String self, List<MethodNode> bridges, String where) throws LateRelocator.Refused {
        int tag = impl.getTag();
        Type implType = Type.getMethodType(impl.getDesc());

        // The receiver, if any, then the implementation's own arguments.
        List<Type> params = new ArrayList<>();
        // Virtual, interface and special handles take a receiver, which becomes the bridge's first
        // parameter.
        boolean receiver = tag == Opcodes.H_INVOKEVIRTUAL || tag == Opcodes.H_INVOKEINTERFACE
                || tag == Opcodes.H_INVOKESPECIAL;
        if (receiver) params.add(Type.getObjectType(impl.getOwner()));
        params.addAll(List.of(implType.getArgumentTypes()));

        // A constructor reference returns the created object, not the void of its <init>
        // descriptor.
        Type returns = tag == Opcodes.H_NEWINVOKESPECIAL ? Type.getObjectType(impl.getOwner()) : implType.getReturnType();

        // Only static, constructor and receiver handle kinds can be bridged; field handles reach
        // this and are refused.
        if (tag != Opcodes.H_INVOKESTATIC && tag != Opcodes.H_NEWINVOKESPECIAL && !receiver) {
            throw new LateRelocator.Refused("cannot bridge the method handle " + impl);
        }

        // For owner a/C, method m "(La/I;)V" on a virtual handle, params are [a/C, a/I] and the
        // bridge descriptor is "(La/C;Ljava/lang/Object;)V".
        Type desc = erase(Type.getMethodType(returns, params.toArray(new Type[0])), shapes);
        // Numbered after the bridges already in the class and those added in this pass.
        String name = "ls$ref$" + (bridges.size() + countBridges(owner));
        MethodNode m = new MethodNode(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC,
                name, desc.getDescriptor(), null, null);

        if (tag == Opcodes.H_NEWINVOKESPECIAL) {
            // A constructor reference creates the object first.
            m.instructions.add(new TypeInsnNode(Opcodes.NEW, impl.getOwner()));
            // The DUP keeps a reference to return once <init> consumes the other.
            m.instructions.add(new InsnNode(Opcodes.DUP));
        }

        int slot = 0;
        for (Type arg : desc.getArgumentTypes()) {
            // Loads every parameter with its type's load opcode; long and double take two slots,
            // so "(JI)" loads from 0 then 2.
            m.instructions.add(new VarInsnNode(arg.getOpcode(Opcodes.ILOAD), slot));
            slot += arg.getSize();
        }

        Itf itf = shapes.interfaces.get(impl.getOwner());
        // Calling an interface method goes through the same linker bootstrap as a rewritten
        // invokeinterface, with the receiver passed as Object.
        if (tag == Opcodes.H_INVOKEINTERFACE && itf != null) {
            m.instructions.add(new InvokeDynamicInsnNode(impl.getName(),
                    "(Ljava/lang/Object;" + impl.getDesc().substring(1), BSM_ITF,
                    impl.getOwner(), impl.getDesc()));
        } else {
            int opcode = switch (tag) {
                case Opcodes.H_INVOKESTATIC -> Opcodes.INVOKESTATIC;
                case Opcodes.H_INVOKESPECIAL -> Opcodes.INVOKESPECIAL;
                case Opcodes.H_INVOKEINTERFACE -> Opcodes.INVOKEINTERFACE;
                case Opcodes.H_NEWINVOKESPECIAL -> Opcodes.INVOKESPECIAL;
                default -> Opcodes.INVOKEVIRTUAL;
            };

            // An invokespecial handle can only be bridged within its own class.
            if (tag == Opcodes.H_INVOKESPECIAL && !impl.getOwner().equals(owner.name)) {
                throw new LateRelocator.Refused("cannot bridge the super method reference " + impl);
            }

            MethodInsnNode call = new MethodInsnNode(opcode, impl.getOwner(),
                    tag == Opcodes.H_NEWINVOKESPECIAL ? "<init>" : impl.getName(), impl.getDesc(), impl.isInterface());
            // A relocated method is called through the linker, as any other call to it is.
            AbstractInsnNode routed = method(call, shapes, self, where);
            m.instructions.add(routed != null ? routed : call);
        }

        // Straight-line code with no branches, so the bridge needs no stack map frames beyond what
        // COMPUTE_MAXS yields.
        m.instructions.add(new InsnNode(returns.getOpcode(Opcodes.IRETURN)));

        // Added to the class only after all its methods have been walked.
        bridges.add(m);
        // The interface flag follows the owner's kind, as a static handle into an interface needs
        // it set.
        return new Handle(Opcodes.H_INVOKESTATIC, owner.name, name, desc.getDescriptor(),
                (owner.access & Opcodes.ACC_INTERFACE) != 0);
    }

    private static int countBridges(ClassNode owner) {
        int n = 0;
        for (MethodNode m : owner.methods) {
            // Counts by name prefix, so bridges from an earlier rewrite of the same node are
            // numbered past.
            if (m.name.startsWith("ls$ref$")) n++;
        }

        return n;
    }

    /**
     * Only these four exact signatures are redirected to java/lang/Object; anything else on an
     * interface is refused.
     */
    private static boolean isObjectMethod(String name, String desc) {
        return (name.equals("toString") && desc.equals("()Ljava/lang/String;"))
                || (name.equals("hashCode") && desc.equals("()I"))
                || (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z"))
                || (name.equals("getClass") && desc.equals("()Ljava/lang/Class;"));
    }

    // endregion Mechanism

    // region Bytecode IO

    static ClassNode read(byte[] bytes) {
        var node = new ClassNode();
        // Flags 0 keep debug info and existing frames as read.
        new ClassReader(bytes).accept(node, 0);
        return node;
    }

    static byte[] write(ClassNode node) {
        // COMPUTE_MAXS recomputes stack and local sizes for the changed methods but keeps frames
        // as read.
        var writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        node.accept(writer);
        return writer.toByteArray();
    }

    static String simple(String internalName) {
        // Keeps the text after the last slash or dot, so "a/b/C$D" gives "C$D".
        String name = internalName.replace('/', '.');
        return name.substring(name.lastIndexOf('.') + 1);
    }

    // endregion
}

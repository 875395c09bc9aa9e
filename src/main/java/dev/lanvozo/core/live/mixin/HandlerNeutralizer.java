/*
 * Rewrites a class that the Mixin library has already transformed, so that methods merged from
 * switched-off mixins behave as the class did before mixing. neutralize parses the mixed bytes
 * with ASM and picks out methods carrying a MixinMerged annotation whose mixin the predicate
 * disables. Depending on the handler kind, it either copies the method's body from the unmixed
 * class bytes or builds a short pass-through body: return nothing or true, return an argument,
 * call the MixinExtras Operation, or re-issue the redirected invoke, field access or NEW. Each
 * rewritten body goes through an ASM Analyzer before the class is written again. Any case that
 * can't be handled raises UnsupportedHandlerException, and constructorHandlers is a separate
 * read-only query on the same annotation.
 */
package dev.lanvozo.core.live.mixin;

import static org.objectweb.asm.Opcodes.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;

/**
 * Neutralizes the handlers of disabled mixins in an already mixed class.
 *
 * <p>Overwritten methods get their original body back; merged handlers
 * (<code>@Inject</code>, <code>@ModifyArg</code>, <code>@Redirect</code>, <code>@WrapOperation</code>
 * and the like) get a body that keeps the unmixed behaviour. A handler that cannot be
 * neutralized safely raises an {@link UnsupportedHandlerException}.</p>
 */
public final class HandlerNeutralizer {

    /** Thrown when a handler cannot be neutralized. */
    public static final class UnsupportedHandlerException extends RuntimeException {
        public UnsupportedHandlerException(String message) {
            super(message);
        }
    }

    /**
     * Result of a neutralization pass over one class. When nothing was touched, {@code bytes}
     * is {@code null} and {@code neutralized} is empty.
     */
    public record Result(byte[] bytes, List<String> neutralized) {}

    private HandlerNeutralizer() {}

    /**
     * @param mixedBytes        the already mixed-in class
     * @param disabledMixin     does this mixin get switched off?
     * @param mixinInfo         information about a mixin found along the way
     * @param originalBytes     bytes of the <em>unmixed</em> class
     */
    public static Result neutralize(byte[] mixedBytes,
                                    Predicate<String> disabledMixin,
                                    Function<String, ModMixins.MixinClass> mixinInfo,
                                    Function<String, byte[]> originalBytes) {
        // Read with flags 0, so debug info and stack map frames of untouched methods are kept and
        // written back unchanged.
        ClassNode cn = new ClassNode();
        new ClassReader(mixedBytes).accept(cn, 0);
        List<String> done = new ArrayList<>();
        // Shared by the ORIGINAL_BODY and REDIRECT paths, so the unmixed class is parsed at most
        // once per call, however many handlers need it.
        ClassNode original = null; // only parsed when really needed
        for (MethodNode m : cn.methods) {
            String mixin = mergedFrom(m);
            // Methods without a MixinMerged annotation, meaning the class's own code, and methods
            // from mixins that stay on are left untouched.
            if (mixin == null || !disabledMixin.test(mixin)) {
                continue;
            }
            ModMixins.MixinClass info = mixinInfo.apply(mixin);
            // An unknown mixin (null info) and a method the mixin does not list as a handler both
            // lead to the skip below.
            ModMixins.Handler handler = info == null ? null : info.handlerFor(m.name, m.desc);
            if (handler == null) {
                // not a known handler of this mixin; left as it is
                continue;
            }
            if (handler.kind() == HandlerKind.ORIGINAL_BODY) {
                if (original == null) {
                    original = originalClass(cn, originalBytes);
                }
                // Throws if the body can't be restored without losing another active mixin's
                // change. verify then checks the restored body, and the entry reads like
                // "SomeMixin.onTick (ORIGINAL_BODY)".
                restoreOriginal(cn, original, m, mixin, disabledMixin);
                verify(cn, m, handler.name());
                done.add(ModMixins.simpleName(mixin) + "." + handler.name()
                        + " (" + handler.kind() + ")");
                continue;
            }
            InsnList body;
            if (handler.kind() == HandlerKind.REDIRECT) {
                if (original == null) {
                    // a redirect looks up the redirected instruction in the original method
                    byte[] raw = originalBytes.apply(cn.name.replace('/', '.'));
                    if (raw == null) {
                        throw new UnsupportedHandlerException(
                                "original bytes of " + cn.name + " not available");
                    }
                    original = new ClassNode();
                    new ClassReader(raw).accept(original, 0);
                }
                body = redirectBody(cn, original, m, handler.annotation());
            } else {
                body = simpleBody(m, handler);
            }
            // replaceBody drops the old handlers, locals and max values, and verify raises the max
            // values again before analysis.
            replaceBody(m, body);
            verify(cn, m, handler.name());
            done.add(ModMixins.simpleName(mixin) + "." + handler.name()
                    + " (" + handler.kind() + ")");
        }
        // With no rewrite, the caller gets null bytes and can keep the mixed class as it is.
        if (done.isEmpty()) {
            return new Result(null, done);
        }
        // COMPUTE_MAXS recomputes max stack and locals but not frames. Generated bodies are
        // straight-line with no branch targets, and restored bodies carry the original's frame
        // nodes, so no method is left needing new frames.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cn.accept(writer);
        return new Result(writer.toByteArray(), done);
    }

    /**
     * The names of the merged constructor handlers of this class: methods <em>not</em>
     * named <code>&lt;init&gt;</code>, merged from a mixin of the mod, that a
     * <code>&lt;init&gt;</code> calls.
     */
    public static List<String> constructorHandlers(byte[] mixedBytes,
                                                   Predicate<String> mixinOfMod) {
        // Only annotations and call instructions are read and nothing is written back, so debug
        // info and frames are skipped.
        ClassNode cn = new ClassNode();
        new ClassReader(mixedBytes).accept(cn, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        // only methods merged from this mod's mixins
        Set<String> merged = new HashSet<>();
        for (MethodNode m : cn.methods) {
            String mixin = mergedFrom(m);
            if (mixin != null && mixinOfMod.test(mixin) && !m.name.equals("<init>")) {
                // Keyed by name plus descriptor, for example "onInit(I)V", so overloads are told
                // apart when matching calls.
                merged.add(m.name + m.desc);
            }
        }
        List<String> out = new ArrayList<>();
        if (merged.isEmpty()) {
            return out;
        }
        for (MethodNode init : cn.methods) {
            if (!init.name.equals("<init>")) {
                continue;
            }
            for (AbstractInsnNode insn : init.instructions) {
                // Only calls owned by this class count. The list holds names alone, so two called
                // overloads with one name appear once, in order of first appearance across all
                // constructors.
                if (insn instanceof MethodInsnNode mi && mi.owner.equals(cn.name)
                        && merged.contains(mi.name + mi.desc) && !out.contains(mi.name)) {
                    out.add(mi.name);
                }
            }
        }
        return out;
    }

    // ---- original bodies ----------------------------------------------------

    private static ClassNode originalClass(ClassNode mixed, Function<String, byte[]> originalBytes) {
        // The supplier is keyed by binary name, so an internal name like "p/A" is asked for as
        // "p.A".
        byte[] raw = originalBytes.apply(mixed.name.replace('/', '.'));
        if (raw == null) {
            throw new UnsupportedHandlerException("original bytes of " + mixed.name + " not available");
        }
        ClassNode original = new ClassNode();
        new ClassReader(raw).accept(original, 0);
        return original;
    }

    /**
     * Swaps the overwritten method's current body for the one from the unmixed class, after
     * refusing any case where that would drop another active mixin's change or refer to a lambda
     * the mixed class no longer has.
     */
    private static void restoreOriginal(ClassNode cn, ClassNode original, MethodNode m,
                                        String mixin, Predicate<String> disabledMixin) {
        MethodNode before = null;
        for (MethodNode om : original.methods) {
            if (om.name.equals(m.name) && om.desc.equals(m.desc)) {
                before = om;
                break;
            }
        }
        // Matching is by exact name and descriptor; a method that only exists because of mixing
        // has no counterpart and is refused.
        require(before != null, m, "overwritten method not in the original class");
        // A body compiled for a static method uses slot 0 for a parameter rather than this, so a
        // changed static flag would make the copy wrong.
        require((before.access & ACC_STATIC) == (m.access & ACC_STATIC), m, "static changed");
        // If the current body calls a method merged from a mixin that stays on,
        // restoring the original body would throw that mixin's change away.
        Map<String, MethodNode> own = new HashMap<>();
        for (MethodNode x : cn.methods) {
            own.put(x.name + x.desc, x);
        }
        // The scan covers the current mixed body, both direct calls and lambda handles, so a call
        // into a method merged by another still-enabled mixin aborts the restore and names that
        // mod when it is known.
        for (AbstractInsnNode insn : m.instructions) {
            for (String[] ref : ownCalls(cn.name, insn)) {
                MethodNode called = own.get(ref[0] + ref[1]);
                String from = called == null ? null : mergedFrom(called);
                if (from != null && !from.equals(mixin) && !disabledMixin.test(from)) {
                    String other = ModMixins.modOfMixin(from);
                    throw new UnsupportedHandlerException(m.name + ": also changed by mod "
                            + (other != null ? other : ModMixins.simpleName(from)) + ", which stays on");
                }
            }
        }
        // Lambdas the original body refers to must still exist in the mixed class
        for (AbstractInsnNode insn : before.instructions) {
            // Only names starting with "lambda$" are checked for existence; other own calls in the
            // original body are not checked here.
            if (insn instanceof InvokeDynamicInsnNode) {
                for (String[] ref : ownCalls(cn.name, insn)) {
                    require(!ref[0].startsWith("lambda$") || own.containsKey(ref[0] + ref[1]),
                            m, "original body uses " + ref[0] + ", which is gone");
                }
            }
        }
        // Copy via visiting so that the label nodes are created anew.
        MethodNode copy = new MethodNode(Opcodes.ASM9, before.access, before.name, before.desc,
                before.signature,
                before.exceptions == null ? null : before.exceptions.toArray(new String[0]));
        // The copy, not before itself, is attached to the mixed method, so the parsed original
        // class keeps its instructions for later handlers.
        before.accept(copy);
        m.instructions = copy.instructions;
        m.tryCatchBlocks = copy.tryCatchBlocks;
        m.localVariables = copy.localVariables;
        // Local-variable and type annotations of the mixed method are dropped rather than carried
        // over to the copied instructions.
        m.visibleLocalVariableAnnotations = null;
        m.invisibleLocalVariableAnnotations = null;
        m.visibleTypeAnnotations = null;
        m.invisibleTypeAnnotations = null;
        // Taken from the original body; ClassWriter's COMPUTE_MAXS recomputes both values on write
        // anyway.
        m.maxStack = copy.maxStack;
        m.maxLocals = copy.maxLocals;
    }

    /** Calls of this class as (name, desc), both direct and via the invokedynamic handles. */
    private static List<String[]> ownCalls(String owner, AbstractInsnNode insn) {
        // Returns a new list, empty when the instruction is neither a call on owner nor an
        // invokedynamic. For example, a lambda bootstrap with a Handle on owner named
        // lambda$tick$0 and descriptor ()V yields one pair, lambda$tick$0 and ()V.
        List<String[]> refs = new ArrayList<>();
        if (insn instanceof MethodInsnNode mi && mi.owner.equals(owner)) {
            refs.add(new String[] {mi.name, mi.desc});
        } else if (insn instanceof InvokeDynamicInsnNode indy && indy.bsmArgs != null) {
            for (Object arg : indy.bsmArgs) {
                if (arg instanceof Handle h && h.getOwner().equals(owner)) {
                    refs.add(new String[] {h.getName(), h.getDesc()});
                }
            }
        }
        return refs;
    }

    // ---- merged handlers ----------------------------------------------------

    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /**
     * Parameter type that marks a WrapOperation handler; callOriginal looks it up by this exact
     * descriptor.
     */
    private static final String OPERATION = "Lcom/llamalad7/mixinextras/injector/wrapoperation/Operation;";

    /** Name of the originating mixin from a merged method, or {@code null}. */
    static String mergedFrom(MethodNode m) {
        // Visible and invisible annotations are both searched. The first MixinMerged found
        // decides, and a missing or non-String mixin attribute gives null.
        for (List<AnnotationNode> list : List.of(nn(m.visibleAnnotations), nn(m.invisibleAnnotations))) {
            for (AnnotationNode a : list) {
                if (MIXIN_MERGED.equals(a.desc)) {
                    Object value = value(a, "mixin");
                    return value instanceof String s ? s : null;
                }
            }
        }
        return null;
    }

    private static InsnList simpleBody(MethodNode m, ModMixins.Handler handler) {
        Type[] params = Type.getArgumentTypes(m.desc);
        Type ret = Type.getReturnType(m.desc);
        boolean isStatic = (m.access & ACC_STATIC) != 0;
        InsnList body = new InsnList();
        // ORIGINAL_BODY and REDIRECT are routed elsewhere by neutralize, so any other kind
        // reaching here lands in the default branch.
        switch (handler.kind()) {
            case RETURN_VOID -> {
                require(ret.getSort() == Type.VOID, m, "expected void handler");
                body.add(new InsnNode(RETURN));
            }
            case RETURN_TRUE -> {
                require(ret.getSort() == Type.BOOLEAN, m, "expected boolean handler");
                body.add(new InsnNode(ICONST_1));
                body.add(new InsnNode(IRETURN));
            }
            case RETURN_FIRST -> {
                // sameSort compares return opcodes, so an int parameter passes for a boolean
                // return and any reference type passes for any other.
                require(params.length >= 1 && sameSort(params[0], ret), m,
                        "first parameter does not match return type");
                loadParam(body, params, 0, isStatic);
                body.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
            }
            case MODIFY_ARG -> {
                int index = modifyArgIndex(params, ret, handler.annotation(), m);
                loadParam(body, params, index, isStatic);
                body.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
            }
            case CALL_ORIGINAL -> callOriginal(body, m, params, ret, isStatic);
            default -> throw new UnsupportedHandlerException("unexpected kind " + handler.kind());
        }
        return body;
    }

    private static int modifyArgIndex(Type[] params, Type ret, AnnotationNode annotation,
                                      MethodNode m) {
        if (params.length == 1) {
            return 0;
        }
        Object index = value(annotation, "index");
        if (index instanceof Integer i && i >= 0 && i < params.length) {
            return i;
        }
        // Without a usable index, the argument is the only parameter of the return type.
        int found = -1;
        for (int i = 0; i < params.length; i++) {
            if (params[i].equals(ret)) {
                if (found >= 0) {
                    throw new UnsupportedHandlerException(m.name + ": @ModifyArg index is ambiguous");
                }
                found = i;
            }
        }
        require(found >= 0, m, "@ModifyArg argument not found");
        return found;
    }

    /** <code>return operation.call(arg1, arg2, ...);</code> */
    private static void callOriginal(InsnList body, MethodNode m, Type[] params, Type ret,
                                     boolean isStatic) {
        // The first Operation parameter is used, and only parameters before it are passed. For an
        // instance method (IFLOperation;)Z, op is 2: ALOAD 3, a two-element Object[] holding
        // Integer.valueOf(ILOAD 1) and Float.valueOf(FLOAD 2), then call, CHECKCAST Boolean,
        // booleanValue and IRETURN.
        int op = -1;
        for (int i = 0; i < params.length; i++) {
            if (params[i].getDescriptor().equals(OPERATION)) {
                op = i;
                break;
            }
        }
        require(op >= 0, m, "no Operation parameter");
        loadParam(body, params, op, isStatic);
        pushInt(body, op);
        body.add(new TypeInsnNode(ANEWARRAY, "java/lang/Object"));
        for (int i = 0; i < op; i++) {
            body.add(new InsnNode(DUP));
            pushInt(body, i);
            loadParam(body, params, i, isStatic);
            box(body, params[i]);
            body.add(new InsnNode(AASTORE));
        }
        body.add(new MethodInsnNode(INVOKEINTERFACE, "com/llamalad7/mixinextras/injector/"
                + "wrapoperation/Operation", "call",
                "([Ljava/lang/Object;)Ljava/lang/Object;", true));
        // Operation.call always returns an Object, so a void handler discards it before returning.
        if (ret.getSort() == Type.VOID) {
            body.add(new InsnNode(POP));
            body.add(new InsnNode(RETURN));
        } else {
            unboxOrCast(body, ret);
            body.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
        }
    }

    // ---- @Redirect ----------------------------------------------------------

    private record Selector(String owner, String name, String desc) {

        /**
         * A null owner or descriptor, or a null or empty name, acts as a wildcard, so a target
         * with a bare name matches every method of that name.
         */
        boolean matches(String o, String n, String d) {
            return (owner == null || owner.equals(o))
                    && (name == null || name.isEmpty() || name.equals(n))
                    && (desc == null || desc.equals(d));
        }
    }

    private static InsnList redirectBody(ClassNode mixed, ClassNode original, MethodNode handler,
                                         AnnotationNode redirect) {
        // Only the first caller in class order is used, so the instruction is looked up in that
        // one method's original.
        MethodNode caller = findCaller(mixed, handler);
        require(caller != null, handler, "no method calls this redirect handler");
        MethodNode origMethod = null;
        for (MethodNode om : original.methods) {
            if (om.name.equals(caller.name) && om.desc.equals(caller.desc)) {
                origMethod = om;
                break;
            }
        }
        // ASM stores an annotation array as a List, so @At may arrive either as a one-element list
        // or as a bare AnnotationNode.
        Object atValue = value(redirect, "at");
        if (atValue instanceof List<?> list) {
            // only a single @At is supported
            require(list.size() == 1, handler, "@Redirect with " + list.size() + " @At values");
            atValue = list.get(0);
        }
        AnnotationNode at = (AnnotationNode) atValue;
        require(at != null, handler, "@Redirect without @At");
        String point = (String) value(at, "value");
        String target = (String) value(at, "target");
        Object ordinalValue = value(at, "ordinal");
        // An absent ordinal becomes -1, which pick treats as take the first match.
        int ordinal = ordinalValue instanceof Integer i ? i : -1;
        require(target != null, handler, "@At without target");
        Type[] params = Type.getArgumentTypes(handler.desc);
        Type ret = Type.getReturnType(handler.desc);
        boolean isStatic = (handler.access & ACC_STATIC) != 0;
        InsnList body = new InsnList();

        // The original instruction is found by matching the selector against the original
        // method, @At.ordinal then picks among the matches. Constructor calls are never
        // matched by an INVOKE search.
        switch (point) {
            case "INVOKE" -> {
                Selector sel = parseSelector(target);
                // When the caller has no counterpart in the unmixed class, the call is rebuilt
                // from the target string alone.
                MethodInsnNode insn = origMethod != null
                        ? (MethodInsnNode) pick(origMethod, ordinal, handler, n ->
                                n instanceof MethodInsnNode mi && !mi.name.equals("<init>")
                                        && sel.matches(mi.owner, mi.name, mi.desc))
                        : invokeFromTarget(sel, handler, caller);
                // Arguments plus the receiver for non-static calls. For example, INVOKEVIRTUAL of
                // bar(IJ)V needs three handler parameters: receiver, int and long.
                int needed = Type.getArgumentTypes(insn.desc).length
                        + (insn.getOpcode() == INVOKESTATIC ? 0 : 1);
                require(params.length >= needed, handler, "handler has too few parameters");
                int first = 0;
                // A super call must run on this, so slot 0 is loaded in place of the handler's
                // first parameter and copying starts at the second.
                if (insn.getOpcode() == INVOKESPECIAL) {
                    require(!isStatic, handler, "static handler for a super call");
                    body.add(new VarInsnNode(ALOAD, 0));
                    first = 1;
                }
                for (int k = first; k < needed; k++) {
                    loadParam(body, params, k, isStatic);
                }
                // Opcode and the interface flag are copied as found, so an interface-owned call
                // keeps INVOKEINTERFACE or an interface INVOKESTATIC.
                body.add(new MethodInsnNode(insn.getOpcode(), insn.owner, insn.name, insn.desc, insn.itf));
            }
            case "FIELD" -> {
                require(origMethod != null, handler,
                        "target method " + caller.name + " not in original class");
                Selector sel = parseSelector(target);
                FieldInsnNode insn = (FieldInsnNode) pick(origMethod, ordinal, handler, n ->
                        n instanceof FieldInsnNode fi && sel.matches(fi.owner, fi.name, fi.desc));
                // Redirected array accesses on the field are not replaced: the mod may keep
                // that data elsewhere.
                require(arrayAccess(at) == null, handler,
                        "redirects an array access on a field (the mod may keep that data elsewhere)");
                // Operand count per opcode: GETSTATIC takes none, PUTSTATIC takes the value,
                // GETFIELD takes the owner, and PUTFIELD takes owner and value, which come from
                // params 0 and 1.
                int needed = switch (insn.getOpcode()) {
                    case GETSTATIC -> 0;
                    case PUTSTATIC, GETFIELD -> 1;
                    default -> 2; // PUTFIELD: owner and value
                };
                require(params.length >= needed, handler, "handler has too few parameters");
                for (int k = 0; k < needed; k++) {
                    loadParam(body, params, k, isStatic);
                }
                // A GET leaves the field value for the final return; after a PUT the handler is
                // void and the final opcode is RETURN.
                body.add(new FieldInsnNode(insn.getOpcode(), insn.owner, insn.name, insn.desc));
            }
            case "NEW" -> {
                require(origMethod != null, handler,
                        "target method " + caller.name + " not in original class");
                // Accepts a constructor descriptor, a class descriptor or a dotted name. For
                // example, "(I)Lp/A;", "Lp/A;" and "p.A" all give p/A.
                String owner = newOwner(target);
                TypeInsnNode insn = (TypeInsnNode) pick(origMethod, ordinal, handler, n ->
                        n.getOpcode() == NEW && ((TypeInsnNode) n).desc.equals(owner));
                // The constructor descriptor comes from the paired <init>, not from the target, so
                // the argument count matches what the original code passed.
                MethodInsnNode init = matchingInit(insn, owner);
                require(init != null, handler, "constructor call for NEW " + owner + " not found");
                int needed = Type.getArgumentTypes(init.desc).length;
                require(params.length >= needed, handler, "handler has too few parameters");
                // NEW, DUP, the arguments and INVOKESPECIAL leave one initialised object on the
                // stack, which the final ARETURN hands back.
                body.add(new TypeInsnNode(NEW, owner));
                body.add(new InsnNode(DUP));
                for (int k = 0; k < needed; k++) {
                    loadParam(body, params, k, isStatic);
                }
                body.add(new MethodInsnNode(INVOKESPECIAL, owner, "<init>", init.desc, false));
            }
            default -> throw new UnsupportedHandlerException(handler.name + ": @Redirect at " + point
                    + " not supported");
        }
        // For a void handler Type.getOpcode maps this to RETURN, for a long to LRETURN, and so on.
        body.add(new InsnNode(ret.getOpcode(Opcodes.IRETURN)));
        return body;
    }

    /** The <code>array=...</code> argument of the @At, on array accesses. */
    private static String arrayAccess(AnnotationNode at) {
        // For example, an args entry "array=get" yields "get"; a non-null result means the
        // redirect targets an array element.
        Object args = value(at, "args");
        if (args instanceof List<?> list) {
            for (Object a : list) {
                if (a instanceof String str && str.startsWith("array=")) {
                    return str.substring("array=".length());
                }
            }
        }
        return null;
    }

    /** Builds the redirected call from the @At target alone, when the original method is missing. */
    private static MethodInsnNode invokeFromTarget(Selector sel, MethodNode handler,
                                                   MethodNode caller) {
        // Without the original method there is nothing to match against, so owner, name and
        // descriptor must all be spelled out in the target.
        require(sel.owner() != null && sel.name() != null && !sel.name().isEmpty()
                && sel.desc() != null, handler, "target method " + caller.name
                + " not in original class");
        ClassNode owner = header(sel.owner());
        require(owner != null, handler, "owner " + sel.owner() + " of the redirected call not found");
        boolean ownerIsInterface = (owner.access & Opcodes.ACC_INTERFACE) != 0;
        // Walk the hierarchy to find out whether the method is static
        Boolean isStatic = null;
        ArrayDeque<String> todo = new ArrayDeque<>();
        Set<String> seen = new HashSet<>();
        todo.add(sel.owner());
        while (!todo.isEmpty() && isStatic == null) {
            String name = todo.poll();
            ClassNode c = seen.add(name) ? header(name) : null;
            if (c == null) {
                continue;
            }
            for (MethodNode m : c.methods) {
                if (m.name.equals(sel.name()) && m.desc.equals(sel.desc())) {
                    isStatic = (m.access & ACC_STATIC) != 0;
                    break;
                }
            }
            if (c.superName != null) {
                todo.add(c.superName);
            }
            if (c.interfaces != null) {
                todo.addAll(c.interfaces);
            }
        }
        require(isStatic != null, handler, "redirected method " + sel.owner() + "." + sel.name()
                + " not found");
        // The interface flag comes from the named owner, not from the class that declared the
        // method, matching how the call site names it.
        int opcode = isStatic ? INVOKESTATIC : ownerIsInterface ? INVOKEINTERFACE : INVOKEVIRTUAL;
        return new MethodInsnNode(opcode, sel.owner(), sel.name(), sel.desc(), ownerIsInterface);
    }

    /** The class header (without the method bodies), or {@code null}. */
    private static ClassNode header(String internalName) {
        // This class's loader is tried first, then the platform loader. A null loader is skipped,
        // and an I/O error falls through to the next one.
        byte[] bytes = null;
        for (ClassLoader l : new ClassLoader[] {HandlerNeutralizer.class.getClassLoader(),
                ClassLoader.getPlatformClassLoader()}) {
            if (l == null) {
                continue;
            }
            try (InputStream in = l.getResourceAsStream(internalName + ".class")) {
                if (in == null) {
                    continue;
                }
                bytes = in.readAllBytes();
                break;
            } catch (IOException ignored) {
                // try the next ClassLoader
            }
        }
        if (bytes == null) {
            return null;
        }
        ClassNode cn = new ClassNode();
        // Only access flags, supertypes and method names, descriptors and flags are needed, so
        // code and debug info are skipped.
        new ClassReader(bytes).accept(cn,
                ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return cn;
    }

    /** The first method that calls the handler. */
    private static MethodNode findCaller(ClassNode cn, MethodNode handler) {
        // Methods are scanned in class order and instructions in body order, so the result depends
        // on declaration order when several methods call the handler.
        for (MethodNode m : cn.methods) {
            for (AbstractInsnNode insn : m.instructions) {
                if (insn instanceof MethodInsnNode mi && mi.owner.equals(cn.name)
                        && mi.name.equals(handler.name) && mi.desc.equals(handler.desc)) {
                    return m;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T extends AbstractInsnNode> T pick(MethodNode method, int ordinal,
                                                       MethodNode handler,
                                                       Predicate<AbstractInsnNode> filter) {
        // Counts matches in instruction order. An ordinal of 2 returns the third match, a negative
        // ordinal returns the first, and too few matches throw.
        int seen = 0;
        for (AbstractInsnNode insn : method.instructions) {
            if (filter.test(insn)) {
                if (ordinal < 0 || seen == ordinal) {
                    return (T) insn;
                }
                seen += 1;
            }
        }
        throw new UnsupportedHandlerException(handler.name
                + ": redirected instruction not found in original method");
    }

    /** <code>&lt;init&gt;</code> call paired with the NEW (balanced nesting). */
    private static MethodInsnNode matchingInit(TypeInsnNode newInsn, String owner) {
        // Nested NEWs of the same owner are counted. For new A(new A()), the sequence is NEW A,
        // DUP, NEW A (depth 1), DUP, INVOKESPECIAL A.<init> (depth back to 0), then the outer
        // INVOKESPECIAL A.<init>, which is returned.
        int depth = 0;
        for (AbstractInsnNode n = newInsn.getNext(); n != null; n = n.getNext()) {
            if (n.getOpcode() == NEW && ((TypeInsnNode) n).desc.equals(owner)) {
                depth += 1;
            } else if (n instanceof MethodInsnNode mi && mi.getOpcode() == INVOKESPECIAL
                    && mi.owner.equals(owner) && mi.name.equals("<init>")) {
                if (depth == 0) {
                    return mi;
                }
                depth -= 1;
            }
        }
        return null;
    }

    /**
     * Parses an @At target: {@code Lowner;name(desc)}, {@code Lowner;name:desc}, the same
     * forms without an owner, or only a name.
     */
    static Selector parseSelector(String target) {
        // For example, "Lp/A;foo(I)V" gives owner p/A, name foo and descriptor (I)V. "foo:I" gives
        // name foo and descriptor I, and "foo" gives a name only. A parenthesis is checked before
        // a colon, and an empty name becomes a wildcard.
        String owner = null;
        String rest = target;
        if (target.startsWith("L") && target.indexOf(';') > 0) {
            int semi = target.indexOf(';');
            owner = target.substring(1, semi);
            rest = target.substring(semi + 1);
        }
        String desc = null;
        int paren = rest.indexOf('(');
        int colon = rest.indexOf(':');
        String name;
        if (paren >= 0) {
            name = rest.substring(0, paren);
            desc = rest.substring(paren);
        } else if (colon >= 0) {
            name = rest.substring(0, colon);
            desc = rest.substring(colon + 1);
        } else {
            name = rest;
        }
        return new Selector(owner, name.isEmpty() ? null : name, desc);
    }

    private static String newOwner(String target) {
        if (target.startsWith("(")) {
            return Type.getReturnType(target).getInternalName();
        }
        if (target.startsWith("L") && target.endsWith(";")) {
            return target.substring(1, target.length() - 1);
        }
        return target.replace('.', '/');
    }

    // ---- verification and body assembly -------------------------------------

    /**
     * Runs the replaced body through an ASM dataflow analysis. A failure caused by a type
     * that cannot be loaded, or any other failure of the analysis itself, is not held
     * against the body.
     */
    private static void verify(ClassNode cn, MethodNode m, String handlerName) {
        // Built from the class's own type, superclass, interfaces and interface flag, so the
        // analysis can check assignments to this and to supertypes, loading other types through
        // this class's loader.
        BytecodeVerifier verifier =
                new BytecodeVerifier(Type.getObjectType(cn.name),
                        cn.superName == null ? null : Type.getObjectType(cn.superName),
                        cn.interfaces == null ? List.of()
                                : cn.interfaces.stream().map(Type::getObjectType).toList(),
                        (cn.access & Opcodes.ACC_INTERFACE) != 0,
                        HandlerNeutralizer.class.getClassLoader());
        // make room for the parameters and the analysis stack
        int locals = (m.access & ACC_STATIC) != 0 ? 0 : 1;
        for (Type t : Type.getArgumentTypes(m.desc)) {
            locals += t.getSize();
        }
        m.maxLocals = Math.max(m.maxLocals, locals);
        // These raised values stay on the method, but COMPUTE_MAXS replaces them when the class is
        // written.
        m.maxStack = Math.max(m.maxStack, 255);
        try {
            new Analyzer(verifier).analyze(cn.name, m);
        } catch (AnalyzerException e) {
            // Only a cause of TypeNotPresentException or LinkageError is accepted; any other
            // AnalyzerException rejects the handler with the analyzer's message.
            if (e.getCause() instanceof TypeNotPresentException
                    || e.getCause() instanceof LinkageError) {
                // a type that cannot be loaded says nothing about the body
            } else {
                throw new UnsupportedHandlerException(handlerName
                        + ": switched-off body would not pass the JVM check (" + e.getMessage() + ")");
            }
        } catch (RuntimeException | LinkageError e) {
            // failures of the analysis itself are not reported
        }
    }

    /**
     * The new body has no exception handlers and no debug locals. An empty list rather than null
     * is used for try/catch blocks, and the max values are set to zero.
     */
    private static void replaceBody(MethodNode m, InsnList body) {
        m.instructions = body;
        m.tryCatchBlocks = new ArrayList<>();
        m.localVariables = null;
        m.visibleLocalVariableAnnotations = null;
        m.invisibleLocalVariableAnnotations = null;
        m.visibleTypeAnnotations = null;
        m.invisibleTypeAnnotations = null;
        m.maxStack = 0; // recomputed by COMPUTE_MAXS
        m.maxLocals = 0;
    }

    // ---- small builder helpers ---------------------------------------------

    private static void loadParam(InsnList body, Type[] params, int index, boolean isStatic) {
        // Slot 0 is this for instance methods, and long and double take two slots. For example,
        // static (JI) with index 1 loads from slot 2, and ILOAD is turned into the typed load
        // opcode.
        int slot = isStatic ? 0 : 1;
        for (int i = 0; i < index; i++) {
            slot += params[i].getSize();
        }
        body.add(new VarInsnNode(params[index].getOpcode(ILOAD), slot));
    }

    private static void pushInt(InsnList body, int value) {
        // ICONST_M1 to ICONST_5 are consecutive opcodes, so adding the value to ICONST_0 selects
        // the right one. Callers pass only parameter indices, which are never negative.
        if (value >= -1 && value <= 5) {
            body.add(new InsnNode(ICONST_0 + value));
        } else if (value <= Byte.MAX_VALUE) {
            body.add(new IntInsnNode(BIPUSH, value));
        } else {
            body.add(new LdcInsnNode(value));
        }
    }

    /**
     * Primitives go through their wrapper's static valueOf, for example
     * Integer.valueOf(I)Ljava/lang/Integer;. Reference types are stored as they are.
     */
    private static void box(InsnList body, Type t) {
        String wrapper = wrapper(t);
        if (wrapper != null) {
            body.add(new MethodInsnNode(INVOKESTATIC, wrapper, "valueOf",
                    "(" + t.getDescriptor() + ")L" + wrapper + ";", false));
        }
    }

    private static void unboxOrCast(InsnList body, Type t) {
        String wrapper = wrapper(t);
        if (wrapper != null) {
            body.add(new TypeInsnNode(CHECKCAST, wrapper));
            body.add(new MethodInsnNode(INVOKEVIRTUAL, wrapper, t.getClassName() + "Value",
                    "()" + t.getDescriptor(), false));
        } else if (!t.getDescriptor().equals("Ljava/lang/Object;")) {
            body.add(new TypeInsnNode(CHECKCAST,
                    t.getSort() == Type.ARRAY ? t.getDescriptor() : t.getInternalName()));
        }
    }

    private static String wrapper(Type t) {
        // VOID and all reference sorts give null, which box and unboxOrCast read as no wrapper.
        return switch (t.getSort()) {
            case Type.BOOLEAN -> "java/lang/Boolean";
            case Type.CHAR -> "java/lang/Character";
            case Type.BYTE -> "java/lang/Byte";
            case Type.SHORT -> "java/lang/Short";
            case Type.INT -> "java/lang/Integer";
            case Type.FLOAT -> "java/lang/Float";
            case Type.LONG -> "java/lang/Long";
            case Type.DOUBLE -> "java/lang/Double";
            default -> null;
        };
    }

    private static boolean sameSort(Type a, Type b) {
        // boolean, byte, char, short and int all share IRETURN, so they count as the same sort
        // here.
        return a.getOpcode(IRETURN) == b.getOpcode(IRETURN); // object types compare via ARETURN
    }

    /**
     * Every refusal message starts with the method's name, for example "onTick: static changed".
     */
    private static void require(boolean ok, MethodNode m, String message) {
        if (!ok) {
            throw new UnsupportedHandlerException(m.name + ": " + message);
        }
    }

    /** Value of an annotation attribute ({@code null} if the attribute has no value). */
    private static Object value(AnnotationNode a, String key) {
        // ASM keeps attributes as an alternating name/value list such as [k1, v1, k2, v2], and a
        // null list means the annotation has no attributes.
        if (a == null || a.values == null) {
            return null;
        }
        ListIterator<Object> it = a.values.listIterator();
        while (it.hasNext()) {
            Object k = it.next();
            Object v = it.hasNext() ? it.next() : null;
            if (key.equals(k)) {
                return v;
            }
        }
        return null;
    }

    /**
     * Lets mergedFrom iterate the annotation lists without separate null checks, since ASM leaves
     * them null when there are none.
     */
    private static <T> List<T> nn(List<T> list) {
        return list == null ? List.of() : list;
    }
}

/*
 * Splits what a late mod's mixins did to a class that is loaded already into the part a
 * redefinition may change and the part it may not. analyze compares the loaded bytes (mixed) with
 * what Mixin made of them (full): the existing methods keep their changed bodies in the class,
 * while the new methods, the new fields with their initial values and the switched-off variants of
 * the handlers (taken from the neutral bytes) go into a hidden nestmate class. finish links the
 * uses of everything relocated through LateLinker's bootstraps and LateShapes, and writes both
 * classes. Whatever cannot be moved is refused with a reason a player can read.
 */
package dev.lanvozo.core.live.mixin;

import static org.objectweb.asm.Opcodes.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IincInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.LookupSwitchInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.MultiANewArrayInsnNode;
import org.objectweb.asm.tree.TableSwitchInsnNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.tree.analysis.Analyzer;
import org.objectweb.asm.tree.analysis.AnalyzerException;
import org.objectweb.asm.tree.analysis.BasicInterpreter;
import org.objectweb.asm.tree.analysis.BasicValue;
import org.objectweb.asm.tree.analysis.Frame;

/**
 * Moves what late mixins add to a loaded class into a hidden nestmate, so the
 * class itself only needs new method bodies.
 */
final class LateRelocator {

	private static final String LINKER = "dev/lanvozo/core/live/mixin/LateLinker";
	private static final String BOXES = "dev/lanvozo/core/live/mixin/LateFields$Boxes";
	private static final String BSM_HEAD = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;";

	/** Static arguments: the unit id, the access kind, the owner class and the member's descriptor. */
	private static final Handle BSM_MEMBER = new Handle(H_INVOKESTATIC, LINKER, "member",
			BSM_HEAD + "Ljava/lang/String;ILjava/lang/Class;Ljava/lang/String;)Ljava/lang/invoke/CallSite;", false);
	/** Static arguments: the unit id, the original bootstrap and its arguments. */
	private static final Handle BSM_INDY = new Handle(H_INVOKESTATIC, LINKER, "indy",
			BSM_HEAD + "Ljava/lang/String;Ljava/lang/invoke/MethodHandle;[Ljava/lang/Object;)Ljava/lang/invoke/CallSite;", false);
	/** Marks an indy argument that names a static method of the hidden class (LateLinker.LATE_REF_PREFIX). */
	private static final String LATE_REF = "\u0001ls:";

	private LateRelocator() {
	}

	/** Why something cannot be moved, worded for the player. */
	static final class Refused extends Exception {

		Refused(String message) {
			super(message);
		}

	}

	/**
	 * One loaded class and what its late mixins bring. moved, fields and interfaces are what other code
	 * must reach through the linker; hidden and mixed are finished by finish.
	 *
	 * @param name   the target's internal name
	 * @param moved  the new methods, by name plus descriptor
	 * @param fields the new fields, by "name:descriptor"
	 * @param after  the class as Mixin made it (methods without code)
	 * @param own    the members the loaded class declares ("name(desc)" and "name:desc")
	 * @param supers the target's superclasses below Object, internal names
	 */
	record Analysis(Class<?> target, String name, String unitId, Map<String, MethodNode> moved,
			Map<String, FieldNode> fields, Set<String> interfaces, ClassNode after, ClassNode hidden, ClassNode mixed,
			Map<String, String> handlerMixins, Set<String> own, Set<String> supers) {
	}

	/** The hidden class (null when nothing moved), the target's internal name, the handlers by method and the new loaded bytes. */
	record Result(byte[] hidden, String target, Map<String, String> handlerMixins, byte[] newMixed) {
	}

	/**
	 * Compares the loaded class with Mixin's result and plans the move. neutral is the result with this
	 * mod's handlers switched off, or null when it has none.
	 */
	static Analysis analyze(Class<?> target, byte[] mixed, byte[] full, byte[] neutral, Predicate<String> modMixin,
			Function<String, ModMixins.MixinClass> mixinInfo, String unitId, Predicate<String> ownInterface,
			boolean newShapes) throws Refused {
		ClassNode before = LateShapes.read(mixed);
		// Bodies are taken from this node; after stays untouched for the interface check.
		ClassNode now = LateShapes.read(full);
		ClassNode after = new ClassNode();
		new ClassReader(full).accept(after, ClassReader.SKIP_CODE);
		ClassNode off = neutral == null ? null : LateShapes.read(neutral);
		String t = " the loaded class " + LateShapes.simple(now.name);

		if ((before.access & ACC_INTERFACE) != 0) {
			throw new Refused("mixes into" + t.replace(" class", " interface"));
		}

		// The nest of a loaded class is fixed, so inner classes of the mixins could not reach its members.
		if (!Objects.equals(before.nestMembers, now.nestMembers)) {
			throw new Refused("adds inner classes to" + t);
		}

		Set<String> own = new HashSet<>();
		Map<String, FieldNode> oldFields = new HashMap<>();
		before.fields.forEach(f -> oldFields.put(f.name + ":" + f.desc, f));
		own.addAll(oldFields.keySet());
		Map<String, FieldNode> fields = new LinkedHashMap<>();

		// Existing fields must stay as they are; the rest is new.
		for (FieldNode f : now.fields) {
			FieldNode old = oldFields.remove(f.name + ":" + f.desc);

			if (old == null) {
				fields.put(f.name + ":" + f.desc, f);
			} else if (old.access != f.access) {
				throw new Refused("changes the field " + f.name + " of" + t);
			}
		}

		if (!oldFields.isEmpty()) {
			throw new Refused("removes the field " + oldFields.values().iterator().next().name + " of" + t);
		}

		if (!fields.isEmpty() && !newShapes) {
			throw new Refused("adds the field " + fields.values().iterator().next().name + " to" + t
					+ " (the option \"Late mixins with new fields\" is off)");
		}

		Set<String> interfaces = new LinkedHashSet<>(now.interfaces);
		interfaces.removeAll(before.interfaces);

		for (String itf : interfaces) {
			if (!ownInterface.test(itf)) {
				throw new Refused("adds the interface " + LateShapes.simple(itf) + " to" + t
						+ (newShapes ? ", and it is not the mod's own" : " (the option \"Late mixins with new fields\" is off)"));
			}
		}

		Map<String, MethodNode> oldMethods = new HashMap<>();
		before.methods.forEach(m -> oldMethods.put(m.name + m.desc, m));
		own.addAll(oldMethods.keySet());
		Map<String, MethodNode> moved = new LinkedHashMap<>();
		Map<String, String> handlers = new HashMap<>();
		ClassNode hidden = hiddenClass(now);
		Map<String, String> inherited = null;

		for (MethodNode m : now.methods) {
			String key = m.name + m.desc;
			MethodNode old = oldMethods.remove(key);
			String mixin = HandlerNeutralizer.mergedFrom(m);
			String where = mixin == null ? "" : ModMixins.simpleName(mixin) + ": ";

			if (old != null) {
				if (old.access != m.access) {
					throw new Refused(where + "changes the method " + m.name + " of" + t);
				}

				continue;
			}

			if (m.name.equals("<clinit>")) {
				continue;
			}

			if (m.name.equals("<init>")) {
				throw new Refused(where + "adds a constructor to" + t);
			}

			if ((m.access & (ACC_ABSTRACT | ACC_NATIVE | ACC_SYNCHRONIZED)) != 0) {
				throw new Refused(where + "adds the abstract, native or synchronized method " + m.name + " to" + t);
			}

			// A new method that overrides one of a supertype would lose its dispatch in the hidden class.
			if ((m.access & (ACC_STATIC | ACC_PRIVATE)) == 0) {
				inherited = inherited != null ? inherited : inheritedMethods(target);

				if (inherited.containsKey(key)) {
					throw new Refused(where + "adds " + m.name + " to" + t + ", which overrides a method of " + inherited.get(key));
				}
			}

			moved.put(key, m);
			hidden.methods.add(relocated(m, now.name, m.name));

			// A handler gets its switched-off variant next to it; LateLinker flips the call sites.
			ModMixins.MixinClass info = mixin != null && modMixin.test(mixin) ? mixinInfo.apply(mixin) : null;

			if (info != null && info.handlerFor(m.name, m.desc) != null) {
				MethodNode offBody = off == null ? null : method(off, m.name, m.desc);

				if (offBody == null) {
					throw new Refused(where + "the handler " + m.name + " cannot be switched off");
				}

				hidden.methods.add(relocated(offBody, now.name, m.name + "$ls$off"));
				handlers.put(key, mixin);
			}
		}

		if (!oldMethods.isEmpty()) {
			throw new Refused("removes the method " + oldMethods.values().iterator().next().name + " of" + t);
		}

		initializers(before, now, fields, handlers, hidden, t);

		// The loaded class keeps its shape and its constructors; every other method takes its new body.
		for (MethodNode m : before.methods) {
			if (m.name.equals("<init>") || m.name.equals("<clinit>")) {
				continue;
			}

			MethodNode n = method(now, m.name, m.desc);
			m.instructions = n.instructions;
			m.tryCatchBlocks = n.tryCatchBlocks;
			m.localVariables = n.localVariables;
			m.maxStack = n.maxStack;
			m.maxLocals = n.maxLocals;
			m.visibleAnnotations = n.visibleAnnotations;
			m.invisibleAnnotations = n.invisibleAnnotations;
			m.visibleTypeAnnotations = n.visibleTypeAnnotations;
			m.invisibleTypeAnnotations = n.invisibleTypeAnnotations;
			m.visibleLocalVariableAnnotations = n.visibleLocalVariableAnnotations;
			m.invisibleLocalVariableAnnotations = n.invisibleLocalVariableAnnotations;
		}

		Set<String> supers = new HashSet<>();

		for (Class<?> c = target.getSuperclass(); c != null && c != Object.class; c = c.getSuperclass()) {
			supers.add(c.getName().replace('.', '/'));
		}

		// Nothing to reach through a unit: the class only gets new bodies.
		boolean empty = moved.isEmpty() && fields.isEmpty() && interfaces.isEmpty();

		return new Analysis(target, now.name, unitId, moved, fields, interfaces, after, empty ? null : hidden, before,
				handlers, own, supers);
	}

	/** Links the uses of everything relocated (by this and every other unit in all) and writes both classes. */
	static Result finish(Analysis a, LateShapes.Shapes all) throws Refused {
		for (MethodNode m : a.mixed().methods) {
			for (AbstractInsnNode insn : m.instructions) {
				// Mixin calls private handlers with invokespecial; LateShapes routes only the other kinds.
				if (insn instanceof MethodInsnNode mi && mi.getOpcode() == INVOKESPECIAL && mi.owner.equals(a.name())
						&& a.moved().containsKey(mi.name + mi.desc)) {
					mi.setOpcode(INVOKEVIRTUAL);
				} else if (insn instanceof InvokeDynamicInsnNode indy) {
					throughHidden(indy, a);
				}
			}
		}

		LateShapes.rewrite(a.mixed(), all, null, false);
		byte[] newMixed = LateShapes.write(a.mixed());

		if (a.hidden() == null) {
			return new Result(null, a.name(), Map.of(), newMixed);
		}

		for (MethodNode m : a.hidden().methods) {
			for (AbstractInsnNode insn = m.instructions.getFirst(); insn != null; insn = insn.getNext()) {
				AbstractInsnNode replacement = fromHidden(insn, a, all);

				if (replacement != null) {
					m.instructions.set(insn, replacement);
					insn = replacement;
				}
			}
		}

		LateShapes.rewrite(a.hidden(), all, null, true);

		return new Result(LateShapes.write(a.hidden()), a.name(), Map.copyOf(a.handlerMixins()), newMixed);
	}

	/**
	 * The statements of a constructor (after its super call) or static initializer that set up the
	 * given fields of owner, copied in order. Refuses code that needs more than the new fields:
	 * the object being made, locals, other members of owner, branches.
	 */
	static InsnList extractInitializers(MethodNode m, String owner, Map<String, FieldNode> fields, boolean isStatic)
			throws Refused {
		String kind = isStatic ? " in its static initializer" : " in its constructor";
		AbstractInsnNode start = m.instructions.getFirst();

		if (m.tryCatchBlocks != null && !m.tryCatchBlocks.isEmpty()) {
			throw new Refused("sets up fields inside a try block" + kind);
		}

		// The initializers follow the super call: the first <init> call not paired with a NEW.
		if (!isStatic) {
			int depth = 0;

			for (AbstractInsnNode insn : m.instructions) {
				if (insn.getOpcode() == NEW) {
					depth++;
				} else if (insn instanceof MethodInsnNode mi && mi.getOpcode() == INVOKESPECIAL && mi.name.equals("<init>")
						&& depth-- == 0) {
					// A constructor that calls this(...) leaves the fields to the other one.
					if (mi.owner.equals(owner)) {
						return new InsnList();
					}

					start = insn.getNext();
					break;
				}
			}
		}

		Frame<BasicValue>[] frames;

		try {
			frames = new Analyzer<>(new BasicInterpreter()).analyze(owner, m);
		} catch (AnalyzerException e) {
			throw new Refused("has code LanvoZo cannot follow" + kind + " (" + e.getMessage() + ")");
		}

		// Statements end where the operand stack is empty again.
		InsnList out = new InsnList();
		List<AbstractInsnNode> statement = new ArrayList<>();

		for (AbstractInsnNode insn = start; insn != null && insn.getOpcode() != RETURN; insn = insn.getNext()) {
			Frame<BasicValue> frame = frames[m.instructions.indexOf(insn)];

			if (insn.getOpcode() < 0 || frame == null) {
				continue;
			}

			if (frame.getStackSize() == 0 && !statement.isEmpty()) {
				initializer(statement, owner, fields, isStatic, kind, out);
				statement.clear();
			}

			statement.add(insn);
		}

		if (!statement.isEmpty()) {
			initializer(statement, owner, fields, isStatic, kind, out);
		}

		return out;
	}

	/** Checks one statement of an initializer and copies it to out. */
	private static void initializer(List<AbstractInsnNode> statement, String owner, Map<String, FieldNode> fields,
			boolean isStatic, String kind, InsnList out) throws Refused {
		boolean touches = false;
		AbstractInsnNode last = statement.get(statement.size() - 1);

		for (int i = 0; i < statement.size(); i++) {
			AbstractInsnNode insn = statement.get(i);

			if (insn instanceof JumpInsnNode || insn instanceof TableSwitchInsnNode || insn instanceof LookupSwitchInsnNode) {
				throw new Refused("sets up fields with a condition or loop" + kind);
			}

			if (insn instanceof VarInsnNode || insn instanceof IincInsnNode) {
				// this is only the field's owner: as the target of the statement's putfield, or read
				// right away by a getfield of another new field.
				boolean self = !isStatic && isThis(insn) && (i == 0 && last.getOpcode() == PUTFIELD && ((FieldInsnNode) last).owner.equals(owner)
						|| i + 1 < statement.size() && statement.get(i + 1) instanceof FieldInsnNode fi && fi.getOpcode() == GETFIELD && fi.owner.equals(owner));

				if (!self) {
					throw new Refused("uses " + (!isStatic && isThis(insn) ? "the object being made" : "a local variable") + " to set up fields" + kind);
				}
			} else if (insn instanceof FieldInsnNode fi && fi.owner.equals(owner)) {
				int op = fi.getOpcode();
				boolean staticOp = op == GETSTATIC || op == PUTSTATIC;

				if (!fields.containsKey(fi.name + ":" + fi.desc)) {
					throw new Refused("uses the field " + fi.name + ", which it does not add," + kind);
				}

				// The opcode fits the field's static flag; instance fields only of the object being made,
				// static ones only read in a constructor.
				boolean ok = ((fields.get(fi.name + ":" + fi.desc).access & ACC_STATIC) != 0) == staticOp && switch (op) {
					case GETSTATIC -> true;
					case PUTSTATIC -> isStatic;
					case GETFIELD -> i > 0 && isThis(statement.get(i - 1));
					default -> insn == last && isThis(statement.get(0));
				};

				if (!ok) {
					throw new Refused("uses the field " + fi.name + " in a way LanvoZo cannot move" + kind);
				}

				// What runs per object must set up an instance field, what runs once a static one.
				touches |= staticOp == isStatic;
			} else if (insn instanceof MethodInsnNode mi && mi.owner.equals(owner)) {
				throw new Refused("calls " + mi.name + " to set up fields" + kind);
			} else if (insn instanceof InvokeDynamicInsnNode indy && mentions(indy, owner)
					|| insn instanceof LdcInsnNode ldc && (ldc.cst instanceof Handle h && h.getOwner().equals(owner)
					|| ldc.cst instanceof Type ty && ty.getSort() == Type.OBJECT && ty.getInternalName().equals(owner))) {
				throw new Refused("uses a lambda or its own class to set up fields" + kind);
			}
		}

		// Anything else would run once per box or hidden class instead of where it ran before.
		if (!touches) {
			throw new Refused("runs code that does not set up its fields" + kind);
		}

		for (AbstractInsnNode insn : statement) {
			out.add(insn.clone(Map.of()));
		}
	}

	private static boolean isThis(AbstractInsnNode insn) {
		return insn instanceof VarInsnNode v && v.getOpcode() == ALOAD && v.var == 0;
	}

	private static boolean mentions(InvokeDynamicInsnNode indy, String owner) {
		if (indy.bsm.getOwner().equals(owner)) {
			return true;
		}

		for (Object arg : indy.bsmArgs) {
			if (arg instanceof Handle h && h.getOwner().equals(owner)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Moves the initial values Mixin put into the constructors and the static initializer into the
	 * hidden class: instance fields live in boxes (LateFields) made by its constructor, static ones in
	 * its static fields. Refuses handlers in constructors and static initializers.
	 */
	private static void initializers(ClassNode before, ClassNode now, Map<String, FieldNode> fields,
			Map<String, String> handlers, ClassNode hidden, String t) throws Refused {
		InsnList instance = null;
		InsnList statics = new InsnList();

		for (MethodNode m : now.methods) {
			boolean isStatic = m.name.equals("<clinit>");

			if (!isStatic && !m.name.equals("<init>")) {
				continue;
			}

			for (AbstractInsnNode insn : m.instructions) {
				if (insn instanceof MethodInsnNode mi && mi.owner.equals(now.name) && handlers.containsKey(mi.name + mi.desc)) {
					throw new Refused(ModMixins.simpleName(handlers.get(mi.name + mi.desc)) + ": injects into "
							+ (isStatic ? "the static initializer" : "a constructor") + " of" + t);
				}
			}

			List<AbstractInsnNode> added = added(method(before, m.name, m.desc), m);

			if (added == null) {
				throw new Refused("changes " + (isStatic ? "the static initializer" : "a constructor") + " of" + t);
			}

			// Every constructor that calls super gets the same initializers; the first one is enough.
			if (added.isEmpty() || !isStatic && instance != null) {
				continue;
			}

			MethodNode code = new MethodNode(isStatic ? ACC_STATIC : 0, m.name, "()V", null, null);
			added.forEach(insn -> code.instructions.add(insn.clone(Map.of())));
			code.instructions.add(new InsnNode(RETURN));
			code.maxStack = m.maxStack;
			code.maxLocals = Math.max(m.maxLocals, 1);

			try {
				InsnList init = extractInitializers(code, now.name, fields, isStatic);

				if (isStatic) {
					statics = init;
				} else {
					instance = init;
				}
			} catch (Refused e) {
				throw new Refused("a mixin into" + t + " " + e.getMessage());
			}
		}

		boolean boxes = false;

		for (FieldNode f : fields.values()) {
			boolean isStatic = (f.access & ACC_STATIC) != 0;
			// Not final: the accessors below and the linker's setters write them.
			hidden.fields.add(new FieldNode(ACC_PRIVATE | (f.access & (ACC_STATIC | ACC_VOLATILE | ACC_TRANSIENT)),
					f.name, f.desc, null, isStatic ? f.value : null));

			if (!isStatic) {
				boxes = true;
				hidden.methods.add(boxAccess(hidden.name, now.name, f, false));
				hidden.methods.add(boxAccess(hidden.name, now.name, f, true));
			}
		}

		InsnList clinit = new InsnList();

		if (boxes) {
			// The hidden class is its own box: one instance per object of the target, made on first use.
			hidden.fields.add(new FieldNode(ACC_PRIVATE | ACC_STATIC | ACC_FINAL, "ls$boxes", "L" + BOXES + ";", null, null));
			clinit.add(new MethodInsnNode(INVOKESTATIC, "java/lang/invoke/MethodHandles", "lookup",
					"()Ljava/lang/invoke/MethodHandles$Lookup;", false));
			clinit.add(new MethodInsnNode(INVOKESTATIC, "dev/lanvozo/core/live/mixin/LateFields", "boxes",
					"(Ljava/lang/invoke/MethodHandles$Lookup;)L" + BOXES + ";", false));
			clinit.add(new FieldInsnNode(PUTSTATIC, hidden.name, "ls$boxes", "L" + BOXES + ";"));

			MethodNode init = new MethodNode(ACC_PRIVATE, "<init>", "()V", null, null);
			init.instructions.add(new VarInsnNode(ALOAD, 0));
			init.instructions.add(new MethodInsnNode(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false));
			init.instructions.add(toHidden(instance == null ? new InsnList() : instance, now.name, hidden.name));
			init.instructions.add(new InsnNode(RETURN));
			hidden.methods.add(init);
		}

		clinit.add(toHidden(statics, now.name, hidden.name));

		if (clinit.size() > 0) {
			MethodNode m = new MethodNode(ACC_STATIC, "<clinit>", "()V", null, null);
			m.instructions.add(clinit);
			m.instructions.add(new InsnNode(RETURN));
			hidden.methods.add(m);
		}
	}

	/** The initializer code with the new fields of the target turned into those of the hidden class. */
	private static InsnList toHidden(InsnList code, String target, String hidden) {
		for (AbstractInsnNode insn : code) {
			if (insn instanceof FieldInsnNode fi && fi.owner.equals(target)) {
				fi.owner = hidden;
			}
		}

		return code;
	}

	/** ls$get$name(target) or ls$set$name(target, value), as LateLinker.field links them. */
	private static MethodNode boxAccess(String hidden, String target, FieldNode f, boolean set) {
		Type type = Type.getType(f.desc);
		MethodNode m = new MethodNode(ACC_PRIVATE | ACC_STATIC, (set ? "ls$set$" : "ls$get$") + f.name,
				set ? "(L" + target + ";" + f.desc + ")V" : "(L" + target + ";)" + f.desc, null, null);
		InsnList code = m.instructions;
		code.add(new FieldInsnNode(GETSTATIC, hidden, "ls$boxes", "L" + BOXES + ";"));
		code.add(new VarInsnNode(ALOAD, 0));
		code.add(new MethodInsnNode(INVOKEVIRTUAL, BOXES, "box", "(Ljava/lang/Object;)Ljava/lang/Object;", false));
		code.add(new TypeInsnNode(CHECKCAST, hidden));

		if (set) {
			code.add(new VarInsnNode(type.getOpcode(ILOAD), 1));
			code.add(new FieldInsnNode(PUTFIELD, hidden, f.name, f.desc));
			code.add(new InsnNode(RETURN));
		} else {
			code.add(new FieldInsnNode(GETFIELD, hidden, f.name, f.desc));
			code.add(new InsnNode(type.getOpcode(IRETURN)));
		}

		return m;
	}

	/**
	 * The instructions Mixin inserted into a constructor or static initializer, as one block, or null when
	 * it changed more than that. A missing old method counts as empty.
	 */
	private static List<AbstractInsnNode> added(MethodNode old, MethodNode now) {
		List<AbstractInsnNode> a = old == null ? List.of() : real(old);
		List<AbstractInsnNode> b = real(now);

		if (old == null && !b.isEmpty() && b.get(b.size() - 1).getOpcode() == RETURN) {
			a = List.of(b.get(b.size() - 1));
		}

		int p = 0;

		while (p < a.size() && p < b.size() && same(a.get(p), b.get(p))) {
			p++;
		}

		int s = 0;

		while (s < a.size() - p && s < b.size() - p && same(a.get(a.size() - 1 - s), b.get(b.size() - 1 - s))) {
			s++;
		}

		if (p + s != a.size()) {
			return null;
		}

		// Where the block could sit in more than one place, the earliest is taken: it starts a statement.
		int from = p;
		int to = b.size() - s;

		while (from > 0 && from < to && same(b.get(from - 1), b.get(to - 1))) {
			from--;
			to--;
		}

		return b.subList(from, to);
	}

	private static List<AbstractInsnNode> real(MethodNode m) {
		List<AbstractInsnNode> result = new ArrayList<>();

		for (AbstractInsnNode insn : m.instructions) {
			if (insn.getOpcode() >= 0) {
				result.add(insn);
			}
		}

		return result;
	}

	/** Same opcode and operands; jump targets are not compared. */
	private static boolean same(AbstractInsnNode x, AbstractInsnNode y) {
		if (x.getOpcode() != y.getOpcode()) {
			return false;
		}

		return switch (x) {
			case FieldInsnNode f when y instanceof FieldInsnNode g -> f.owner.equals(g.owner) && f.name.equals(g.name) && f.desc.equals(g.desc);
			case MethodInsnNode f when y instanceof MethodInsnNode g -> f.owner.equals(g.owner) && f.name.equals(g.name) && f.desc.equals(g.desc);
			case TypeInsnNode f when y instanceof TypeInsnNode g -> f.desc.equals(g.desc);
			case VarInsnNode f when y instanceof VarInsnNode g -> f.var == g.var;
			case IntInsnNode f when y instanceof IntInsnNode g -> f.operand == g.operand;
			case IincInsnNode f when y instanceof IincInsnNode g -> f.var == g.var && f.incr == g.incr;
			case LdcInsnNode f when y instanceof LdcInsnNode g -> f.cst.equals(g.cst);
			case InvokeDynamicInsnNode f when y instanceof InvokeDynamicInsnNode g -> f.name.equals(g.name) && f.desc.equals(g.desc);
			case MultiANewArrayInsnNode f when y instanceof MultiANewArrayInsnNode g -> f.desc.equals(g.desc) && f.dims == g.dims;
			default -> true;
		};
	}

	private static MethodNode method(ClassNode c, String name, String desc) {
		for (MethodNode m : c.methods) {
			if (m.name.equals(name) && m.desc.equals(desc)) {
				return m;
			}
		}

		return null;
	}

	private static ClassNode hiddenClass(ClassNode target) {
		ClassNode c = new ClassNode();
		c.version = target.version;
		c.access = ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC;
		// Same package as the target, as defineHiddenClass requires.
		c.name = target.name + "$$LanvoZo";
		c.superName = "java/lang/Object";
		c.sourceFile = target.sourceFile;
		return c;
	}

	/** A copy of m as a static method of the hidden class; an instance method takes the target as its first parameter. */
	private static MethodNode relocated(MethodNode m, String target, String name) {
		String desc = (m.access & ACC_STATIC) != 0 ? m.desc : "(L" + target + ";" + m.desc.substring(1);
		MethodNode r = new MethodNode(ACC_PRIVATE | ACC_STATIC | (m.access & ACC_SYNTHETIC), name, desc, null,
				m.exceptions.toArray(new String[0]));
		m.accept(r);
		// Annotations and parameter data describe the old descriptor; only the code moves.
		r.parameters = null;
		r.visibleAnnotations = null;
		r.invisibleAnnotations = null;
		r.visibleParameterAnnotations = null;
		r.invisibleParameterAnnotations = null;
		r.visibleAnnotableParameterCount = 0;
		r.invisibleAnnotableParameterCount = 0;
		r.visibleTypeAnnotations = null;
		r.invisibleTypeAnnotations = null;
		r.annotationDefault = null;
		r.attrs = null;
		return r;
	}

	/** The non-private instance methods of the target's supertypes, by name plus descriptor, read from their class files. */
	private static Map<String, String> inheritedMethods(Class<?> target) {
		Map<String, String> methods = new HashMap<>();
		List<Class<?>> todo = new ArrayList<>(List.of(target.getInterfaces()));

		if (target.getSuperclass() != null) {
			todo.add(target.getSuperclass());
		}

		// Class files, not reflection: reflection could load classes while Mixin has only this mod's configs.
		for (int i = 0; i < todo.size(); i++) {
			Class<?> k = todo.get(i);
			byte[] bytes = MixinSwitcher.originalBytes(k.getName());

			if (bytes != null) {
				ClassNode node = new ClassNode();
				new ClassReader(bytes).accept(node, ClassReader.SKIP_CODE);

				for (MethodNode m : node.methods) {
					if ((m.access & (ACC_PRIVATE | ACC_STATIC)) == 0 && !m.name.startsWith("<")) {
						methods.putIfAbsent(m.name + m.desc, k.getSimpleName());
					}
				}
			}

			if (k.getSuperclass() != null) {
				todo.add(k.getSuperclass());
			}

			todo.addAll(List.of(k.getInterfaces()));
		}

		return methods;
	}

	/**
	 * An invokedynamic in the loaded class whose arguments name a moved method (a lambda or a
	 * MixinExtras operation) links through LateLinker.indy, which calls the original bootstrap as the
	 * hidden class.
	 */
	private static void throughHidden(InvokeDynamicInsnNode indy, Analysis a) throws Refused {
		Object[] args = new Object[indy.bsmArgs.length + 2];
		boolean moved = false;
		args[0] = a.unitId();
		args[1] = indy.bsm;

		for (int i = 0; i < indy.bsmArgs.length; i++) {
			Object arg = indy.bsmArgs[i];

			if (arg instanceof Handle h && h.getOwner().equals(a.name()) && a.moved().containsKey(h.getName() + h.getDesc())) {
				arg = LATE_REF + h.getName() + staticDesc(h, a.name());
				moved = true;
			}

			args[i + 2] = arg;
		}

		if (indy.bsm.getOwner().equals(a.name()) && a.moved().containsKey(indy.bsm.getName() + indy.bsm.getDesc())) {
			throw new Refused("uses the new method " + indy.bsm.getName() + " as a bootstrap in " + LateShapes.simple(a.name()));
		}

		if (moved) {
			indy.bsm = BSM_INDY;
			indy.bsmArgs = args;
		}
	}

	private static String staticDesc(Handle h, String target) {
		return h.getTag() == H_INVOKESTATIC ? h.getDesc() : "(L" + target + ";" + h.getDesc().substring(1);
	}

	/**
	 * Code in the hidden class reaches the target's own members directly (it is a nestmate), inherited
	 * ones through LateLinker.member with the target's access, and moved methods of its unit as static
	 * methods of the hidden class. New members are left to LateShapes. Returns a replacement or null.
	 */
	private static AbstractInsnNode fromHidden(AbstractInsnNode insn, Analysis a, LateShapes.Shapes all) {
		if (insn instanceof MethodInsnNode mi && !mi.name.equals("<init>")) {
			String key = mi.name + mi.desc;

			if (!reachedByTarget(mi.owner, key, a, all.moved())) {
				// A nestmate's private method is called with invokevirtual, never invokespecial.
				if (mi.owner.equals(a.name()) && mi.getOpcode() == INVOKESPECIAL) {
					mi.setOpcode(INVOKEVIRTUAL);
				}

				return null;
			}

			int kind = switch (mi.getOpcode()) {
				case INVOKEVIRTUAL -> H_INVOKEVIRTUAL;
				case INVOKESTATIC -> H_INVOKESTATIC;
				case INVOKESPECIAL -> H_INVOKESPECIAL;
				default -> H_INVOKEINTERFACE;
			};
			String desc = kind == H_INVOKESTATIC ? mi.desc : "(L" + mi.owner + ";" + mi.desc.substring(1);

			return new InvokeDynamicInsnNode(mi.name, desc, BSM_MEMBER, a.unitId(), kind, Type.getObjectType(mi.owner), mi.desc);
		}

		if (insn instanceof FieldInsnNode fi && reachedByTarget(fi.owner, fi.name + ":" + fi.desc, a, all.fields())) {
			return switch (fi.getOpcode()) {
				case GETFIELD -> new InvokeDynamicInsnNode(fi.name, "(L" + fi.owner + ";)" + fi.desc, BSM_MEMBER, a.unitId(), H_GETFIELD,
						Type.getObjectType(fi.owner), fi.desc);
				case GETSTATIC -> new InvokeDynamicInsnNode(fi.name, "()" + fi.desc, BSM_MEMBER, a.unitId(), H_GETSTATIC,
						Type.getObjectType(fi.owner), fi.desc);
				case PUTFIELD -> new InvokeDynamicInsnNode(fi.name, "(L" + fi.owner + ";" + fi.desc + ")V", BSM_MEMBER,
						a.unitId(), H_PUTFIELD, Type.getObjectType(fi.owner), fi.desc);
				default -> new InvokeDynamicInsnNode(fi.name, "(" + fi.desc + ")V", BSM_MEMBER, a.unitId(), H_PUTSTATIC,
						Type.getObjectType(fi.owner), fi.desc);
			};
		}

		// Lambdas of moved code point at the moved method in the hidden class, which is the caller here.
		if (insn instanceof InvokeDynamicInsnNode indy) {
			for (int i = 0; i < indy.bsmArgs.length; i++) {
				if (indy.bsmArgs[i] instanceof Handle h && h.getOwner().equals(a.name())) {
					if (a.moved().containsKey(h.getName() + h.getDesc())) {
						indy.bsmArgs[i] = new Handle(H_INVOKESTATIC, a.hidden().name, h.getName(), staticDesc(h, a.name()), false);
					} else if (h.getTag() == H_INVOKESPECIAL) {
						indy.bsmArgs[i] = new Handle(H_INVOKEVIRTUAL, h.getOwner(), h.getName(), h.getDesc(), false);
					}
				}
			}
		}

		return null;
	}

	/**
	 * Whether a member of owner has to be reached with the target's access: it is inherited by the
	 * target (the hidden class may not see protected members of other packages, nor call super methods)
	 * and it is neither the target's own nor relocated.
	 */
	private static boolean reachedByTarget(String owner, String key, Analysis a, Map<String, ? extends Map<String, ?>> relocated) {
		if (!owner.equals(a.name()) && !a.supers().contains(owner)) {
			return false;
		}

		if (owner.equals(a.name()) && a.own().contains(key)) {
			return false;
		}

		Map<String, ?> members = relocated.get(owner);

		return members == null || !members.containsKey(key);
	}

}

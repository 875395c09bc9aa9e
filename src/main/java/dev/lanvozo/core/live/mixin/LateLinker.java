package dev.lanvozo.core.live.mixin;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleInfo;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code invokedynamic} bootstraps behind relocated hidden classes.
 *
 * <p>Sites in relocated code name a registered unit by its id; each bootstrap resolves
 * the site against that unit's hidden class or real target class and links it once.
 * Sites that call a handler-mixin method are linked as {@link MutableCallSite}s and are
 * re-targeted between the handler and its off variant whenever the mixin is disabled,
 * held or released, without a re-link.
 */
public final class LateLinker {

    /** One registered relocated class's link context, keyed by its unit id. */
    static final class Unit {

        /** The unit id that sites name. */
        final String id;

        /** The loaded real target class. */
        final Class<?> target;

        /** The lookup of the hidden relocated class. */
        final MethodHandles.Lookup hidden;

        /** Handler method (name + original descriptor) to the mixin that owns it. */
        final Map<String, String> handlerMixins;

        /** Live sites servicing a handler mixin, re-pointed when state changes. */
        final List<Site> sites = new ArrayList<>();

        Unit(final String id, final Class<?> target, final MethodHandles.Lookup hidden,
             final Map<String, String> handlerMixins) {
            this.id = id;
            this.target = target;
            this.hidden = hidden;
            this.handlerMixins = handlerMixins;
        }
    }

    /** A tracked site: its switchable call site and the two targets it flips between. */
    private record Site(MutableCallSite site, MethodHandle on, MethodHandle off, String mixin) {
    }

    /** Marks a bootstrap string argument that names a static method of the hidden class. */
    private static final String LATE_REF_PREFIX = "\u0001ls:";

    private static final Map<String, Unit> UNITS = new ConcurrentHashMap<>();

    private static volatile Set<String> disabled = Set.of();
    private static volatile Set<String> held = Set.of();

    private LateLinker() {
    }

    /** Registers a unit so that sites naming its id can link. */
    static void register(final Unit unit) {
        UNITS.put(unit.id, unit);
    }

    /** Drops a unit; sites that still name it fail to link. */
    static void unregister(final String id) {
        UNITS.remove(id);
    }

    /** @return how many units are currently registered. */
    public static int units() {
        return UNITS.size();
    }

    // --- mixin state -------------------------------------------------------------------

    /** Replaces the disabled set and re-targets the tracked sites. */
    static synchronized void applyDisabled(final Set<String> disabledMixins) {
        disabled = Set.copyOf(disabledMixins);
        retarget();
    }

    /** Adds mixins to the held set and re-targets the tracked sites. */
    static synchronized void hold(final Set<String> mixins) {
        final Set<String> all = new HashSet<>(held);
        all.addAll(mixins);
        held = Set.copyOf(all);
        retarget();
    }

    /** Removes mixins from the held set and re-targets the tracked sites. */
    static synchronized void release(final Set<String> mixins) {
        final Set<String> all = new HashSet<>(held);
        all.removeAll(mixins);
        held = Set.copyOf(all);
        retarget();
    }

    private static boolean isOff(final String mixin) {
        return disabled.contains(mixin) || held.contains(mixin);
    }

    private static void retarget() {
        final List<MutableCallSite> changed = new ArrayList<>();
        for (final Unit unit : UNITS.values()) {
            synchronized (unit.sites) {
                for (final Site s : unit.sites) {
                    final MethodHandle want = isOff(s.mixin()) ? s.off() : s.on();
                    if (s.site().getTarget() != want) {
                        s.site().setTarget(want);
                        changed.add(s.site());
                    }
                }
            }
        }
        if (!changed.isEmpty()) {
            MutableCallSite.syncAll(changed.toArray(new MutableCallSite[0]));
        }
    }

    /** The registered unit, or an IllegalStateException when no unit has that id. */
    private static Unit unit(final String id) {
        final Unit unit = UNITS.get(id);
        if (unit == null) {
            throw new IllegalStateException("LanvoZo: relocated class " + id + " is not registered");
        }
        return unit;
    }

    // --- static calls into the hidden class --------------------------------------------

    /**
     * A call to one of the hidden class's static methods. Sites servicing a mixin handler
     * method are tracked mutable (on/off targets) so disabling the mixin re-points them
     * without a re-link; every other site is a constant.
     *
     * @param name      the method name on the hidden class.
     * @param type      the callsite type.
     * @param unitId    the unit id naming the unit.
     * @param origDesc  the method's original descriptor, used as the {@code handlerMixins}
     *                  key suffix instead of the callsite type's descriptor.
     */
    public static CallSite call(final MethodHandles.Lookup caller, final String name,
                                final MethodType type, final String unitId,
                                final String origDesc) throws ReflectiveOperationException {
        final Unit unit = unit(unitId);
        final Class<?> hidden = unit.hidden.lookupClass();
        final MethodHandle on = unit.hidden.findStatic(hidden, name, type);
        final String mixin = unit.handlerMixins.get(name + origDesc);
        if (mixin == null) {
            return new ConstantCallSite(on);
        }
        final MethodHandle off = unit.hidden.findStatic(hidden, name + "$ls$off", type);
        final MutableCallSite site;
        // The state is read under the same lock retarget takes, so a change made meanwhile
        // re-points this site too.
        synchronized (unit.sites) {
            site = new MutableCallSite(isOff(mixin) ? off : on);
            unit.sites.add(new Site(site, on, off, mixin));
        }
        return site;
    }

    // --- indy through the original bootstrap -------------------------------------------

    /**
     * Links an {@code invokedynamic} site by calling its original bootstrap with the
     * hidden class's lookup as the caller. String arguments carrying the
     * {@link #LATE_REF_PREFIX} name a static method of the hidden class
     * ({@code name(desc)}) and are passed on as method handles; all other arguments
     * are passed unchanged.
     */
    public static CallSite indy(final MethodHandles.Lookup caller, final String name,
                                final MethodType type, final String unitId,
                                final MethodHandle bootstrap, final Object... args) throws Throwable {
        final Unit unit = unit(unitId);
        final Class<?> hidden = unit.hidden.lookupClass();
        final List<Object> call = new ArrayList<>();
        call.add(unit.hidden);
        call.add(name);
        call.add(type);
        for (final Object a : args) {
            if (a instanceof String s && s.startsWith(LATE_REF_PREFIX)) {
                final String ref = s.substring(LATE_REF_PREFIX.length());
                final int paren = ref.indexOf('(');
                final MethodType mt = MethodType.fromMethodDescriptorString(ref.substring(paren),
                        hidden.getClassLoader());
                call.add(unit.hidden.findStatic(hidden, ref.substring(0, paren), mt));
            } else {
                call.add(a);
            }
        }
        return (CallSite) bootstrap.invokeWithArguments(call);
    }

    // --- member access on the real target ----------------------------------------------

    /**
     * Field and method references resolved with a private lookup in the <b>real</b>
     * target class. Handler mixins are reached through {@link #call}, not here.
     *
     * @param kind a member-access kind: 1 getField, 2 getStatic, 3 putField, 4 putStatic, 5 invokeVirtual, 6 invokeStatic, 7 invokeSpecial, 9 invokeInterface.
     */
    public static CallSite member(final MethodHandles.Lookup caller, final String name,
                                  final MethodType type, final String unitId, final int kind,
                                  final Class<?> owner, final String desc) throws ReflectiveOperationException {
        final Unit unit = unit(unitId);
        final MethodHandles.Lookup asTarget = MethodHandles.privateLookupIn(unit.target, MethodHandles.lookup());
        final ClassLoader loader = unit.target.getClassLoader();
        final MethodHandle handle = switch (kind) {
            case MethodHandleInfo.REF_getField -> asTarget.findGetter(owner, name, fieldType(desc, loader));
            case MethodHandleInfo.REF_getStatic -> asTarget.findStaticGetter(owner, name, fieldType(desc, loader));
            case MethodHandleInfo.REF_putField -> asTarget.findSetter(owner, name, fieldType(desc, loader));
            case MethodHandleInfo.REF_putStatic -> asTarget.findStaticSetter(owner, name, fieldType(desc, loader));
            case MethodHandleInfo.REF_invokeVirtual -> asTarget.findVirtual(owner, name, MethodType.fromMethodDescriptorString(desc, loader));
            case MethodHandleInfo.REF_invokeStatic -> asTarget.findStatic(owner, name, MethodType.fromMethodDescriptorString(desc, loader));
            case MethodHandleInfo.REF_invokeSpecial -> asTarget.findSpecial(owner, name, MethodType.fromMethodDescriptorString(desc, loader), unit.target);
            case MethodHandleInfo.REF_invokeInterface -> asTarget.findVirtual(owner, name, MethodType.fromMethodDescriptorString(desc, loader));
            default -> throw new IllegalArgumentException("reference kind " + kind);
        };
        return new ConstantCallSite(handle.asType(type));
    }

    private static Class<?> fieldType(final String desc, final ClassLoader loader) {
        return MethodType.fromMethodDescriptorString("(" + desc + ")V", loader).parameterType(0);
    }

    // --- runtime type checks -----------------------------------------------------------

    /** interface → (real implementing class → defining unit). Per interface, a merged map. */
    private static final Map<String, Map<String, String>> ITFS = new ConcurrentHashMap<>();

    /** Per-interface instanceof check, keyed by interface name. */
    private static final Map<String, ClassValue<Boolean>> INSTANCE_CHECKS = new ConcurrentHashMap<>();

    private static final MethodHandle SELECT;
    private static final MethodHandle CHECK_CAST;
    private static final MethodHandle IS_INSTANCE;
    private static final MethodHandle THROW_ICCE;

    static {
        try {
            final MethodHandles.Lookup l = MethodHandles.lookup();
            SELECT = l.findStatic(LateLinker.class, "select",
                    MethodType.methodType(MethodHandle.class, ClassValue.class, Object.class));
            CHECK_CAST = l.findStatic(LateLinker.class, "checkCast",
                    MethodType.methodType(Object.class, ClassValue.class, Class.class, Object.class));
            IS_INSTANCE = l.findStatic(LateLinker.class, "isInstance",
                    MethodType.methodType(boolean.class, ClassValue.class, Object.class));
            THROW_ICCE = l.findStatic(LateLinker.class, "throwIncompatible",
                    MethodType.methodType(void.class, String.class));
        } catch (final ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static void registerInterfaces(final Map<String, LateShapes.Itf> interfaces) {
        interfaces.forEach((name, itf) -> ITFS.merge(name, itf.impls(), (a, b) -> {
            final Map<String, String> all = new HashMap<>(a);
            all.putAll(b);
            return Map.copyOf(all);
        }));
    }

    /** Loads a class by JVM internal name with the caller's loader, without initializing it. */
    private static Class<?> classOf(final MethodHandles.Lookup caller, final String internalName)
            throws ClassNotFoundException {
        return Class.forName(internalName.replace('/', '.'), false, caller.lookupClass().getClassLoader());
    }

    /** The registered unit whose target is {@code c} or a superclass implementing {@code itf}, else null. */
    private static Unit implementer(final String itf, final Class<?> c) {
        final Map<String, String> impls = ITFS.getOrDefault(itf, Map.of());
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            final String id = impls.get(k.getName());
            if (id != null) {
                final Unit unit = UNITS.get(id);
                if (unit != null && unit.target == k) return unit;
            }
        }
        return null;
    }

    private static ClassValue<Boolean> instanceCheck(final Class<?> itf, final String name) {
        return INSTANCE_CHECKS.computeIfAbsent(name, n -> new ClassValue<>() {
            @Override
            protected Boolean computeValue(final Class<?> c) {
                return itf.isAssignableFrom(c) || implementer(n, c) != null;
            }
        });
    }

    // --- invokedynamic: duck-typed interface invokes ------------------------------------

    /**
     * Resolves an {@code invokeinterface} by the receiver's class: one {@link ClassValue}
     * per callsite maps each receiver class to its implementation, so the lookup runs
     * once per class.
     */
    public static CallSite itf(final MethodHandles.Lookup caller, final String name,
                               final MethodType type, final String itfName,
                               final String desc) throws ReflectiveOperationException {
        final Class<?> itf = classOf(caller, itfName);
        final MethodType itfType = MethodType.fromMethodDescriptorString(desc, itf.getClassLoader());
        // A receiver that really implements the interface takes an ordinary virtual invoke;
        // a relocated implementer takes its unit's static copy, or else a virtual method on
        // its real target.
        final MethodHandle direct = MethodHandles.privateLookupIn(itf, MethodHandles.lookup())
                .findVirtual(itf, name, itfType).asType(type);
        final ClassValue<MethodHandle> perClass = new ClassValue<>() {
            @Override
            protected MethodHandle computeValue(final Class<?> c) {
                if (itf.isAssignableFrom(c)) return direct;
                final Unit unit = implementer(itfName, c);
                if (unit == null) return incompatible(type, c, itf);
                try {
                    final Class<?> hidden = unit.hidden.lookupClass();
                    MethodHandle impl;
                    try {
                        impl = unit.hidden.findStatic(hidden, name, itfType.insertParameterTypes(0, unit.target));
                    } catch (final NoSuchMethodException e) {
                        impl = unit.hidden.findVirtual(unit.target, name, itfType);
                    }
                    return impl.asType(type);
                } catch (final ReflectiveOperationException e) {
                    throw new IllegalStateException("LanvoZo: no " + name + desc + " for "
                            + c.getName(), e);
                }
            }
        };
        final MethodHandle select = SELECT.bindTo(perClass);
        final MethodHandle invoker = MethodHandles.exactInvoker(type);
        return new ConstantCallSite(MethodHandles.foldArguments(invoker, select));
    }

    @SuppressWarnings("unused") // bound as the per-callsite implementation selector
    private static MethodHandle select(final ClassValue<MethodHandle> perClass, final Object receiver) {
        return perClass.get(receiver.getClass());
    }

    private static MethodHandle incompatible(final MethodType type, final Class<?> c, final Class<?> itf) {
        MethodHandle thrower = MethodHandles.insertArguments(THROW_ICCE, 0,
                "Class " + c.getName() + " does not implement the requested interface " + itf.getName());
        thrower = MethodHandles.dropArguments(thrower, 0, type.parameterList());
        return type.returnType() == void.class
                ? thrower
                : MethodHandles.filterReturnValue(thrower,
                        MethodHandles.empty(MethodType.methodType(type.returnType())));
    }

    @SuppressWarnings("unused") // bound via findStatic
    private static void throwIncompatible(final String message) {
        throw new IncompatibleClassChangeError(message);
    }

    /** Links a {@code checkcast} to an interface that relocated units may implement. */
    public static CallSite cast(final MethodHandles.Lookup caller, final String name,
                                final MethodType type, final String itfName)
            throws ReflectiveOperationException {
        final Class<?> itf = classOf(caller, itfName);
        return new ConstantCallSite(MethodHandles.insertArguments(CHECK_CAST, 0, instanceCheck(itf, itfName), itf).asType(type));
    }

    private static Object checkCast(final ClassValue<Boolean> check, final Class<?> itf, final Object o) {
        if (o != null && !check.get(o.getClass())) {
            throw new ClassCastException("class " + o.getClass().getName()
                    + " cannot be cast to class " + itf.getName());
        }
        return o;
    }

    /** Links an {@code instanceof} against an interface that relocated units may implement. */
    public static CallSite isInstance(final MethodHandles.Lookup caller, final String name,
                                      final MethodType type, final String itfName)
            throws ReflectiveOperationException {
        final Class<?> itf = classOf(caller, itfName);
        return new ConstantCallSite(MethodHandles.insertArguments(IS_INSTANCE, 0, instanceCheck(itf, itfName)).asType(type));
    }

    private static boolean isInstance(final ClassValue<Boolean> check, final Object o) {
        return o != null && check.get(o.getClass());
    }

    // --- field access through the hidden class -------------------------------------------

    /**
     * Links a field access in relocated code: instance fields go through the hidden
     * class's {@code ls$get$}/{@code ls$set$} static accessors, static fields are read
     * and written on the hidden class directly.
     *
     * @param kind 1 getField, 2 getStatic, 3 putField, 4 putStatic.
     */
    public static CallSite field(final MethodHandles.Lookup caller, final String name,
                                 final MethodType type, final String unitId,
                                 final int kind) throws ReflectiveOperationException {
        final Unit unit = unit(unitId);
        final Class<?> hidden = unit.hidden.lookupClass();
        final MethodHandle handle = switch (kind) {
            case MethodHandleInfo.REF_getField -> unit.hidden.findStatic(hidden, "ls$get$" + name,
                    MethodType.methodType(type.returnType(), unit.target));
            case MethodHandleInfo.REF_getStatic -> unit.hidden.findStaticGetter(hidden, name, type.returnType());
            case MethodHandleInfo.REF_putField -> unit.hidden.findStatic(hidden, "ls$set$" + name,
                    MethodType.methodType(void.class, unit.target, type.parameterType(1)));
            case MethodHandleInfo.REF_putStatic -> unit.hidden.findStaticSetter(hidden, name, type.parameterType(0));
            default -> throw new IllegalArgumentException("field access kind " + kind);
        };
        return new ConstantCallSite(handle.asType(type));
    }

}

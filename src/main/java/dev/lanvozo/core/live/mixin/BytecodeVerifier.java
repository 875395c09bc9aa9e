/*
 * Supplies ASM's SimpleVerifier with the hierarchy facts it needs (superclass, interface flag,
 * assignability) by reading class file headers as resources from the given loader and then the
 * platform loader, without loading any class. Results are cached in a static map keyed by internal
 * name and shared by every instance. The class under verification is answered from the
 * constructor's values instead of a resource lookup. A type that cannot be found raises
 * TypeNotPresentException out of the analysis.
 */
package dev.lanvozo.core.live.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.analysis.SimpleVerifier;

/**
 * Variant of {@link SimpleVerifier} that reads class hierarchies from class file
 * resources instead of loading classes.
 */
final class BytecodeVerifier extends SimpleVerifier {

    private record Info(String superName, boolean isInterface) {
    }

    /**
     * Static and keyed only by name, so the first loader to resolve a name supplies the answer for
     * all later instances.
     */
    private static final Map<String, Info> CACHE = new ConcurrentHashMap<>();
    /**
     * Object has a null superclass, which ends every superclass walk in isAssignableFrom.
     */
    private static final Info OBJECT = new Info(null, false);
    private final ClassLoader loader;
    private final Type current;
    private final Type currentSuper;
    private final boolean currentIsInterface;

    BytecodeVerifier(Type current, Type currentSuper, List<Type> interfaces, boolean isInterface, ClassLoader loader) {
        super(Opcodes.ASM9, current, currentSuper, interfaces, isInterface);
        this.loader = loader;
        this.current = current;
        this.currentSuper = currentSuper;
        this.currentIsInterface = isInterface;
    }

    private Info info(String internalName) {
        if (internalName.equals("java/lang/Object")) {
            return OBJECT;
        }
        Info cached = CACHE.get(internalName);
        if (cached != null) {
            return cached;
        }
        byte[] bytes = null;
        // A null loader falls back to the system class loader.
        ClassLoader cl = loader != null ? loader : ClassLoader.getSystemClassLoader();
        try (InputStream in = cl.getResourceAsStream(internalName + ".class")) {
            if (in != null) {
                bytes = in.readAllBytes();
            }
        } catch (IOException ignored) {
            bytes = null;
        }
        if (bytes == null) {
            // Tried only when the first loader has no such resource or failed to read it.
            try (InputStream in = ClassLoader.getPlatformClassLoader().getResourceAsStream(internalName + ".class")) {
                if (in != null) {
                    bytes = in.readAllBytes();
                }
            } catch (IOException ignored) {
                bytes = null;
            }
        }
        if (bytes == null) {
            throw new TypeNotPresentException(internalName.replace('/', '.'), null);
        }
        ClassReader reader = new ClassReader(bytes);
        // Only the header is used: the super name and the ACC_INTERFACE bit; the interface list is
        // not needed because isAssignableFrom treats interfaces separately.
        Info info = new Info(reader.getSuperName(), (reader.getAccess() & Opcodes.ACC_INTERFACE) != 0);
        CACHE.put(internalName, info);
        return info;
    }

    @Override
    protected boolean isInterface(Type type) {
        if (type.equals(current)) {
            return currentIsInterface;
        }
        if (type.getSort() == Type.ARRAY) {
            return false;
        }
        return info(type.getInternalName()).isInterface();
    }

    @Override
    protected Type getSuperClass(Type type) {
        if (type.equals(current)) {
            return currentSuper;
        }
        if (type.getSort() == Type.ARRAY) {
            // Every array type has Object as its superclass.
            return Type.getObjectType("java/lang/Object");
        }
        String superName = info(type.getInternalName()).superName();
        return superName == null ? null : Type.getObjectType(superName);
    }

    @Override
    protected boolean isAssignableFrom(Type type1, Type type2) {
        if (type1.equals(type2)) {
            return true;
        }
        if (type1.getSort() == Type.OBJECT && type1.getInternalName().equals("java/lang/Object")) {
            // Object accepts every reference type, arrays included, but no primitive.
            return type2.getSort() == Type.OBJECT || type2.getSort() == Type.ARRAY;
        }
        if (type1.getSort() == Type.ARRAY) {
            // Example: String[] against String[][]: 1 dimension is not more than 2, so e1 is
            // String and e2 is String[] (the descriptor with one leading bracket cut). The
            // recursive call then fails, because String is neither Cloneable nor Serializable.
            // int[] against long[] compares the primitive elements by equality and gives false.
            if (type2.getSort() != Type.ARRAY || type1.getDimensions() > type2.getDimensions()) {
                return false;
            }
            Type e1 = elementAt(type1, type1.getDimensions());
            Type e2 = elementAt(type2, type1.getDimensions());
            if (e1.getSort() != Type.OBJECT && e1.getSort() != Type.ARRAY) {
                return e1.equals(e2);
            }
            if (e2.getSort() != Type.OBJECT && e2.getSort() != Type.ARRAY) {
                return false;
            }
            return isAssignableFrom(e1, e2);
        }
        if (type2.getSort() == Type.ARRAY) {
            String n = type1.getInternalName();
            // Besides Object, handled above, an array is assignable only to these two interfaces.
            return n.equals("java/lang/Cloneable") || n.equals("java/io/Serializable");
        }
        // Any interface target accepts any non-array reference type without checking the
        // interfaces type2 implements.
        if (isInterface(type1)) {
            return true;
        }
        int guard = 0;
        // Walks type2's superclasses until type1 is met, the chain ends past Object, or 64 steps
        // have been taken.
        for (Type t = type2; t != null && guard < 64; t = getSuperClass(t), guard++) {
            if (t.equals(type1)) {
                return true;
            }
        }
        return false;
    }

    private static Type elementAt(Type array, int dims) {
        return Type.getType(array.getDescriptor().substring(dims));
    }

    @Override
    protected Class<?> getClass(Type type) {
        // Throwing here means any inherited path that would load a class fails instead of loading
        // it.
        throw new TypeNotPresentException(type.getClassName(), null);
    }
}

/* Stand-in for Fabric Loader's "default" language adapter in the LanvoZo stand-in host. A value is a class
   name (an object made with the no-argument constructor), or Class::member for a static field's value
   or a method turned into the requested interface. Classes come from the game class loader. */
package net.fabricmc.loader.impl.util;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandleProxies;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.api.LanguageAdapter;
import net.fabricmc.loader.api.LanguageAdapterException;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.impl.launch.FabricLauncherBase;

public final class DefaultLanguageAdapter implements LanguageAdapter {
    public static final DefaultLanguageAdapter INSTANCE = new DefaultLanguageAdapter();

    private DefaultLanguageAdapter() {
    }

    @Override
    public <T> T create(ModContainer mod, String value, Class<T> type) throws LanguageAdapterException {
        String[] parts = value.split("::", -1);
        if (parts.length > 2) {
            throw new LanguageAdapterException("Invalid entrypoint value \"" + value + "\"");
        }
        Class<?> c;
        try {
            c = Class.forName(parts[0], true, FabricLauncherBase.getLauncher().getTargetClassLoader());
        } catch (ClassNotFoundException e) {
            throw new LanguageAdapterException("Class " + parts[0] + " of mod " + mod.getMetadata().getId()
                    + " not found", e);
        }
        if (parts.length == 1) {
            if (!type.isAssignableFrom(c)) {
                throw new LanguageAdapterException("Class " + c.getName() + " cannot be cast to " + type.getName());
            }
            try {
                Constructor<?> ctor = c.getDeclaredConstructor();
                return type.cast(ctor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new LanguageAdapterException("Could not create " + c.getName() + ": " + e, e);
            }
        }
        return member(c, parts[1], type);
    }

    private static <T> T member(Class<?> c, String name, Class<T> type) throws LanguageAdapterException {
        try {
            Field field = c.getDeclaredField(name);
            if (!Modifier.isStatic(field.getModifiers())) {
                throw new LanguageAdapterException("Field " + value(c, name) + " must be static");
            }
            Object v = field.get(null);
            if (!type.isInstance(v)) {
                throw new LanguageAdapterException("Field " + value(c, name) + " is not a " + type.getName());
            }
            return type.cast(v);
        } catch (NoSuchFieldException e) {
            // not a field: a method
        } catch (IllegalAccessException e) {
            throw new LanguageAdapterException("Field " + value(c, name) + " is not accessible", e);
        }
        List<Method> methods = new ArrayList<>();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                methods.add(m);
            }
        }
        if (methods.size() != 1) {
            throw new LanguageAdapterException(methods.isEmpty()
                    ? "Nothing named " + value(c, name) + " found"
                    : "Method " + value(c, name) + " is overloaded");
        }
        if (!type.isInterface()) {
            throw new LanguageAdapterException("Method " + value(c, name) + " needs an interface type, not " + type.getName());
        }
        Method method = methods.get(0);
        try {
            MethodHandle handle = MethodHandles.lookup().unreflect(method);
            if (!Modifier.isStatic(method.getModifiers())) {
                handle = handle.bindTo(c.getDeclaredConstructor().newInstance());
            }
            return MethodHandleProxies.asInterfaceInstance(type, handle);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            throw new LanguageAdapterException("Could not use " + value(c, name) + " as " + type.getName() + ": " + e, e);
        }
    }

    private static String value(Class<?> c, String name) {
        return c.getName() + "::" + name;
    }
}

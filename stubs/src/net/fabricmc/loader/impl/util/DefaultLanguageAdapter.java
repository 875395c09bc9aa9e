/* Stand-in for Fabric Loader's "default" language adapter in the LanvoZo stand-in host. A value is a class
   name: an object made with the no-argument constructor. Classes come from the game class loader. */
package net.fabricmc.loader.impl.util;

import java.lang.reflect.Constructor;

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
        Class<?> c;
        try {
            c = Class.forName(value, true, FabricLauncherBase.getLauncher().getTargetClassLoader());
        } catch (ClassNotFoundException e) {
            throw new LanguageAdapterException("Class " + value + " of mod " + mod.getMetadata().getId()
                    + " not found", e);
        }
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
}

/* Stand-in for Fabric API's KeyBindingRegistryImpl in the LanvoZo stand-in host. */
package net.fabricmc.fabric.impl.client.keybinding;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_315;

/**
 * Keeps the modded key bindings until the options (class_315) are created; the options'
 * constructor takes its key list from {@link #process}. Once the options exist a registration
 * is refused, as LanvoZo's KeyMappingRegistryImplMixin expects: it redirects the options read
 * below to null while a mod is added live, and then puts the binding into the options itself.
 */
public final class KeyBindingRegistryImpl {
    /** Read and edited by LanvoZo through an accessor; must stay a mutable list. */
    private static final List<class_304> MODDED_KEY_BINDINGS = new ArrayList<>();

    private KeyBindingRegistryImpl() {
    }

    public static class_304 registerKeyBinding(class_304 binding) {
        class_310 client = class_310.method_1551();
        if (client != null) {
            class_315 options = client.field_1690;
            if (options != null) {
                throw new IllegalStateException("Key binding " + binding.method_1431()
                        + " registered after the options were created");
            }
        }
        synchronized (MODDED_KEY_BINDINGS) {
            if (!MODDED_KEY_BINDINGS.contains(binding)) {
                MODDED_KEY_BINDINGS.add(binding);
            }
        }
        return binding;
    }

    /** Hook for the options' constructor: the vanilla keys followed by the modded ones. */
    public static class_304[] process(class_304[] vanilla) {
        List<class_304> all = new ArrayList<>(List.of(vanilla));
        synchronized (MODDED_KEY_BINDINGS) {
            for (class_304 binding : MODDED_KEY_BINDINGS) {
                if (!all.contains(binding)) all.add(binding);
            }
        }
        return all.toArray(new class_304[0]);
    }
}

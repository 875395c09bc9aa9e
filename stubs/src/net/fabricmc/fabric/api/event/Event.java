/* Stand-in for Fabric API's Event (the listener holder) in the LanvoZo stand-in host. */
package net.fabricmc.fabric.api.event;

import net.minecraft.class_2960;

/** An event: listeners are registered into phases and called through {@link #invoker()}. */
public abstract class Event<T> {
    /** The phase plain {@link #register(Object)} uses. */
    public static final class_2960 DEFAULT_PHASE = class_2960.method_60655("fabric", "default");

    /** Calls every listener; rebuilt by the implementation whenever the listeners change. */
    protected volatile T invoker;

    public final T invoker() {
        return invoker;
    }

    /** Registers into the default phase, through the phase-taking form. */
    public void register(T listener) {
        register(DEFAULT_PHASE, listener);
    }

    public abstract void register(class_2960 phase, T listener);
}

package dev.lanvozo.core.live.tracking;

/** Implemented by Fabric events so single listeners can be removed and re-inserted. */
public interface SwitchableEvent {
    /**
     * Removes {@code listener} (by identity) from {@code phase}.
     *
     * @return the removed listener's former index within the phase, or a negative value if absent
     */
    int lanvozo$remove(Object phase, Object listener);

    /** Re-inserts {@code listener} into {@code phase} at {@code index}. */
    void lanvozo$insert(Object phase, Object listener, int index);

    /** Listener type used when re-wrapping a listener with {@code CrashGuard}. */
    Class<?> lanvozo$listenerType();
}

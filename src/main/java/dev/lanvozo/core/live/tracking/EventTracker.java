/*
 * Keeps every event listener registration, attributes it to a mod by the listener's class, and on
 * disable removes one mod's listeners from their events. Registration hooks call guardOnRegister
 * to decide what object goes into the event, then onRegister with that object. disable removes
 * each installed object through SwitchableEvent and returns a Runnable that re-inserts them at
 * their former indices.
 */
package dev.lanvozo.core.live.tracking;

import dev.lanvozo.core.live.CrashGuard;
import dev.lanvozo.core.live.LiveHook;
import dev.lanvozo.core.live.ModAttribution;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.event.Event;

/**
 * Tracks a mod's Fabric {@code Event} listeners so they can be disabled individually. Disabling
 * is done through {@link SwitchableEvent}, which edits the event's live handler array.
 */
public final class EventTracker implements LiveHook {
    public static final EventTracker INSTANCE = new EventTracker();

    /**
     * One registered listener. {@code installed} is what currently sits in the event's array:
     * {@code listener} itself or {@link CrashGuard}'s wrapper around it.
     */
    private static final class Registration {
        final Event<?> event;
        final Object phase;
        final Object listener;
        /**
         * Updated on re-enable, because the re-inserted object is a fresh wrapper and removal
         * matches by identity.
         */
        volatile Object installed;

        Registration(Event<?> event, Object phase, Object listener) {
            this.event = event;
            this.phase = phase;
            this.listener = listener;
            this.installed = listener;
        }
    }

    /**
     * Guarded by its own monitor. Entries are never removed, so a disabled listener stays listed
     * and is found again by the next count or disable.
     */
    private final List<Registration> registrations = new ArrayList<>();

    private EventTracker() {
    }

    /**
     * Wraps {@code listener} with {@link CrashGuard} if its mod is guarded; otherwise returns it
     * unchanged.
     */
    public static Object guardOnRegister(Object listener, Class<?> type) {
        // Already wrapped listeners are not wrapped twice, and attribution is skipped entirely
        // when no mod is guarded.
        if (listener == null || listener instanceof CrashGuard.Guarded || !CrashGuard.anyGuarded()) {
            return listener;
        }
        String mod = ModAttribution.modOf(listener.getClass());
        return CrashGuard.isGuarded(mod) ? CrashGuard.wrapListener(mod, type, listener) : listener;
    }

    /**
     * Records a registration. {@code installed} is the object actually placed in the event,
     * possibly a {@link CrashGuard} wrapper; the unwrapped listener is kept for attribution.
     */
    public static void onRegister(Event<?> event, Object phase, Object installed) {
        var r = new Registration(event, phase, CrashGuard.unwrap(installed));
        // The constructor set installed to the unwrapped listener, so it is overwritten with the
        // object that actually sits in the event.
        r.installed = installed;
        synchronized (INSTANCE.registrations) {
            INSTANCE.registrations.add(r);
        }
    }

    private List<Registration> of(String modId) {
        var result = new ArrayList<Registration>();
        synchronized (registrations) {
            for (var r : registrations) {
                // Matching runs under the lock and returns a copy, so callers iterate without
                // holding it.
                if (modId.equals(ModAttribution.modOf(r.listener.getClass()))) result.add(r);
            }
        }
        return result;
    }

    @Override
    public String name() {
        return "event listeners";
    }

    @Override
    public int count(String modId) {
        return of(modId).size();
    }

    @Override
    public Runnable disable(String modId) {
        // If a removal fails partway, the listeners already removed are put back before rethrowing.
        var undo = new ArrayList<Runnable>();
        try {
            for (var r : of(modId)) {
                var event = (SwitchableEvent) r.event;
                // identity of what's currently installed, not the raw listener
                Object current = r.installed;
                int index = event.lanvozo$remove(r.phase, current);
                // A listener not found in its phase records no undo step.
                if (index < 0) continue;
                // re-wrap the raw listener on re-enable so the current guard setting applies
                undo.add(() -> {
                    Object back = CrashGuard.wrapListener(modId, event.lanvozo$listenerType(), r.listener);
                    event.lanvozo$insert(r.phase, back, index);
                    r.installed = back;
                });
            }
        } catch (RuntimeException e) {
            // Reverse order restores the indices. For phase [A,B,C], A is removed at index 0, then
            // B also at index 0. Undo inserts B at 0, then A at 0, giving [A,B,C] again.
            runReversed(undo);
            throw e;
        }
        return () -> runReversed(undo);
    }

    private static void runReversed(List<Runnable> actions) {
        for (int i = actions.size() - 1; i >= 0; i--) actions.get(i).run();
    }
}

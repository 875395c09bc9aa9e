/* Stand-in for Fabric API's ArrayBackedEvent in the LanvoZo stand-in host. */
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2960;

/**
 * Listeners kept per phase; {@code handlers} is every phase's listeners back to back in
 * {@code sortedPhases} order, and the invoker is built from it by {@link #update()}. The field
 * names and types are what LanvoZo's ArrayBackedEventMixin shadows.
 */
public class ArrayBackedEvent<T> extends Event<T> {
    private final Function<T[], T> invokerFactory;
    private final Object lock = new Object();
    private T[] handlers;
    /** Phase id -> EventPhaseData. */
    private final Map<class_2960, EventPhaseData<T>> phases = new LinkedHashMap<>();
    /** The EventPhaseData objects in dispatch order: the default phase, then others as first used. */
    private final List<EventPhaseData<T>> sortedPhases = new ArrayList<>();
    private final Class<?> type;

    @SuppressWarnings("unchecked")
    public ArrayBackedEvent(Class<? super T> type, Function<T[], T> invokerFactory) {
        this.type = type;
        this.invokerFactory = invokerFactory;
        this.handlers = (T[]) Array.newInstance(type, 0);
        phase(DEFAULT_PHASE);
        update();
    }

    /** Rebuilds the invoker from the current handlers. */
    void update() {
        invoker = invokerFactory.apply(handlers);
    }

    @Override
    public void register(class_2960 phase, T listener) {
        Objects.requireNonNull(phase, "phase");
        Objects.requireNonNull(listener, "listener");
        synchronized (lock) {
            phase(phase).add(listener);
            rebuild();
        }
    }

    private EventPhaseData<T> phase(class_2960 id) {
        return phases.computeIfAbsent(id, key -> {
            var data = new EventPhaseData<T>(key, type);
            sortedPhases.add(data);
            return data;
        });
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        int size = 0;
        for (var p : sortedPhases) size += p.listeners.length;
        T[] all = (T[]) Array.newInstance(type, size);
        int at = 0;
        for (var p : sortedPhases) {
            System.arraycopy(p.listeners, 0, all, at, p.listeners.length);
            at += p.listeners.length;
        }
        handlers = all;
        update();
    }
}

/* Stand-in for Fabric API's per-phase listener data in the LanvoZo stand-in host. */
package net.fabricmc.fabric.impl.base.event;

import java.lang.reflect.Array;

import net.minecraft.class_2960;

/** One phase of an event: its id and its own listeners array (edited by LanvoZo's EventPhases). */
final class EventPhaseData<T> {
    final class_2960 id;
    T[] listeners;

    @SuppressWarnings("unchecked")
    EventPhaseData(class_2960 id, Class<?> type) {
        this.id = id;
        this.listeners = (T[]) Array.newInstance(type, 0);
    }

    void add(T listener) {
        T[] grown = java.util.Arrays.copyOf(listeners, listeners.length + 1);
        grown[listeners.length] = listener;
        listeners = grown;
    }

    @Override
    public String toString() {
        return "phase " + id;
    }
}

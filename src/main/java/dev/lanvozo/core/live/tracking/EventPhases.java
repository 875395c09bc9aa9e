/*
 * Removes and re-inserts single listeners in an event phase by reflection, handling two layouts: a
 * listeners array per phase, or start/size slices of one shared source array. layout detects which
 * one applies once and caches it. remove and insert then edit the phase fields and return a newly
 * built source array, never writing into the handlers array passed in. In slice mode every later
 * phase's start moves by one, so sortedPhases must hold the phases in array order, including the
 * edited phase.
 */
package dev.lanvozo.core.live.tracking;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.List;

/**
 * Shared {@code EventPhaseData} editing. Some Fabric API builds keep listeners in
 * {@code start}/{@code size} slices of one shared array; others keep one {@code listeners} array
 * per phase. This class picks whichever the running Fabric API has and edits it.
 */
public final class EventPhases {

    /** What was removed: the rebuilt source array and the removed listener's old slot. */
    public record Removed(Object[] handlers, int index) {}

    /**
     * listeners is set only for the per-phase layout; start and size are set only for slices, so a
     * null listeners means slices.
     */
    private record Layout(Field listeners, Field start, Field size) {
        boolean slices() {
            return listeners == null;
        }
    }

    /**
     * Cached after the first detection; volatile so other threads see the finished record.
     */
    private static volatile Layout layout;

    private EventPhases() {
    }

    /** Removes {@code listener} from {@code phase}, or returns {@code null} if it isn't there. */
    public static Removed remove(Object phase, List<Object> sortedPhases, Object[] handlers, Object listener) {
        var l = layout(phase);
        try {
            if (l.slices()) {
                // Scans only handlers[start, start+size). The returned index is i within the
                // phase, not start+i, so insert can take it back unchanged. Example: P1(start 0,
                // size 2) and P2(start 2, size 3); removing P1's second listener leaves P1 size 1
                // and P2 start 1.
                int start = l.start.getInt(phase);
                int size = l.size.getInt(phase);
                for (int i = 0; i < size; i++) {
                    if (handlers[start + i] == listener) {
                        var updated = without(handlers, start + i);
                        l.size.setInt(phase, size - 1);
                        shiftLater(l, phase, sortedPhases, -1);
                        return new Removed(updated, i);
                    }
                }
                return null;
            }
            // Per-phase layout: the phase's own array is replaced, then the source array is
            // rebuilt from every phase, with handlers only supplying the element type.
            var old = (Object[]) l.listeners.get(phase);
            for (int i = 0; i < old.length; i++) {
                if (old[i] == listener) {
                    l.listeners.set(phase, without(old, i));
                    return new Removed(concat(l, sortedPhases, handlers), i);
                }
            }
            return null;
        } catch (IllegalAccessException e) {
            // Reflection access failures surface unchecked, so callers need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Inserts {@code listener} at {@code index} within {@code phase} and rebuilds the source array. */
    public static Object[] insert(Object phase, List<Object> sortedPhases, Object[] handlers, Object listener, int index) {
        var l = layout(phase);
        try {
            if (l.slices()) {
                int start = l.start.getInt(phase);
                int size = l.size.getInt(phase);
                // The index is clamped into [0, size]: with size 2, index 5 inserts at start+2 and
                // -1 inserts at start.
                var updated = with(handlers, start + Math.max(0, Math.min(index, size)), listener);
                l.size.setInt(phase, size + 1);
                shiftLater(l, phase, sortedPhases, 1);
                return updated;
            }
            var old = (Object[]) l.listeners.get(phase);
            l.listeners.set(phase, with(old, Math.max(0, Math.min(index, old.length)), listener));
            return concat(l, sortedPhases, handlers);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Moves the slice start of every phase after {@code phase} by {@code by}. */
    private static void shiftLater(Layout l, Object phase, List<Object> sortedPhases, int by) throws IllegalAccessException {
        boolean after = false;
        for (Object p : sortedPhases) {
            // Only phases after the edited one move; if phase is not in sortedPhases by identity,
            // nothing shifts.
            if (after) l.start.setInt(p, l.start.getInt(p) + by);
            else if (p == phase) after = true;
        }
    }

    /** The source array is every phase's listeners back to back, in phase order. */
    private static Object[] concat(Layout l, List<Object> sortedPhases, Object[] handlers) throws IllegalAccessException {
        // First pass sums the lengths so the result is allocated once, with handlers' element
        // type.
        int size = 0;
        for (Object p : sortedPhases) size += ((Object[]) l.listeners.get(p)).length;
        var all = (Object[]) Array.newInstance(handlers.getClass().getComponentType(), size);
        int at = 0;
        for (Object p : sortedPhases) {
            var array = (Object[]) l.listeners.get(p);
            System.arraycopy(array, 0, all, at, array.length);
            at += array.length;
        }
        return all;
    }

    private static Object[] without(Object[] array, int i) {
        // Array.newInstance keeps the input's runtime element type; i must be a valid index or
        // arraycopy throws.
        var out = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
        System.arraycopy(array, 0, out, 0, i);
        System.arraycopy(array, i + 1, out, i, array.length - i - 1);
        return out;
    }

    private static Object[] with(Object[] array, int at, Object value) {
        // at may equal array.length, which appends value.
        var out = (Object[]) Array.newInstance(array.getClass().getComponentType(), array.length + 1);
        System.arraycopy(array, 0, out, 0, at);
        out[at] = value;
        System.arraycopy(array, at, out, at + 1, array.length - at);
        return out;
    }

    /** Detected once, from whatever field names the running Fabric API uses. */
    private static Layout layout(Object phase) {
        var l = layout;
        if (l == null) {
            // The first phase passed decides the layout for all later calls. listeners is tried
            // first; only without it are start and size both required, otherwise
            // IllegalStateException is thrown.
            var c = phase.getClass();
            var listeners = field(c, "listeners");
            l = listeners != null
                ? new Layout(listeners, null, null)
                : new Layout(null, field(c, "start"), field(c, "size"));
            if (l.slices() && (l.start == null || l.size == null))
                throw new IllegalStateException("Unknown EventPhaseData layout in " + c.getName());
            layout = l;
        }
        return l;
    }

    private static Field field(Class<?> c, String name) {
        try {
            var f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            // A missing field gives null, which layout reads as the other layout.
            return null;
        }
    }
}

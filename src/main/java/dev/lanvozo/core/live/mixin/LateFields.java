/*
 * Gives each object its own lazily created box, used like a field attached to existing instances.
 * boxes turns a Lookup's class into a no-argument factory. Boxes.box looks the owner up by
 * identity without a lock, reading the volatile table. On a miss it makes a box and installs it
 * under the lock through putIfAbsent. Entries are weak references on a queue: writes and size
 * drain that queue and rebuild the affected chains, while resize drops cleared keys as it copies.
 */
package dev.lanvozo.core.live.mixin;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

/**
 * Per-instance storage boxes, created on first use.
 *
 * <p>Boxes are keyed weakly by instance identity, so the map does not keep the
 * instances alive.
 */
public final class LateFields {

    private LateFields() {}

    /** A box map whose boxes are created by the no-argument constructor of the lookup's class. */
    public static Boxes boxes(MethodHandles.Lookup hidden) throws ReflectiveOperationException {
        // asType changes the return type to Object so that invokeExact in box, which expects
        // ()Object, matches; the class must have a no-argument constructor, or findConstructor
        // throws.
        MethodHandle factory = hidden
                .findConstructor(hidden.lookupClass(), MethodType.methodType(Void.TYPE))
                .asType(MethodType.methodType(Object.class));
        return new Boxes(factory);
    }

    /**
     * A hash table from instance identity to its box, with weak keys, that grows as it
     * fills and drops entries whose keys have been collected. Reads take no lock.
     */
    public static final class Boxes {

        private static final class Node extends WeakReference<Object> {
            /**
             * The identity hash is kept because the key may be cleared later, and expunge still
             * needs it to find the node's bucket.
             */
            final int hash;
            final Object value;
            /**
             * Nodes never change after construction; chains are replaced rather than edited, so an
             * unlocked reader always walks complete nodes.
             */
            final Node next;

            Node(Object key, int hash, Object value, Node next, ReferenceQueue<Object> queue) {
                super(key, queue);
                this.hash = hash;
                this.value = value;
                this.next = next;
            }
        }

        private static final int MAX_CAPACITY = 1 << 30;

        private final MethodHandle factory;
        private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
        /**
         * The length is always a power of two, so h & (length - 1) picks a bucket.
         */
        private volatile Node[] table = new Node[16];
        /**
         * Guarded by this object's lock; it counts nodes, including ones whose keys were cleared
         * but not yet expunged.
         */
        private int size;

        Boxes(MethodHandle factory) {
            this.factory = factory;
        }

        /** The box for {@code owner}, creating it on first request. */
        public Object box(Object owner) throws Throwable {
            // Behaves like a field access on a null receiver.
            if (owner == null) throw new NullPointerException("field access on null");

            // The common case does not take the lock.
            Object box = get(owner);
            if (box != null) return box;

            // Another thread may have installed a box meanwhile; putIfAbsent keeps the first.
            Object made = factory.invokeExact();
            return putIfAbsent(owner, made);
        }

        public synchronized int size() {
            expunge();
            return size;
        }

        /** The value for a live key, or {@code null}. */
        public Object get(Object key) {
            int h = hash(key);
            Node[] t = table;
            // Matches by identity of the referent, so distinct objects that are equal get separate
            // boxes; a cleared node returns null from get and never matches the non-null key.
            for (Node n = t[h & (t.length - 1)]; n != null; n = n.next) {
                if (n.hash == h && n.get() == key) return n.value;
            }
            return null;
        }

        /** The value already held for {@code key}, if any, or {@code value} installed for it. */
        public synchronized Object putIfAbsent(Object key, Object value) {
            // Clears the entries of instances that died since the last write.
            expunge();
            int h = hash(key);
            Node[] t = table;
            int i = h & (t.length - 1);
            for (Node n = t[i]; n != null; n = n.next) {
                if (n.hash == h && n.get() == key) return n.value;
            }
            // Grows at three quarters full: with 16 slots the limit is 16 - 4 = 12, so the 13th
            // insert doubles the table to 32.
            if (size + 1 > t.length - (t.length >>> 2) && t.length < MAX_CAPACITY) {
                t = resize(t);
                i = h & (t.length - 1);
            }
            // The new node goes at the head, and the existing chain is shared unchanged behind it.
            t[i] = new Node(key, h, value, t[i], queue);
            size++;
            // This volatile write publishes the new node, and any resized table, to readers in
            // get.
            table = t;
            return value;
        }

        private Node[] resize(Node[] old) {
            // Live entries are copied into new nodes that are also queued on the same key, so when
            // that key dies, the old copies are skipped by the contains check in expunge.
            Node[] t = new Node[old.length << 1];
            for (Node head : old) {
                for (Node n = head; n != null; n = n.next) {
                    Object key = n.get();
                    if (key == null) {
                        size--;
                        continue;
                    }
                    int i = n.hash & (t.length - 1);
                    t[i] = new Node(key, n.hash, n.value, t[i], queue);
                }
            }
            return t;
        }

        private void expunge() {
            boolean any = false;
            for (Object ref; (ref = queue.poll()) != null; ) {
                Node dead = (Node) ref;
                Node[] t = table;
                int i = dead.hash & (t.length - 1);
                // Nodes are immutable, so the chain is rebuilt without the dead node
                // and any other node whose key has been cleared.
                Node head = t[i];
                if (!contains(head, dead)) continue; // already dropped by a resize or an earlier rebuild
                Node rebuilt = null;
                for (Node n = head; n != null; n = n.next) {
                    if (n == dead) continue;
                    Object key = n.get();
                    if (key != null) rebuilt = new Node(key, n.hash, n.value, rebuilt, queue);
                }
                // Counts every node dropped, including others whose keys were already cleared;
                // their own queue entries later fail the contains check and are not counted twice.
                int removed = count(head) - count(rebuilt);
                size -= removed;
                t[i] = rebuilt;
                any = true;
            }
            if (any) table = table; // publishes the rebuilt chains
        }

        private static boolean contains(Node head, Node wanted) {
            for (Node n = head; n != null; n = n.next) if (n == wanted) return true;
            return false;
        }

        private static int count(Node head) {
            int c = 0;
            for (Node n = head; n != null; n = n.next) c++;
            return c;
        }

        /**
         * Folds the high bits into the low ones, since only the low bits pick a bucket in a small
         * table.
         */
        private static int hash(Object key) {
            int h = System.identityHashCode(key);
            return h ^ (h >>> 16);
        }
    }
}

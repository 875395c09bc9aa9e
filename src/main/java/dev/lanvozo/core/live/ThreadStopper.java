/*
 * Collects a mod's live threads, chosen by the thread's class or by its bottom-most non-JDK frame,
 * then interrupts each one after recording a Restart for plain Thread instances whose runnable
 * belongs to the mod. It then polls until every thread has ended, looks like it is ignoring the
 * interrupt, or the wait runs out. Restart data comes from reflectively reading Thread's private
 * holder and task. The first such read opens java.lang to this module through the agent's
 * Instrumentation, once per JVM. The returned Stopped lets a caller later call Restart.start for
 * the captured tasks.
 */
package dev.lanvozo.core.live;

import dev.lanvozo.core.AgentBridge;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds the threads that belong to a mod, interrupts them and waits for them to end.
 *
 * <p>A thread belongs to a mod when its own class, or the class at the bottom of its
 * stack that is not part of the JDK, is attributed to that mod. For a plain
 * {@link Thread} whose runnable comes from the mod, the task and the thread's settings
 * are captured before the interrupt so that it can be started again later on a new
 * {@link Thread}.
 */
public final class ThreadStopper {

    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    /**
     * Upper bound for the whole poll loop in stop; threads still alive when it ends are only
     * reported as survivors and are never forced to stop.
     */
    private static final long WAIT_MILLIS = 2000;
    // Time after the interrupt before a thread that keeps waiting is taken to have
    // ignored it.
    private static final long IGNORED_AFTER_MILLIS = 120;
    // Thread.holder and its task field, opened through the agent on first use.
    private static Field holderField;
    private static Field taskField;
    /**
     * Set before open runs, so a failed open is never retried and taskOf returns null for every
     * later thread; it is read and written only inside the synchronized taskOf.
     */
    private static boolean triedOpen;

    /** What is needed to run a stopped thread's task again on a new thread. */
    public record Restart(String name, Runnable task, boolean daemon, int priority, ClassLoader contextLoader, Thread.UncaughtExceptionHandler handler, Thread original) {

        /**
         * Starts the task on a new thread with the original name, daemon flag, priority,
         * context class loader and handler. If the original thread is still alive, it is
         * returned instead and nothing new is started.
         */
        public Thread start() {
            // If the interrupt did not end the thread, a new copy would run the same task a second
            // time, so the caller gets the live original back instead.
            if (original != null && original.isAlive()) return original;
            Thread t = new Thread(task, name);
            t.setDaemon(daemon);
            t.setPriority(priority);
            t.setContextClassLoader(contextLoader);
            // A null handler leaves the new thread with the default handling, which is what
            // restartOf records when the old handler was only the ThreadGroup.
            if (handler != null) t.setUncaughtExceptionHandler(handler);
            t.start();
            return t;
        }
    }

    /** The names of the threads still alive after the wait, the tasks that can be restarted, and the names of the threads that cannot. */
    public record Stopped(List<String> survivors, List<Restart> restarts, List<String> notRestartable) {}

    private ThreadStopper() {}

    /** The live threads, other than the current one, whose class or entry point belongs to the mod. */
    public static List<Thread> threadsOf(String modId) {
        List<Thread> result = new ArrayList<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // Skipping the caller's thread keeps stop from interrupting itself; threads that ended
            // after the stack snapshot was taken are dropped here.
            if (t == Thread.currentThread() || !t.isAlive()) continue;
            if (modId.equals(ModAttribution.modOf(t.getClass()))
                    || modId.equals(entryMod(e.getValue()))) {
                result.add(t);
            }
        }
        return result;
    }

    /**
     * The mod of the bottom-most stack frame whose class is not in a {@code java.},
     * {@code jdk.} or {@code sun.} package, or {@code null} when there is none.
     */
    private static String entryMod(StackTraceElement[] stack) {
        // Scans from the last element, the outermost frame, so a thread whose run method is a mod
        // class is matched even while it is inside JDK code. Example: for [Object.wait,
        // Mod$Worker.run, Thread.run], Thread.run is skipped and the mod of Mod$Worker is
        // returned.
        for (int i = stack.length - 1; i >= 0; i--) {
            String cls = stack[i].getClassName();
            if (cls.startsWith("java.") || cls.startsWith("jdk.") || cls.startsWith("sun.")) continue;
            // Returns at the first non-JDK frame even when modOf gives null for it, so frames
            // above it are never consulted.
            return ModAttribution.modOf(cls);
        }
        return null;
    }

    /**
     * Interrupts the threads of a mod and waits up to {@link #WAIT_MILLIS} for them
     * to end, capturing beforehand what is needed to restart them.
     */
    public static Stopped stop(String modId) {
        List<Thread> threads = threadsOf(modId);
        // Capture before interrupting, while the task is still held by the thread.
        List<Restart> restarts = new ArrayList<>();
        List<String> notRestartable = new ArrayList<>();
        for (Thread t : threads) {
            Restart r = restartOf(modId, t);
            if (r != null) restarts.add(r);
            else notRestartable.add(t.getName());
            // The interrupt is sent whether or not a restart could be captured.
            t.interrupt();
        }

        // Poll instead of joining. A thread seen WAITING or TIMED_WAITING in three
        // consecutive samples once IGNORED_AFTER_MILLIS have passed is counted as a
        // survivor without waiting for the deadline.
        long start = System.currentTimeMillis();
        long deadline = start + WAIT_MILLIS;
        List<Thread> pending = new ArrayList<>(threads);
        List<String> survivors = new ArrayList<>();
        // Number of consecutive samples in which each pending thread was seen waiting.
        Map<Thread, Integer> idle = new HashMap<>();
        while (!pending.isEmpty() && System.currentTimeMillis() < deadline) {
            // Iterates over a copy because threads are removed from pending inside the loop.
            for (Thread t : List.copyOf(pending)) {
                if (!t.isAlive()) { pending.remove(t); continue; }
                Thread.State state = t.getState();
                boolean waiting = state == Thread.State.TIMED_WAITING || state == Thread.State.WAITING;
                // merge adds one per waiting sample; any other state, including BLOCKED and
                // RUNNABLE, resets the count, so only an unbroken run of waiting samples counts.
                int count = waiting ? idle.merge(t, 1, Integer::sum) : 0;
                if (!waiting) idle.remove(t);
                // Example: a thread that swallows the interrupt and goes back to sleep is seen
                // waiting at roughly 0, 5 and 10 ms, so its count reaches 3 early. It is still
                // kept pending until 120 ms have passed, and is then moved to survivors well
                // before the 2000 ms deadline.
                if (count >= 3 && System.currentTimeMillis() - start >= IGNORED_AFTER_MILLIS) {
                    pending.remove(t);
                    survivors.add(t.getName());
                }
            }
            if (pending.isEmpty()) break;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Restores the caller's interrupt flag and stops polling early; any pending thread
                // still alive is then reported as a survivor below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // What is still alive once the wait has run out.
        for (Thread t : pending) if (t.isAlive()) survivors.add(t.getName());
        return new Stopped(survivors, restarts, notRestartable);
    }

    /**
     * The restart for a thread, or {@code null} when it is not a plain {@link Thread},
     * its task cannot be read, or the task does not belong to the mod.
     */
    private static Restart restartOf(String modId, Thread t) {
        // A subclass may override run, so its held task need not be what actually ran, and it is
        // reported as not restartable.
        if (t.getClass() != Thread.class) return null;
        Runnable task = taskOf(t);
        // Only a task whose own class the mod owns is captured, so a restart runs only the mod's
        // code.
        if (task == null || !modId.equals(ModAttribution.modOf(task.getClass()))) return null;
        // A ThreadGroup is the handler's default, not something a mod chose.
        Thread.UncaughtExceptionHandler handler = t.getUncaughtExceptionHandler();
        if (handler instanceof ThreadGroup) handler = null;
        return new Restart(t.getName(), task, t.isDaemon(), t.getPriority(), t.getContextClassLoader(), handler, t);
    }

    /**
     * The runnable a thread was constructed with, read from its private holder, or
     * {@code null} when the fields cannot be opened or read.
     */
    private static synchronized Runnable taskOf(Thread t) {
        if (!triedOpen) {
            triedOpen = true;
            open();
        }
        if (taskField == null) return null;
        try {
            // Two reads, first the thread's holder object and then its task; holderField is never
            // null here because open assigns both fields together.
            return (Runnable) taskField.get(holderField.get(t));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }

    private static void open() {
        Instrumentation inst = AgentBridge.instrumentation().orElse(null);
        if (inst == null) return;
        try {
            Module base = Thread.class.getModule(); // java.base
            Module self = ThreadStopper.class.getModule();
            // redefineModule is skipped when java.lang is already open to this module; otherwise
            // its fourth argument adds an opening of java.lang to this module only.
            if (!base.isOpen("java.lang", self)) {
                inst.redefineModule(base,
                        Set.of(),
                        Map.of(),
                        Map.of("java.lang", Set.of(self)),
                        Set.of(),
                        Map.of());
            }
            Field holder = Thread.class.getDeclaredField("holder");
            holder.setAccessible(true);
            Field task = holder.getType().getDeclaredField("task");
            task.setAccessible(true);
            // Both fields are assigned only after both lookups and setAccessible calls succeed, so
            // a failure part-way leaves both null.
            holderField = holder;
            taskField = task;
        } catch (ReflectiveOperationException | RuntimeException e) {
            LOGGER.warn("Cannot read thread tasks, stopped threads will not be restarted: {}", e.toString());
        }
    }
}

/*
 * Counts exceptions from the listeners of guarded mods and queues a mod for a caller-supplied
 * Disabler once its count reaches LIMIT. wrapListener puts a proxy around a listener. Its Handler
 * forwards calls, skips void calls to mods that LiveState marks off, and feeds failures to report,
 * which counts them per mod and queues each mod only once. drain, run whenever the caller chooses,
 * turns queued mods off and records every attempt in HISTORY. guard must be called for a mod
 * before any of its failures count.
 */
package dev.lanvozo.core.live;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turn a mod off mid-run when it keeps throwing.
 *
 * <p>Exceptions thrown by a guarded mod's listeners are counted; once a mod
 * reaches {@link #LIMIT}, it is queued and turned off by {@link #drain}.
 */
public final class CrashGuard {
    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");

    /** Failures tolerated before a mod is switched off by itself. */
    public static final int LIMIT = 3;

    /** Mods whose failures are counted. */
    private static final Set<String> GUARDED = ConcurrentHashMap.newKeySet();
    /**
     * Failures per mod since the mod was last guarded.
     */
    private static final Map<String, AtomicInteger> ERRORS = new ConcurrentHashMap<>();
    /**
     * Mods waiting for drain; QUEUED keeps each mod in this queue at most once until guard clears
     * the mark.
     */
    private static final Queue<String> TO_DISABLE = new ConcurrentLinkedQueue<>();
    private static final Set<String> QUEUED = ConcurrentHashMap.newKeySet();
    /**
     * A plain list, read and written only under the CrashGuard class lock, in history and drain.
     */
    private static final List<String> HISTORY = new ArrayList<>();

    private CrashGuard() {}

    /**
     * Start collecting a mod's failures, fresh.
     *
     * <p>The count is reset, so a mod guarded again gets its full allowance.
     */
    public static void guard(String modId) {
        // Clearing the queued mark lets the mod be queued again when it next reaches the limit.
        ERRORS.remove(modId);
        QUEUED.remove(modId);
        GUARDED.add(modId);
    }

    /** Whether any mod is currently guarded. */
    public static boolean anyGuarded() {
        return !GUARDED.isEmpty();
    }

    public static boolean isGuarded(String modId) {
        return modId != null && GUARDED.contains(modId);
    }

    public static int errors(String modId) {
        AtomicInteger c = ERRORS.get(modId);
        return c == null ? 0 : c.get();
    }

    /** What this session turned off and why. */
    public static synchronized List<String> history() {
        return List.copyOf(HISTORY);
    }

    /**
     * Wrap a listener so its failures are counted for its mod.
     *
     * <p>Returns the listener unchanged when the type is not an interface,
     * the listener is not an instance of it, or it cannot be proxied.
     */
    public static Object wrapListener(String modId, Class<?> type, Object listener) {
        // A proxy can only present interfaces, and only one that the listener really implements.
        if (type == null || !type.isInterface() || !type.isInstance(listener)) return listener;
        try {
            // The proxy is defined in the listener type's loader; when Guarded is not visible
            // there, newProxyInstance throws and the plain listener is returned.
            return Proxy.newProxyInstance(
                    type.getClassLoader(), new Class<?>[] {type, Guarded.class}, new Handler(modId, listener));
        } catch (RuntimeException e) {
            LOGGER.warn("Cannot guard listener {} of {}: {}", listener, modId, e.toString());
            return listener;
        }
    }

    /** The real listener behind a wrapper, when there is one. */
    public static Object unwrap(Object listener) {
        // The marker alone does not prove a wrapper; only a proxy whose handler is a Handler holds
        // a target.
        if (listener instanceof Guarded && Proxy.isProxyClass(listener.getClass())
                && Proxy.getInvocationHandler(listener) instanceof Handler h) {
            return h.target;
        }
        return listener;
    }

    /**
     * Record one failure. Returns whether it was contained, i.e. whether the
     * caller may throw it away instead of propagating it.
     */
    public static boolean report(String modId, Throwable error) {
        // Failures of unguarded mods are not counted and must propagate.
        if (!isGuarded(modId)) return false;
        int count = ERRORS.computeIfAbsent(modId, k -> new AtomicInteger()).incrementAndGet();
        // Only the first LIMIT failures are logged; with LIMIT 3, the fourth and later ones are
        // counted without a message.
        if (count <= LIMIT) {
            LOGGER.warn(
                    "Mod {} threw an exception ({} of {} before it is turned off)",
                    modId,
                    count,
                    LIMIT,
                    error);
        }
        // The mod is queued on the failure that reaches LIMIT, here the third. After that
        // QUEUED.add returns false, so later failures do not queue it again.
        if (count >= LIMIT && QUEUED.add(modId)) TO_DISABLE.add(modId);
        return true;
    }

    /** Whatever turns a mod off. */
    @FunctionalInterface
    public interface Disabler {
        /** Disables {@code modId}; the failure reason, or {@code null} on success. */
        String disable(String modId, String reason);
    }

    /** Turn off whoever crossed the limit, and record it in the history. */
    public static void drain(Disabler disabler) {
        String modId;
        while ((modId = TO_DISABLE.poll()) != null) {
            // The reason uses the count at drain time, which exceeds LIMIT if failures kept
            // arriving before draining.
            String reason = errors(modId) + " exceptions after it was turned on";
            // The disabler runs outside the class lock, so readers of history are not blocked
            // while a mod is being turned off.
            String failure = disabler.disable(modId, reason);
            synchronized (CrashGuard.class) {
                HISTORY.add(modId + ": " + reason + (failure == null ? "" : " (turning off failed: " + failure + ")"));
            }
            if (failure == null) {
                LOGGER.warn("Turned off {} automatically: {}", modId, reason);
            } else {
                LOGGER.error("Could not turn off {} automatically: {}", modId, failure);
            }
        }
    }

    /** Marks the wrappers this class made. */
    public interface Guarded {}

    private static final class Handler implements InvocationHandler {
        private final String modId;
        private final Object target;

        Handler(String modId, Object target) {
            this.modId = modId;
            this.target = target;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    // A proxy equals itself and any object whose unwrapped form equals the target,
                    // and it hashes like its target, so the two stay consistent.
                    case "equals" -> proxy == args[0] || target.equals(unwrap(args[0]));
                    case "hashCode" -> target.hashCode();
                    // toString and the remaining Object methods go straight to the target.
                    default -> method.invoke(target, args);
                };
            }
            // Void calls into a switched-off mod are skipped.
            if (method.getReturnType() == void.class && LiveState.isOff(modId)) return null;
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException e) {
                // Reflection wraps whatever the listener threw; the cause is what gets counted and
                // rethrown, so callers see the listener's own throwable.
                Throwable cause = e.getCause();
                // Errors propagate at once, except linkage and assertion
                // errors, which are counted like exceptions.
                if (cause instanceof Error
                        && (!(cause instanceof LinkageError) && !(cause instanceof AssertionError))) throw cause;
                // A failing void call of a guarded mod is counted and answered with null. Through
                // short-circuiting, report runs here only for void calls. When it returns false
                // the mod is unguarded, so the call below counts nothing either. Non-void failures
                // are counted once below and then rethrown, since no result can be supplied.
                if (method.getReturnType() == void.class && report(modId, cause)) return null;
                report(modId, cause);
                throw cause;
            }
        }
    }
}

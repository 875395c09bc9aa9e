/*
 * Finds the live-swap agent by reflectively calling the static getInstrumentation and getLoadMode
 * of an agent class on the system class loader. instrumentation() runs lookup at most once and
 * caches the result, even when it is null, so configure must be called before the first query for
 * its attach flag and directory to have any effect. lookup reads first, then tries
 * SelfAttach.attach when allowed, then reads again. loadMode and problem record the outcome, and
 * their getters trigger the lookup first so they report its final state.
 */
package dev.lanvozo.core;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the live-swap agent out of the JVM. If no agent was loaded with {@code -javaagent},
 * LanvoZo can attach the agent to itself, once. If all of this fails the mod stays installed
 * and falls back to the restart-only path.
 */
public final class AgentBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("LanvoZo");
    private static final String AGENT_CLASS = "dev.lanvozo.agent.LanvoZoAgent";

    private static volatile Instrumentation cached;
    private static volatile boolean looked;
    /**
     * Attaching is on by default; only a property equal to "false", ignoring case, turns it off,
     * and a missing property leaves it on.
     */
    private static volatile boolean autoAttach = !"false".equalsIgnoreCase(
            System.getProperty("lanvozo.attach"));
    private static volatile Path workDir;
    private static volatile String loadMode = "none";
    private static volatile String problem;

    private AgentBridge() {
    }

    /**
     * Sets whether the agent may be attached automatically and the directory handed to the
     * self-attach. The {@code lanvozo.attach=false} system property always turns attaching off.
     */
    public static synchronized void configure(boolean attach, Path dir) {
        // The property overrides the argument: attach=true with the property set to "FALSE" still
        // stores false.
        autoAttach = attach && !"false".equalsIgnoreCase(System.getProperty("lanvozo.attach"));
        workDir = dir;
    }

    /**
     * The live Instrumentation, or empty when no agent is available. Looked up only once, so a
     * failed attach is logged once, not on every call.
     */
    public static synchronized Optional<Instrumentation> instrumentation() {
        if (!looked) {
            // Set before lookup runs, so a null result or an error thrown out of lookup is never
            // retried; cached then stays null.
            looked = true;
            cached = lookup();
        }
        return Optional.ofNullable(cached);
    }

    public static boolean isAvailable() {
        return instrumentation().isPresent();
    }

    public static boolean canRedefine() {
        return instrumentation().map(Instrumentation::isRedefineClassesSupported).orElse(false);
    }

    public static boolean canRetransform() {
        return instrumentation().map(Instrumentation::isRetransformClassesSupported).orElse(false);
    }

    public static String loadMode() {
        // Forces the one-time lookup so the returned value reflects it instead of the initial
        // "none".
        instrumentation();
        return loadMode;
    }

    public static String problem() {
        instrumentation();
        return problem;
    }

    /**
     * Check for an agent that was loaded at launch first and use it when present, only then try to
     * attach ourselves - so an agent that was already in is never replaced.
     */
    private static Instrumentation lookup() {
        Instrumentation inst = read();
        if (inst != null) return inst;
        if (!autoAttach) {
            problem = "-javaagent missing and loading it automatically is turned off";
            LOGGER.warn("LanvoZo agent not present and auto attach is off; restart-only mode");
            return null;
        }
        String failure;
        try {
            // A non-null return is a failure message; null means the attach went through and the
            // agent class should now answer read().
            failure = SelfAttach.attach(workDir);
        } catch (RuntimeException | LinkageError e) {
            LOGGER.error("Loading the LanvoZo agent failed", e);
            failure = e.toString();
        }
        if (failure != null) {
            problem = failure;
            LOGGER.warn("LanvoZo runs in restart-only mode: {}", failure);
            return null;
        }
        // The attach only loads the agent, so the Instrumentation is still fetched through the
        // same reflective read.
        inst = read();
        if (inst == null) problem = "agent was loaded but did not report back";
        return inst;
    }

    private static Instrumentation read() {
        try {
            // The agent lives on the system class loader, so look it up there reflectively.
            Class<?> agent = Class.forName(AGENT_CLASS, true, ClassLoader.getSystemClassLoader());
            Method get = agent.getMethod("getInstrumentation");
            Instrumentation inst = (Instrumentation) get.invoke(null);
            // Read before the null check so the warning below can report the mode.
            String mode = (String) agent.getMethod("getLoadMode").invoke(null);
            if (inst == null) {
                LOGGER.warn("LanvoZo agent class found but no Instrumentation (mode={})", mode);
                return null;
            }
            // Only a successful read updates loadMode and clears a problem left by an earlier
            // step.
            loadMode = mode;
            problem = null;
            LOGGER.info("LanvoZo agent loaded (mode={}, redefine={}, retransform={})",
                    mode, inst.isRedefineClassesSupported(), inst.isRetransformClassesSupported());
            return inst;
        } catch (ClassNotFoundException e) {
            // No agent present.
            return null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // A missing method, a failed cast or an exception thrown inside the agent method are
            // all logged and treated as if no agent were present.
            LOGGER.error("Failed to read LanvoZo agent", e);
            return null;
        }
    }
}

/*
 * The Java agent itself. The JVM calls premain when the agent jar is given with -javaagent, or
 * agentmain when Attacher loads it into the running game; both keep the Instrumentation and note
 * how the agent came in. AgentBridge reads the two values back by reflection through the system
 * class loader, so the agent class must stay there and keep these static method names. It uses
 * only the JDK, since it is packed into its own jar (lanvozo/lanvozo-agent.bin in the mod jar).
 */
package dev.lanvozo.agent;

import java.lang.instrument.Instrumentation;

/**
 * Holds the {@link Instrumentation} the JVM hands to the agent.
 */
public final class LanvoZoAgent {

    private static volatile Instrumentation instrumentation;

    /** "none" until the agent is loaded, then "javaagent" (premain) or "attach" (agentmain). */
    private static volatile String loadMode = "none";

    private LanvoZoAgent() {}

    /** Called by the JVM before main when started with {@code -javaagent}. */
    public static void premain(String args, Instrumentation inst) {
        keep(inst, "javaagent");
    }

    /** Called by the JVM when the agent is loaded into a running process. */
    public static void agentmain(String args, Instrumentation inst) {
        keep(inst, "attach");
    }

    private static synchronized void keep(Instrumentation inst, String mode) {
        // An agent that is already in stays: loading the jar a second time changes nothing.
        if (instrumentation == null) {
            instrumentation = inst;
            loadMode = mode;
        }
    }

    /** The Instrumentation, or null while no agent has been loaded. */
    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    /** How the agent was loaded: "none", "javaagent" or "attach". */
    public static String getLoadMode() {
        return loadMode;
    }
}

/*
 * The attach helper that SelfAttach runs in a separate JVM, with the agent jar as its only class
 * path entry. A JVM cannot attach to itself by default, so this small process attaches to the
 * game's pid through the JDK's Attach API, loads the agent jar there (which runs
 * LanvoZoAgent.agentmain inside the game), detaches, and prints "attached". Any failure prints the
 * error with its causes and exits non-zero, and SelfAttach turns that output into a short reason.
 */
package dev.lanvozo.agent;

import com.sun.tools.attach.VirtualMachine;

/**
 * {@code java -cp <agent jar> dev.lanvozo.agent.Attacher <pid> <agent jar>}
 */
public final class Attacher {

    private Attacher() {}

    public static void main(String[] args) {
        try {
            VirtualMachine vm = VirtualMachine.attach(args[0]);
            try {
                vm.loadAgent(args[1]);
            } finally {
                vm.detach();
            }
        } catch (Throwable t) {
            // The error and its causes, one line each, without stack frames: SelfAttach takes the
            // first line naming an exception or error, and reads any mention of the attach
            // packages (which every frame inside jdk.attach would carry) as a runtime without
            // attach support.
            for (Throwable e = t; e != null; e = e.getCause()) {
                System.out.println((e == t ? "" : "Caused by: ") + e);
            }
            System.exit(1);
            return;
        }
        System.out.println("attached");
        System.exit(0);
    }
}
